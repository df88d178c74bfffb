/*
 * Serializable definition of a named, typed variable with an optional default, a description and a
 * list of values, each optionally tied to org and site ids.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * Because maxVars has a default, kotlinx.serialization can decode input that omits it, giving an
 * empty list.
 */
@Serializable
data class MaxVarTypeDefinition(
    val varName: String,
    val varType: VarType,
    val defaultValue: String?,
    val description: String,
    val maxVars: List<MaxVarDefinition> = emptyList()
) {
    @Serializable
    data class MaxVarDefinition(
        val varValue: String,
        val orgId: String?,
        val siteId: String?
    )
}
