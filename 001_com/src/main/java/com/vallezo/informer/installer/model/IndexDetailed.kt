/*
 * Describes a serializable index as a named, ordered list of columns, each with its own sort
 * direction, plus uniqueness, clustering, text-search and optional DBMS settings.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic encoding of IndexDefinition writes this name as the type discriminator.
 */
@Serializable
@SerialName("IndexDetailed")
data class IndexDetailed(override val name: String,
                         override val enforceUniqueness: Boolean = false,
                         override val clusteredIndex: Boolean = false,
                         override val textSearch: Boolean = false,
                         override val dbms: String? = null,
                         val columns: List<IndexColumnDefinition>) : IndexDefinition() {

    @Serializable
    class IndexColumnDefinition(val column: String, val isAscending: Boolean)

}
