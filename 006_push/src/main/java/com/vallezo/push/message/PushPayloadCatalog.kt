/*
 * Serializable record naming a catalog, with optional partition and language code.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushPayloadCatalog (
    val catalogName: String,
    val partitionName: String?,
    val langCode: String?
)
