/*
 * Replaces comma-separated values of the catalog and notification queue pool properties with their
 * summed integer. Each matching maxpropvalue row is rewritten through the property value installer
 * with override set.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyValueDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_29(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        jdbi.useHandle<Exception> { handle ->
            val pdi = PropertyValueDefinitionInstaller(handle, driver, out)
            // Only values that contain a comma are selected, so single values are left alone and a
            // rerun after conversion finds no rows.
            val multiMaxThreadProperties = handle.createQuery("select * \nfrom maxpropvalue \nwhere propname in ('informer.queue.pool.catalog', 'informer.queue.pool.notification')\n  AND propvalue LIKE '%,%'")
                .mapToMap()
                .list()
            multiMaxThreadProperties.forEach{
                // The parts are summed into one pool size, for example "4, 2,2" becomes 8. A part
                // that is not an integer makes toInt throw.
                val newValue = (it["propvalue"] as String).split(",").sumOf { it.trim().toInt() }
                // The server name and host are copied from the row so that each server-specific
                // value is rewritten for the same server.
                pdi.install(PropertyDefinition(it["propname"] as String, "", "", newValue.toString(), serverName = it["servername"] as String, serverHost = it["serverhost"] as String?, override = true))
            }
        }
    }
}
