/*
 * Reinstalls the NOTIFY and NOTIFYADM presentation files after first running the inherited
 * BaseUpgrade.process. Each install uses its own short-lived Jdbi handle, in the order shown.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import java.sql.Connection

class V6200_08(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        // Whatever the base step does is finished before any presentation is written.
        super.process()

        // These are the same files that V6200_06 installs.
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).run {
                installPresentation(ApplicationDefinition(
                    app = "NOTIFY",
                    presentationFile = "/isinf/install/V6200/notify.xml"
                ))
            }
        }

        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).run {
                installPresentation(ApplicationDefinition(
                    app = "NOTIFYADM",
                    presentationFile = "/isinf/install/V6200/notifyadm.xml"
                ))
            }
        }
    }

}
