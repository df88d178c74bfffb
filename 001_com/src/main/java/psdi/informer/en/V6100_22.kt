/*
 * Upgrade step that installs object, message and domain definitions from JSON resources, adds a
 * SELFTEST relationship from ISNOTIFY to ISSELFTEST, runs the inherited config restore-and-drop,
 * and then adds a SELFTEST option to the NOTIFY and NOTIFYADM apps. Each stage uses its own Jdbi
 * handle. For each app, addMenu registers SELFTEST as a sigoption and removes any earlier APPMENU
 * entry with that key. It then inserts the new entry ahead of the last three menu items and grants
 * SELFTEST to every group holding READ on the app.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AlnDomainDefinitionInstaller
import com.vallezo.informer.installer.ApplicationAuthDefinitionInstaller
import com.vallezo.informer.installer.MenuDefinitionInstaller
import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.ObjectDefinitionInstaller
import com.vallezo.informer.installer.RelationshipDefinitionInstaller
import com.vallezo.informer.installer.SigoptionDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.RelationshipDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName")
class V6100_22(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps)
{
    override fun process()
    {
        jdbi.useHandle<Exception> { handle ->
            val installer = ObjectDefinitionInstaller(handle, driver, out)
            val objectDef = installer.loadDefinition("/isinf/install/V6100/inf968_objects.json")

            installer.install(objectDef)
        }

        jdbi.useHandle<Exception> { handle ->
            val installer = MessageDefinitionInstaller(handle, driver, out)
            val messages = installer.loadDefinitions("/isinf/install/V6100/inf968_messages.json")

            installer.install(messages)
        }

        jdbi.useHandle<Exception> { handle ->
            val installer = AlnDomainDefinitionInstaller(handle, driver, out)
            val domains = installer.loadDefinition("/isinf/install/V6100/inf968_domains.json")

            installer.install(domains)
        }

        jdbi.useHandle<Exception> { handle ->
            val notifyObject = ObjectDefinition("ISNOTIFY", "", "", addRowStamp = true)
            // The where clause 1=1 places no condition on the rows, so the relationship returns
            // every ISSELFTEST row whatever the ISNOTIFY record is.
            val relationship = RelationshipDefinition(name = "SELFTEST", child = "ISSELFTEST", "",
                whereClause = "1=1")
            val installer = RelationshipDefinitionInstaller(handle, driver, out, notifyObject)

            installer.install(relationship)
        }

        // This runs after the definition and relationship installs and before the menu changes.
        runConfigRestoreAndDrop()

        addMenu("NOTIFY")
        addMenu("NOTIFYADM")
    }

    private fun addMenu(appName: String)
    {
        val app = ApplicationDefinition(app = appName, presentationFile = "")

        // Add the SELFTEST option as a sigoption of the app so it can be granted in the applicationauth table
        jdbi.useHandle<Exception> { handle ->
            val installer = SigoptionDefinitionInstaller(handle, driver, out, app)
            val sigoption = ApplicationDefinition.SigoptionDefinition(optionname = "SELFTEST", description = "Self Test", true)

            installer.install(sigoption)
        }

        // Add the appropriate menu item to the MAIN tabgroup
        jdbi.useHandle<Exception> { handle ->
            val installer = MenuDefinitionInstaller(handle, driver, out, app, "APPMENU")
            val newMenu = ApplicationDefinition.MenuDefinition(elementtype = "OPTION", keyvalue = "SELFTEST", tabdisplay = "MAIN")
            val menus = installer.loadFromDatabase().toMutableList()
            // indexOfFirst returns -1 when no entry has the key SELFTEST, and in that case nothing
            // is removed. Only the first match is dropped.
            val index = menus.indexOfFirst { it.keyvalue == "SELFTEST" }

            if (index >= 0)
                menus.removeAt(index) // Drop any existing SELFTEST entry before adding the OPTION one

            // Inserting at lastIndex-2 leaves three entries after the new item. For example, with
            // [a,b,c,d,e] lastIndex is 4, and the result is [a,b,SELFTEST,c,d,e]. The list needs
            // at least three entries after the removal, or the index is negative and add throws
            // IndexOutOfBoundsException.
            menus.add(menus.lastIndex-2, newMenu)

            installer.install(menus)
        }

        // Set the applicationauth entries
        // Query the database for the appropriate group names and then just add all those with READ
        jdbi.useHandle<Exception> { handle ->
            val installer = ApplicationAuthDefinitionInstaller(handle, driver, out)
            // The groups come from existing READ grants on this app, so SELFTEST goes only to
            // those groups.
            val query = handle.createQuery("""
                SELECT groupname 
                FROM applicationauth 
                WHERE app = :appName 
                  AND optionname = 'READ'
            """.trimIndent())
            query.bind("appName", appName)
            // Builds one SELFTEST grant per group row; with no READ holders the list is empty.
            val authDefs = query.map { rs, i -> ApplicationAuthDefinition(rs.getString("groupname"), app = appName, optionName = "SELFTEST") }.list()

            installer.install(authDefs)
        }
    }
}
