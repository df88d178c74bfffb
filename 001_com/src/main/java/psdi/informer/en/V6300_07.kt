/*
 * Upgrade step that adds three OIDC authenticator properties with default values and installs a
 * property value entry for informer.authenticator.oidcuniqueidentifier, all in one Jdbi handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.PropertyValueDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6300_07(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {
    override fun process() {
        val props = ArrayList<PropertyDefinition>()

        // Defaults: the user info claim compared is sub, the access token claim compared is
        // xms_st.sub, and the token type parsed is access.
        props.add(
            PropertyDefinition(
                "informer.authenticator.oidcuserinfocomparingid",
                "OIDC user info claim to be compared with access token claim",
                "ALN",
                "sub"
            )
        )
        props.add(
            PropertyDefinition(
                "informer.authenticator.oidcaccesstokencomparingid",
                "OIDC given access token claim to be compared with OIDC user info claim",
                "ALN",
                "xms_st.sub"
            )
        )
        props.add(
            PropertyDefinition(
                "informer.authenticator.oidctokentype",
                "OIDC token type that needed to be parsed to look for unique identifier value",
                "ALN",
                "access"
            )
        )

        // Built with an empty description, type and value, positional flags, secure level SECURE
        // and a COMMON argument. It goes to the value installer, not the definition installer.
        val uniqueIdentifierValue = PropertyDefinition(
            "informer.authenticator.oidcuniqueidentifier",
            "",
            "",
            "",
            false, false, false, PropertyDefinition.SecureLevel.SECURE, "COMMON", null, true
        )

        // The value entry is installed first, then the three definitions in list order through one
        // reused installer.
        jdbi.useHandle<Exception> { handle ->
            PropertyValueDefinitionInstaller(handle, driver, out).install(uniqueIdentifierValue)
            val installer: PropertyDefinitionInstaller = PropertyDefinitionInstaller(handle, driver, out)
            for (prop in props) {
                installer.install(prop)
            }
        }
    }
}
