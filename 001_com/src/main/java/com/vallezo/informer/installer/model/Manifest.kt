/*
 * Describes an installable package as a name, integer version and description, plus optional lists
 * of definition records, readable and writable through kotlinx.serialization.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if packageName, version or description is missing; absent lists default to null
 * rather than empty, so callers must null-check each one.
 */
@Serializable
data class Manifest(
    val packageName: String,
    val version: Int,
    val description: String,
    val services: List<ServiceDefinition>? = null,
    val objects: List<ObjectDefinition>? = null,
    val messages: List<MessageDefinition>? = null,
    val webservices: List<WebServiceDefinition>? = null,
    val applications: List<ApplicationDefinition>? = null,
    val lookups: List<LookupDefinition>? = null,
    val alnDomains: List<AlnDomainDefinition>? = null,
    val crontasks: List<CrontaskDefinition>? = null,
    val properties: List<PropertyDefinition>? = null,
    val conditions: List<ConditionDefinition>? = null,
    val objectStructures: List<ObjectStructureDefinition>? = null
)
