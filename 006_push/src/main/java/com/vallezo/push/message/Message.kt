/*
 * Holds one push message: the app name, delivery channel and targets, plus an optional visible
 * notification and data payload, and can be serialized with kotlinx.serialization. The deprecated
 * read-only accessors read fields inside dataPayload, so each yields null when dataPayload is
 * null; the catalog accessors also yield null when its catalog is null.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val appName: String,
    val userNotification: PushUserNotification? = null,
    val channel: Channels,
    val useSandbox: Boolean? = false,
    val dataPayload: PushPayload?,
    val targets: PushTargets
) {

    @Deprecated("", ReplaceWith("dataPayload?.type"))
    var type: MessageType? = null
        private set

    @Suppress("DEPRECATION")
    @Deprecated("", ReplaceWith("dataPayload?.filteredContentAvailable"))
    val isFilteredContentAvailable
        get() = dataPayload?.filteredContentAvailable

    @Suppress("DEPRECATION")
    @Deprecated("", ReplaceWith("dataPayload?.profileName"))
    val profileName
        get() = dataPayload?.profileName

    @Suppress("DEPRECATION")
    @Deprecated("", ReplaceWith("dataPayload?.trackingId"))
    val trackingId
        get() = dataPayload?.trackingId

    @Suppress("DEPRECATION")
    @Deprecated("", ReplaceWith("dataPayload?.catalog?.catalogName"))
    val catalogName
        get() = dataPayload?.catalog?.catalogName

    @Suppress("DEPRECATION")
    @Deprecated("", ReplaceWith("dataPayload?.catalog?.partitionName"))
    val partitionName
        get() = dataPayload?.catalog?.partitionName

    @Suppress("DEPRECATION")
    @Deprecated("", ReplaceWith("dataPayload?.catalog?.langCode"))
    val langCode
        get() = dataPayload?.catalog?.langCode

    /**
     * By default these are serialized by constant name, so renaming iOS or Android changes the
     * wire form.
     */
    enum class Channels {
        iOS, Android
    }


}
