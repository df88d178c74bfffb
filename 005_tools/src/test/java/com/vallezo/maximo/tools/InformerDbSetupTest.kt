/*
 * Tests the InformerDbSetup tool end to end. Each test launches the tool through runTool against a
 * SQLite file in a per-test temporary folder, then inspects the file with plain JDBC. The cases
 * are a fresh install, a repeat run that must keep existing rows, and a rebuild with
 * --drop-existing. They also cover a refusal over a FAILED or higher schema row, the printed
 * options when no URL is given, keeping a URL password out of the output, and a username with no
 * password.
 */
package com.vallezo.maximo.tools

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.sql.DriverManager

/** Runs the tool as a user does, in its own JVM, against a temporary SQLite file. */
class InformerDbSetupTest {

    @TempDir
    lateinit var dir: Path

    /**
     * A getter, because dir is set only after the instance is created. Reading it at construction
     * would hit the uninitialised lateinit.
     */
    private val url get() = "jdbc:sqlite:${dir.resolve("informer.db")}"

    private fun run(vararg args: String) = runTool(InformerDbSetup::class, *args)

    /**
     * Runs one statement on its own connection. Each result row comes back as its columns joined
     * by '|'. A statement with no result set, such as an INSERT or UPDATE, gives an empty list.
     */
    private fun sql(sql: String): List<String> = DriverManager.getConnection(url).use { conn ->
        conn.createStatement().use { st ->
            if (!st.execute(sql)) return emptyList()
            st.resultSet.use { rs -> buildList { while (rs.next()) add((1..rs.metaData.columnCount).joinToString("|") { rs.getString(it) }) } }
        }
    }

    private val schemaRow = "SELECT schemaversion, tableset, infversion, status FROM ISRAWSCHEMAVERSION"

    @Test
    fun `installs the schema, and a second run keeps it`() {
        // first is the tool's exit status.
        assertEquals(0, run(url).first)
        assertEquals(listOf("ISRAWCATALOGQUEUE", "ISRAWNOTIFICATIONQUEUE", "ISRAWPUSHQUEUE", "ISRAWQUEUEMONITOR", "ISRAWSCHEMAVERSION"),
                sql("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"))
        assertEquals(listOf("1|QUEUE|6.2.1|READY"), sql(schemaRow))

        // A row added between runs shows whether the second run leaves existing tables and their
        // data alone.
        sql("INSERT INTO ISRAWPUSHQUEUE (id, payload, status) VALUES (7, 'entry', 'NEW')")
        val (code, out) = run(url)
        assertEquals(0, code, out)
        assertTrue(out.contains("Informer schema version 1 is already in place"), out)
        assertEquals(listOf("7"), sql("SELECT id FROM ISRAWPUSHQUEUE"))
        assertEquals(listOf("1|QUEUE|6.2.1|READY"), sql(schemaRow))
    }

    @Test
    fun `drop-existing rebuilds the schema over existing tables`() {
        run(url)
        sql("INSERT INTO ISRAWPUSHQUEUE (id, payload, status) VALUES (7, 'entry', 'NEW')")
        val (code, out) = run(url, "--drop-existing")
        assertEquals(0, code, out)
        assertEquals(emptyList<String>(), sql("SELECT id FROM ISRAWPUSHQUEUE"))
        assertEquals(listOf("1|QUEUE|6.2.1|READY"), sql(schemaRow))
    }

    @Test
    fun `a FAILED row stops the run, and a higher version is not downgraded`() {
        run(url)
        // Marks the install as failed. The next run must stop and leave the row unchanged.
        sql("UPDATE ISRAWSCHEMAVERSION SET status = 'FAILED'")
        val (failedCode, failedOut) = run(url)
        assertEquals(255, failedCode, failedOut)
        assertTrue(failedOut.contains("Previous attempt to upgrade failed"), failedOut)
        assertEquals(listOf("1|QUEUE|6.2.1|FAILED"), sql(schemaRow))

        // Version 2 is above the version 1 the tool installs, so the tool must stop rather than
        // rewrite the row.
        sql("UPDATE ISRAWSCHEMAVERSION SET status = 'READY', schemaversion = 2")
        val (laterCode, laterOut) = run(url)
        assertEquals(255, laterCode, laterOut)
        assertTrue(laterOut.contains("Downgrade is not supported"), laterOut)
        assertEquals(listOf("2|QUEUE|6.2.1|READY"), sql(schemaRow))
    }

    @Test
    fun `without a JDBC URL the options are printed`() {
        // With no arguments at all, the tool prints its options and ends with 255.
        val (code, out) = run()
        assertEquals(255, code, out)
        assertTrue(out.contains("The connection string to reach the database"), out)
    }

    @Test
    fun `a password in the JDBC URL stays out of the log`() {
        // The password is passed as a URL query parameter. The run succeeds, but the output must
        // not echo it.
        val (code, out) = run("$url?password=s3cret")
        assertEquals(0, code, out)
        assertFalse(out.contains("s3cret"), out)
    }

    @Test
    fun `a username without a password stops at the end of input`() {
        // runTool closes the child's input at once, so the password prompt reads end of input and
        // the tool stops with 255.
        val (code, out) = run(url, "-u", "informer")
        assertEquals(255, code, out)
        assertTrue(out.contains("No password was entered"), out)
    }
}
