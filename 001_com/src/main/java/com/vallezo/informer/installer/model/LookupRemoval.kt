/*
 * Removal subtype carrying ids; "lookupDelete" names this type in polymorphic serialization.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("lookupDelete")
data class LookupRemoval(val ids: List<String>) : Removal()
