/*
 * Serializable recipient set for a push, holding topic names and device tokens as two separate
 * lists.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushTargets(
    val topics: List<String>,
    val deviceTokens: List<String>
) {

    companion object {
        /**
         * Each factory builds a one-entry target, and the other list is empty rather than null.
         */
        fun targetTopic(topic: String): PushTargets {
            return PushTargets(
                topics = listOf(topic),
                deviceTokens = listOf()
            )
        }

        fun targetDevice(deviceToken: String): PushTargets {
            return PushTargets(
                topics = listOf(),
                deviceTokens = listOf(deviceToken)
            )
        }

    }

}
