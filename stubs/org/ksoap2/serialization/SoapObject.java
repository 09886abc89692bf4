/*
 * Stand-in for ksoap2 (org.ksoap2.serialization), which no registry here serves: an element with
 * an ordered list of properties.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject implements KvmSerializable {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        PropertyInfo p = properties.get(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.type = p.type;
        info.value = p.value;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name).append('{');
        for (PropertyInfo p : properties) s.append(p.name).append('=').append(p.value).append("; ");
        return s.append('}').toString();
    }
}
