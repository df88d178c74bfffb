/*
 * Converts legacy queue pool and do-not-run settings stored in maxpropvalue into three new
 * properties, informer.queue.pool.notification, informer.queue.pool.catalog and
 * informer.queue.pool.push, when upgrading from a version before 5.8.3. process checks the
 * previous version, then configureQueuePoolSize runs the notification, catalog and push migrations
 * in that order inside one runCatching. An exception in one of them therefore stops the ones after
 * it and is only printed to out. Each migration skips itself when its new property already has a
 * COMMON row. Otherwise it reads one row per server name and host that has a relevant legacy
 * property, works out a pool size, turns it into a comma-separated value and writes it through
 * defineInstanceProperty.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyValueDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap
import java.util.Locale

// The informer.queue.pool and informer.catalog.queue.pool properties are interpreted differently now,
// so we do our best effort to upgrade them from existing configuration.
internal class V6000_03(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process(){
        // When previousSemVer() returns null the comparison yields null, which is not true, so
        // nothing is migrated when no previous version is known. A previous version of 5.8.2 runs
        // the migration and 5.8.3 does not.
        if (previousSemVer()?.let { it < semVer("5.8.3") } == true) {
            configureQueuePoolSize()
        }
    }

    private fun configureQueuePoolSize() {
        out.println("Configuring Queue Pool Size.")

        // runCatching prints the exception and returns normally, so process does not fail. Because
        // all three calls share this block, an error in the notification step, such as a
        // non-numeric pool value reaching toInt, leaves the catalog and push properties
        // unmigrated.
        runCatching {
            migrateNotifyQueuePool()
            migrateCatalogQueuePool()
            migratePushQueue()
        }.onFailure {
            out.println("Upgrading Informer queue processing configuration has had an error. Check the queue processing configurations.")
            it.printStackTrace(out)
        }
    }

    private fun migrateNotifyQueuePool() {
        // Only the COMMON row is checked. Any existing COMMON value, whatever it holds, skips the
        // whole migration, per-server rows included.
        if (propertyExists("informer.queue.pool.notification", "COMMON") == false) {
            // Yields one row per distinct servername and serverhost pair, COMMON included, that
            // has any of the four legacy properties. Each value takes the row for that server name
            // first and falls back to the COMMON row. The do-not-run columns also default to
            // 'false', so they are never null. The server-level joins match on name only, not on
            // host. Keys are read in lower case below because mapToMap lowercases column names by
            // default.
            val queuePropValues = jdbi.withHandle<List<Map<String, Any>>, Exception> { handle ->
                handle
                    .createQuery(
                        """
                            |select driver.servername as SERVERNAME, 
                            |       driver.serverhost as SERVERHOST,
                            |       COALESCE (GDNRSERVER.PROPVALUE, GDNRCOMMON.PROPVALUE, 'false') as LEGACY_QUEUE_DO_NOT_RUN,
                            |       COALESCE (QDNRSERVER.PROPVALUE, QDNRCOMMON.PROPVALUE, 'false') as LEGACY_NOTIFY_QUEUE_DO_NOT_RUN,
                            |       COALESCE (QPOOLSERVER.PROPVALUE, QPOOLCOMMON.PROPVALUE) as LEGACY_QUEUE_POOL,       
                            |       COALESCE (NQPOOLSERVER.PROPVALUE, NQPOOLCOMMON.PROPVALUE) as LEGACY_NOTIFY_QUEUE_POOL
                            |from (select distinct servername, serverhost
                            |      from MAXPROPVALUE m 
                            |      where PROPNAME in ('informer.queue.donotrun', 'informer.notify.queue.donotrun', 'informer.queue.pool', 'informer.notify.queue.pool')
                            |      ) DRIVER
                            |      left outer join maxpropvalue GDNRSERVER on GDNRSERVER.SERVERNAME = DRIVER.servername and GDNRSERVER.PROPNAME = 'informer.queue.donotrun' 
                            |      left outer join maxpropvalue GDNRCOMMON on GDNRCOMMON.SERVERNAME = 'COMMON' and GDNRCOMMON.PROPNAME = 'informer.queue.donotrun'
                            |      left outer join maxpropvalue QDNRSERVER on QDNRSERVER.SERVERNAME = DRIVER.servername and QDNRSERVER.PROPNAME = 'informer.notify.queue.donotrun' 
                            |      left outer join maxpropvalue QDNRCOMMON on QDNRCOMMON.SERVERNAME = 'COMMON' and QDNRCOMMON.PROPNAME = 'informer.notify.queue.donotrun'
                            |      left outer join maxpropvalue QPOOLSERVER on QPOOLSERVER.SERVERNAME = DRIVER.servername and QPOOLSERVER.PROPNAME = 'informer.queue.pool' 
                            |      left outer join maxpropvalue QPOOLCOMMON on QPOOLCOMMON.SERVERNAME = 'COMMON' and QPOOLCOMMON.PROPNAME = 'informer.queue.pool'
                            |      left outer join maxpropvalue NQPOOLSERVER on NQPOOLSERVER.SERVERNAME = DRIVER.servername and NQPOOLSERVER.PROPNAME = 'informer.notify.queue.pool' 
                            |      left outer join maxpropvalue NQPOOLCOMMON on NQPOOLCOMMON.SERVERNAME = 'COMMON' and NQPOOLCOMMON.PROPNAME = 'informer.notify.queue.pool'""".trimMargin(),
                    )
                    .mapToMap()
                    .list()
            }

            queuePropValues.forEach {
                // Casting the do-not-run columns is safe because COALESCE supplies 'false'. Either
                // flag forces 0. Otherwise the notify-specific pool wins over the generic
                // informer.queue.pool, and with neither set the size is 3.
                val queuePoolSize = if (mapToBoolean("informer.queue.donotrun", it["legacy_queue_do_not_run"] as String)) {
                    0
                } else if (mapToBoolean("informer.notify.queue.donotrun", it["legacy_notify_queue_do_not_run"] as String)) {
                    0
                } else if (it["legacy_notify_queue_pool"] != null) {
                    (it["legacy_notify_queue_pool"] as String).toInt()
                } else if (it["legacy_queue_pool"] != null) {
                    (it["legacy_queue_pool"] as String).toInt()
                } else {
                    3
                }


                // We'll assign 1 slot each to the first two queues. Any rest will be assigned to the third one.
                val queuePoolValue = when {
                    // Worked values: 0 or less gives "0,0,0" and 5 gives "1,1,3". Both 1 and 2
                    // give "1,1,1", three slots in all.
                    queuePoolSize <= 0 -> "0,0,0"
                    queuePoolSize >= 3 -> "1,1,${queuePoolSize - 2}"
                    else -> "1,1,1"
                }

                // The value is scoped to this row's exact server name and host, so the COMMON
                // driver row produces a COMMON-level property.
                defineInstanceProperty(
                    "informer.queue.pool.notification",
                    it["servername"] as String,
                    it["serverhost"] as String?,
                    queuePoolValue,
                )
            }

            // Printed once after all rows, and only when the migration ran.
            out.println("Informer queue processing is upgraded without considering JVM propperties. Check informer.notify.queue.pool system properties value.")
        }
    }

    private fun migrateCatalogQueuePool() {
        // Same COMMON-only guard as the notification migration, applied to the catalog property.
        if (propertyExists("informer.queue.pool.catalog", "COMMON") == false) {
            // Same layout as the notification query, with two extra columns for
            // informer.catalog.queue.aggprocs and informer.hf.catalog.queue.aggprocs, each
            // preferring the server row over COMMON.
            val queuePropValues = jdbi.withHandle<List<Map<String, Any>>, Exception> { handle ->
                handle
                    .createQuery(
                        """
                            |select driver.servername as SERVERNAME, 
                            |       driver.serverhost as SERVERHOST,
                            |       COALESCE (GDNRSERVER.PROPVALUE, GDNRCOMMON.PROPVALUE, 'false') as LEGACY_QUEUE_DO_NOT_RUN,
                            |       COALESCE (QDNRSERVER.PROPVALUE, QDNRCOMMON.PROPVALUE, 'false') as LEGACY_CATALOG_QUEUE_DO_NOT_RUN,
                            |       COALESCE (QPOOLSERVER.PROPVALUE, QPOOLCOMMON.PROPVALUE) as LEGACY_QUEUE_POOL,
                            |       COALESCE (CQPOOLSERVER.PROPVALUE, CQPOOLCOMMON.PROPVALUE) as LEGACY_CATALOG_QUEUE_POOL,
                            |       COALESCE (AGGQPOOLSERVER.PROPVALUE, AGGQPOOLCOMMON.PROPVALUE) as LEGACY_CATALOG_QUEUE_AGGREGATE,
                            |       COALESCE (HFQPOOLSERVER.PROPVALUE, HFQPOOLCOMMON.PROPVALUE) as LEGACY_HF_CATALOG_QUEUE_AGGREGATE
                            |from (select distinct servername, serverhost
                            |      from MAXPROPVALUE m 
                            |      where PROPNAME in ('informer.queue.donotrun', 'informer.catalog.queue.donotrun', 'informer.queue.pool', 'informer.catalog.queue.pool', 'informer.catalog.queue.aggprocs', 'informer.hf.catalog.queue.aggprocs')
                            |      ) DRIVER
                            |      left outer join maxpropvalue GDNRSERVER on GDNRSERVER.SERVERNAME = DRIVER.servername and GDNRSERVER.PROPNAME = 'informer.queue.donotrun' 
                            |      left outer join maxpropvalue GDNRCOMMON on GDNRCOMMON.SERVERNAME = 'COMMON' and GDNRCOMMON.PROPNAME = 'informer.queue.donotrun'
                            |      left outer join maxpropvalue QDNRSERVER on QDNRSERVER.SERVERNAME = DRIVER.servername and QDNRSERVER.PROPNAME = 'informer.catalog.queue.donotrun' 
                            |      left outer join maxpropvalue QDNRCOMMON on QDNRCOMMON.SERVERNAME = 'COMMON' and QDNRCOMMON.PROPNAME = 'informer.catalog.queue.donotrun'
                            |      left outer join maxpropvalue QPOOLSERVER on QPOOLSERVER.SERVERNAME = DRIVER.servername and QPOOLSERVER.PROPNAME = 'informer.queue.pool' 
                            |      left outer join maxpropvalue QPOOLCOMMON on QPOOLCOMMON.SERVERNAME = 'COMMON' and QPOOLCOMMON.PROPNAME = 'informer.queue.pool'
                            |      left outer join maxpropvalue CQPOOLSERVER on CQPOOLSERVER.SERVERNAME = DRIVER.servername and CQPOOLSERVER.PROPNAME = 'informer.catalog.queue.pool' 
                            |      left outer join maxpropvalue CQPOOLCOMMON on CQPOOLCOMMON.SERVERNAME = 'COMMON' and CQPOOLCOMMON.PROPNAME = 'informer.catalog.queue.pool'
                            |      left outer join maxpropvalue AGGQPOOLSERVER on AGGQPOOLSERVER.SERVERNAME = DRIVER.servername and AGGQPOOLSERVER.PROPNAME = 'informer.catalog.queue.aggprocs' 
                            |      left outer join maxpropvalue AGGQPOOLCOMMON on AGGQPOOLCOMMON.SERVERNAME = 'COMMON' and AGGQPOOLCOMMON.PROPNAME = 'informer.catalog.queue.aggprocs'
                            |      left outer join maxpropvalue HFQPOOLSERVER on HFQPOOLSERVER.SERVERNAME = DRIVER.servername and HFQPOOLSERVER.PROPNAME = 'informer.hf.catalog.queue.aggprocs' 
                            |      left outer join maxpropvalue HFQPOOLCOMMON on HFQPOOLCOMMON.SERVERNAME = 'COMMON' and HFQPOOLCOMMON.PROPNAME = 'informer.hf.catalog.queue.aggprocs'""".trimMargin()
                    )
                    .mapToMap()
                    .list()
            }

            // Same precedence as for notifications, using the catalog-specific pool and do-not-run
            // flag, but the default total is 2.
            queuePropValues.forEach {
                val totalPoolSize = if (mapToBoolean("informer.queue.donotrun", it["legacy_queue_do_not_run"] as String)) {
                    0
                } else if (mapToBoolean("informer.catalog.queue.donotrun", it["legacy_catalog_queue_do_not_run"] as String)) {
                    0
                } else if (it["legacy_catalog_queue_pool"] != null) {
                    (it["legacy_catalog_queue_pool"] as String).toInt()
                } else if (it["legacy_queue_pool"] != null) {
                    (it["legacy_queue_pool"] as String).toInt()
                } else {
                    2
                }

                // The first part holds the aggregate count. A total of 1 still yields "1,1", two
                // slots in all.
                val queuePropValue = if (totalPoolSize <= 0) {
                    "0,0"
                } else if (totalPoolSize == 1) {
                    "1,1"
                } else {
                    // The catalog aggprocs value wins over the hf one, and 1 is used when neither
                    // is set. Unparsable text throws like the total does.
                    val aggPoolSize = it["legacy_catalog_queue_aggregate"]?.let { (it as String).toInt() }
                        ?: it["legacy_hf_catalog_queue_aggregate"]?.let { (it as String).toInt() }
                        ?: 1

                    // Traced with a total of 4: agg 0 gives "0,4", agg 1 gives "1,3", agg 2 gives
                    // "2,2", and agg 3 or 7 gives "3,1". The cap at total-1 leaves the second part
                    // one slot. A total of 2 with the default agg of 1 gives "1,1".
                    if (aggPoolSize <= 0) {
                        "0,$totalPoolSize"
                    } else if (aggPoolSize >= totalPoolSize - 1) {
                        "${aggPoolSize.coerceAtMost(totalPoolSize - 1)},1"
                    } else {
                        "$aggPoolSize,${totalPoolSize - aggPoolSize}"
                    }
                }

                defineInstanceProperty(
                    "informer.queue.pool.catalog",
                    it["servername"] as String,
                    it["serverhost"] as String?,
                    queuePropValue,
                )
            }

            out.println("Informer queue processing is upgraded without considering JVM propperties. Check informer.catalog.queue.pool system properties value.")
        }
    }

    private fun migratePushQueue() {
        // The push migration uses the same guard, query shape and precedence, with a default size
        // of 1.
        if (propertyExists("informer.queue.pool.push", "COMMON") == false) {
            val queuePropValues = jdbi.withHandle<List<Map<String, Any>>, Exception> { handle ->
                handle
                    .createQuery(
                        """
                            |select driver.servername, 
                            |       driver.serverhost,
                            |       COALESCE (GDNRSERVER.PROPVALUE, GDNRCOMMON.PROPVALUE, 'false') as LEGACY_QUEUE_DO_NOT_RUN,
                            |       COALESCE (QDNRSERVER.PROPVALUE, QDNRCOMMON.PROPVALUE, 'false') as LEGACY_PUSH_QUEUE_DO_NOT_RUN,
                            |       COALESCE (QPOOLSERVER.PROPVALUE, QPOOLCOMMON.PROPVALUE) as LEGACY_QUEUE_POOL,
                            |       COALESCE (PQPOOLSERVER.PROPVALUE, PQPOOLCOMMON.PROPVALUE) as LEGACY_PUSH_QUEUE_POOL
                            |from (select distinct servername, serverhost
                            |      from MAXPROPVALUE m 
                            |      where PROPNAME in ('informer.queue.donotrun', 'informer.push.queue.donotrun', 'informer.queue.pool', 'informer.push.queue.pool')
                            |      ) DRIVER
                            |      left outer join maxpropvalue GDNRSERVER on GDNRSERVER.SERVERNAME = DRIVER.servername and GDNRSERVER.PROPNAME = 'informer.queue.donotrun' 
                            |      left outer join maxpropvalue GDNRCOMMON on GDNRCOMMON.SERVERNAME = 'COMMON' and GDNRCOMMON.PROPNAME = 'informer.queue.donotrun'
                            |      left outer join maxpropvalue QDNRSERVER on QDNRSERVER.SERVERNAME = DRIVER.servername and QDNRSERVER.PROPNAME = 'informer.push.queue.donotrun' 
                            |      left outer join maxpropvalue QDNRCOMMON on QDNRCOMMON.SERVERNAME = 'COMMON' and QDNRCOMMON.PROPNAME = 'informer.push.queue.donotrun'
                            |      left outer join maxpropvalue QPOOLSERVER on QPOOLSERVER.SERVERNAME = DRIVER.servername and QPOOLSERVER.PROPNAME = 'informer.queue.pool' 
                            |      left outer join maxpropvalue QPOOLCOMMON on QPOOLCOMMON.SERVERNAME = 'COMMON' and QPOOLCOMMON.PROPNAME = 'informer.queue.pool'
                            |      left outer join maxpropvalue PQPOOLSERVER on PQPOOLSERVER.SERVERNAME = DRIVER.servername and PQPOOLSERVER.PROPNAME = 'informer.push.queue.pool' 
                            |      left outer join maxpropvalue PQPOOLCOMMON on PQPOOLCOMMON.SERVERNAME = 'COMMON' and PQPOOLCOMMON.PROPNAME = 'informer.push.queue.pool'""".trimMargin()
                    )
                    .mapToMap()
                    .list()
            }

            queuePropValues.forEach {
                val totalPoolSize = if (mapToBoolean("informer.queue.donotrun", it["legacy_queue_do_not_run"] as String)) {
                    0
                } else if (mapToBoolean("informer.push.queue.donotrun", it["legacy_push_queue_do_not_run"] as String)) {
                    0
                } else if (it["legacy_push_queue_pool"] != null) {
                    (it["legacy_push_queue_pool"] as String).toInt()
                } else if (it["legacy_queue_pool"] != null) {
                    (it["legacy_queue_pool"] as String).toInt()
                } else {
                    1
                }

                // The new value is only on or off. Any positive legacy size, such as 4, becomes
                // "1", and 0 or less becomes "0".
                val queuePoolValue = when {
                    totalPoolSize > 0 -> "1"
                    else -> "0"
                }

                defineInstanceProperty(
                    "informer.queue.pool.push",
                    it["servername"] as String,
                    it["serverhost"] as String?,
                    queuePoolValue,
                )
            }

            out.println("Informer queue processing is upgraded without considering JVM propperties. Check informer.push.queue.pool system properties value.")
        }
    }

    /**
     * Opens a handle for this single row and builds a PropertyDefinition that carries the value,
     * server name and host. It then passes the definition to a PropertyValueDefinitionInstaller.
     */
    private fun defineInstanceProperty(
        propName: String,
        serverName: String,
        serverHost: String?,
        value: String,
    ) {
        jdbi.useHandle<Exception> { handle ->
            val property = PropertyDefinition(
                propName,
                "",
                "",
                value,
                serverName = serverName,
                serverHost = serverHost,
            )

            // A new installer is built for each property on this call's handle, together with
            // driver and out.
            val propInstaller = PropertyValueDefinitionInstaller(handle, driver, out)
            propInstaller.install(property)
        }
    }

    /**
     * Returns true when at least one row exists for this exact property and server name, whatever
     * its value. Server host is not considered. The migrations pass COMMON to find a setting that
     * is already migrated.
     */
    private fun propertyExists(
        propName: String,
        serverName: String,
    ): Boolean {
        return jdbi.withHandle<Boolean, Exception> { handle ->
            val propValue = handle
                .createQuery(
                    """
                    |select propvalue 
                    |from maxpropvalue 
                    |where propname = :propname and servername = :servername
                    """.trimMargin()
                )
                .bind("propname", propName)
                .bind("servername", serverName)
                .mapTo(String::class.java)
                .findFirst()

            propValue.isPresent
        }
    }

    /**
     * Parses legacy flag text without regard to case, using the default locale. 1, y, true and yes
     * count as true. 0, n, false, no and the empty string count as false.
     */
    private fun mapToBoolean(propName: String, propValue: String): Boolean {
        when (propValue.lowercase(Locale.getDefault())) {
            "1", "y", "true", "yes" -> return true
            "0", "n", "false", "no", "" -> return false
        }

        // Any other text, such as "on", prints this warning through println to standard output
        // rather than to out. It then counts as false, so that do-not-run flag does not force a
        // size of 0.
        println(
            """
                    Unable to interpret property $propName's value of '$propValue' as a Boolean value. 
                    Using default/fallback value of false.
                    """.trimIndent()
        )
        return false
    }
}
