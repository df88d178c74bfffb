/*
 * Serializable Removal subtype whose serial name is "messageGroupKeyDelete", carrying one message
 * group and a list of keys within it.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("messageGroupKeyDelete")
data class MessageGroupKeyRemoval(
    val messageGroup: String,
    val messageKeys: List<String>,
) : Removal()
