/*
 * Installs this release's object definitions from a JSON resource and runs the shared config
 * restore step. It then loads the NOTIFY and NOTIFYADM presentations and gives each of those two
 * apps a visible USERPROFILES option. Every step opens its own JDBI handle. addMenu does the
 * per-app work: it creates the sigoption, inserts it into the app menu and grants it to each group
 * that can read the app.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationAuthDefinitionInstaller
import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.MenuDefinitionInstaller
import com.vallezo.informer.installer.ObjectDefinitionInstaller
import com.vallezo.informer.installer.SigoptionDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import com.vallezo.informer.installer.model.ApplicationDefinition

import java.io.PrintStream
import java.sql.Connection
import java.sql.ResultSet
import java.util.HashMap

import org.jdbi.v3.core.statement.StatementContext

@Suppress("ClassName")
class V6300_10(con: Connection , params: HashMap<String, String> , ps: PrintStream):
        BaseUpgrade(con, params, ps)
{
    override fun process() {
        jdbi.useHandle<Exception>() { handle ->
            val installer = ObjectDefinitionInstaller(handle, driver, out)
            val definition = installer.loadDefinition("/isinf/install/V6300/inf988_objects.json")
            installer.install(definition)
        }

        runConfigRestoreAndDrop()

        jdbi.useHandle<Exception>() { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                    ApplicationDefinition(app = "NOTIFY",
                            presentationFile = "/isinf/install/V6300/notify.xml"))
        }

        jdbi.useHandle<Exception>() { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                    ApplicationDefinition(app = "NOTIFYADM",
                            presentationFile = "/isinf/install/V6300/notifyadm.xml"))
        }

        addMenu("NOTIFY")
        addMenu("NOTIFYADM")


    }

    private fun addMenu(appName: String)
    {
        // Only the app name matters here, since this definition names the owner for the sigoption
        // and menu installers, so its presentation file is left empty.
        val applicationDefinition = ApplicationDefinition(appName, presentationFile = "")
        jdbi.useHandle<Exception>() { handle ->
            val definition = ApplicationDefinition.SigoptionDefinition(optionname = "USERPROFILES",
                    description = "User Profiles",
                    isVisible = true)
            // The option is created first, before the menu entry and the grants below that refer
            // to it by the USERPROFILES name.
            SigoptionDefinitionInstaller(handle, driver, out, applicationDefinition).install(definition)
        }

        jdbi.useHandle<Exception>() { handle ->
            val installer = MenuDefinitionInstaller(handle, driver, out, applicationDefinition, "APPMENU")
            // The whole menu is read from the database, changed in memory and handed back to
            // install as one complete list.
            val menus = installer.loadFromDatabase().toMutableList()

            // place the new option five entries after RESETCACHE, or at the last position if that is past the end
            val idx = menus.indexOfFirst { it.keyvalue == "RESETCACHE" }
            // If RESETCACHE is missing, idx is -1 and the option goes at index 4 when the list has
            // more than four entries.
            val newIdx = if((idx + 5) < menus.size) idx + 5 else menus.size
            // For example, with RESETCACHE at index 2 in a 10-entry menu the option lands at index
            // 7; in a 6-entry menu, 7 is not below 6, so it is appended at index 6.
            menus.add(newIdx,
                    ApplicationDefinition.MenuDefinition(keyvalue = "USERPROFILES", elementtype = "OPTION", tabdisplay = "ALL"))

            installer.install(menus)
        }

        // Every group holding READ on the app gets USERPROFILES on the same app; if no group holds
        // READ, an empty list goes to the installer.
        jdbi.useHandle<Exception> {handle ->
            val q = handle.createQuery("""
                SELECT groupname 
                FROM applicationauth 
                WHERE app = :appName 
                  AND optionname = 'READ'""".trimIndent())
            q.bind("appName", appName)

            val applicationAuths = q.map { rs: ResultSet, _: StatementContext ->
                ApplicationAuthDefinition(groupName = rs.getString("groupname"), app = appName, optionName = "USERPROFILES")
            }.list()

            ApplicationAuthDefinitionInstaller(handle, driver, out).install(applicationAuths)
        }
    }
}
