/*
 * Serializable payload pairing a channel and app name with a topic and the device tokens for it;
 * useSandbox may be null.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
public data class TopicRegMessage(
    val channel: Message.Channels,
    val useSandbox: Boolean?,
    var appName: String,
    val topic: String,
    val deviceTokens: List<String>,
)
