/*
 * Lists push message kinds with distinct short codes, some of which share prefixes, such as "l"
 * and "ll" or "t" and "tp".
 */
package com.vallezo.push.message

import kotlinx.serialization.Serializable

@Serializable
enum class MessageType(val code: String){
    TYPE_WIPE("w"),
    TYPE_BLOCK("b"),
    TYPE_MESSAGE("m"),
    TYPE_CATALOG("c"),
    TYPE_LOG("l"),
    TYPE_LOG_LEVEL("ll"),
    TYPE_SCREEN("s"),
    TYPE_INSTRUMENT("i"),
    TYPE_TEST("t"),
    TYPE_ERROR("e"),
    TYPE_TOPIC("tp")

}
