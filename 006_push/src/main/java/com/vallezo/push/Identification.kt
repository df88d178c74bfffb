/*
 * Bundles a name, cert and pass into one serializable value.
 */
package com.vallezo.push

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding requires all three fields.
 */
@Serializable
data class Identification (
    val name: String,
    val cert: String,
    val pass: String
)
