/*
 * Upgrade step that moves compiled command classes from the ISNOTIFYCLASSES table into one jar row
 * in ISNOTIFYJARS, rebuilds ISNOTIFYCLASSES from a bundled definition, and adds a MANAGEJARS
 * option to the NOTIFY application. process runs the steps in a fixed order: the class rows must
 * be read before the table is dropped, and the table is recreated only after that drop. The jar is
 * built in a temporary file and holds one .class entry per row plus a
 * META-INF/informer-commands.xml descriptor. Each step opens its own Jdbi handle, and the two
 * table steps then call runConfigRestoreAndDrop.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationAuthDefinitionInstaller
import com.vallezo.informer.installer.MenuDefinitionInstaller
import com.vallezo.informer.installer.ObjectDefinitionInstaller
import com.vallezo.informer.installer.SigoptionDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.ObjectDefinition
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.jdbi.v3.core.Handle

class V6100_09(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        migrateClassesToJar()
        removeIsNotifyClasses()
        createIsNotifyClasses()
        addMenu()
    }

    private fun migrateClassesToJar() {
        // The temp file is created even when the table is absent or empty, and deleted at the end.
        val jarFile = File.createTempFile("migrated", ".jar")

        jdbi.useHandle<Exception> { handle ->
            var classesMigrated = false
            // Without the old table there is nothing to migrate, so no jar row is written.
            if (driver.tableExists(handle, "ISNOTIFYCLASSES")) {
                // The use block closes the jar stream before the file is read back below, so the
                // finished archive is what gets stored.
                JarOutputStream(FileOutputStream(jarFile)).use { jar ->
                    classesMigrated = writeClassFiles(handle, jar)

                    // The descriptor is written even when no class rows exist, but in that case
                    // the jar is discarded.
                    writeInformerCommands(handle, jar)
                }

                // An empty ISNOTIFYCLASSES leaves classesMigrated false, so nothing is inserted
                // even though the temp jar holds the commands XML.
                if (classesMigrated) {
                    val jarBytes = FileInputStream(jarFile).use { it.readBytes() }

                    // The whole archive is stored as a single active row named migrated.jar.
                    handle.createUpdate(
                        """
                            insert into ISNOTIFYJARS (active, jarsid, data, description, sequence, name) 
                            values (1, -1, :data, 'Migrated from ISNOTIFYCLASSES', 10000, 'migrated.jar')
                        """.trimIndent()
                    ).bind("data", jarBytes).execute()
                }
            }
        }
        jarFile.delete()
    }

    private fun removeIsNotifyClasses() {
        jdbi.useHandle<Exception> { handle ->
            val definition = ObjectDefinition(
                objectName = "ISNOTIFYCLASSES", description = "", service = "",
                addRowStamp = true
            )

            val installer = ObjectDefinitionInstaller(handle, driver, out)
            // This runs after migrateClassesToJar has copied the rows, so their content survives
            // in the jar row.
            installer.drop(definition)
        }

        runConfigRestoreAndDrop()
    }

    private fun createIsNotifyClasses() {
        jdbi.useHandle<Exception> { handle ->
            val installer = ObjectDefinitionInstaller(handle, driver, out)
            // The new table layout comes from a JSON resource on the classpath, not from the
            // definition used for the drop.
            val definition = installer.loadDefinition("/isinf/install/V6100/inf896-2.json")
            installer.install(definition)
        }

        runConfigRestoreAndDrop()
    }

    private fun addMenu() {
        // The sigoption and menu installers share this application definition.
        val applicationDefinition = ApplicationDefinition(app = "NOTIFY", presentationFile = "")

        jdbi.useHandle<Exception> { handle ->
            val definition = ApplicationDefinition.SigoptionDefinition(
                optionname = "MANAGEJARS", description = "Manage Command Jars",
                isVisible = true
            )

            val installer = SigoptionDefinitionInstaller(handle, driver, out, applicationDefinition)
            installer.install(definition)
        }

        jdbi.useHandle<Exception> { handle ->
            val installer =
                MenuDefinitionInstaller(handle, driver, out, applicationDefinition, "APPMENU")

            val menuPresentation = installer.loadFromDatabase().toMutableList()
            val option = ApplicationDefinition.MenuDefinition(
                elementtype = "OPTION",
                keyvalue = "MANAGEJARS"
            )

            // If IMPCMD is not in the menu, indexOfFirst returns -1, so the insert below goes to
            // index 0. If IMPCMD is at index 3, MANAGEJARS goes to index 4, just after it.
            val idx = menuPresentation.indexOfFirst {
                it.keyvalue == "IMPCMD"
            }

            menuPresentation.add(idx + 1, option)

            installer.install(menuPresentation)
        }

        // Each group that already has IMPCMD on NOTIFY is granted MANAGEJARS. If no group has it,
        // the list is empty.
        jdbi.useHandle<Exception> { handle ->
            val definitions = handle
                .createQuery(
                    """
                        SELECT groupname 
                        FROM applicationauth 
                        WHERE app = 'NOTIFY' 
                          AND optionname = 'IMPCMD'
                    """.trimIndent()
                )
                .map { rs, _ ->
                    ApplicationAuthDefinition(
                        groupName = rs.getString("groupname"), app = "NOTIFY",
                        optionName = "MANAGEJARS"
                    )
                }
                .list()

            val installer = ApplicationAuthDefinitionInstaller(handle, driver, out)
            installer.install(definitions)
        }
    }

    /**
     * Lists the class name of each ISNOTIFYCOMMAND row, in name order, except the five named
     * commands.
     */
    private fun writeInformerCommands(handle: Handle, jar: JarOutputStream) {
        val entry = JarEntry("META-INF/informer-commands.xml")
        jar.putNextEntry(entry)

        // This stream is never closed, because closing it would also close the jar stream. The
        // entry is ended with closeEntry instead.
        val output = PrintStream(jar)

        output.println("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""")
        output.println("""<commands xmlns="http://www.vallezo.com/maximo/notify">""")

        val sql = """
            select * 
            from ISNOTIFYCOMMAND 
            where name not in ('CHANGESTATUS', 'ATTACHDOCUMENT', 'WORKFLOW', 'ECHO', 'PRINT_REPORT')
            order by name
        """.trimIndent()

        // ctx.use closes the statement context once the rows have been read.
        handle.createQuery(sql).scanResultSet<Unit> { resultSetSupplier, ctx ->
            ctx.use {
                val rs = resultSetSupplier.get()

                while (rs.next()) {
                    output.println("""    <command>${rs.getString("CLASSNAME")}</command>""")
                }
            }
        }

        output.println("</commands>")

        jar.closeEntry()
    }

    /**
     * Returns true as soon as any row is found. Each row becomes an entry whose path comes from
     * its dotted NAME: for example, a.b.Cmd becomes a/b/Cmd.class.
     */
    private fun writeClassFiles(handle: Handle, jar: JarOutputStream): Boolean {
        var classesMigrated = false

        handle
            .createQuery(
                """
                    select * from ISNOTIFYCLASSES
                """.trimIndent()
            )
            .scanResultSet<Unit> { resultSetSupplier, ctx ->
                ctx.use {
                    val rs = resultSetSupplier.get()

                    while (rs.next()) {
                        classesMigrated = true
                        val className = rs.getString("NAME")
                        val data = rs.getBlob("DATA")

                        val entry = JarEntry("${className.replace('.', '/')}.class")

                        jar.putNextEntry(entry)

                        // The blob is streamed straight into the open entry and is not buffered in
                        // memory.
                        data.binaryStream.copyTo(jar)

                        jar.closeEntry()
                    }
                }
            }
        return classesMigrated
    }
}
