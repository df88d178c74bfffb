/*
 * Serializable outcome of a push to one target, with an optional error.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushResult (
    val type: TargetType,
    val target: String,
    val error: PushError?
) {
    /**
     * Computed once at construction; true only when error is null.
     */
    val accepted = error == null
}
