package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * One attribute of an object; the parameter order is fixed by positional callers, and every
 * parameter but attribute and dataType has a default.
 */
@Serializable
data class AttributeDefinition(
    val attribute: String,
    val alias: String? = null,
    val column: String? = null,
    val description: String? = null,
    val title: String? = null,
    val isPersistent: Boolean = true,
    val dataType: AttributeDataType,
    val domain: String? = null,
    val className: String? = null,
    val defaultValue: String? = null,
    val isRequired: Boolean = false,
    val autoKey: String? = null,
    val sequenceName: String? = null,
    val isLocalizable: Boolean = false,
    val typeOfComplexExpression: String? = null,
    val canAutoNum: Boolean = false
)
