/*
 * Upgrades notification data, but only when the recorded previous version is below 5.9.0. It
 * copies ISCLASSES rows that are missing from ISNOTIFYCLASSES, fills empty
 * ISUSERNOTIFICATION.PERSISTENTTITLE values, and repoints ISPUSHDEVICE rows at ISDEVICE ids. init
 * must run before process, because generateTitle truncates to maxTitleLength and reads key columns
 * through the keyColumns cache. Each title is built from the referenced record's primary key
 * values, SITEID and description.
 */
package psdi.informer.en

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap
import java.util.Optional
import java.util.stream.Collectors

class V6000_20(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {

    /**
     * Holds the ISUSERNOTIFICATION.TITLE length read in init, and joined titles are cut to this
     * many characters. It stays 0 until init has run.
     */
    private var maxTitleLength: Int = 0

    /**
     * Caches primary key column names per object name, filled lazily by findKeyColumns so each
     * object's MAXATTRIBUTE rows are queried once.
     */
    private var keyColumns = HashMap<String, List<String>>()

    override fun init() {
        super.init()

        keyColumns = hashMapOf()

        // Jdbi's one() requires exactly one row, so init fails if the TITLE attribute row is
        // missing or repeated.
        maxTitleLength = jdbi.withHandle<Int, Exception> {
            it.createQuery(
                """SELECT length 
  FROM maxattribute 
 WHERE objectname = 'ISUSERNOTIFICATION' 
   AND attributename = 'TITLE'"""
            ).mapTo(Int::class.java).one()
        }
    }

    override fun process() {
        // Without a recorded previous version, nothing is migrated.
        val oldSemVer = previousSemVer() ?: return
        if (oldSemVer < semVer("5.9.0")) {
            migrateClasses()
            populatePersistentTitles()
            migratePushDeviceForeignKey()
        }
    }

    private fun migrateClasses() {
        out.println("Migrating classes.")
        // The source table may be absent, and in that case nothing is copied.
        val classesTableExists = jdbi.withHandle<Boolean, RuntimeException> { driver.tableExists(it, "ISCLASSES") }

        if (classesTableExists) {
            jdbi.useHandle<RuntimeException> {
                // The subquery skips names already in ISNOTIFYCLASSES, so a rerun does not insert
                // the same name twice.
                it.createQuery("select * from isclasses where name not in (select name from isnotifyclasses)").scanResultSet { supplier, ctx ->
                    ctx.use { _ ->
                        val rslt = supplier.get()
                        while (rslt.next()) {
                            // The whole BLOB is read into a byte array so it can be bound as a
                            // plain parameter on the insert below.
                            val data = rslt.getBlob("data").binaryStream.readBytes()

                            // classesid is assigned from the ISNOTIFYCLASSES sequence
                            it.createUpdate(
                                """insert into isnotifyclasses (name, data, active, effectivedate, classesid)
values (:name, :data, :active, :effectiveDate, :rowid)"""
                            )
                                .bind("name", rslt.getString("name"))
                                .bind("active", rslt.getInt("active"))
                                .bind("effectiveDate", rslt.getTimestamp("effectivedate"))
                                .bind("rowid", driver.nextSequence(it, "ISNOTIFYCLASSES", "CLASSESID"))
                                .bind("data", data)
                                .execute()
                        }
                    }
                }
            }
        } else {
            out.println("ISCLASSES does not exist.")
        }
    }

    private fun populatePersistentTitles() {
        out.println("Populating Persistent Titles.")
        // FOR UPDATE together with an updatable result set lets each title be written back through
        // the cursor with updateRow, instead of a separate UPDATE statement.
        jdbi.useHandle<Exception> { h ->
            h.createQuery("select * from isusernotification where persistenttitle IS NULL FOR UPDATE")
                    .concurrentUpdatable()
                    .scanResultSet { supplier, ctx ->
                        ctx.use {
                            val rslt = supplier.get()
                            while (rslt.next()) {
                                val objectName = rslt.getString("OBJECTNAME")
                                // generateTitle opens its own handles, so every row costs further
                                // queries for the unique column and the record, plus the key
                                // columns the first time an object name appears.
                                val title = generateTitle(objectName, rslt.getLong("RECORDID"))
                                rslt.updateString("PERSISTENTTITLE", title)
                                rslt.updateRow()
                            }
                        }
                    }
        }
    }

    private fun migratePushDeviceForeignKey() {
        jdbi.useHandle<Exception> {
            // deviceuid is filled only while the old DEVICEID column still exists, by matching it
            // against ISDEVICE.serialnum. Rows with no matching serial number stay null.
            if (driver.tableColumnExists(it, "ISPUSHDEVICE", "DEVICEID")) {
                out.println("Migrating Push Device Foreign Keys.")
                it.createUpdate("UPDATE ispushdevice \nSET deviceuid = (SELECT deviceid FROM isdevice a WHERE a.serialnum = ispushdevice.deviceid)\nWHERE deviceuid IS NULL")
                    .execute()
            } else {
                out.println("ISPUSHDEVICE.DEVICEID column is not present.  Skipping migration of push device foreign keys.")
            }

            // This runs in both branches, so every push device row still lacking a deviceuid is
            // removed whether or not the migration above ran.
            it.createUpdate("DELETE FROM ispushdevice where deviceuid IS NULL").execute()
        }
    }

    private fun generateTitle(objectName: String, recordId: Long): String {
        val uniqueColumn = findUniqueColumn(objectName)
        val record = jdbi.withHandle<Optional<MutableMap<String, Any>>, Exception> {
            // The object and column names are spliced into the SQL text, and only the record id is
            // bound.
            it.createQuery("select * from $objectName where $uniqueColumn = :recordId")
                    .bind("recordId", recordId).mapToMap().findOne()
        }
        val title = StringBuilder()
        if (record.isPresent) {
            // The map's values are read with lowercased column names. For example, key columns
            // [WONUM] with wonum 1001, siteid BED and description Pump give "WONUM = 1001,
            // SITEID=BED, Pump".
            title.append(
                    findKeyColumns(objectName).stream()
                            .map { col -> "${col.uppercase()} = ${record.get()[col.lowercase()]}" }
                            .collect(Collectors.joining(", ")))
            // A separator goes only between parts, so no key columns give no leading ", ".
            if (record.get().containsKey("siteid")) {
                title.append(if (title.isEmpty()) "" else ", ").append("SITEID=").append(record.get()["siteid"])
            }
            if (record.get().containsKey("description")) {
                title.append(if (title.isEmpty()) "" else ", ").append(record.get()["description"])
            }

            // Truncation happens after all parts are joined, so a 120-character title with a limit
            // of 100 keeps its first 100 characters.
            if (title.length > maxTitleLength) {
                title.setLength(maxTitleLength)
            }
        }
        // This fallback covers a missing record as well as a record with no key columns, no siteid
        // and no description.
        if (title.isEmpty()) {
            title.append("(No description available)")
        }

        return title.toString()
    }

    private fun findKeyColumns(objectName: String): List<String> {
        // The check uses containsKey, so an empty list for an object without key columns is cached
        // too and not queried again.
        if (!keyColumns.containsKey(objectName)) {
            keyColumns[objectName] = jdbi.withHandle<List<String>, Exception> {
                // ORGID and SITEID are excluded from the key list, and SITEID is appended
                // separately by generateTitle. Ordering by primarykeycolseq keeps the parts in key
                // order.
                it.createQuery(
                    """SELECT columnname 
FROM maxattribute 
WHERE objectname = :objectName
  AND primarykeycolseq is not null
  AND attributename not in ('ORGID', 'SITEID')
ORDER BY primarykeycolseq"""
                )
                        .bind("objectName", objectName)
                        .mapTo(String::class.java).list()
            }
        }

        return keyColumns[objectName] ?: listOf()
    }

    private fun findUniqueColumn(objectName: String): String {
        // one() throws unless MAXTABLE has exactly one row for the object name, which stops the
        // title population.
        return jdbi.withHandle<String, Exception> {
            it.createQuery("select uniquecolumnname from maxtable where tablename = :tableName")
                    .bind("tableName", objectName)
                    .mapTo(String::class.java)
                    .one()
        }
    }
}
