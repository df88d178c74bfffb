/*
 * Upgrade step that loads an object definition from a bundled JSON resource and installs it
 * through one installer inside a single Jdbi handle. It then calls runConfigRestoreAndDrop after
 * the handle is closed.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ObjectDefinitionInstaller
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_08(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {


    override fun process() {

        jdbi.useHandle<Exception> {
            ObjectDefinitionInstaller(it, driver, out).also { i ->
                val def = i.loadDefinition("/isinf/install/V6100/inf896.json")
                i.install(def)
            }
        }

        runConfigRestoreAndDrop()

    }

}
