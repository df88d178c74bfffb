/*
 * Upgrade step that installs one informer-group message, connectionNotFound, shown in a message
 * box with its id and a single OK button.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_03(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        // Jdbi closes the handle once this block returns or throws, so the installer must not be
        // kept past it.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).install(
                MessageDefinition(
                    msgid = "BMXZZxxxxE",
                    group = "informer",
                    key = "connectionNotFound",
                    idDisplayed = true,
                    displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                    buttons = listOf("OK"),
                    value = "Cannot find the database connection to release."
                )
            )
        }
    }

}
