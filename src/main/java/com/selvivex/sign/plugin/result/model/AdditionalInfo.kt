/*
 * Serializable pair of a signature type and a remark, empty by default.
 */
package com.selvivex.sign.plugin.result.model

import java.io.Serializable

data class AdditionalInfo(val signatureType: String, val remark: String = "") : Serializable {
}
