/*
 * Repoints cron task definitions from the support library's device cleanup class to the integrated
 * class using a single UPDATE, and prints which outcome occurred.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_26(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        jdbi.useHandle<Exception> { h ->
            val updated = h.createUpdate(
                """
            UPDATE crontaskdef
SET classname = 'com.vallezo.maximo.notify.util.DeviceCleanupCronTask'
WHERE classname = 'com.vallezo.maximo.notify.support.devicecron.util.DeviceCleanupCronTask'
            """.trimIndent()
            ).execute()
            // The value is the number of affected rows. It is zero when no definition still names
            // the old class, and this includes a rerun after a successful update.
            if (updated > 0) {
                out.println("Cron task updated to use integrated Cron instead of support library version.")
            }
            else {
                out.println("No instance of a support Cron was found in the Cron Task definitions. \nNo action is necessary.")
            }
        }
    }

}
