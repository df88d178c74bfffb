/*
 * Upgrade step that first runs the inherited process and then reinstalls the NOTIFY presentation
 * from the V6200 resource in its own Jdbi handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6200_02(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps)
{
    override fun process()
    {
        // Unlike the other steps, this calls the inherited process before doing its own work, so
        // the base behaviour runs first.
        super.process()

        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                ApplicationDefinition(app = "NOTIFY", presentationFile = "/isinf/install/V6200/notify.xml"))
        }
    }
}
