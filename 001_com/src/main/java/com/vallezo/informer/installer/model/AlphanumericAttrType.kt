/*
 * Holds an alphanumeric attribute's settings, serialized under the polymorphic name Alphanumeric
 * as an AttributeDataType subtype.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, searchType falls back to NONE and isLdOwner to false if the input omits them.
 */
@Serializable
@SerialName("Alphanumeric")
class AlphanumericAttrType(
    val maxType: String,
    val length: Int,
    val mustBe: Boolean,
    val searchType: SearchType = SearchType.NONE,
    val isLdOwner: Boolean = false
) : AttributeDataType() {
}
