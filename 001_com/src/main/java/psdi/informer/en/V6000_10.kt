/*
 * For upgrades from versions below 5.5.0, deletes the attribute and listener rows of every catalog
 * flagged ischild = 1, while keeping the catalogs themselves.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_10: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream): super(con, params, ps)

    override fun process() {

        val version = previousSemVer()

        if (version != null) {

            if (version < semVer("5.5.0")) {

                deleteChildCatalogDuplication()
            }

        }

    }

    fun deleteChildCatalogDuplication() {

        out.println(
            "Attribute lists of \"child\" catalogs is no longer maintained.  Removing records."
        )

        // Both deletes run in order on one handle without an explicit transaction, and each
        // selects catalogs through the same ischild subquery, so the first delete does not change
        // what the second matches.
        jdbi.useHandle<Exception> {
            listOf(
                "delete from iscatalogattribute\nwhere catalogid IN (SELECT catalogid FROM iscatalog WHERE ischild = 1)",
                "delete from ISCATALOGLISTENER\nwhere catalogid IN (SELECT catalogid FROM iscatalog WHERE ischild = 1)"
            ).forEach { sql ->
                it.createUpdate(sql).execute()
            }
        }

    }

}
