/*
 * Changes the USERID attribute of ISNOTIFYUSER to wildcard search with an empty default value. The
 * attribute is read from the V6000 manifest and copied with a new ForeignAttrType that keeps the
 * referenced object and attribute. It is installed on one jdbi handle, and then
 * runConfigRestoreAndDrop runs.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import com.vallezo.informer.installer.model.ForeignAttrType
import com.vallezo.informer.installer.model.SearchType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_18(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        val man = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
        val objectDef = man.objects?.find { it.objectName == "ISNOTIFYUSER" }
                ?: throw IllegalArgumentException("Definition of ISNOTIFYUSER not found in manifest")
        val userId = objectDef.attributes.find { it.attribute == "USERID" }
                ?: throw IllegalArgumentException("Definition of ISNOTIFYUSER.USERID not found in manifest")
        // The cast throws ClassCastException if USERID is not a ForeignAttrType in the manifest.
        val userType = userId.dataType as ForeignAttrType
        // The copy keeps every other field of the manifest definition; only dataType and
        // defaultValue are replaced.
        val userIdAttr = userId.copy(dataType = ForeignAttrType(
                objectName = userType.objectName,
                attrName = userType.attrName,
                searchType = SearchType.WILDCARD),
                defaultValue = "")

        jdbi.useHandle<Exception> { h ->
            val attrInstaller = AttributeDefinitionInstaller(h, driver, out, objectDef, ArrayList())
            attrInstaller.install(userIdAttr)
        }
        runConfigRestoreAndDrop()
    }
}
