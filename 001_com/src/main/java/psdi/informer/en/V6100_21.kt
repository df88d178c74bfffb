/*
 * Upgrade step that installs maxvar and object definitions from bundled JSON resources, runs the
 * inherited config restore-and-drop, installs the NOTIFY and NOTIFYADM presentations, and then
 * adds an ABOUT option to each of those apps. Each stage gets its own Jdbi handle through
 * useHandle, which is released when its lambda returns. For each app, addMenu registers ABOUT as a
 * sigoption, appends it to the app's APPMENU, and grants it to every group that already holds READ
 * on the app.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationAuthDefinitionInstaller
import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.MaxVarTypeDefinitionInstaller
import com.vallezo.informer.installer.MenuDefinitionInstaller
import com.vallezo.informer.installer.ObjectDefinitionInstaller
import com.vallezo.informer.installer.SigoptionDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName")
class V6100_21(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps)
{
    override fun process()
    {
        jdbi.useHandle<Exception> { handle ->
            val installer = MaxVarTypeDefinitionInstaller(handle, driver, out)
            val maxVars = installer.loadDefinitionList("/isinf/install/V6100/inf962_maxvars.json")

            installer.install(maxVars)
        }

        jdbi.useHandle<Exception> { handle ->
            val installer = ObjectDefinitionInstaller(handle, driver, out)
            val objectDef = installer.loadDefinition("/isinf/install/V6100/inf962_objects.json")

            installer.install(objectDef)
        }

        // Comes after the maxvar and object installs and before the app presentations, so keep
        // this order of steps.
        runConfigRestoreAndDrop()

        // Add the notify and notifyadm app definitions
        jdbi.useHandle<Exception> { handle ->
            val installer = ApplicationDefinitionInstaller(handle, driver, out)
            val app = ApplicationDefinition(app = "NOTIFY", presentationFile = "/isinf/install/V6100/notify.xml")

            installer.installPresentation(app)
        }

        jdbi.useHandle<Exception> { handle ->
            val installer = ApplicationDefinitionInstaller(handle, driver, out)
            val app = ApplicationDefinition(app = "NOTIFYADM", presentationFile = "/isinf/install/V6100/notifyadm.xml")

            installer.installPresentation(app)
        }

        // addMenu is called once per app, and only after both presentations are installed above.
        addMenu("NOTIFY")
        addMenu("NOTIFYADM")
    }

    private fun addMenu(appName: String)
    {
        // presentationFile is empty because this definition only names the app for the sigoption
        // and menu installers, and no presentation is installed from it.
        val app = ApplicationDefinition(app = appName, presentationFile = "")

        // Add the ABOUT option as a sigoption of the app so it can be granted in the applicationauth table
        jdbi.useHandle<Exception> { handle ->
            val installer = SigoptionDefinitionInstaller(handle, driver, out, app)
            val sigoption = ApplicationDefinition.SigoptionDefinition(optionname = "ABOUT", description = "About", true)

            installer.install(sigoption)
        }

        // Append the ABOUT menu item to the end of the app menu
        jdbi.useHandle<Exception> { handle ->
            val installer = MenuDefinitionInstaller(handle, driver, out, app, "APPMENU")
            val newMenu = ApplicationDefinition.MenuDefinition(elementtype = "OPTION", keyvalue = "ABOUT", tabdisplay = "ALL")
            // The current APPMENU entries are loaded so that the whole list, existing items plus
            // the new one, goes to install.
            val menus = installer.loadFromDatabase().toMutableList()

            // lastIndex+1 equals the list size, so this appends; on an empty list lastIndex is -1
            // and the insert index is 0.
            menus.add(menus.lastIndex+1, newMenu)

            installer.install(menus)
        }

        // Set the applicationauth entries
        // Query the database for the appropriate group names and then just add all those with READ
        jdbi.useHandle<Exception> { handle ->
            val installer = ApplicationAuthDefinitionInstaller(handle, driver, out)
            // The group names come from existing READ grants on this app, so ABOUT goes only to
            // groups that can already use it.
            val query = handle.createQuery("""
                SELECT groupname 
                FROM applicationauth 
                WHERE app = :appName 
                  AND optionname = 'READ'
            """.trimIndent())
            query.bind("appName", appName)
            // Builds one ABOUT grant per returned group; if no group holds READ, the list is
            // empty.
            val authDefs = query.map { rs, i -> ApplicationAuthDefinition(rs.getString("groupname"), app = appName, optionName = "ABOUT") }.list()

            installer.install(authDefs)
        }
    }
}
