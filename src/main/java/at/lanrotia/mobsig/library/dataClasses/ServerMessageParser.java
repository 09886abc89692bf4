/*
 * Unwraps a server reply that is an XML document holding a base64 payload and a base64 signature.
 * parse stores the text of both elements, getInnerMessage decodes the payload, and isMessageValid
 * checks the signature against a given server. The two later calls read only the fields that parse
 * sets, so parse must run first. Before that they see null, and after a failed parse they see the
 * values from the earlier parse.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.util.EcdsaUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class ServerMessageParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerMessageParser.class);
    private String b64response = null;
    private String b64Signature = null;

    /**
     * Returns false only when XML setup, reading or parsing throws. A document that lacks an
     * element still returns true, with whatever XMLUtil yields for that element.
     */
    public boolean parse(String response) {
        boolean resp = true;
        try {
            Document doc = XMLUtil.getDocument(response);

            b64response = XMLUtil.getFirstElement(doc, "b64Response");
            b64Signature = XMLUtil.getFirstElement(doc, "b64Signature");

        } catch (ParserConfigurationException | IOException | SAXException e) {
            LOGGER.error("exception parsing response ", e);
            resp = false;
        }

        return resp;
    }

    /**
     * Decodes the base64 payload and returns it as UTF-8 string
     *
     * @return decoded payload, or null if missing or not decodable
     */
    public String getInnerMessage() {
        String result = null;
        if (null == b64response){
            return result;
        }

        byte[] data = null;
        try {
            data = Base64.decode(b64response);
            // The charset-name overload declares UnsupportedEncodingException, an IOException,
            // which is part of what the catch covers; after a caught failure the method returns
            // null.
            result = new String(data, "UTF-8");

        } catch (IOException e) {
            LOGGER.error("exception parsing response ", e);
        }
        return  result;
    }

    /**
     * Validates the Signature of the inner message
     */
    public boolean isMessageValid(final String server) {
        return EcdsaUtil.isValidSignature(server, b64response, b64Signature);
    }
}
