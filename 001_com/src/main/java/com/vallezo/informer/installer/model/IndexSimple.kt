/*
 * Describes an index on a list of column names, as one kind of IndexDefinition.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only columns lacks a default, so decoded input must supply it.
 */
@Serializable
@SerialName("IndexSimple")
data class IndexSimple(
    override val name: String,
    override val enforceUniqueness: Boolean = false,
    override val clusteredIndex: Boolean = false,
    override val textSearch: Boolean = false,
    override val dbms: String? = null,
    val columns: List<String>
) : IndexDefinition()
