/*
 * Upgrade step that reinstalls the NOTIFY and NOTIFYADM presentations from the V6200 resources. It
 * then defines the NOTIFYUSER and ALLNOTIFYUSER relationships to ISNOTIFYUSER on both ISNOTIFY and
 * ISNOTIFYGROUPUSER. All of this runs within one Jdbi handle, in the order written. On each
 * parent, NOTIFYUSER adds a disabled = 0 filter, while ALLNOTIFYUSER matches on the key alone.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.RelationshipDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.RelationshipDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

@Suppress("ClassName")
class V6200_01(con: Connection, params: HashMap<String, String>, ps: PrintStream): BaseUpgrade(con, params, ps)
{
    override fun process()
    {
        jdbi.useHandle<Exception> { handle ->
            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                ApplicationDefinition(app = "NOTIFY", presentationFile = "/isinf/install/V6200/notify.xml"))

            ApplicationDefinitionInstaller(handle, driver, out).installPresentation(
                ApplicationDefinition(app = "NOTIFYADM", presentationFile = "/isinf/install/V6200/notifyadm.xml"))

            // Add the NOTIFYUSER and ALLNOTIFYUSER relationships to ISNOTIFY and ISNOTIFYGROUPUSER.

            val obj = ObjectDefinition("ISNOTIFY", "", "", addRowStamp = true)
            val installer = RelationshipDefinitionInstaller(handle, driver, out, obj)
            // NOTIFYUSER keeps only rows with disabled = 0, and ALLNOTIFYUSER below drops that
            // filter so disabled rows are returned too.
            val rel = RelationshipDefinition(name = "NOTIFYUSER", child = "ISNOTIFYUSER", null,
                whereClause = "notifyid = :notifyid and disabled = 0")
            val relAll = RelationshipDefinition(name = "ALLNOTIFYUSER", child = "ISNOTIFYUSER", null,
                whereClause = "notifyid = :notifyid")

            // Both relationships go to install together in one list for the same parent.
            installer.install(listOf(rel, relAll))

            // The same two relationship names are defined here, but they join on notifyuserid
            // instead of notifyid.
            val obj2 = ObjectDefinition("ISNOTIFYGROUPUSER", "", "", addRowStamp = true)
            val installer2 = RelationshipDefinitionInstaller(handle, driver, out, obj2)
            val rel2 = RelationshipDefinition(name = "NOTIFYUSER", child = "ISNOTIFYUSER", null,
                whereClause = "notifyuserid = :notifyuserid and disabled = 0")
            val rel2All = RelationshipDefinition(name = "ALLNOTIFYUSER", child = "ISNOTIFYUSER", null,
                whereClause = "notifyuserid = :notifyuserid")

            installer2.install(listOf(rel2, rel2All))
        }
    }
}
