/*
 * Serializable enum naming the two push target kinds, topic or device.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
enum class TargetType {
    TOPIC,
    DEVICE
}
