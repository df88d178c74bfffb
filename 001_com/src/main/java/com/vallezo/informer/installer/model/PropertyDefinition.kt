/*
 * Serializable record of one configuration property, holding its name, type and nullable value
 * plus refresh, encryption and masking flags; fields missing from decoded input take the defaults
 * below.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class PropertyDefinition(
    val propname: String,
    val description: String,
    val dataType: String,
    val value: String?,
    val liveRefreshable: Boolean = true,
    val encrypted: Boolean = false,
    val masked: Boolean = false,
    val secureLevel: SecureLevel = SecureLevel.SECURE,
    val serverName: String = "COMMON",
    val serverHost: String? = null,
    val override: Boolean = false
) {
    /**
     * Constants are encoded by name, so renaming one changes the serialized form.
     */
    enum class SecureLevel {
        SECURE, PUBLIC, PRIVATE
    }
}
