/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry here serves: a SOAP 1.1 envelope, written
 * and read with the served kxml2. Subclasses write and read the body.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** What the answer's body held: the read object, or a {@link SoapFault}. */
    public Object bodyIn;
    /** What the request's body holds. */
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        if (version != VER11) throw new IllegalArgumentException("only SOAP 1.1 is supported");
        this.version = version;
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("i", XSI);
        xml.setPrefix("d", XSD);
        xml.setPrefix("c", ENC);
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Header");
        xml.endTag(ENV, "Header");
        xml.startTag(ENV, "Body");
        writeBody(xml);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
    }

    protected void writeBody(XmlSerializer xml) throws IOException {
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            } else {
                bodyIn = parseBody(parser);
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ENV, "Body");
    }

    /** Reads the body's element, the parser standing on its start tag and left on its end tag. */
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        skip(parser);
        return null;
    }

    /** Skips the element whose start tag the parser stands on, up to its end tag. */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end");
        }
    }
}
