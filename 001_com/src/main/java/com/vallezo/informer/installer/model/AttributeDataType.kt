package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so the "type" discriminator decodes without a serializers module.
 */
@Serializable
sealed class AttributeDataType
