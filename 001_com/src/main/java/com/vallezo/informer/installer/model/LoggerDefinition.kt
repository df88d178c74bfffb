/*
 * Describes one logger as a tree node with nested child definitions, which default to none, and an
 * active flag that defaults to true.
 */
package com.vallezo.informer.installer.model

data class LoggerDefinition(
    val logger: String,
    val level: LogLevel,
    val key: String,
    val children: List<LoggerDefinition> = emptyList(),
    val appenders: String,
    val active: Boolean = true,
)
