/*
 * Adds the noUserSelectedforDelete informer message and then installs the NOTIFY and NOTIFYADM
 * presentation files. process runs three steps in order, and each one opens and closes its own
 * Jdbi handle. The message is therefore written before either presentation. If a step throws, the
 * exception leaves process and the later steps do not run.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection

class V6200_06(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val messages = mutableListOf<MessageDefinition>().apply {
            add(MessageDefinition(
                msgid = "BMXZZ????E",
                group = "informer",
                key = "noUserSelectedforDelete",
                idDisplayed = true,
                displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                buttons = listOf("OK"),
                value = """At least one user must be selected to delete user record."""
            ))
        }
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).run {
                install(messages)
            }
        }
        // A new handle is used here, so this install does not share the message step's handle;
        // V6200_08 installs these same two presentations again.
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).run {
                installPresentation(ApplicationDefinition(
                    app = "NOTIFY",
                    presentationFile = "/isinf/install/V6200/notify.xml"
                ))
            }
        }

        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).run {
                installPresentation(ApplicationDefinition(
                    app = "NOTIFYADM",
                    presentationFile = "/isinf/install/V6200/notifyadm.xml"
                ))
            }
        }
    }
}
