/*
 * Moves the NOTIFY and CATALOG counters out of the ISNOTIFYSEQ table into two database sequences.
 * It then drops that table's object definition and runs the shared config restore step.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ObjectDefinitionInstaller
import com.vallezo.informer.installer.model.ObjectDefinition

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

import org.jdbi.v3.core.Handle

@Suppress("ClassName")
class V6300_08(con: Connection , params: HashMap<String, String> , ps: PrintStream):
        BaseUpgrade(con, params, ps)
{
    override fun process() {
        jdbi.useHandle<Exception> {handle ->
            driver.createSequence(handle, "ISUSERNOTIFICATIONSEQ", getNextSequenceValue(handle, "NOTIFY"))
            driver.createSequence(handle, "ISCATALOGDATASEQ", getNextSequenceValue(handle, "CATALOG"))

            val isNotifySeq = ObjectDefinition(objectName="ISNOTIFYSEQ",
                    description = "Delete Me",
                    service = "",
                    addRowStamp = true)

            ObjectDefinitionInstaller(handle, driver, out).drop(isNotifySeq)
        }

        runConfigRestoreAndDrop()
    }

    private fun getNextSequenceValue(handle: Handle, name: String): Long
    {
        val q = handle.createQuery("select sequence+1 from isnotifyseq where seqtype = :sequence")
        q.bind("sequence", name)
        // one() throws when the seqtype row is missing or appears more than once, so the upgrade
        // stops before any drop.
        return q.mapTo(Long::class.java).one()
    }
}
