/*
 * Changes the data type of ISFILEFRAGMENT.DESCRIPTION. It reads the current definition from the
 * V6000 manifest, copies it with a new AlphanumericAttrType, and installs the copy.
 * runConfigRestoreAndDrop runs only after the handle has closed.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import com.vallezo.informer.installer.model.AlphanumericAttrType
import com.vallezo.informer.installer.model.SearchType
import java.io.PrintStream
import java.sql.Connection

class V6200_07(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {

        val objectDef = loadManifest("/isinf/install/V6000/isinformer_manifest.json").let {
            // If the manifest has no objects or no ISFILEFRAGMENT, an IllegalArgumentException is
            // thrown before anything is written.
            it.objects?.firstOrNull { obj -> obj.objectName == "ISFILEFRAGMENT" }
                ?: throw IllegalArgumentException("Definition of ISFILEFRAGMENT not found in manifest")
        }

        val attrDef = objectDef.attributes.firstOrNull { it.attribute == "DESCRIPTION" }
            ?: throw IllegalArgumentException("Definition of ISFILEFRAGMENT.DESCRIPTION not found in manifest")

        //change datatype and write attribute
        val newAttr = attrDef.copy(dataType = (attrDef.dataType as AlphanumericAttrType).run {
            // maxType is kept from the manifest type; the cast throws ClassCastException if
            // DESCRIPTION is not alphanumeric there.
            AlphanumericAttrType(maxType, 254, false, SearchType.WILDCARD)
        })

        jdbi.useHandle<Exception> { handle ->
            AttributeDefinitionInstaller(handle, driver, out, objectDef, mutableListOf()).run {
                install(newAttr)
            }
        }

        runConfigRestoreAndDrop()

    }
}
