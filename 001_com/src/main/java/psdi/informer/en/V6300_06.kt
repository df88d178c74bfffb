/*
 * Upgrade step whose only work is one SQL update on maxmenu.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6300_06(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        updateMenus()
    }

    private fun updateMenus() {
        // Sets tabdisplay to ALL for the RESETCACHE menu entry in both NOTIFY and NOTIFYADM; the
        // returned row count is not used.
        jdbi.useHandle<Exception> { handle ->
            handle.execute(
                """UPDATE maxmenu
        SET tabdisplay = 'ALL'
WHERE keyvalue = 'RESETCACHE' AND moduleapp IN ('NOTIFY', 'NOTIFYADM')""",
            )
        }
    }
}
