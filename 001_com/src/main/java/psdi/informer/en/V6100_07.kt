/*
 * Upgrade step that adds an EXTENSION attribute to the ISNOTIFYRESOURCE object and installs new
 * presentations for the NOTIFY and NOTIFYADM applications. The object definition is read from a
 * manifest bundled as a resource. The attribute and then both presentation files are installed, in
 * that order, inside one Jdbi handle. runConfigRestoreAndDrop runs only after that handle is
 * closed.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import com.vallezo.informer.installer.model.AlphanumericAttrType
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.SearchType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_07(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {

        val manifest = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
        // If the manifest has no objects list, or no object named ISNOTIFYRESOURCE, this throws
        // before any database work starts.
        val objectDefinition = manifest.objects?.firstOrNull { it.objectName == "ISNOTIFYRESOURCE" } ?: throw IllegalArgumentException("Definition of ISNOTIFYRESOURCE not found in manifest")

        // A 10-character ALN attribute with mustBe false and wildcard search.
        val extensionAttr = AttributeDefinition(
            attribute = "EXTENSION",
            description = "Resource file extension",
            alias = "Extension",
            dataType = AlphanumericAttrType(
                maxType = "ALN",
                length = 10,
                mustBe = false,
                searchType = SearchType.WILDCARD
            )
        )

        jdbi.useHandle<Exception> {

            // The installer takes the object definition found in the manifest and is given a new,
            // empty postponed list.
            AttributeDefinitionInstaller(
                handle = it,
                driver = driver,
                out = out,
                objectDefinition = objectDefinition,
                postponed = mutableListOf()
            ).install(extensionAttr)

            ApplicationDefinitionInstaller(it, driver, out).also { i ->

                i.installPresentation(
                    ApplicationDefinition(
                        app = "NOTIFY",
                        presentationFile = "/isinf/install/V6100/notify.xml",
                    )
                )

                i.installPresentation(
                    ApplicationDefinition(
                        app = "NOTIFYADM",
                        presentationFile = "/isinf/install/V6100/notifyadm.xml",
                    )
                )
            }
        }

        runConfigRestoreAndDrop()

    }

}
