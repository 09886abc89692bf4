/*
 * Registration status with four flags read from attributes of an XML root element, plus newAES and
 * an optional user message. The error constructors set only the status or the message. The success
 * constructor parses the XML and sets each flag to true only when its attribute text is exactly
 * "1".
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.util.XMLUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class RegStatusData {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegStatusData.class);

    public Status status = Status.OK;
    private String newAES = null;
    private String errorMessage;
    private boolean isInActivation = false;
    private boolean isFinishedApp = false;
    private boolean isEidReg = false;
    private boolean hasActivationCode = false;

    // error
    public RegStatusData(Status s) {
        status = s;
    }

    // error with msg to show to user
    public RegStatusData(String er) {
        // Marks the result as an error whose text is to be shown to the user.
        status = Status.ERROR_WITH_USER_MESSAGE;
        errorMessage = er;
    }

    // success
    public RegStatusData(String newAES, String data) {
        status = Status.OK;
        this.newAES = newAES;

        isInActivation = false;
        isFinishedApp = false;
        isEidReg = false;
        hasActivationCode = false;

        // Any parse failure is logged and swallowed, which leaves the status OK and every flag
        // false.
        try {
            Document doc = XMLUtil.getDocument(data);

            // Under DOM an absent attribute yields an empty string. It therefore reads as false,
            // like any value other than "1", such as "true".
            String sVal = doc.getDocumentElement().getAttribute("isInActivation");
            if(sVal != null) {
                isInActivation = sVal.equals("1");
            }

            sVal = doc.getDocumentElement().getAttribute("isFinishedApp");
            if(sVal != null) {
                isFinishedApp = sVal.equals("1");
            }

            sVal = doc.getDocumentElement().getAttribute("isEidReg");
            if(sVal != null) {
                isEidReg = sVal.equals("1");
            }

            sVal = doc.getDocumentElement().getAttribute("hasActivationCode");
            if(sVal != null) {
                hasActivationCode = sVal.equals("1");
            }

        } catch (Exception e) {
            LOGGER.error("exception parsing RegStatusData ", e);
        }
    }

    public String getNewAES() {return newAES;}
    public String getErrorMessage() {return errorMessage;}
    /**
     * Compares enum constants by identity, which is enough for enums.
     */
    public boolean isOK() {return(Status.OK == status);}
    public boolean isInActivation() {return isInActivation;}
    public boolean isFinishedApp() {return isFinishedApp;}
    public boolean isEidReg() {return isEidReg;}
    public boolean hasActivationCode() {return hasActivationCode;}
}
