/*
 * Stand-in for ksoap2 (org.ksoap2.serialization), which no registry here serves: name, namespace,
 * type and value of one property.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;

    public String name;
    public String namespace;
    /** A Class: the value's type, which reading uses to convert text or create the object. */
    public Object type;
    public Object value;
}
