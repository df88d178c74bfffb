package com.vallezo.maximo.notify.util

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
