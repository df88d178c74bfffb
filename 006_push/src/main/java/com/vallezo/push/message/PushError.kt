/*
 * Holds a serializable error code and message; both fields are required.
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
data class PushError(val errorCode: String, val errorMessage: String)
