/*
 * Defines a serializable Clob kind of AttributeDataType that holds only a search type.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Clob")
class ClobAttrType(
    val searchType: SearchType,
): AttributeDataType()
