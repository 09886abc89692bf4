/*
 * Collects Annotation objects as a ksoap2 list. The serializer sees a single property slot named
 * Annotation and calls setProperty once per element, which appends it. Reading goes through
 * getProperty, which returns the element at that position. The remaining overrides only forward to
 * Vector, so lookup and removal behave as in a plain Vector.
 */
package com.selvivex.sign.plugin.result.model

import java.util.Hashtable
import java.util.Vector
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class Annotations : Vector<Annotation?>(), KvmSerializable {
    private val ANNOTATION = "Annotation"
    private val serialVersionUID = -1166006770093411055L

    /**
     * An index at or beyond size throws ArrayIndexOutOfBoundsException instead of returning null.
     */
    override fun getProperty(index: Int): Any? {
        return get(index)
    }

    override val size: Int
        get() = super.size

    /**
     * Reports one property no matter how many elements are held; that slot describes the repeated
     * element type.
     */
    override fun getPropertyCount(): Int = 1

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        info!!.name = ANNOTATION
        info.type = Annotation::class.java
    }

    override fun setProperty(index: Int, value: Any?) {
        // The index is ignored and each value is appended. A non-Annotation value throws.
        add(value as Annotation?)
    }

    override operator fun contains(element: Annotation?): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: Annotation?): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Annotation?): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: Annotation?): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): Annotation? {
        return super.removeAt(index)
    }

    companion object {
        const val KEY = "Annotations"
    }
}
