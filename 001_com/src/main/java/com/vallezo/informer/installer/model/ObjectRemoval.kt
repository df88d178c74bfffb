/*
 * Serializable removal step listing object names, with serial name objectDrop.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("objectDrop")
data class ObjectRemoval(
    val objectNames: List<String>
) : Removal()
