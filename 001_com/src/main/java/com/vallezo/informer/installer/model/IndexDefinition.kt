package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so the "type" discriminator decodes without a serializers module.
 */
@Serializable
sealed class IndexDefinition {
    /**
     * Every index kind must override these five, so callers read them without casting to the
     * concrete kind.
     */
    abstract val name: String
    abstract val enforceUniqueness: Boolean
    abstract val clusteredIndex: Boolean
    abstract val textSearch: Boolean
    abstract val dbms: String?
}
