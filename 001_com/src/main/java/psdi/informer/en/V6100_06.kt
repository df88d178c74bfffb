/*
 * Upgrade step that adds four error messages to the informer group: an invalid session, an XML
 * compression failure, an asset that already exists and a missing workflow action. The definitions
 * are collected into a list first. The list is then passed to one installer call inside a single
 * Jdbi handle, rather than installed one by one.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_06(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val messages = mutableListOf<MessageDefinition>().apply {

            // Only msgid, group, key and value are set here, so the display method and every other
            // field take their MessageDefinition defaults.
            add(
                MessageDefinition(
                    msgid = "BMXZZ????E",
                    group = "informer",
                    key = "invalidsession",
                    value = "Session used to access business objects is not valid. Please try again."
                )
            )

            // Besides the message box text, this entry supplies an explanation and an operator
            // response.
            add(
                MessageDefinition(
                    msgid = "BMXZZ????E",
                    group = "informer",
                    key = "compressionerror",
                    displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                    value = "The XML message could not be compressed.",
                    explanation = "The XML message was not written to the Java Message Service (JMS) queue because it could not be compressed.",
                    operatorResponse = "Ensure that the XML message is in the correct XML format."
                )
            )

            add(
                MessageDefinition(
                    msgid = "BMXZZ????E",
                    group = "informer",
                    key = "assetAlreadyExists",
                    displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                    value = "This asset already exists. Please enter new asset."
                )
            )

            // This entry pairs its explanation with a system action instead of an operator
            // response.
            add(
                MessageDefinition(
                    msgid = "BMXZZ????E",
                    group = "informer",
                    key = "noWFAction",
                    displayMethod = MessageDefinition.DisplayMethod.MSGBOX,
                    value = "The list of name/value pairs does not contain an action to complete the workflow assignment. Verify the communication templates and ensure the correct selection identifiers have been defined.",
                    explanation = "Error indicating that the name value pair does not contain an action to complete the workflow assignment.",
                    systemAction = "Verify the communication templates and make sure the proper selection identifiers have been defined. If they have contact system administration for further diagnosis."
                )
            )


        }

        // All four entries share the same msgid string and group, so key is what tells them apart.
        // The whole list goes to the installer in one call.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(handle, driver, out).install(messages)
        }
    }

}
