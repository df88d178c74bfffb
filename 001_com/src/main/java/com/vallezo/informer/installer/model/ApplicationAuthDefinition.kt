package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * conditionNum may be omitted in input and then deserializes as null.
 */
@Serializable
data class ApplicationAuthDefinition(
    val groupName: String,
    val app: String,
    val optionName: String,
    val conditionNum: String? = null // Optional, as it may not always be present
)
