/*
 * Serializable notification payload whose sound, message and badge may each be null.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushUserNotification(
    val sound: String?,
    val message: String?,
    val badge: Int?
)
