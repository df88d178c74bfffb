/*
 * For upgrades from versions below 5.6.0, converts ISCATALOGDATA action values into the inscope
 * flag: add and update become 1, delete becomes 0, and each converted row's action becomes n/a.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_13: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream) : super(con, params, ps)

    override fun process() {

        val version = previousSemVer()

        if (version != null) {

            if (version < semVer("5.6.0")) {

                out.println(
                    """Informer no longer uses the "action" column of ISCATALOGDATA, instead using a single boolean of 
"inscope". The old column "action" is retained only to permit the migration process about to occur, 
and will be unused henceforth. Existing values will be invalidated until the column can be removed."""
                )

                migrateCatalogDataScopeIndicator()

            }

        }

    }

    private
    fun migrateCatalogDataScopeIndicator() {

        jdbi.useHandle<Exception> {

            // One Update is rebound and run three times, each bind replacing the previous value
            // for that name; n/a matches none of the WHERE values, and rows with other actions are
            // left unchanged.
            val update = it.createUpdate("UPDATE iscatalogdata \n   SET action = 'n/a', inscope = :inscope \n WHERE action = :action")

            update.bind("inscope", 1).bind("action", "add").execute()
            update.bind("inscope", 1).bind("action", "update").execute()
            update.bind("inscope", 0).bind("action", "delete").execute()

        }

    }

}
