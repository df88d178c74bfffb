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
    /**
     * Every step below targets the NOTIFY application, and the option must exist before menus and
     * grants refer to it.
     */
    override fun process() {

        val applicationDefinition = ApplicationDefinition("NOTIFY", filepath = "")
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                    ApplicationDefinition(appname = "NOTIFY",
                            filepath = "/isinf/install/V6400/notify.xml"))
        }

        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).install(arrayOf (
                    MessageDefinition("BMXZZ0000W", "informer"
                            , messagegroup = "notGenerateSqlite"
                            , displaymethod = MessageDefinition.DisplayMethod.MSGBOX
                            , longdesc_en = """The profile is not configured to use SQLite Databases.""")

                    ,MessageDefinition("BMXZZ0000I", "informer"
                            , messagegroup = "queuedGenerateSqlite"
                            , displaymethod = MessageDefinition.DisplayMethod.MSGBOX
                            , longdesc_en = """SQLite Database generation has been queued.""")

                    ,MessageDefinition("BMXZZ0000E", "informer"
                            , messagegroup = "genSqlNotInitialized"
                            , displaymethod = MessageDefinition.DisplayMethod.MSGBOX
                            , longdesc_en = """SQLite database cannot be generated.  There are uninitialized catalogs.""")
            ).toList())
        }

        jdbi.useHandle<Exception>() { handle ->
            val definition = ApplicationDefinition.SigoptionDefinition(optionname = "GENSQLITE",
                    description = "Generate SQLite Database",
                    signatureoption = true)
            SigoptionDefinitionInstaller(handle, driver, out, applicationDefinition).install(definition)
        }

        jdbi.useHandle<Exception>() { handle ->
            val installer = MenuDefinitionInstaller(handle, driver, out, applicationDefinition, "APPMENU")
            val menus = installer.loadFromDatabase().toMutableList()

            // If REPRELOAD is absent, idx is -1 and GENSQLITE is inserted at index 0, at the top
            // of the menu.
            val idx = menus.indexOfFirst { it.keyvalue == "REPRELOAD" }
            menus.add(idx + 1,
                    ApplicationDefinition.MenuDefinition(keyvalue = "GENSQLITE", type = "OPTION"))

            installer.install(menus)
        }

        // GENSQLITE is granted to exactly the groups that already hold REPRELOAD on NOTIFY, so
        // both options share the same audience.
        jdbi.useHandle<Exception> {handle ->
            val q = handle.createQuery("""
                SELECT groupname 
                FROM applicationauth 
                WHERE app = 'NOTIFY' 
                  AND optionname = 'REPRELOAD'""".trimIndent())

            // When no group holds REPRELOAD the list is empty and the option is left ungranted.
            val applicationAuths = q.map { rs: ResultSet, _: StatementContext ->
                ApplicationAuthDefinition(groupname = rs.getString("groupname"), app = "NOTIFY", optionname = "GENSQLITE")
            }.list()

            ApplicationAuthDefinitionInstaller(handle, driver, out).install(applicationAuths)
        }
    }
}
