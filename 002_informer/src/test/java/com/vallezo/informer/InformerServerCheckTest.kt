/*
 * Starts a NotifyServiceStandIn HTTP server from the sample settings, with or without HTTP
 * authentication, and runs InformerServerCheck.main against it. The tests then check the text the
 * check prints. stdout and stderr are captured into one buffer, and a password can also be fed
 * through stdin. The server and the JVM-wide Authenticator are reset after each test, so no test
 * inherits another's server or credentials.
 */
package com.vallezo.informer

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.NotifyServiceStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Authenticator
import java.nio.file.Path
import java.util.Properties

/** Runs the check's main against [NotifyServiceStandIn] (sample settings: stubs' notify-standin.properties). */
class InformerServerCheckTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Set by standIn so stop() can shut down whatever server the test started; it stays null if
     * none was started.
     */
    private var server: HttpServer? = null

    @AfterEach
    fun stop() {
        server?.stop(0)
        Authenticator.setDefault(null) // the check's form-credentials retry sets it for the whole JVM
    }

    /** Starts the stand-in on a free loopback port and returns that port. */
    private fun standIn(httpAuth: Boolean): Int {
        val settings = Properties()
        javaClass.getResourceAsStream("/notify-standin.properties")!!.use { settings.load(it) }
        // Overrides only the httpauth setting and keeps the rest of the sample properties.
        settings.setProperty("httpauth", httpAuth.toString())
        // The settings go to a file because start takes a file path.
        val file = dir.resolve("notify.properties").toFile()
        file.writer().use { settings.store(it, null) }
        // Port 0 lets the system pick a free port, and the actual port is read back from the bound
        // address.
        return NotifyServiceStandIn.start(0, file.path).also { server = it }.address.port
    }

    /** Runs the check as from the command line and returns its stdout + stderr. */
    private fun check(vararg args: String): String {
        val buffer = ByteArrayOutputStream()
        val (out, err) = System.out to System.err
        // One stream serves both stdout and stderr, so their lines interleave in the buffer in the
        // order printed.
        PrintStream(buffer, true).use {
            System.setOut(it); System.setErr(it)
            // Both original streams are restored in finally before use closes the shared stream.
            try { InformerServerCheck.main(arrayOf(*args)) } finally { System.setOut(out); System.setErr(err) }
        }
        return buffer.toString()
    }

    /**
     * Logs in as user wilson to profile WORKORDERS over loopback with the given password.
     */
    private fun login(port: Int, password: String) =
        check("-h", "127.0.0.1", "-n", port.toString(), "-u", "wilson", "-p", password, "-f", "WORKORDERS")

    @Test
    fun `check shows version, login, profiles and logout`() {
        val output = login(standIn(false), "wilson123")
        assertTrue(output.contains("Server Version: 7.6.1.2 (stand-in)"), output)
        // The session id must be 36 characters of hex digits and dashes, in UUID form.
        assertTrue(Regex("Login Result: true\\s+Session Id: [0-9a-f-]{36}").containsMatchIn(output), output)
        // Each profile is printed on its own line after two tabs, in this order.
        assertTrue(output.contains("Registered Profiles: \n\t\tWORKORDERS\n\t\tSERVICEREQUESTS\n"), output)
        assertTrue(output.contains("Logging Out\nResponse Code was 200\nChecks Complete"), output)
    }

    @Test
    fun `wrong password logs in false and lists no profiles`() {
        val output = login(standIn(false), "wrong")
        assertTrue(output.contains("Login Result: false"), output)
        // After a failed login, neither the profile list nor the logout step is printed.
        assertFalse(output.contains("Registered Profiles") || output.contains("Logging Out"), output)
    }

    @Test
    fun `with HTTP authentication the check passes after its Basic retry`() {
        val output = login(standIn(true), "wilson123")
        // The first request gets 401, and the check then retries with Basic credentials and gets
        // 200.
        assertTrue(output.contains("Response Code was 401\n\tAdding basic credentials\nResponse Code was 200"), output)
        assertTrue(output.contains("Login Result: true") && output.contains("\t\tSERVICEREQUESTS"), output)
    }

    @Test
    fun `MAXAUTH carries the password typed at the prompt`() {
        val input = System.`in`
        // No -p is given, so the password is read from this stdin line; the original stdin is
        // restored in finally.
        System.setIn("wilson123\n".byteInputStream())
        val output = try {
            check("-h", "127.0.0.1", "-n", standIn(false).toString(), "-u", "wilson", "-f", "WORKORDERS", "--maxauth")
        } finally { System.setIn(input) }
        assertTrue(output.contains("Login Result: true") && output.contains("\t\tSERVICEREQUESTS"), output)
    }

    @Test
    fun `verbose check logs a final 401 and goes on`() {
        val output = check("-h", "127.0.0.1", "-n", standIn(true).toString(), "-u", "wilson", "-p", "wrong", "-f", "WORKORDERS", "-v")
        // Even with a final 401, verbose mode prints the code and message and still reaches the
        // end of the checks.
        assertTrue(output.contains("Received Response Code: 401\n\tResponse message: ") && output.contains("Checks Complete"), output)
    }

    @Test
    fun `invalid port gives the usage error`() {
        // 70000 is above the largest TCP port, 65535, so the check prints usage and stops before
        // any request.
        val output = check("-h", "127.0.0.1", "-n", "70000")
        assertTrue(output.contains("Invalid port specified: 70000") && output.contains("Usage: java " + InformerServerCheck::class.java.name), output)
        assertFalse(output.contains("Performing Version Check"), output)
    }
}
