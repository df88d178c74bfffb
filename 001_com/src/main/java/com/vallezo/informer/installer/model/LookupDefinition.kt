/*
 * Serializable record pairing an id with a lookup string, for kotlinx.serialization encoding.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class LookupDefinition(val id: String, val lookup: String)
