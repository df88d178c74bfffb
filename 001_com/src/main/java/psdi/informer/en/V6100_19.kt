/*
 * Reinstalls the presentation XML for apps NOTIFY and NOTIFYADM from the same V6100 resource files
 * that V6100_17 loads. Each app runs on its own jdbi handle and installer, NOTIFY first. No
 * manifest, property or control group work is done.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_19(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        jdbi.useHandle<Exception> { h ->
            val appInstaller = ApplicationDefinitionInstaller(h, driver, out)
            appInstaller.installPresentation(ApplicationDefinition(
                    app = "NOTIFY",
                    presentationFile = "/isinf/install/V6100/notify.xml"))
        }

        // This runs only if the NOTIFY install above returned without throwing.
        jdbi.useHandle<Exception> { h ->
            val appInstaller = ApplicationDefinitionInstaller(h, driver, out)
            appInstaller.installPresentation(ApplicationDefinition(
                    app = "NOTIFYADM",
                    presentationFile = "/isinf/install/V6100/notifyadm.xml"))
        }
    }

}
