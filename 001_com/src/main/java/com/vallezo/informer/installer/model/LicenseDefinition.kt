/*
 * Pairs an application with its license; both are required when decoding.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class LicenseDefinition (
    val application: String,
    val license: String
)
