/*
 * Stores a generated server identifier as a system variable in the maxvars table, but only when no
 * unscoped row with that name exists yet. The existence check runs first and the install runs on a
 * separate handle, so a rerun keeps the identifier already stored instead of replacing it with a
 * new random one.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MaxVarTypeDefinitionInstaller
import com.vallezo.informer.installer.model.MaxVarTypeDefinition
import com.vallezo.informer.installer.model.VarType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap
import java.util.UUID

class V6000_24(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        out.println("Informer server unique id.")
        val varName = "INFORMERINSTID"
        // The UUID is generated only on this branch, so each install produces a fresh value and
        // later runs never overwrite it.
        if (!maxVarExists(varName)) {
            MaxVarTypeDefinition(
                varName,
                VarType.SYSTEM,
                null,
                "The UUID for the server, used by clients to determine if the same server is being communicated with.",
                listOf(MaxVarTypeDefinition.MaxVarDefinition(UUID.randomUUID().toString(), null, null))
            ).apply {
                // Inside apply, this is the definition just built, which is handed to the
                // installer on its own handle.
                jdbi.useHandle<Exception> {h ->
                    MaxVarTypeDefinitionInstaller(h, driver, out).install(this)
                }
            }
        }
    }

    /**
     * This is true when at least one row matches; only rows with both siteid and orgid null count,
     * so a site or org scoped row of the same name does not stop the install.
     */
    private fun maxVarExists(varName: String) = jdbi.withHandle<Boolean, Exception> { h ->
        h.createQuery("select * from maxvars where varname = :varName and siteid is null and orgid is null")
            .bind("varName", varName)
            .mapToMap()
            .findFirst().isPresent
    }
}
