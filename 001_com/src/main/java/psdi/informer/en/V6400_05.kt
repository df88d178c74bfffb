/*
 * Installs the V6400 NOTIFYADM presentation and then adds one informer message, shown in a message
 * box, that lists duplicate applications. The two steps use separate JDBI handles, and neither
 * step reads anything the other writes. The {0} in the message text is filled from the first
 * argument supplied when the message is shown, such as a list of app names.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.MessageDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName")
class V6400_05(con: Connection , params: HashMap<String, String> , ps: PrintStream):
        BaseUpgrade(con, params, ps)
{
    /**
     * The presentation install comes first, but the message install does not depend on it, so the
     * two steps can be reordered without changing either result.
     */
    override fun process() {
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                    ApplicationDefinition(app = "NOTIFYADM",
                            presentationFile = "/isinf/install/V6400/notifyadm.xml"))
        }

        // This message reuses the BMXZZ0000W code from another release and is told apart by its
        // duplicateApps key in the informer message group.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).install(listOf(
                    MessageDefinition("BMXZZ0000W", "informer"
                            , key = "duplicateApps"
                            , displayMethod = MessageDefinition.DisplayMethod.MSGBOX
                            , value = """These duplicate applications are present: {0}""")
            ))
        }
    }
}
