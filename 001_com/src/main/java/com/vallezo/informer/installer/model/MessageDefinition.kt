/*
 * Holds one serializable message record: its id, group, key and text, optional explanation and
 * response texts, and how it is shown, with defaults filled in for fields the input omits.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input; msgid, group, key and value must be
 * present.
 */
@Serializable
data class MessageDefinition(
    val msgid: String,
    val group: String,
    val key: String,
    val idDisplayed: Boolean = true,
    val displayMethod: DisplayMethod? = null,
    val buttons: List<String> = listOf("OK"),
    val value: String,
    val explanation: String? = null,
    val operatorResponse: String? = null,
    val adminResponse: String? = null,
    val systemAction: String? = null,
    val msgIdPrefix: String = "BMXZZ",
    val msgIdSuffix: Char? = null,
) {
    /**
     * A null displayMethod means no display method was given.
     */
    enum class DisplayMethod {
        MSGBOX,
        STATUS,
        TEXT,
    }
}
