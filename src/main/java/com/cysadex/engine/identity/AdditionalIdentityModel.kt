/*
 * Holds one additional identity as a single e164Number string.
 */
package com.cysadex.engine.identity

data class AdditionalIdentityModel(
    val e164Number: String
)
