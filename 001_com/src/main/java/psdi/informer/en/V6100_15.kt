/*
 * Registers the property informer.security.ldap.servers as an INTEGER with value 1, using
 * PropertyDefinitionInstaller on a single jdbi handle. Unlike the attribute upgrades here, it
 * reads no manifest and does not call runConfigRestoreAndDrop.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_15(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        jdbi.useHandle<Exception> { h ->
            PropertyDefinitionInstaller(h, driver, out).install(PropertyDefinition(
                    propname = "informer.security.ldap.servers",
                    description = "The number of ldap servers to check for authentication.",
                    dataType = "INTEGER",
                    value = "1"
            ))
        }
    }
}
