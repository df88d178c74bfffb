/*
 * Adds one informer error message, keyed fileFragmentIOError and shown in a message box, for an IO
 * failure while sending a file.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName")
class V6400_06(con: Connection , params: HashMap<String, String> , ps: PrintStream):
        BaseUpgrade(con, params, ps)
{
    override fun process() {
        // The {0} slot takes the first argument supplied when the message is raised, such as a
        // file name.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).install(listOf(
                    MessageDefinition("BMXZZ0000E", "informer"
                            , key = "fileFragmentIOError"
                            , displayMethod = MessageDefinition.DisplayMethod.MSGBOX
                            , value = """Informer encounter an IO error during sending file: {0}""")
            ))
        }
    }

}
