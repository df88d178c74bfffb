/*
 * Registers one informer error message that reports duplicate commands. It is installed through
 * MessageDefinitionInstaller in a single handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_12(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val messages = mutableListOf<MessageDefinition>()
        // The {0} placeholder receives the list of duplicated command names.
        messages.add(
            MessageDefinition(
                msgid = "BMXZZ????E", group = "informer", key = "duplicateCommand",
                idDisplayed = true, displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                buttons = listOf("OK"), value = "The following commands are duplicates: {0}"
            )
        )

        jdbi.useHandle<Exception> {
            val installer = MessageDefinitionInstaller(it, driver, out)
            installer.install(messages)
        }
    }
}
