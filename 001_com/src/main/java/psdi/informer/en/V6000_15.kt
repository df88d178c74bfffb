/*
 * When the prior version is below 5.7.1, sets sendfrom on every COMMTEMPLATE row whose sendfrom
 * matches 'informer@%/%' to informer@ followed by this machine's canonical host name.
 */
package psdi.informer.en

import java.io.PrintStream
import java.net.InetAddress
import java.sql.Connection
import java.util.HashMap

class V6000_15(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer < semVer("5.7.1")) {
                fixCommTemplateAddr()
            }
        }
    }

    fun fixCommTemplateAddr() {
        out.println("Fixing any malformed informer email addresses.")
        // The host name is resolved on the machine running the upgrade, not on the database
        // server.
        val localHost = InetAddress.getLocalHost().canonicalHostName
        jdbi.useHandle<RuntimeException> { handle ->
            handle.createUpdate("update COMMTEMPLATE set sendfrom=:sendfrom where sendfrom LIKE 'informer@%/%'")
                    .bind("sendfrom", "informer@${localHost}")
                    .execute()
        }
    }
}
