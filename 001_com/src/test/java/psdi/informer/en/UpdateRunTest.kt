/*
 * Runs UpdateDb.main on a database file in a temp directory, then reopens the file and queries the
 * rows the update steps left. The fresh-run test starts from an empty file and checks what each
 * step adds. The upgrade test first seeds old rows, passes a starting version, and checks that
 * those rows were migrated and what the run printed. The file is opened and closed separately for
 * seeding, for the run and for the checks, so each stage works on it in turn.
 */
package psdi.informer.en

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.Jdbi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import psdi.script.StandInDatabase
import psdi.script.UpdateDb

/**
 * The host's update run (stand-in updatedb) over every step in the build, on a stand-in database
 * file that is inspected afterwards.
 */
class UpdateRunTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns the block's value, so a caller can read query results out after the connection is
     * closed.
     */
    private fun <T> onDatabase(db: String, block: (Handle) -> T): T =
        StandInDatabase.open(db).use { con -> Jdbi.create(con).withHandle<T, Exception> { block(it) } }

    private fun Handle.strings(sql: String, vararg args: Any) = select(sql, *args).mapTo(String::class.java).list()

    /** Runs the stand-in updatedb and returns what the steps printed. */
    private fun updateDb(vararg args: String): String {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(PrintStream(printed, true))
        try {
            UpdateDb.main(arrayOf(*args))
        } finally {
            System.setOut(stdout)
        }
        return printed.toString()
    }

    @Test
    fun freshRunCompletesEveryStep() {
        val db = dir.resolve("fresh").toString()
        // The printed output of the fresh run is not checked.
        updateDb(db)

        onDatabase(db) { h ->
            // V6000_25
            assertEquals(7, h.strings("select appender from maxlogappender where appender like 'informer%'").size)
            // The appenders value is one comma-separated string, compared in full and in order.
            assertEquals("Console,informer,informerMain",
                h.strings("select appenders from maxlogger where logkey = ?", "log4j.logger.maximo.informer").single())
            // V6000_22, and V6100_17's PROCMON group
            assertEquals(listOf("PRELOAD", "PROCMON", "READ", "SHOWLOG", "SHOWSC"),
                h.strings("select optionname from ctrlgroup where groupname = 'EVERYONE' and app = 'NOTIFY' order by 1"))
            // Only the number of NOTIFYADM options is checked, not their names.
            assertEquals(5, h.strings("select optionname from ctrlgroup where groupname = 'EVERYONE' and app = 'NOTIFYADM'").size)
            // V6000_23
            assertEquals(listOf("CATALOG", "NOTIFY"), h.strings("select seqtype from isnotifyseq order by seqtype"))
            // V6002_01
            assertEquals("com.vallezo.maximo.notify.security.DefaultUserIdentifier",
                h.strings("select propvalue from maxpropvalue where propname = ?", "informer.userIdentifier").single())
            // messages of V6100_03, _06, _10, _12 and V6200_12, each key with its own id
            val messages = h.strings("select msgkey || '=' || msgid from maxmessages order by msgid")
            for (message in listOf("connectionNotFound=BMXZZ0000E", "noWFAction=BMXZZ0004E", "pushRelayNotAvailable=BMXZZ0005E",
                    "pushRelayVerified=BMXZZ0006I", "duplicateCommand=BMXZZ0007E", "disabled.userDoesNotExist=BMXZZ0015E",
                    "disabled.insufficientAccess=BMXZZ0018E")) {
                assertTrue(message in messages, message)
            }
            // properties of V6100_04 and V6100_15
            assertEquals(listOf("informer.authenticator.oidcconfigurationendpoint=https://login.microsoftonline.com/common/v2.0",
                    "informer.security.ldap.servers=1"),
                h.strings("select propname || '=' || propvalue from maxpropvalue where propname in (?, ?) order by 1",
                    "informer.authenticator.oidcconfigurationendpoint", "informer.security.ldap.servers"))
            // V6100_13's lookup
            assertTrue(h.strings("select presentation from maxpresentation where app = 'LOOKUPS'").single().contains("isnotifyjars"))
            // objects of V6100_08, V6100_21, V6100_22 and V6300_10
            assertEquals(listOf("ISABOUT", "ISINF988", "ISNOTIFYJARS", "ISSELFTEST"),
                h.strings("select objectname from maxobject where objectname in ('ISNOTIFYJARS', 'ISABOUT', 'ISSELFTEST', 'ISINF988') order by 1"))
            // V6200_09 adds ADMINWARNING to the three monitor objects
            assertEquals(listOf("ISCATALOGMONITOR", "ISNOTIFYMONITOR", "ISPUSHMONITOR"),
                h.strings("select objectname from maxattributecfg where attributename = 'ADMINWARNING' order by 1"))
            // V6300_08 replaces the ISNOTIFYSEQ counters with database sequences
            assertEquals(listOf("ISCATALOGDATASEQ", "ISUSERNOTIFICATIONSEQ"),
                h.strings("select sequence_name from information_schema.sequences where sequence_name in ('ISCATALOGDATASEQ', 'ISUSERNOTIFICATIONSEQ') order by 1"))
        }
    }

    @Test
    fun upgradeFrom500MigratesOldData() {
        val db = dir.resolve("upgrade").toString()
        onDatabase(db) { h ->
            h.execute("insert into iscommandhistory (commandhistoryid, guid, username) values (?, ?, ?)", 1, "G1", "WILSON")
            h.execute("insert into iscommandhistory (commandhistoryid, guid, username) values (?, ?, ?)", 2, "G1", "WILSON")
            h.execute("insert into iscommandhistory (commandhistoryid, guid, username) values (?, ?, ?)", 3, "G2", "SMITH")
            h.execute("insert into maxobject (objectname) values (?)", "ISCOMMANDHISTORY")
            h.execute("insert into maxattribute (objectname, attributename) values (?, ?)", "ISCOMMANDHISTORY", "USERNAME")
            // This old property name is expected to be renamed to
            // informer.security.ldap.searchbase by the run.
            h.execute("insert into maxpropvalue (propname, servername, propvalue) values (?, ?, ?)",
                "informer.sercurity.ldap.searchbase", "COMMON", "dc=example")
            // A pool of 4 on server SRV1 with a host, which the split-then-sum steps must bring
            // back to 4 with the host kept.
            h.execute("insert into maxpropvalue (propname, servername, serverhost, propvalue) values (?, ?, ?, ?)",
                "informer.notify.queue.pool", "SRV1", "host1", "4")
            h.execute("insert into isnotify (notifyid, notifynum, active) values (?, ?, ?)", 1, "WORKORDERS", 1)
            // The license expires in 2000, so the run reports it expired and deactivates the
            // active profile seeded above.
            h.execute("insert into islicense (licenseid, application, license) values (?, ?, ?)", 1, "NOTIFY",
                """<license xmlns="http://www.vallezo.com/maximo/notify"><usercount>5</usercount>""" +
                    """<expires>2000-01-01T00:00:00Z</expires><hash>bm90IGEgaGFzaA==</hash></license>""")
        }

        // Passes the starting version before the database path, and keeps the output for the
        // license message check.
        val printed = updateDb("--from", "5.0.0", db)

        onDatabase(db) { h ->
            // V6000_01 purges the duplicate GUID; V6000_02 copies USERNAME into USERID
            assertEquals(listOf("1:WILSON", "3:SMITH"),
                h.strings("select commandhistoryid || ':' || userid from iscommandhistory order by commandhistoryid"))
            // V6000_14
            assertEquals(listOf("informer.security.ldap.searchbase"),
                h.strings("select propname from maxpropvalue where propvalue = ?", "dc=example"))
            // V6000_03 splits SRV1's pool of 4 into "1,1,2"; V6000_29 sums it back and keeps the host
            assertEquals(listOf("4|host1"), h.strings("select propvalue || '|' || serverhost from maxpropvalue " +
                "where propname = ? and servername = ?", "informer.queue.pool.notification", "SRV1"))
            // V6300_04 deactivates the profiles under a license that is not valid, and says why
            assertEquals(listOf("0"), h.strings("select active from isnotify"))
            assertTrue(printed.contains("The license is invalid, all profiles will be deactivated.  License expired"), printed)
        }
    }
}
