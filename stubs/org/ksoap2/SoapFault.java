/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry here serves: a SOAP 1.1 fault read from an
 * answer; its detail is kept as a kxml2 kdom element.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    public String faultactor;
    public Node detail;

    /** Reads the Fault element the parser stands on; leaves the parser on its end tag. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Fault");
        int event = parser.nextTag();
        while (event == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("detail".equals(name)) {
                Element element = new Element();
                element.parse(parser);
                detail = element;
                event = parser.getEventType();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) event = parser.next();
            } else {
                String text = parser.nextText();
                if ("faultcode".equals(name)) faultcode = text;
                else if ("faultstring".equals(name)) faultstring = text;
                else if ("faultactor".equals(name)) faultactor = text;
                event = parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, SoapEnvelope.ENV, "Fault");
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
