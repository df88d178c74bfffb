package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields that have defaults may be left out of the input, so a
 * definition without them gets FULL access and no instances.
 */
@Serializable
data class CrontaskDefinition(
    val crontaskName: String,
    val className: String,
    val description: String,

    val accessLevel: AccessLevel = AccessLevel.FULL,

    val instances: List<CrontaskInstanceDefinition> = emptyList()
) {
    /**
     * instanceName, schedule and keepHistory have no default and must be present; an instance
     * stays inactive unless isActive is given.
     */
    @Serializable
    data class CrontaskInstanceDefinition(
        val instanceName: String,
        val isActive: Boolean = false,
        val schedule: String,
        val keepHistory: Boolean,
        val maxHistory: Int? = null,

        val description: String? = null,
        val runAsUser: String? = null,
        val parameters: List<CrontaskParameterDefinition> = emptyList()
    ) {
        @Serializable
        data class CrontaskParameterDefinition(
            val parameter: String,
            val value: String,
        )
    }

    /**
     * Serialized and matched by constant name.
     */
    enum class AccessLevel {
        FULL,
        MODIFYONLY,
        READONLY
    }
}
