@file:JvmName("SemanticVersionKt")

package com.vallezo.informer.installer

import java.text.ParseException

/**
 * Parses the string on every call and throws ParseException if it is not a valid version.
 */
@Throws(ParseException::class)
fun SemanticVersion.compareTo(other: String): Int {
    val otherParsed = SemanticVersion.parse(other)
    return this.compareTo(otherParsed)
}
