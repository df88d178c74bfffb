/*
 * Installs the single informer message objectOrderProblem, passing the definition itself rather
 * than a list; fields left out take MessageDefinition's defaults.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection

class V6200_05(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).run {
                // {3} appears twice, so one argument names the compared property for both objects.
                install(MessageDefinition(
                    msgid = "BMXZZ0000E",
                    group = "informer",
                    key = "objectOrderProblem",
                    value = """The {3} of {1}, with parent {0}, must be larger than the parent''s {3} of {2}."""
                ))
            }
        }
    }
}
