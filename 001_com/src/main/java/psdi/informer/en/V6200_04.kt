/*
 * Registers one informer message, appLinkNotSent, shown in a message box with an OK button and its
 * id displayed. process builds a one-item list and passes it to a MessageDefinitionInstaller tied
 * to a single Jdbi handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection

class V6200_04(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val messages = mutableListOf<MessageDefinition>().apply {
            add(MessageDefinition(
                msgid = "BMXZZ????E",
                group = "informer",
                key = "appLinkNotSent",
                idDisplayed = true,
                displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                buttons = listOf("OK"),
                value = """The application link was not sent. Verify if user email address is valid."""
            ))
        }
        // useHandle closes the handle when the lambda returns, so the installer must not be kept
        // beyond this block.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).run {
                install(messages)
            }
        }
    }
}
