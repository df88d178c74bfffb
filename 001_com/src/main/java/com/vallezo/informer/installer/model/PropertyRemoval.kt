/*
 * Removal variant holding the property names to delete; serialized under the name
 * "propertyDelete".
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("propertyDelete")
data class PropertyRemoval(val properties: List<String>): Removal()
