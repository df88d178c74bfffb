package com.vallezo.maximo.notify.util

/**
 * Provides a unified API to fit all the APIs of the different loggers out there
 * without having to know too much about the inner workings and without having
 * to muddle through decoding things at call time.  This could save a little bit
 * of time for statements that will never be logged.
 *
 * Perhaps, the behavior of [error], [warn], [info], etc can be overridden to
 * provide the same functionality as [logLazy].  For loggers that don't support
 * checks for enabling the log level first, there is no real savings via the
 * lazy evaluation.. But, there may be some worth by just not logging it.
 * This can be figured out usually by proxy from calling isEnabled.
 */
interface GenericLogger {
    /**
     * The order runs from most to least severe; no comparison of levels is made here, so each
     * adapter decides what every constant maps to.
     */
    enum class LogLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG
    }

    /**
     * Test whether the specified logging level is enabled.
     *
     * @param level one of the logging levels, currently {@link LogLevel#ERROR},
     *   {@link LogLevel#WARN}, {@link LogLevel#INFO}, and
     *   {@link LogLevel#DEBUG}.
     * @return true if the specified logging level is enabled; false otherwise.
     */
    fun isEnabled(level: LogLevel): Boolean

    /**
     * @see [isEnabled]
     * @param level One of the logging levels, currently {@link LogLevel#ERROR},
     *   {@link LogLevel#WARN}, {@link LogLevel#INFO}, and
     *   {@link LogLevel#DEBUG}.
     * @param msg The message text to log
     * @param t Optional throwable exception object.  Typically, this is for
     *   an exception caught and passed on through a handler recovery block or
     *   for a fatal condition being permitted before shutdown of the code.
     */
    fun log(level: LogLevel, msg: String, t: Throwable? = null)

    /**
     * [log] at [LogLevel.ERROR]
     *
     * @see [log]
     * @param msg The message text to log
     * @param t Optional throwable exception object.  Typically, this is for
     *   an exception caught and passed on through a handler recovery block or
     *   for a fatal condition being permitted before shutdown of the code.
     */
    fun error(msg: String, t: Throwable? = null) {
        // Named arguments tie each value to its parameter, so reordering the parameters of log
        // cannot silently swap the message and the throwable.
        log(level = LogLevel.ERROR, msg = msg, t = t)
    }

    /**
     * [log] at [LogLevel.WARN]
     *
     * @see [log]
     * @param msg The message text to log
     * @param t Optional throwable exception object.  Typically, this is for
     *   an exception caught and passed on through a handler recovery block or
     *   for a fatal condition being permitted before shutdown of the code.
     */
    fun warn(msg: String, t: Throwable? = null) {
        // Every level shortcut calls only log and never checks isEnabled, so the message text is
        // always built before the call; use warnLazy when that cost matters.
        log(level = LogLevel.WARN, msg = msg, t = t)
    }

    /**
     * [log] at [LogLevel.INFO]
     *
     * @see [log]
     * @param msg The message text to log
     * @param t Optional throwable exception object.  Typically, this is for
     *   an exception caught and passed on through a handler recovery block or
     *   for a fatal condition being permitted before shutdown of the code.
     */
    fun info(msg: String, t: Throwable? = null) {
        // An implementation that overrides only log and isEnabled gets all four shortcuts with the
        // same mapping.
        log(level = LogLevel.INFO, msg = msg, t = t)
    }

    /**
     * [log] at [LogLevel.DEBUG]
     *
     * @see [log]
     * @param msg The message text to log
     * @param t Optional throwable exception object.  Typically, this is for
     *   an exception caught and passed on through a handler recovery block or
     *   for a fatal condition being permitted before shutdown of the code.
     */
    fun debug(msg: String, t: Throwable? = null) {
        // A null throwable is passed through unchanged, so each adapter must accept t = null on
        // every level.
        log(level = LogLevel.DEBUG, msg = msg, t = t)
    }
}

/**
 * Logs at [level] only if enabled, building the message lazily; a failure
 * while building the message logs a fixed placeholder text instead.
 */
inline fun GenericLogger.logLazy(
    level: GenericLogger.LogLevel,
    e: Throwable? = null,
    lazyMsg: () -> String
) = run {
    // The lambda runs only after this check passes, so a disabled level never pays for building
    // the text.
    if (isEnabled(level)) {
        // runCatching also catches an exception thrown by lazyMsg, so a broken message can never
        // fail the caller; the logged text then does not show what went wrong.
        val msg = runCatching {
            lazyMsg()
        }.getOrDefault("(Unable to form error msg)")
        // Passing no throwable lets log fall back to its own default rather than an explicit null.
        if (e != null)
            log(level, msg, e)
        else
            log(level, msg)
    }
}

/**
 * [logLazy] at [GenericLogger.LogLevel.ERROR] with optional exception
 */
inline fun GenericLogger.errorLazy(
    e: Throwable? = null,
    lazyMsg: () -> String
) = logLazy(GenericLogger.LogLevel.ERROR, e, lazyMsg)

/**
 * [logLazy] at [GenericLogger.LogLevel.WARN] with optional exception
 */
inline fun GenericLogger.warnLazy(
    e: Throwable? = null,
    lazyMsg: () -> String
) = logLazy(GenericLogger.LogLevel.WARN, e, lazyMsg)

/**
 * [logLazy] at [GenericLogger.LogLevel.INFO] with optional exception
 */
inline fun GenericLogger.infoLazy(
    e: Throwable? = null,
    lazyMsg: () -> String
) = logLazy(GenericLogger.LogLevel.INFO, e, lazyMsg)

/**
 * [logLazy] at [GenericLogger.LogLevel.DEBUG] with optional exception
 */
inline fun GenericLogger.debugLazy(
    e: Throwable? = null,
    lazyMsg: () -> String
) = logLazy(GenericLogger.LogLevel.DEBUG, e, lazyMsg)
