package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * A serializable condition definition.
 */
@Serializable
data class ConditionDefinition(
    val conditionNum:  String,
    val description:   String,

    val conditionType: String,

    val expression:    String,

    /** When true, the condition's result is not cached */
    val noCaching:     Boolean,
)
