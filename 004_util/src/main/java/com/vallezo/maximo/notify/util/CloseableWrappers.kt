package com.vallezo.maximo.notify.util

import java.io.Closeable
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

/**
 * Lets [use] close a [Connection] as a [Closeable].
 */
class ConnectionCloseableWrapper(private val connection: Connection) : Closeable {
    /**
     * close goes straight to the wrapped object, and use calls it even when its block throws.
     */
    override fun close() = connection.close()
}

/**
 * Lets [use] close a [Statement] as a [Closeable].
 */
class StatementCloseableWrapper(private val statement: Statement) : Closeable {
    override fun close() = statement.close()
}

/**
 * Lets [use] close a [ResultSet] as a [Closeable].
 */
class ResultSetCloseableWrapper(private val resultSet: ResultSet) : Closeable {
    override fun close() = resultSet.close()
}
