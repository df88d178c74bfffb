/*
 * Holds an ALN domain decoded from installer input, with its id, type, length and allowed values;
 * a missing value list decodes as empty.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/** An ALN domain with its values. */
@Serializable
data class AlnDomainDefinition(
    val domainID: String,
    val description: String? = null,
    val maxtype: String,
    val length: Int,
    val domainValues: List<AlnDomainValueDefinition> = emptyList()
) {
    @Serializable
    data class AlnDomainValueDefinition(val value: String, val description: String? = null)
}
