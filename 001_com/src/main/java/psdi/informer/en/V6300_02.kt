/*
 * Upgrade step that runs the base process step and then reloads the NOTIFY and NOTIFYADM
 * presentations from the V6300 resource folder.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6300_02(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {
	override fun process() {
        super.process()

        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                ApplicationDefinition(
                    app = "NOTIFY",
                    presentationFile = "/isinf/install/V6300/notify.xml"
                )
            )
        }

        // Each presentation gets its own handle and installer, opened one after the other with
        // NOTIFY first.
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                ApplicationDefinition(
                    app = "NOTIFYADM",
                    presentationFile = "/isinf/install/V6300/notifyadm.xml"
                )
            )
        }
    }
}
