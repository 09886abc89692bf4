/*
 * Holds eID status data: a tech id, several URLs and an optional expiry date. parse fills the
 * fields from an XML string. toXmlString writes them back under an EidStatusData root with the
 * same element names, and adds ValidUntil only when a date is set.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.util.Xml;

import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.MessageUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class EidStatusData {

    private static final Logger LOGGER = LoggerFactory.getLogger(EidStatusData.class);

    private String techId = null;
    private String dataUrl = null;
    private String agbUrl = null;
    private String privacyPolicyUrl = null;
    private String eIDASInfoUrl = null;
    private String sigContractUrl = null;
    /**
     * Stays null unless parse finds a non-empty ValidUntil element; hasValidUntil reports which
     * case holds.
     */
    private Date validUntil = null;

    public String getTechId() {return techId;}
    public String getDataUrl() {return dataUrl;}
    public String getAgbUrl() {return agbUrl;}
    public String getPrivacyPolicyUrl() {return privacyPolicyUrl;}
    public String getEIDASInfoUrl() {return eIDASInfoUrl;}
    public String getSigContractUrl() {return sigContractUrl;}
    public Date getValidUntil() {return validUntil;}
    public boolean hasValidUntil() {return(validUntil != null);}


    /**
     * parses the xml string containing the eID status data
     * @return true if parsed successfully, else false
     */
    public boolean parse(String data) {
        // A failure part way through leaves the fields already assigned in place, and the method
        // returns false.
        try {
            Document doc = XMLUtil.getDocument(data);

            dataUrl = XMLUtil.getFirstElement(doc, "DataUrl");
            techId = XMLUtil.getFirstElement(doc, "TechId");
            agbUrl = XMLUtil.getFirstElement(doc, "AgbUrl");
            privacyPolicyUrl = XMLUtil.getFirstElement(doc, "PrivacyPolicyUrl");
            eIDASInfoUrl = XMLUtil.getFirstElement(doc, "EIDASInfoUrl");
            sigContractUrl = XMLUtil.getFirstElement(doc, "SigContractUrl");

            String date = XMLUtil.getFirstElement(doc, "ValidUntil");
            // An empty or absent ValidUntil keeps any earlier validUntil value rather than
            // clearing it.
            if(date != null && !date.isEmpty()) {
                validUntil = DateUtil.parse(date);
            }

        } catch (Exception e) {
            LOGGER.error("exception parsing EidStatusData ", e);
            return false;
        }

        return true;
    }


    public String toXmlString() {
        // The serializer writes into the StringWriter, whose text becomes the result once the
        // document is ended.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The root tag uses an empty namespace. Its children are written in the same order
            // that parse reads them.
            serializer.startTag("", "EidStatusData");

            MessageUtil.addTag(serializer,"DataUrl", dataUrl);
            MessageUtil.addTag(serializer,"TechId", techId);
            MessageUtil.addTag(serializer,"AgbUrl", agbUrl);
            MessageUtil.addTag(serializer,"PrivacyPolicyUrl", privacyPolicyUrl);
            MessageUtil.addTag(serializer,"EIDASInfoUrl", eIDASInfoUrl);
            MessageUtil.addTag(serializer,"SigContractUrl", sigContractUrl);
            if(validUntil != null) {
                // The Z pattern appends the zone offset, such as +0100, and SSS adds milliseconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                MessageUtil.addTag(serializer,"ValidUntil", dateFormat.format(validUntil));
            }

            serializer.endTag("", "EidStatusData");
            serializer.endDocument();
            return writer.toString();

        } catch (Exception e) {
            // Serializer errors are rethrown unchecked, so callers never receive a partial string.
            throw new RuntimeException(e);
        }
    }


}
