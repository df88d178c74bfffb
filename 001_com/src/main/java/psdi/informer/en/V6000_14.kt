/*
 * Runs only when the previously installed version is below 5.6.1, and moves property rows from a
 * misspelled property name to the correctly spelled one after printing an explanation. process()
 * checks the prior version, and renameProperty then runs a single UPDATE on maxpropvalue through
 * the inherited jdbi handle. A misspelled row is renamed only when its server name and host have
 * no correctly spelled row yet.
 */
package psdi.informer.en

import com.vallezo.informer.installer.driver.DatabaseType
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_14(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        // If previousSemVer() yields null, the let block is skipped and nothing runs. The
        // comparison is strict, so a prior version of exactly 5.6.1 is left alone.
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer < semVer("5.6.1")) {
                val misspelledName = "informer.sercurity.ldap.searchbase"
                val correctName = "informer.security.ldap.searchbase"
                out.println(
                    """
                    Maximo System Property '$misspelledName' was misspelled in its default definition, and should have been '$correctName'.
                    If a value is set for '$correctName', it will be retained and the misspelled version removed.
                    If no value is set for '$correctName', the value of '$misspelledName' will be copied over to this new (correctly spelled) value.                    
                """.trimIndent()
                )
                renameProperty(misspelledName, correctName)
            }
        }
    }

    private fun renameProperty(misspelledName: String, correctName: String) {
        // The statement is built per dialect. SQL Server gets "UPDATE a ... FROM maxpropvalue a",
        // while other databases get "UPDATE maxpropvalue a", so the alias a works in the
        // correlated NOT EXISTS. Server name and host are compared with explicit IS NULL pairs
        // because NULL = NULL is not true in SQL. For example, a misspelled row with both columns
        // NULL is renamed only if no correct row with both NULL exists.
        jdbi.useHandle<Exception> { handle ->
            handle.createUpdate(
                """
                UPDATE ${if (driver.dbmsType() != DatabaseType.SQL_SERVER) "maxpropvalue" else ""} a
                   SET propname = :goodname
                ${if (driver.dbmsType() == DatabaseType.SQL_SERVER) "FROM maxpropvalue a" else ""}
                WHERE propname = :badname
                   AND NOT EXISTS (SELECT * 
                                   FROM maxpropvalue b 
                                  WHERE b.propname = :goodname 
                                    AND ((a.SERVERNAME IS NULL AND b.SERVERNAME  IS NULL) OR (a.SERVERNAME = b.SERVERNAME))
                                    AND ((a.SERVERHOST IS NULL AND b.SERVERHOST  IS NULL) OR (a.SERVERHOST = b.SERVERHOST)))   
            """.trimIndent()
            )
                .bind("goodname", correctName)
                .bind("badname", misspelledName)
                .execute()
        }
    }
}
