/*
 * Groups one signature's id, checks, extra info and signer into one serializable value.
 */
package com.selvivex.sign.plugin.result.model

import java.io.Serializable

data class Signature(
    val id: Int,
    val checks: Checks,
    val additionalInfo: AdditionalInfo,
    val signer: Signer
) : Serializable
