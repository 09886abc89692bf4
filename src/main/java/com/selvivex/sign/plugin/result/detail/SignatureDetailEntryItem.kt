/*
 * Pairs a detail entry with its row title resource and its icon visibility.
 */
package com.selvivex.sign.plugin.result.detail

data class SignatureDetailEntryItem(val titleRes: Int, val signatureDetailEntry: SignatureDetailEntry, val showIcon: Boolean = true)
