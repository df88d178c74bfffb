/*
 * Upgrade step with two version gates. Below 5.8.0 it empties ISCATPREPAGE and clears the same-as
 * link on its PRELOADVER attribute configuration. Up to and including 5.8.2 it installs a USERID
 * attribute on six objects from the bundled manifest, calls runConfigRestoreAndDrop, and then
 * fills the new column. Tables that still list USERNAME copy it straight into USERID. Tables that
 * list LOGINID look up USERID in maxuser and then lose every row whose login has no match.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.driver.DatabaseType
import com.vallezo.informer.installer.loadManifest
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_02(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        // For example, upgrading from 5.7.9 runs both steps, from 5.8.2 only migrateUserIds, and
        // from 5.8.3 neither.
        previousSemVer()?.let { upgradingFrom ->
            if (upgradingFrom < semVer("5.8.0"))
                clearPreloadContent()
            if (upgradingFrom <= semVer("5.8.2"))
                migrateUserIds()
        }
    }

    private fun clearPreloadContent() {
        // Deletes every row, so the printed count can be 0 on an empty table.
        var purged = jdbi.withHandle<Int, Exception> { handle ->
            handle.createUpdate("DELETE FROM iscatprepage").execute()
        }
        out.println("$purged records removed from ISCATPREPAGE.")

        // Clears the same-as object and attribute and sets CHANGED to 'Y' on the PRELOADVER
        // configuration row.
        jdbi.useHandle<Exception> { handle ->
            handle.execute("""
                UPDATE maxattributecfg 
                SET sameasobject = NULL , sameasattribute = NULL , changed = 'Y'
                WHERE objectname = 'ISCATPREPAGE' AND attributename = 'PRELOADVER'""".trimIndent())
        }
    }

    private fun migrateUserIds() {
        // This handle's block returns the list of USERNAME tables; the copies run after it closes,
        // each on a new handle.
        jdbi.withHandle<List<String>, Exception> { handle ->
            out.println("Creating USERID attributes.")
            val manifest = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
            val objectNames = listOf<String>("ISNOTIFYUSER",
                                             "ISCOMMANDHISTORY",
                                             "ISPUSHDEVICE",
                                             "ISSESSIONHISTORY",
                                             "ISUSERNOTIFICATION",
                                             "ISNOTIFYCOMMANDLOG")
            for (objectName in objectNames) {
                // A missing object or USERID definition throws and stops the loop, but attributes
                // already installed for earlier objects stay in place.
                val objectDefinition = manifest.objects?.firstOrNull{ it.objectName == objectName }
                        ?: throw IllegalArgumentException("Definition of $objectName not found in manifest")
                val attrDefinition = objectDefinition.attributes.firstOrNull{ it.attribute == "USERID" }
                        ?: throw IllegalArgumentException("Definition of USERID for $objectName not found in manifest")
                AttributeDefinitionInstaller(handle, driver, out, objectDefinition, ArrayList()).install(attrDefinition);
            }
            // Runs once, after all six attribute installs and before any data is copied.
            runConfigRestoreAndDrop()
            // Now migrate the data
            out.println("Migrating UserIds.")
            // Only tables whose metadata still lists a USERNAME attribute take part in the copy.
            handle.createQuery("""
SELECT objectname 
FROM maxobject o
WHERE objectname IN ('ISNOTIFYCOMMANDLOG', 'ISSESSIONHISTORY', 'ISCOMMANDHISTORY')
   AND EXISTS (SELECT * 
               FROM maxattribute a 
               WHERE o.objectname = a.objectname 
                 AND a.attributename = 'USERNAME')""".trimIndent())
                .mapTo(String::class.java)
                .list()
        }.forEach { tableName: String ->
            jdbi.useHandle<Exception> { handle ->
                handle.createUpdate("UPDATE $tableName SET userid = username").execute()
            }
        }
        // Tables whose metadata lists LOGINID get USERID from maxuser through a correlated
        // subquery.
        jdbi.withHandle<List<String>, Exception> { handle ->
            handle.createQuery("""
SELECT objectname 
FROM maxobject o
WHERE objectname IN ('ISNOTIFYUSER', 'ISPUSHDEVICE', 'ISUSERNOTIFICATION')
   AND EXISTS (SELECT * 
               FROM maxattribute a 
               WHERE o.objectname = a.objectname 
                 AND a.attributename = 'LOGINID')""".trimIndent())
                    .mapTo(String::class.java)
                    .list()
        }.forEach { tableName: String ->
            jdbi.useHandle<Exception> { handle ->
                handle.createUpdate("""
                    UPDATE ${if (driver.dbmsType() != DatabaseType.SQL_SERVER) tableName else ""} t 
                    SET USERID = (SELECT userid FROM maxuser u WHERE t.loginid = u.LOGINID)
                    ${if (driver.dbmsType() == DatabaseType.SQL_SERVER) "FROM $tableName t" else ""}
                    WHERE EXISTS (SELECT * FROM maxuser u WHERE t.loginid = u.loginid)
                """.trimIndent()).execute()
            }
            // Runs after the update, so the rows it removes are exactly those whose LOGINID has no
            // maxuser match and therefore got no USERID.
            jdbi.useHandle<Exception> { handle ->
                handle.createUpdate("""
                    DELETE ${if (driver.dbmsType() == DatabaseType.SQL_SERVER) "t" else ""} FROM $tableName t
                    WHERE NOT EXISTS (SELECT * FROM maxuser u WHERE t.loginid = u.loginid)
                """.trimIndent()).execute()
            }
        }
    }
}
