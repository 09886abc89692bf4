/*
 * Contract for one checked property: its verification outcome and its display text.
 */
package com.selvivex.sign.plugin.result.detail

import com.selvivex.sign.plugin.result.model.VerificationCategory

interface SignatureDetailEntry {

    val verificationCategory: VerificationCategory

    val info: String
}
