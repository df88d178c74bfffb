/*
 * Tests the InformerEnvSetup tool end to end. Each test writes a web.xml, a
 * RulesManager.properties file and a lib folder into a temporary folder, then runs the tool on
 * them through runTool with -x, -r and -l. The main test runs the tool twice. It then checks that
 * the servlets are registered once each, that the ignore list grows without repeats and keeps its
 * comment, and that the listed jars are gone. The other tests check the exit status and message
 * for a lib path that does not exist, and that a mistyped option leaves web.xml unchanged.
 */
package com.vallezo.maximo.tools

import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** Runs the tool as a user does, in its own JVM, on copies of the host's files in a temporary folder. */
class InformerEnvSetupTest {

    @TempDir
    lateinit var dir: Path

    private val webXml get() = dir.resolve("web.xml")
    private val rmProps get() = dir.resolve("RulesManager.properties")
    private val lib get() = dir.resolve("lib")

    /** A web.xml with one servlet and its mapping, an ignore list with a comment, and the jars to remove. */
    private fun writeHostFiles() {
        // The elements sit in the javaee namespace, so the checks below look up children with
        // root.namespace.
        Files.writeString(webXml, """
            <?xml version="1.0" encoding="UTF-8"?>
            <web-app xmlns="http://java.sun.com/xml/ns/javaee" version="3.0">
              <servlet><servlet-name>MaximoUI</servlet-name><servlet-class>psdi.webclient.Ui</servlet-class></servlet>
              <servlet-mapping><servlet-name>MaximoUI</servlet-name><url-pattern>/ui/*</url-pattern></servlet-mapping>
            </web-app>
            """.trimIndent())
        // The comment and the order MAXOBJECT, ISNOTIFY are checked later. The comment must
        // survive, and the host's entries must stay first.
        Files.writeString(rmProps, "# Objects the Rules Manager leaves alone\nrm.objects.ignored = MAXOBJECT,ISNOTIFY\n")
        Files.createDirectories(lib)
        // Empty files named as the jars the tool is expected to delete.
        Files.createFile(lib.resolve("kotlin-stdlib.jar"))
        Files.createFile(lib.resolve("informer-support-1.0.jar"))
    }

    /**
     * Takes the lib path as a parameter, so one test can point it at a folder that does not exist.
     */
    private fun run(libs: Path) =
            runTool(InformerEnvSetup::class, "-x", webXml.toString(), "-r", rmProps.toString(), "-l", libs.toString())

    /**
     * Reads rm.objects.ignored, splits it on commas and trims each name. It closes the stream
     * afterwards.
     */
    private fun ignored(props: InputStream): List<String> =
            props.use { Properties().apply { load(it) } }.getProperty("rm.objects.ignored").split(',').map { it.trim() }

    @Test
    fun `registers both servlets once, extends the ignore list and removes the old jars`() {
        writeHostFiles()
        // The second run must give the same result as the first: one servlet and one mapping per
        // name, and no repeated ignore entries.
        assertEquals(0, run(lib).first)
        val (code, out) = run(lib)
        assertEquals(0, code, out)

        val root = SAXBuilder().build(webXml.toFile()).rootElement
        // getChildren returns an untyped list, so each item is cast to Element.
        val servlets = root.getChildren("servlet", root.namespace).map { it as Element }
        val mappings = root.getChildren("servlet-mapping", root.namespace).map { it as Element }
        for ((name, pattern) in listOf("NotifyExport" to "/notifyexport/*", "NotifyAppDeploy" to "/informer/apps/*")) {
            assertEquals(1, servlets.count { it.getChildText("servlet-name", root.namespace) == name }, name)
            assertEquals(listOf(pattern), mappings.filter { it.getChildText("servlet-name", root.namespace) == name }
                    .map { it.getChildText("url-pattern", root.namespace) })
        }

        assertTrue(Files.readString(rmProps).contains("# Objects the Rules Manager leaves alone"))
        // The expected objects come from the tool's own resource file, so the test follows
        // whatever that file lists.
        val informerObjects = ignored(javaClass.classLoader.getResourceAsStream("com/vallezo/maximo/tools/InformerEnvSetup.properties")!!)
        assertTrue(informerObjects.containsAll(listOf("ISNOTIFY", "ISUSERNOTIFICATION", "ISPUSHDEVICE")))
        // The expected list is the host's entries in their order, then the tool's objects.
        // ISNOTIFY is left out of the tool's part because it is already present and must not
        // appear twice.
        assertEquals(listOf("MAXOBJECT", "ISNOTIFY") + (informerObjects - "ISNOTIFY"),
                ignored(Files.newInputStream(rmProps)))

        assertFalse(Files.exists(lib.resolve("kotlin-stdlib.jar")))
        assertFalse(Files.exists(lib.resolve("informer-support-1.0.jar")))
    }

    @Test
    fun `a libs path that is no folder ends in the error path`() {
        writeHostFiles()
        // A lib path that does not exist must end with status 1 and the invalid-path message.
        val (code, out) = run(dir.resolve("no-such-lib"))
        assertEquals(1, code, out)
        assertTrue(out.contains("ERROR: Maximo libraries file path is invalid"), out)
    }

    @Test
    fun `a mistyped option changes no file`() {
        writeHostFiles()
        val before = Files.readString(webXml)
        // --libpath is not an option the tool accepts. The run must fail before any file is
        // written, so web.xml is compared with its earlier text.
        val (code, out) = runTool(InformerEnvSetup::class, "-x", webXml.toString(), "-r", rmProps.toString(), "--libpath", lib.toString())
        assertEquals(1, code, out)
        assertEquals(before, Files.readString(webXml))
    }
}
