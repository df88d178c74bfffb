package com.vallezo.informer.installer.model

/** A catalog listener on a child object of a catalog. */
data class CatalogListenerDefinition(
    val catalogId: Long,
    val objectName: String,
    val relationship: String?,
    val whereClause: String?
)
