/*
 * Serializable topic registration error for one registration id, whose reason may be null.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class TopicRegError(
    val regId: String,
    val reason: String?
)
