/*
 * Mutable serializable relationship record: name and child are required, while remarks,
 * whereClause and default may be omitted when decoding.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class RelationshipDefinition(
    var name: String,
    var child: String,
    var remarks: String? = null,
    var whereClause: String? = null,
    var default: Boolean=false
)
