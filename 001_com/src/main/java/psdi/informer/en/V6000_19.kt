/*
 * When the prior version is at most 5.8.8, sets strategy to 'EVENT' and dispatch to 1 on
 * iscatalog.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_19(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer <= semVer("5.8.8")) {
                updateCatalogStrategy()
            }
        }
    }

    private fun updateCatalogStrategy() {
        out.println("Updating Catalog Strategies.")

        // With no WHERE clause, every catalog is overwritten whatever its earlier strategy was.
        jdbi.useHandle<Exception> { handle ->
            handle.createUpdate("UPDATE iscatalog SET strategy = 'EVENT', dispatch = 1")
                .execute()
        }
    }
}
