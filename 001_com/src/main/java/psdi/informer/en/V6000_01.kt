/*
 * Upgrade step that runs only when the recorded previous version is below 5.7.3. It deletes
 * duplicate rows from command history and from notify groups, then drops the command-history
 * indices listed in a bundled graveyard file. Each delete keeps the lowest ID in every duplicate
 * group and prints a count only when rows were removed. The index removal runs inside its own
 * begin/commit through GraveyardRemover.
 */
package psdi.informer.en

import com.vallezo.informer.installer.GraveyardRemover
import com.vallezo.informer.installer.driver.DatabaseType
import com.vallezo.informer.installer.loadGraveyard
import com.vallezo.informer.installer.model.ObjectChildRemoval
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_01(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        // With no previous version nothing runs; for example, 5.7.2 runs all three steps and 5.7.3
        // runs none.
        previousSemVer()?.let { it ->
            if (it < semVer("5.7.3")) {
                cleanupDuplicateGuidsInHistory()
                cleanupDuplicateGroups()
                removeCommandHistoryIndex()

            }
        }
    }

    private fun cleanupDuplicateGuidsInHistory() {
        // SQL Server needs the alias after DELETE when FROM carries an alias, while other
        // databases get a plain DELETE FROM. Example: rows with COMMANDHISTORYID 4, 7 and 9 share
        // a GUID, so 7 and 9 are deleted and 4 is kept.
        val purgedDuplicates = jdbi.withHandle<Int, Exception> { handle ->
            handle.createUpdate("""
                delete ${if (driver.dbmsType() == DatabaseType.SQL_SERVER) "a" else ""}
                from iscommandhistory a
                where exists (select * 
                              from ISCOMMANDHISTORY c 
                              where a.guid = c.guid and a.COMMANDHISTORYID <> c.COMMANDHISTORYID)
                  and COMMANDHISTORYID not in (select min(COMMANDHISTORYID) 
                              from ISCOMMANDHISTORY c 
                              where a.guid = c.guid)
            """.trimIndent()).execute()
        }
        if (purgedDuplicates > 0)
            out.println("Duplicate entries for the same GUID were found in Command history; $purgedDuplicates duplicate records were purged.")
    }

    private fun cleanupDuplicateGroups() {
        // Duplicates are rows with the same GROUPNAME and NOTIFYID; in each such group only the
        // row with the lowest NOTIFYGROUPID survives.
        val numPurged = jdbi.withHandle<Int, Exception> { handle ->
            handle.createUpdate("""
                delete ${if (driver.dbmsType() == DatabaseType.SQL_SERVER) "a" else ""} 
                from isnotifygroup a
                where exists (select * 
                              from isnotifygroup b 
                              where a.NOTIFYGROUPID <> b.NOTIFYGROUPID 
                                and a.GROUPNAME = b.GROUPNAME 
                                and a.NOTIFYID = b.NOTIFYID)
                and NOTIFYGROUPID not in (select min(NOTIFYGROUPID) 
                                          from isnotifygroup b 
                                          where a.GROUPNAME = b.GROUPNAME 
                                          and a.NOTIFYID = b.NOTIFYID)
            """.trimIndent()).execute()
        }
        if (numPurged > 0)
            out.println("Duplicate Profile Groups were identified; $numPurged duplicate records were purged.")
    }

    private fun removeCommandHistoryIndex() {
        val graveyard = loadGraveyard("/isinf/install/V6000/isinformer_graveyard.json")
        // The graveyard must hold an ObjectChildRemoval for ISCOMMANDHISTORY; if none matches,
        // firstOrNull yields null and the cast throws.
        val commandHistoryObjectShrink = graveyard.firstOrNull {
            it is ObjectChildRemoval && it.objectName == "ISCOMMANDHISTORY"
        } as ObjectChildRemoval

        // keep only the index removals of the graveyard entry
        val justIndexCommandHistoryObjectShrink = commandHistoryObjectShrink
            .copy(commandHistoryObjectShrink.objectName,
                  null,
                  commandHistoryObjectShrink.indices,
                  null)

        // begin and commit wrap the removal in one transaction; if remove throws, commit is never
        // reached.
        jdbi.useHandle<Exception> { handle ->
            handle.begin()
            GraveyardRemover(handle, driver, out).remove(justIndexCommandHistoryObjectShrink)
            handle.commit()
        }
    }

}
