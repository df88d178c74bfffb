/*
 * Removes the installer service, the objects listed in a graveyard file and the installer
 * application, but only when ISPACKAGE shows no successful package other than ISINSTALLER and
 * ISINFORMER. The three removals run in that order inside one explicit transaction on the handle.
 * runConfigRestoreAndDrop is called only after that transaction commits.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.GraveyardRemover
import com.vallezo.informer.installer.ServiceDefinitionInstaller
import com.vallezo.informer.installer.loadGraveyard
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.ServiceDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap
import org.jdbi.v3.core.Handle

class V6000_28(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        jdbi.useHandle<Exception> { handle ->
            if(irmRemovable(handle)){
                out.println("Removing IRM.")
                // begin and commit group the service drop, graveyard removal and application drop,
                // so they are committed together.
                handle.begin()
                ServiceDefinitionInstaller(handle, driver, out).drop(
                    ServiceDefinition(
                        "INSTALLER",
                        "",
                        "",
                        0,
                        isActive = true
                    )
                )
                val remover = GraveyardRemover(handle, driver, out)
                // The objects to remove are listed in the JSON file at this path rather than in
                // code.
                remover.remove(loadGraveyard("/isinf/install/V6000/irm_graveyard.json"))
                ApplicationDefinitionInstaller(handle, driver, out).drop(
                    ApplicationDefinition(
                        "ISINSTALL",
                        restrictions = "", presentationFile = ""
                    )
                )
                handle.commit()

                // This call is reached only after the commit above succeeds.
                runConfigRestoreAndDrop()
            }
        }
    }

    /**
     * This returns false when the ISPACKAGE table is missing. For example, one other SUCCESSFUL
     * package gives a count of 1, so removal is skipped; a count of 0 allows it.
     */
    private fun irmRemovable(handle: Handle): Boolean {
        var irmRemovable = false
        if (driver.tableExists(handle, "ISPACKAGE")) {
            val count = handle.createQuery(
                """select count(*)
from ispackage
where packagename not in ('ISINSTALLER', 'ISINFORMER')
   and status = 'SUCCESSFUL'"""
            )
                .mapTo(Int::class.java)
                .one()
            irmRemovable = count == 0
        }
        return irmRemovable
    }
}
