/*
 * Registers two informer messages for the Push Relay availability check, an error and a
 * confirmation. Both are installed together through MessageDefinitionInstaller in one handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_10(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val messages = mutableListOf<MessageDefinition>()
        // In the error text, {0} receives the Push Relay URL that was checked.
        messages.add(
            MessageDefinition(
                msgid = "BMXZZ????E", group = "informer",
                key = "pushRelayNotAvailable", idDisplayed = true,
                displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                buttons = listOf("OK"),
                value = "Push Relay is not available; Push Relay URL: {0}"
            ))
        messages.add(
            MessageDefinition(
                msgid = "BMXZZ????I", group = "informer",
                key = "pushRelayVerified", idDisplayed = true,
                displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                buttons = listOf("OK"),
                value = "Push Relay availability successfully verified."
            ))

        // Both messages are passed to one install call, so they share a single handle.
        jdbi.useHandle<Exception> {
            val installer = MessageDefinitionInstaller(it, driver, out)
            installer.install(messages)
        }
    }
}
