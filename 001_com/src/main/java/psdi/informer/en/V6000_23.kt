/*
 * Sets the NOTIFY and CATALOG sequences to follow the highest sequence already stored in
 * ISUSERNOTIFICATION and ISCATALOGDATA, then installs both definitions in one call.
 */
package psdi.informer.en

import com.vallezo.informer.installer.NotifySequenceDefinitionInstaller
import com.vallezo.informer.installer.model.NotifySequenceDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_23(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        out.println("Configuring Sequences.")

        val notifySeq = jdbi.withHandle<Long, Exception> {
            // coalesce makes an empty table start at 0. Otherwise the value is the maximum plus
            // one, so a maximum of 41 gives 42.
            it.createQuery("select coalesce(max(sequence)+1, 0) from ISUSERNOTIFICATION")
                .mapTo(Long::class.java).one()
        }

        val notifyDef = NotifySequenceDefinition("NOTIFY", notifySeq)

        val catalogSeq = jdbi.withHandle<Long, Exception> {
            it.createQuery("select coalesce(max(sequence)+1, 0) from ISCATALOGDATA")
                .mapTo(Long::class.java).one()
        }
        val catalogDef = NotifySequenceDefinition("CATALOG", catalogSeq)

        // Both starting values are read on their own handles before the installer runs.
        jdbi.useHandle<Exception> {
            val installer = NotifySequenceDefinitionInstaller(it, driver, out)
            installer.install(listOf(notifyDef, catalogDef))
        }
    }
}
