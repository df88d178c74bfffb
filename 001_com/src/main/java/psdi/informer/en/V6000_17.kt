/*
 * When the prior version is below 5.8.0, installs a system variable ISINFPRELOAD through
 * MaxVarTypeDefinitionInstaller. The variable has default 'N' and one value 'Y', and its
 * description says it forces preload generation on startup.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MaxVarTypeDefinitionInstaller
import com.vallezo.informer.installer.model.MaxVarTypeDefinition
import com.vallezo.informer.installer.model.VarType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_17(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer < semVer("5.8.0")) {
                preloadAllCatalogs()
            }
        }
    }

    private fun preloadAllCatalogs() {
        out.println("Trigger Preload Generation.")
        // orgId and siteId are both null, so the single 'Y' value is bound to no organization or
        // site. The installer receives this handle plus the step's driver and output stream.
        jdbi.useHandle<Exception> {
            MaxVarTypeDefinitionInstaller(it, driver, out).install(MaxVarTypeDefinition(
                varName = "ISINFPRELOAD"
                , varType = VarType.SYSTEM
                , description = "Force Informer to Generate Preloads on Startup"
                , defaultValue = "N"
                , maxVars = listOf(MaxVarTypeDefinition.MaxVarDefinition(
                    varValue = "Y"
                    , orgId = null
                    , siteId = null
                ))
            ))
        }
    }
}
