/*
 * When the prior version is below 5.7.3, recomputes partitiontype for every iscatalog row and
 * prints how many rows were updated.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_16(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer < semVer("5.7.3")) {
                updatePartitionType()
            }
        }
    }

    private fun updatePartitionType() {
        out.println("Updating catalog partition types.")
        // There is no WHERE clause, so every catalog is rewritten. A catalog gets 'BOTH' if
        // partitionbyattr or partitionerclass is non-null, and 'UNPARTITIONED' otherwise.
        // execute() returns the affected row count.
        val catalogsUpdated = jdbi.withHandle<Int, Exception> { handle ->
            handle.createUpdate("""
                UPDATE iscatalog 
                   SET partitiontype = CASE WHEN partitionbyattr IS NOT NULL OR partitionerclass IS NOT NULL THEN 'BOTH'
                                            ELSE 'UNPARTITIONED' 
                                       END""".trimIndent())
                    .execute()
        }

        // The count covers all rows, so the message appears whenever iscatalog has any rows, and
        // an empty table prints nothing.
        if (catalogsUpdated > 0) {
            out.println(
                """
                $catalogsUpdated Catalogs were found and updated with an appropriate
                "partition type" based on their pre-upgrade configuration                
            """.trimIndent()
            )
        }
    }
}
