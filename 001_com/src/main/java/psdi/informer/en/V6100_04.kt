/*
 * Upgrade step that registers four system properties: three for an OIDC authenticator and one
 * default login user for the informer integration. process first builds the whole list in memory,
 * then opens one Jdbi handle and installs each property in list order through a single installer.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_04(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {

        val props = mutableListOf<PropertyDefinition>().apply {
            add(PropertyDefinition(
                propname = "informer.authenticator.oidcuniqueidentifier",
                description = "Unique identifier that represent the user's login id in OIDC userinfo",
                dataType = "ALN",
                value = "email"
            ))
            // An empty value leaves the userinfo endpoint unset here, and informer.dfltuser below
            // is added the same way.
            add(PropertyDefinition(
                propname = "informer.authenticator.oidcuserinfoendpoint",
                description = "Unique identifier the OIDC userinfo endpoint URL",
                dataType = "ALN",
                value = ""
            ))

            add(PropertyDefinition(
                propname = "informer.authenticator.oidcconfigurationendpoint",
                description = "Unique identifier the OIDC userinfo configuration URL",
                dataType = "ALN",
                value = "https://login.microsoftonline.com/common/v2.0"
            ))

            add(PropertyDefinition(
                propname = "informer.dfltuser",
                description = "Informer integration default login user",
                dataType = "ALN",
                value = ""
            ))
        }

        jdbi.useHandle<Exception> { handle ->
            val i = PropertyDefinitionInstaller(handle, driver, out)
            // Install is called once per property. An exception from any call ends the loop, so
            // properties later in the list are not installed.
            props.forEach { i.install(it) }
        }
    }

}
