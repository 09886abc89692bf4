/*
 * Carries a content string and a file type string through ksoap2's KvmSerializable contract, which
 * reads and writes fields by index. Index 0 is the content and index 1 is the file type in
 * getProperty, getPropertyInfo and setProperty alike, so all three must stay in step with
 * getPropertyCount.
 */
package com.selvivex.sign.plugin.result.model

import java.io.Serializable
import java.util.Hashtable

import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class InputData : KvmSerializable, Serializable {
    companion object {
        const val KEY = "InputData"
    }

    private val BASE64_CONTENT = "Base64Content"
    private val FILE_TYPE = "FileType"

    var base64Content: String? = null
        private set
    var fileType: String? = null
        private set

    override fun getProperty(index: Int): Any? {
        return when (index) {
            0 -> return base64Content
            1 -> fileType
            else -> null
        }
    }

    override fun getPropertyCount() = 2

    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        when (index) {
            0 -> {
                // A null PropertyInfo throws at the !! before any name is set, so callers must
                // pass one.
                info!!.name = BASE64_CONTENT
                info.type = PropertyInfo.STRING_CLASS
            }
            1 -> {
                info!!.name = FILE_TYPE
                info.type = PropertyInfo.STRING_CLASS
            }
        }
    }

    override fun setProperty(index: Int, value: Any?) {
        when (index) {
            // Every value is stored through toString, so a null value becomes the text "null" and
            // non-string values keep their string form.
            0 -> base64Content = value.toString()
            1 -> fileType = value.toString()
            else -> { /*
                Nothing to do here
             */
            }
        }
    }

    override fun toString() = "InputData(base64Content=$base64Content, fileType=$fileType)"
}
