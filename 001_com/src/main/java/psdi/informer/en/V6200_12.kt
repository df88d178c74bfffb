/*
 * Upgrade step that installs four error messages explaining why a disabled user cannot be
 * re-enabled: the user is gone, the user has a blocking status, there are too few licenses, or the
 * user lacks access to the underlying application.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6200_12(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {
    override fun process() {
        // All four share the same message group, display method and single OK button, and differ
        // only in key and text. The invalidUserStatus text fills placeholder {0} with the status.
        val messages = listOf(
            MessageDefinition(
                "BMXZZ????E",
                "informer",
                "disabled.userDoesNotExist",
                true,
                MessageDefinition.DisplayMethod.MSGBOX,
                listOf("OK"),
                "Cannot re-enable: the user no longer exist."
            ),
            MessageDefinition(
                "BMXZZ????E",
                "informer",
                "disabled.invalidUserStatus",
                true,
                MessageDefinition.DisplayMethod.MSGBOX,
                listOf("OK"),
                "Cannot re-enable: the user status is {0}."
            ),
            MessageDefinition(
                "BMXZZ????E",
                "informer",
                "disabled.insufficientLicenses",
                true,
                MessageDefinition.DisplayMethod.MSGBOX,
                listOf("OK"),
                "Cannot re-enable: there are an insufficient number of licenses available."
            ),
            MessageDefinition(
                "BMXZZ????E",
                "informer",
                "disabled.insufficientAccess",
                true,
                MessageDefinition.DisplayMethod.MSGBOX,
                listOf("OK"),
                "Cannot re-enable: the user does not have access to the underlying Maximo application."
            )
        )

        // The whole list goes to one installer call in a single handle, in the order listed.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(
                handle,
                driver,
                out
            ).install(messages)
        }
    }
}
