/*
 * Serializable attribute data type, named "Foreign" when serialized, that names an object and an
 * attribute; the search type defaults to null.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Foreign")
data class ForeignAttrType(
    val objectName: String,
    val attrName: String,
    val searchType: SearchType? = null
): AttributeDataType()
