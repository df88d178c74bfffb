/*
 * Adapts a java.util.logging Logger to GenericLogger by mapping ERROR, WARN, INFO and DEBUG to
 * SEVERE, WARNING, INFO and FINE, using that same mapping both for the enabled check and for the
 * actual log call.
 */
package com.vallezo.maximo.notify.util

import java.util.logging.Level
import java.util.logging.Logger

class JavaUtilLoggerAdapter(private val delegate: Logger) : GenericLogger {
    override fun isEnabled(level: GenericLogger.LogLevel) = when (level) {
        GenericLogger.LogLevel.ERROR -> delegate.isLoggable(Level.SEVERE)
        GenericLogger.LogLevel.WARN -> delegate.isLoggable(Level.WARNING)
        GenericLogger.LogLevel.INFO -> delegate.isLoggable(Level.INFO)
        GenericLogger.LogLevel.DEBUG -> delegate.isLoggable(Level.FINE)
    }

    override fun log(level: GenericLogger.LogLevel, msg: String, t: Throwable?) {
        val translatedLevel = when (level) {
            GenericLogger.LogLevel.ERROR -> Level.SEVERE
            GenericLogger.LogLevel.WARN -> Level.WARNING
            GenericLogger.LogLevel.INFO -> Level.INFO
            GenericLogger.LogLevel.DEBUG -> Level.FINE
        }

        // Picks the delegate overload by whether a throwable was passed; calls through
        // GenericLogger's default arguments arrive here with null.
        if (t == null)
            delegate.log(translatedLevel, msg)
        else
            delegate.log(translatedLevel, msg, t)
    }
}
