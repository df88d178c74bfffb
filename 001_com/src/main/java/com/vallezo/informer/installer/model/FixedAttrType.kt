/*
 * Serializable attribute data type, named "Fixed" when serialized, holding a type name and a flag
 * that defaults to false.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Fixed")
open class FixedAttrType (
    val maxType: String,
    val mustBe: Boolean = false
): AttributeDataType()
