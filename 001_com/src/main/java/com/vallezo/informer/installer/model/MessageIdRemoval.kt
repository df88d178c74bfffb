/*
 * Serializable Removal subtype whose serial name is "messageIdDelete", carrying only a list of
 * message ids.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("messageIdDelete")
data class MessageIdRemoval(
    val msgids: List<String>,
) : Removal()
