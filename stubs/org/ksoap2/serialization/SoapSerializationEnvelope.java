/*
 * Stand-in for ksoap2 (org.ksoap2.serialization), which no registry here serves: writes bodyOut
 * (a SoapObject or KvmSerializable, properties as child elements in their namespace) and reads the
 * answer's body into the classes registered with addMapping, matching child elements to
 * properties by name (a property matched again is set again); unmapped elements with children
 * become SoapObjects, the others text (an Integer where the property type says so).
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Only false (plain SOAP 1.1) is written. */
    public boolean dotNet;
    /** No xsi:type attributes are ever written: the element names carry the types. */
    public boolean implicitTypes;
    private final Map<String, Class<?>> classes = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class<?> clazz) {
        classes.put(namespace + "|" + name, clazz);
    }

    @Override
    protected void writeBody(XmlSerializer xml) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            writeElement(xml, body.getNamespace(), body.getName(), body);
        }
    }

    private void writeElement(XmlSerializer xml, String namespace, String name, Object value) throws IOException {
        String ns = namespace == null ? "" : namespace;
        xml.startTag(ns, name);
        if (value instanceof KvmSerializable) {
            KvmSerializable object = (KvmSerializable) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, null, info);
                Object property = object.getProperty(i);
                if (property != null) writeElement(xml, info.namespace, info.name, property);
            }
        } else if (value != null) {
            xml.text(value.toString());
        }
        xml.endTag(ns, name);
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return read(parser, null);
    }

    /** Reads the element the parser stands on, leaving it on the element's end tag. */
    private Object read(XmlPullParser parser, Object type) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        Class<?> clazz = classes.get(namespace + "|" + name);
        if (clazz == null && type instanceof Class && KvmSerializable.class.isAssignableFrom((Class<?>) type)) {
            clazz = (Class<?>) type;
        }
        if (clazz != null && clazz != SoapObject.class) {
            KvmSerializable object;
            try {
                object = (KvmSerializable) clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot create " + clazz.getName(), e);
            }
            readProperties(parser, object);
            return object;
        }
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event == XmlPullParser.TEXT) {
            text.append(parser.getText());
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG) {
            return type == PropertyInfo.INTEGER_CLASS ? Integer.valueOf(text.toString().trim()) : text.toString();
        }
        SoapObject object = new SoapObject(namespace, name);
        while (event == XmlPullParser.START_TAG) {
            PropertyInfo info = new PropertyInfo();
            info.namespace = parser.getNamespace();
            info.name = parser.getName();
            info.value = read(parser, null);
            info.type = info.value.getClass();
            object.addProperty(info);
            event = parser.nextTag();
        }
        return object;
    }

    private void readProperties(XmlPullParser parser, KvmSerializable object) throws IOException, XmlPullParserException {
        int event = parser.nextTag();
        while (event == XmlPullParser.START_TAG) {
            int index = -1;
            PropertyInfo info = new PropertyInfo();
            for (int i = 0; i < object.getPropertyCount() && index < 0; i++) {
                info = new PropertyInfo();
                object.getPropertyInfo(i, null, info);
                if (parser.getName().equals(info.name)) index = i;
            }
            if (index < 0) skip(parser);
            else object.setProperty(index, read(parser, info.type));
            event = parser.nextTag();
        }
    }
}
