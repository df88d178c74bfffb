/*
 * Immutable settings for one log appender: its target file, size and backup index, its class and
 * its output patterns.
 */
package com.vallezo.informer.installer.model

data class LogAppenderDefinition(
    val appender: String,
    val description: String,
    val fileName: String,
    val fileSize: Int,
    val backupIndex: Int,
    val appenderClass: String,
    val pattern: String,
    val datePattern: String,
)
