/*
 * Serializable service record; isActive defaults to true when it is missing from decoded input.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceDefinition(
    val name: String,
    val description: String,
    val className: String,
    val sequence: Int,
    val isActive: Boolean=true
)
