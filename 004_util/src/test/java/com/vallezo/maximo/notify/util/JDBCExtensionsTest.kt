/*
 * Tests the JDBC extension helpers and the logger adapter. Each database test gets a fresh
 * in-memory SQLite database holding an item table with an id and a name column. The insert, query,
 * collect and executeQuery helpers are checked by writing rows and reading them back. transaction
 * and repeatOnDeadlock are checked by what they leave in the table and what they rethrow. The
 * logging test captures records from a java.util.logging logger through its own handler.
 */
package com.vallezo.maximo.notify.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class JDBCExtensionsTest {

    /**
     * Each call opens its own in-memory database, so no rows carry over between tests. use closes
     * the connection after the block, also when an assertion inside it throws.
     */
    private fun withDb(block: (Connection) -> Unit) = DriverManager.getConnection("jdbc:sqlite::memory:").use { conn ->
        conn.executeUpdate("CREATE TABLE item (id INTEGER, name TEXT)")
        block(conn)
    }

    @Test
    fun `insert rows and read them back through the query helpers`() = withDb { conn ->
        conn.insert("item", listOf("id", "name"), listOf(listOf(1L, "a"), listOf(2L, "b"), listOf(2L, null)))
        conn.insert("item", mapOf("id" to 3, "name" to "c"))

        assertEquals(4, conn.queryForInt("SELECT COUNT(*) FROM item"))
        assertEquals(3L, conn.queryForLong("SELECT MAX(id) FROM item"))
        // Id 2 matches both 'b' and the null row. The IS NOT NULL filter leaves exactly one, so
        // the result does not depend on row order.
        assertEquals("b", conn.queryForString("SELECT name FROM item WHERE id = ? AND name IS NOT NULL", listOf(2)))
        // No row matches, and the helper is expected to give null rather than throw.
        assertNull(conn.queryForString("SELECT name FROM item WHERE id = ?", listOf(99)))
        assertTrue(conn.queryForExists("SELECT 1 FROM item WHERE name = ?", listOf("c")))
        assertFalse(conn.queryForExists("SELECT 1 FROM item WHERE name = ?", listOf("z")))
        assertEquals(setOf("a", "b", "c"), conn.collectStringSet("SELECT name FROM item WHERE name IS NOT NULL"))
        // The four ids, with 2 twice, come back as three values.
        assertEquals(setOf(1L, 2L, 3L), conn.collectUniqueLongs("SELECT id FROM item").toSet())
        // For id 2, ORDER BY id, name puts the null name before 'b', because SQLite sorts nulls
        // first in ascending order. getString gives null for that row.
        val names = conn.executeQuery("SELECT id, name FROM item ORDER BY id, name") { rs -> rs.map { it.getNullableLong(1) to it.getString(2) } }
        assertEquals(listOf(1L to "a", 2L to null, 2L to "b", 3L to "c"), names)
    }

    @Test
    fun `transaction commits a normal return and rolls back a throw`() = withDb { conn ->
        conn.transaction { it.executeUpdate("INSERT INTO item (id) VALUES (1)") }
        // The second transaction inserts id 2 and then throws. The same exception type must reach
        // the caller.
        assertThrows<IllegalStateException> {
            conn.transaction {
                it.executeUpdate("INSERT INTO item (id) VALUES (2)")
                throw IllegalStateException("boom")
            }
        }
        // Auto-commit is on again after both calls. Only id 1 remains, which shows the throwing
        // block was rolled back.
        assertTrue(conn.autoCommit)
        assertEquals(setOf(1L), conn.collectUniqueLongs("SELECT id FROM item").toSet())
    }

    @Test
    fun `repeatOnDeadlock rethrows an error that is no deadlock`() = withDb { conn ->
        var attempts = 0
        // Inserting into a table that does not exist raises an SQLException that is no deadlock.
        // It must propagate after a single attempt, and its message must name the table.
        val ex = assertThrows<SQLException> {
            conn.repeatOnDeadlock { attempts++; conn.executeUpdate("INSERT INTO missing VALUES (1)") }
        }
        assertEquals(1, attempts)
        assertTrue(ex.message!!.contains("missing"))
        // A block that succeeds has its value returned straight through.
        assertEquals(7, conn.repeatOnDeadlock { 7 })
    }

    @Test
    fun `logger adapter maps levels and logLazy skips a disabled level`() {
        val records = mutableListOf<LogRecord>()
        // An anonymous logger at INFO with no parent handlers, so records reach only the capturing
        // handler below.
        val jul = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            level = Level.INFO
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) { records.add(record) }
                override fun flush() {}
                override fun close() {}
            })
        }
        val logger: GenericLogger = JavaUtilLoggerAdapter(jul)
        val failure = RuntimeException("x")

        logger.warn("careful", failure)
        var built = false
        // DEBUG is not enabled on this INFO logger, so the message lambda must not run and built
        // stays false.
        logger.logLazy(GenericLogger.LogLevel.DEBUG) { built = true; "hidden" }
        // The ERROR lambda throws. A SEVERE record is still published, with a fallback message in
        // place of the failure.
        logger.logLazy(GenericLogger.LogLevel.ERROR) { throw IllegalStateException() }

        assertFalse(built)
        // Only two records are published, because the DEBUG call produced none.
        assertEquals(listOf(Level.WARNING, Level.SEVERE), records.map { it.level })
        assertSame(failure, records[0].thrown)
        assertEquals("(Unable to form error msg)", records[1].message)
    }
}
