/*
 * Stand-in for ksoap2 (org.ksoap2.serialization), which no registry here serves: an object whose
 * properties SoapSerializationEnvelope writes and fills by index.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    /** Fills name, namespace and type of the property at index into info. */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
