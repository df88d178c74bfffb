/*
 * Installs lookup definitions from a bundled JSON file, then installs new presentations for the
 * NOTIFY and NOTIFYADM applications from bundled XML files. Each of the three steps uses its own
 * handle, so each runs its own database work.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.LookupDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_13(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        jdbi.useHandle<Exception> {
            val installer = LookupDefinitionInstaller(it, driver, out)
            // The resource holds a list of lookups, all installed in one call.
            val definitions = installer.loadDefinitionList("/isinf/install/V6100/inf875.json")
            installer.install(definitions)
        }

        jdbi.useHandle<Exception> {
            val installer = ApplicationDefinitionInstaller(it, driver, out)
            installer.installPresentation(
                ApplicationDefinition(
                    app = "NOTIFY", presentationFile = "/isinf/install/V6100/notify.xml"
                )
            )
        }

        jdbi.useHandle<Exception> {
            val installer = ApplicationDefinitionInstaller(it, driver, out)
            // NOTIFYADM is passed positionally as the app. Only the presentation is installed, not
            // the rest of the application.
            installer.installPresentation(
                ApplicationDefinition(
                    "NOTIFYADM", presentationFile = "/isinf/install/V6100/notifyadm.xml"
                )
            )
        }
    }
}
