/*
 * Serializable push payload where only type is required; missing optional fields decode to null.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushPayload(
    var type: MessageType,
    val profileName: String? = null,
    val catalog: PushPayloadCatalog? = null,
    val trackingId: Long? = null,
    val filteredContentAvailable: Boolean? = null
)
