/*
 * Defines the user identifier property with type ALN and, as its value, the default implementation
 * class name, then installs it through the property definition installer on a single handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6002_01(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        val pd = PropertyDefinition("informer.userIdentifier", "Informer User identifier, implementing com.vallezo.maximo.notify.security.UserIdentifier", "ALN", "com.vallezo.maximo.notify.security.DefaultUserIdentifier")
        jdbi.useHandle<Exception> { h ->
            PropertyDefinitionInstaller(h, driver, out).install(pd)
        }
    }
}
