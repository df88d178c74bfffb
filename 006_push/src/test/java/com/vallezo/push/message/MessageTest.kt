/*
 * Tests the push message model's JSON mapping with kotlinx.serialization. A full message must
 * survive encoding and decoding, and a relay response must decode into accepted and rejected
 * results.
 */
package com.vallezo.push.message

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MessageTest {

    @Test
    fun `a message survives a JSON round trip`() {
        val message = Message(
            appName = "informer",
            userNotification = PushUserNotification(sound = "default", message = "Hello", badge = 1),
            channel = Message.Channels.Android,
            dataPayload = PushPayload(type = MessageType.TYPE_CATALOG, catalog = PushPayloadCatalog("ASSETS", "P1", "EN"), trackingId = 42),
            targets = PushTargets.targetTopic("all")
        )
        // Uses the default Json configuration. The next line checks that the message type is
        // written as the enum constant's name.
        val json = Json.encodeToString(message)

        assertTrue(json.contains("\"type\":\"TYPE_CATALOG\""))
        // The decoded copy must compare equal to the original message.
        assertEquals(message, Json.decodeFromString<Message>(json))
    }

    @Test
    fun `a relay response tells accepted results from rejected ones`() {
        // trimMargin removes everything up to each '|', leaving one JSON text with two results and
        // one invalid token.
        val response = Json.decodeFromString<RelayResponse>(
            """{"results":[{"type":"DEVICE","target":"t1","error":null},
                |{"type":"TOPIC","target":"news","error":{"errorCode":"404","errorMessage":"no topic"}}],
                |"invalidTokens":["t2"]}""".trimMargin()
        )

        // A null error means the result was accepted. An error object means it was rejected, and
        // its message stays readable.
        assertTrue(response.results[0].accepted)
        assertFalse(response.results[1].accepted)
        assertEquals("no topic", response.results[1].error?.errorMessage)
        assertEquals(listOf("t2"), response.invalidTokens)
    }
}
