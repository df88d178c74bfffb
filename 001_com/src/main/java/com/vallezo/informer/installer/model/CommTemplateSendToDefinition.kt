/*
 * Immutable record of one send-to entry: a recipient kind, To/Cc/Bcc/broadcast flags and a value
 * string.
 */
package com.vallezo.informer.installer.model

data class CommTemplateSendToDefinition(
    val sendType: SendToType,
    val sendTo: Boolean,
    val sendCc: Boolean,
    val sendBcc: Boolean,
    val broadcast: Boolean,
    val value: String
) {
    /** Stored by name in COMMTMPLTSENDTO.TYPE. */
    enum class SendToType { ROLE, PERSON, GROUP, EMAIL }
}
