/*
 * Serializable result holding a list of invalid tokens alongside a list of TopicRegError entries.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
public data class TopicRegResponse(
    val invalidTokens: List<String>,
    val errors: List<TopicRegError>,
)
