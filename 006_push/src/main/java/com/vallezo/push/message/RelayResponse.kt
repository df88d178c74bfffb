/*
 * Holds a serializable reply pairing per-message push results with the tokens reported invalid.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class RelayResponse(
    val results: List<PushResult>,
    val invalidTokens: List<String>
)
