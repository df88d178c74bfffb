/*
 * Unconditionally clears DEFAULTVALUE for the USERID attribute of four Informer objects in both
 * MAXATTRIBUTECFG and MAXATTRIBUTE, running both updates on one handle.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_07: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream): super(con, params, ps)

    override fun process() {
        clearUserIdDefaultValues()
    }

    private
    fun clearUserIdDefaultValues() {

        out.println("Clearing USERID default values.")

        jdbi.useHandle<Exception> {

            // Table names are interpolated from this fixed list rather than bound, since SQL
            // parameters cannot name tables; other objects and attributes are untouched.
            for (tableName in listOf("MAXATTRIBUTECFG", "MAXATTRIBUTE")) {
                it.createUpdate("""
                    update $tableName 
                       set DEFAULTVALUE=null 
                       where objectname in ('ISNOTIFYUSER', 'ISSESSIONHISTORY', 'ISNOTIFYCOMMANDLOG', 'ISSESSION')
                         and attributename = 'USERID'
                """.trimIndent()).execute()
            }
        }
    }
}
