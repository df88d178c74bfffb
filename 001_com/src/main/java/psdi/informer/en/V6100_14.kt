/*
 * Widens the NAME attribute of object ISNOTIFYCUSTOMPROP to length 254. The object and attribute
 * definitions are read from the V6000 manifest. The attribute is copied with a rebuilt
 * alphanumeric type and installed on one jdbi handle, and then runConfigRestoreAndDrop is called.
 * A missing object or attribute throws IllegalArgumentException before any database work starts.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import com.vallezo.informer.installer.model.AlphanumericAttrType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_14(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val manifest = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
        val objectDef = manifest.objects?.find { it.objectName == "ISNOTIFYCUSTOMPROP" }
                ?: throw IllegalArgumentException("Definition of ISNOTIFYCUSTOMPROP not found in manifest")
        val propDef = objectDef.attributes.find { it.attribute == "NAME" }
                ?: throw IllegalArgumentException("Definition of ISNOTIFYCUSTOMPROP.NAME not found in manifest")
        // The cast throws ClassCastException if the manifest gives NAME any type other than
        // AlphanumericAttrType.
        val attrType = propDef.dataType as AlphanumericAttrType
        // Max type, mustBe and search type come from the manifest; only the length is replaced.
        val alphanumType = AlphanumericAttrType(attrType.maxType, 254, attrType.mustBe, attrType.searchType)
        jdbi.useHandle<Exception> { h ->
            val attrInstaller = AttributeDefinitionInstaller(h, driver, out, objectDef, ArrayList())
            attrInstaller.install(propDef.copy(dataType = alphanumType))
        }
        runConfigRestoreAndDrop()
    }
}
