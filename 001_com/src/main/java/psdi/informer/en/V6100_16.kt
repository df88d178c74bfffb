/*
 * Adds a CLOB attribute XML to object ISCOMMANDHISTORY and a YORN property
 * informer.commandHistory.xml.store with value 0. Only the owning object definition comes from the
 * V6000 manifest, and a missing entry throws IllegalArgumentException before any database work.
 * Both installs share one jdbi handle, attribute first, and runConfigRestoreAndDrop runs only
 * after that handle is released.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.ClobAttrType
import com.vallezo.informer.installer.model.PropertyDefinition
import com.vallezo.informer.installer.model.SearchType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_16(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val man = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
        val objectDef = man.objects?.find { it.objectName == "ISCOMMANDHISTORY" }
                ?: throw IllegalArgumentException("Definition of ISCOMMANDHISTORY not found in manifest")
        // The XML attribute and its SearchType.NONE type are built here rather than read from the
        // manifest.
        val attrType = ClobAttrType(SearchType.NONE)
        val attrDef = AttributeDefinition(
                attribute = "XML",
                description = "The command payload XML.",
                title = "XML",
                dataType = attrType
        )
        jdbi.useHandle<Exception> { h ->
            val attrInstaller = AttributeDefinitionInstaller(h, driver, out, objectDef, ArrayList())
            attrInstaller.install(attrDef)
            // The property installer reuses the same handle h, so it runs only after the attribute
            // install returns.
            val propInstaller = PropertyDefinitionInstaller(h, driver, out)
            propInstaller.install(PropertyDefinition(
                    propname = "informer.commandHistory.xml.store",
                    description = "Flag to enable saving of command history payload XML.",
                    dataType = "YORN",
                    value = "0"))
        }
        // This call sits outside useHandle, so it starts only once both installs have returned
        // without throwing.
        runConfigRestoreAndDrop()
    }
}
