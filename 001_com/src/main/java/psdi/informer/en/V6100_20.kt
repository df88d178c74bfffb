/*
 * Reinstalls only the NOTIFYADM presentation from /isinf/install/V6100/notifyadm.xml on a single
 * jdbi handle, leaving NOTIFY as it is.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_20(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        // The ApplicationDefinition sets only app and presentationFile, the same pair used for
        // NOTIFYADM in V6100_17 and V6100_19.
        jdbi.useHandle<Exception> { h ->
            val appInstaller = ApplicationDefinitionInstaller(h, driver, out)
            appInstaller.installPresentation(ApplicationDefinition(
                    app = "NOTIFYADM",
                    presentationFile = "/isinf/install/V6100/notifyadm.xml"))
        }
    }
}
