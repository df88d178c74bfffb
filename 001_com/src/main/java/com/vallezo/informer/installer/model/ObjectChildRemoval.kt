/*
 * Serializable removal step naming one object plus optional lists of its attributes, indices and
 * relationships.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any list absent from the input decodes as null.
 */
@Serializable
@SerialName("objectShrink")
data class ObjectChildRemoval(
    val objectName: String,
    val attributes: List<String>? = null,
    val indices: List<String>? = null,
    val relationships: List<String>? = null
) : Removal()
