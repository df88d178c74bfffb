/*
 * Describes one installer object as a serializable record: names, persistence and search flags,
 * optional view clauses, primary columns, and nested attribute, relationship and index lists.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires objectName, description, service and addRowStamp, since they have no defaults;
 * omitted fields take the shown defaults, and attributes is var, so it can be replaced after
 * construction.
 */
@Serializable
data class ObjectDefinition(
    val objectName: String,
    val description: String,
    val service: String,
    val entityName: String? = null,
    val className: String? = null,
    val isMainObject: Boolean = false,
    val extendsObject: String? = null,
    val isPersistent: Boolean = true,
    val uniqueColumn: String? = null,
    val addRowStamp: Boolean,
    val textSearchEnabled: Boolean = false,
    val asAutomaticallySelect: Boolean = false,
    val isView: Boolean = false,
    val viewSelect: String? = null,
    val viewFrom: String? = null,
    val viewJoinObject: String? = null,
    val viewWhere: String? = null,
    val primaryColumns: List<String> = emptyList(),
    var attributes: List<AttributeDefinition> = emptyList(),
    val relationships: List<RelationshipDefinition> = emptyList(),
    val indices: List<IndexDefinition> = emptyList(),
    val siteOrgType: String? = "SYSTEM"
)
