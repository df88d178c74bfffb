/*
 * Upgrade step that installs a single informer message, BMXZZ0000I under the key
 * catalogDeltaOverride, using one Jdbi handle.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName")
class V6100_23(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps)
{
    override fun process()
    {
        jdbi.useHandle<Exception> { handle ->
            val installer = MessageDefinitionInstaller(handle, driver, out)
            // The text describes the expected format: profile and catalog name with an optional
            // partition, then a colon and the override, with further definitions separated by
            // semicolons.
            val message = MessageDefinition(msgid = "BMXZZ0000I", group = "informer",
                key = "catalogDeltaOverride",
                value = "Catalog Delta Override.  PROFILENAME.CATALOGNAME[_PARTITIONNAME]:DELTAOVERRIDE[;next definition]")

            installer.install(message)
        }
    }
}
