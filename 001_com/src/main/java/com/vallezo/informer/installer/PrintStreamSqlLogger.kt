/*
 * Prints each statement's rendered SQL to the given stream just before it runs, and skips contexts
 * that have no rendered SQL.
 */
package com.vallezo.informer.installer

import java.io.PrintStream
import org.jdbi.v3.core.statement.SqlLogger
import org.jdbi.v3.core.statement.StatementContext

/**
 * [SqlLogger] that logs to the passed [PrintStream].
 */
class PrintStreamSqlLogger(var output: PrintStream) : SqlLogger {
    override fun logBeforeExecution(context: StatementContext?) {
        if (context != null && context.renderedSql != null) {
            output.println("SQL: ${context.renderedSql}.")
        }
    }
}
