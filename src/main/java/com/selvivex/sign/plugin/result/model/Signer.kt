/*
 * An immutable, serializable pair of first and last name, with equality from the data class.
 */
package com.selvivex.sign.plugin.result.model

import java.io.Serializable

data class Signer(val firstName: String, val lastName: String) : Serializable
