package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name "applicationShrink"; a list left out of the input decodes as null.
 */
@Serializable
@SerialName("applicationShrink")
data class ApplicationChildRemoval(
    val applicationName: String,
    val sigOptions: List<String>? = null
) : Removal()
