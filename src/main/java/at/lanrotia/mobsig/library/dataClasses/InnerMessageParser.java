package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML-Message-Parser for inner-message.
 */
public final class InnerMessageParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(InnerMessageParser.class);

    private Document doc = null;
    private Integer code;
    private String messageNonce = null;

    public InnerMessageParser() {
    }

    /**
     * parses the xml string containing the inner message
     * @return true if parsed successfully, else false
     */
    public boolean parse(String xml) {
        // The document is kept once read, even if reading the code fails afterwards.
        try {
            doc = XMLUtil.getDocument(xml);
            messageNonce = XMLUtil.getFirstElement(doc, "nonce");
            // A root without a code attribute yields empty text, so parseInt throws
            // NumberFormatException, which the catch below handles.
            code = Integer.parseInt(doc.getDocumentElement().getAttribute("code"));
            return true;
        } catch (ParserConfigurationException | IOException | SAXException | NumberFormatException e) {
            LOGGER.error("exception parsing inner message ", e);
            return false;
        }
    }

    /**
     * Validates the nonce given from outside against the nonce present in the
     * message.
     *
     * @param nonce nonce
     * @return true if nonce is valid, else false
     */
    public boolean isNonceValid(String nonce) {
        // A message without a nonce matches only a null nonce; otherwise the match is exact and
        // case-sensitive.
        if (messageNonce == null) {
            return nonce == null;

        } else {
            return messageNonce.equals(nonce);
        }
    }


    /**
     * True only when both an EncData and an IV element exist anywhere in the document.
     */
    public boolean hasEncDataAndIV() {
        if (this.doc == null) return false;

        NodeList encData = this.doc.getElementsByTagName("EncData");
        if (encData != null && encData.getLength() > 0) {
            encData = this.doc.getElementsByTagName("IV");
            if (encData != null && encData.getLength() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call hasEncDataAndIV first: without an EncData element item(0) is null and this throws.
     */
    public String getEncData() {
        if (this.doc == null) return null;

        return this.doc.getElementsByTagName("EncData").item(0).getTextContent();
    }

    /**
     * Same precondition as getEncData, for the IV element.
     */
    public String getTagIV() {
        if (this.doc == null) return null;

        return this.doc.getElementsByTagName("IV").item(0).getTextContent();
    }

    /**
     * Returns the first errmsg text, or null when there is none or nothing was parsed.
     */
    public String getErrorMessage() {
        if (this.doc == null) return null;

        NodeList errNode = this.doc.getElementsByTagName("errmsg");
        if (errNode != null && errNode.getLength() > 0) {
            return errNode.item(0).getTextContent();
        }
        return null;
    }

    public Integer getCode() {return code;}
}
