/*
 * Serializable tagged string: value holds either a name or a number.
 */
package com.cysadex.common

import java.io.Serializable

sealed class NameOrNumber(val value: String) : Serializable {
    data class Name(val name: String) : NameOrNumber(name)
    data class Number(val number: String) : NameOrNumber(number)
}
