/*
 * Four log levels; ordinal and compareTo follow declaration order, ERROR at 0 and DEBUG at 3.
 */
package com.vallezo.informer.installer.model

enum class LogLevel { ERROR, WARN, INFO, DEBUG }
