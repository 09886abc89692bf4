/*
 * Serializable summary of the time, signature and certificate check texts, with two success flags.
 */
package com.selvivex.sign.plugin.result.model

import java.io.Serializable

data class Checks(
    val time: String,
    val signature: String,
    val certificate: String,
    val successSignature: Boolean,
    val successCertificate: Boolean
) : Serializable
