/*
 * Adds a visible GENSQLITE option to the NOTIFY app. In order, it installs the V6400 NOTIFY
 * presentation, three informer messages about SQLite generation, the sigoption itself, a menu
 * entry right after REPRELOAD, and grants for the option. Each step runs in its own JDBI handle.
 * Access copies REPRELOAD, so exactly the groups holding REPRELOAD on NOTIFY receive GENSQLITE.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationAuthDefinitionInstaller
import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.MenuDefinitionInstaller
import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.SigoptionDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.MessageDefinition

import java.io.PrintStream
import java.sql.Connection
import java.sql.ResultSet
import java.util.HashMap

import org.jdbi.v3.core.statement.StatementContext

@Suppress("ClassName")
class V6400_01(con: Connection , params: HashMap<String, String> , ps: PrintStream):
        BaseUpgrade(con, params, ps)
{
    override fun process() {

        // Used only by the sigoption and menu installers below to name the owning app; the
        // presentation is installed from the separate definition built inside the first handle.
        val applicationDefinition = ApplicationDefinition("NOTIFY", presentationFile = "")
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                    ApplicationDefinition(app = "NOTIFY",
                            presentationFile = "/isinf/install/V6400/notify.xml"))
        }

        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).install(arrayOf (
                    MessageDefinition("BMXZZ0000W", "informer"
                            , key = "notGenerateSqlite"
                            , displayMethod = MessageDefinition.DisplayMethod.MSGBOX
                            , value = """The profile is not configured to use SQLite Databases.""")

                    ,MessageDefinition("BMXZZ0000I", "informer"
                            , key = "queuedGenerateSqlite"
                            , displayMethod = MessageDefinition.DisplayMethod.MSGBOX
                            , value = """SQLite Database generation has been queued.""")

                    ,MessageDefinition("BMXZZ0000E", "informer"
                            , key = "genSqlNotInitialized"
                            , displayMethod = MessageDefinition.DisplayMethod.MSGBOX
                            , value = """SQLite database cannot be generated.  There are uninitialized catalogs.""")
            ).toList())
        }

        // The sigoption is created before the menu entry and the grants that name GENSQLITE, the
        // same order addMenu uses in the V6300_10 upgrade.
        jdbi.useHandle<Exception>() { handle ->
            val definition = ApplicationDefinition.SigoptionDefinition(optionname = "GENSQLITE",
                    description = "Generate SQLite Database",
                    isVisible = true)
            SigoptionDefinitionInstaller(handle, driver, out, applicationDefinition).install(definition)
        }

        jdbi.useHandle<Exception>() { handle ->
            val installer = MenuDefinitionInstaller(handle, driver, out, applicationDefinition, "APPMENU")
            val menus = installer.loadFromDatabase().toMutableList()

            // If REPRELOAD is not in the menu, idx is -1 and GENSQLITE goes to index 0, the top;
            // with REPRELOAD at index 4 it goes to index 5 and later entries shift down one.
            val idx = menus.indexOfFirst { it.keyvalue == "REPRELOAD" }
            menus.add(idx + 1,
                    ApplicationDefinition.MenuDefinition(keyvalue = "GENSQLITE", elementtype = "OPTION"))

            installer.install(menus)
        }

        // The app name is written into the SQL rather than bound, matching the NOTIFY definition
        // above; an empty result sends an empty list to the installer.
        jdbi.useHandle<Exception> {handle ->
            val q = handle.createQuery("""
                SELECT groupname 
                FROM applicationauth 
                WHERE app = 'NOTIFY' 
                  AND optionname = 'REPRELOAD'""".trimIndent())

            val applicationAuths = q.map { rs: ResultSet, _: StatementContext ->
                ApplicationAuthDefinition(groupName = rs.getString("groupname"), app = "NOTIFY", optionName = "GENSQLITE")
            }.list()

            ApplicationAuthDefinitionInstaller(handle, driver, out).install(applicationAuths)
        }
    }
}
