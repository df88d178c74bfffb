package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decimal attribute data type, serialized under the name "Decimal".
 */
@Serializable
@SerialName("Decimal")
class DecimalAttrType(
    val length:    Int,
    val precision: Int,
    val mustBe:    Boolean,
) : AttributeDataType()
