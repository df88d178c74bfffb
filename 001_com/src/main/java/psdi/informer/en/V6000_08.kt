/*
 * Deletes ISCATALOGDEVICE rows whose SEQUENCE is null, but only when a previous version is known
 * and is below 5.0.8.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_08: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream): super(con, params, ps)

    override fun process() {

        val version = previousSemVer()

        // With no previous version recorded, nothing is purged.
        if (version != null) {

            if (version < semVer("5.0.8")) {

                purgePreSequenceCatalogDevices()

            }
        }

    }

    private
    fun purgePreSequenceCatalogDevices() {

        out.println("Purging ISCATALOGDEVICE records with null sequence.")

        jdbi.useHandle<Exception> {
            // One statement without an explicit transaction; it removes every null-sequence row,
            // whatever its catalog.
            it.createUpdate("delete from ISCATALOGDEVICE where SEQUENCE IS NULL").execute()
        }

    }

}
