/*
 * When the prior version is at most 5.8.2, grants the EDITCMDXML option to each group that holds
 * SAVE on NOTIFY or NOTIFYADM but lacks EDITCMDXML for that same app. This check is inclusive,
 * unlike the strict ones in earlier steps. One query collects the missing group and app pairs, and
 * each pair is then installed through ApplicationAuthDefinitionInstaller.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationAuthDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_18(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        previousSemVer()?.let { oldSemVer ->
            if (oldSemVer <= semVer("5.8.2")) {
                giveEditCommandXMLAccess()
            }
        }
    }

    private fun giveEditCommandXMLAccess() {
        out.println("Grant EDITCMDXML to appropriate users.")

        // The NOT EXISTS drops pairs that already hold EDITCMDXML, so running the step again finds
        // nothing to grant. mapToMap yields one map per row, read below by the keys 'groupname'
        // and 'app'.
        val auths = jdbi.withHandle<List<Map<String, Any>>, Exception> { handle ->
            handle.createQuery("""SELECT a.groupname, a.app 
FROM applicationauth a 
WHERE a.app IN ('NOTIFY', 'NOTIFYADM') 
   AND a.optionname = 'SAVE'
   AND NOT EXISTS (SELECT * 
                   FROM applicationauth t 
                   WHERE a.GROUPNAME = t.GROUPNAME 
                     AND a.app = t.app 
                     AND t.OPTIONNAME = 'EDITCMDXML')""")
                .mapToMap()
                .list()
        }

        auths.forEach { map ->
            val groupName = map["groupname"] as String
            val app = map["app"] as String

            // Each grant opens its own handle, and conditionNum is null, so no condition is
            // attached to the option.
            jdbi.useHandle<Exception> { handle ->
                ApplicationAuthDefinitionInstaller(handle, driver, out).install(ApplicationAuthDefinition(
                    groupName = groupName,
                    app = app,
                    optionName = "EDITCMDXML",
                    conditionNum = null
                ))
            }
        }
    }
}
