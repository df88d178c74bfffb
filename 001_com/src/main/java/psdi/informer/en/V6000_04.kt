/*
 * Moves notification menu entries 1000 positions later when upgrading from a version before 5.9.0.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

internal class V6000_04(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process(){
        if (previousSemVer()?.let { it < semVer("5.9.0") } == true) {
            updateMenus()
        }
    }

    private fun updateMenus() {
        out.println("Updating menus.")

        jdbi.useHandle<Exception> {
            // MODULE entries keep their position. Every other NOTIFY or NOTIFYADM entry moves, so
            // 20 becomes 1020.
            it.execute(
                """
                        UPDATE maxmenu
                                SET position = maxmenu.position + 1000
                        WHERE menutype != 'MODULE' AND moduleapp IN ('NOTIFY', 'NOTIFYADM')""".trimIndent()
            )
        }
    }


}
