/*
 * Holds a file's id, type and hash as three string slots that ksoap2 fills and reads through the
 * KvmSerializable index protocol. Index 0 is the id, 1 the type and 2 the hash.
 */
package com.selvivex.sign.plugin.result.model

import java.util.Hashtable
import org.ksoap2.serialization.KvmSerializable
import org.ksoap2.serialization.PropertyInfo

class FileInfo : KvmSerializable {
    private val FILE_ID = "FileID"
    private val FILE_TYPE = "FileType"
    private val FILE_HASH = "File-Hash"

    var fileId: String = ""
        private set
    var fileType: String = ""
        private set
    var fileHash: String = ""
        private set

    /**
     * Must use the same index order as getPropertyInfo and setProperty; any other index yields
     * null.
     */
    override fun getProperty(index: Int): Any? {
        return if (index == 0) {
            fileId
        } else if (index == 1) {
            fileType
        } else if (index == 2) {
            fileHash
        } else {
            null
        }
    }

    override fun getPropertyCount(): Int = 3

    /**
     * Index 2 is exposed under the name File-Hash. A null info throws on the !! for indexes 0 to
     * 2.
     */
    override fun getPropertyInfo(index: Int, properties: Hashtable<*, *>?, info: PropertyInfo?) {
        if (index == 0) {
            info!!.name = FILE_ID
            info.type = PropertyInfo.STRING_CLASS
        } else if (index == 1) {
            info!!.name = FILE_TYPE
            info.type = PropertyInfo.STRING_CLASS
        } else if (index == 2) {
            info!!.name = FILE_HASH
            info.type = PropertyInfo.STRING_CLASS
        }
    }

    /**
     * Stores the value's string form, so a null value becomes the text "null". Indexes beyond 2
     * are ignored.
     */
    override fun setProperty(index: Int, value: Any?) {
        if (index == 0) {
            fileId = value.toString()
        } else if (index == 1) {
            fileType = value.toString()
        } else if (index == 2) {
            fileHash = value.toString()
        }
    }

    override fun toString(): String {
        return "FileInfo(fileId='$fileId', fileType='$fileType', fileHash='$fileHash')"
    }

    companion object {
        const val KEY = "FileInfo"
    }
}
