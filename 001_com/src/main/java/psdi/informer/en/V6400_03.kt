/*
 * Installs the NOTIFY presentation from the V6400 resources and adds a CANEDIT attribute to the
 * ISCATALOGATTRIBUTE object. Both happen on one JDBI handle. The shared config restore step runs
 * only after that handle is closed.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.FixedAttrType
import com.vallezo.informer.installer.model.ObjectDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.ArrayList
import java.util.HashMap

@Suppress("ClassName")
class V6400_03(con: Connection , params: HashMap<String, String> , ps: PrintStream):
        BaseUpgrade(con, params, ps)
{
    override fun process() {
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                    ApplicationDefinition(app = "NOTIFY",
                            presentationFile = "/isinf/install/V6400/notify.xml"))

            // Only objectName is needed here to target the attribute, so the other fields are left
            // empty or false.
            val objectDefinition = ObjectDefinition(objectName = "ISCATALOGATTRIBUTE",
                    description = "",
                    service = "",
                    addRowStamp = false)
            // The attribute is installed alone, with an empty ArrayList as the extra list
            // argument; CANEDIT gets the YORN type, the title Edits Allowed and "0" as its default
            // value.
            AttributeDefinitionInstaller(handle, driver, out,
                    objectDefinition, ArrayList())
                    .install(
                            AttributeDefinition(
                                    attribute = "CANEDIT",
                                    description = "Indicates if the attribute can be edited on the device.",
                                    title = "Edits Allowed",
                                    dataType = FixedAttrType("YORN", false),
                                    defaultValue = "0"))
        }

        runConfigRestoreAndDrop()
    }
}
