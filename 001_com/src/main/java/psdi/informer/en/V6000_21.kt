/*
 * Removes everything listed in the bundled graveyard JSON resource within one transaction. It then
 * calls runConfigRestoreAndDrop only after that transaction has committed.
 */
package psdi.informer.en

import com.vallezo.informer.installer.GraveyardRemover
import com.vallezo.informer.installer.loadGraveyard
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_21(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        jdbi.useHandle<Exception> {
            // begin and commit wrap all the removals, so they take effect together.
            it.begin()
            val remover = GraveyardRemover(it, driver, out)
            val graveyard = loadGraveyard( "/isinf/install/V6000/isinformer_graveyard.json")
            remover.remove(graveyard)
            it.commit()
        }

        runConfigRestoreAndDrop()
    }

}
