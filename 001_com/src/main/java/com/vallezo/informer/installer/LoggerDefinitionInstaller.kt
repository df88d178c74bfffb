/*
 * Writes a tree of logger definitions into the MAXLOGGER table, one row per node, keyed by LOGKEY.
 * The public install starts a depth-first walk through the private install overload. That overload
 * chooses insert or update for each node, then descends into the children with that node as the
 * parent. Each child's PARENTLOGGERID is read back from the database by the parent's key, so a
 * parent row must be written before its children. drop deletes by key, parent first, then each
 * child.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.LoggerDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.kotlin.mapTo

class LoggerDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
) : BaseDefinitionInstaller<LoggerDefinition>(
    handle, driver, out
) {
    override fun install(definition: LoggerDefinition) {
        //
        // Loggers are heirarchical, so we'll start with a recursive call to install.
        //
        install(null, definition)
        if (recordExists(definition))
            updateDefinition(null, definition)
        else
            installDefinition(null, definition)
    }

    /**
     * No checks are made, so loggers never add to validationErrors.
     */
    override fun validate(definition: LoggerDefinition) {
        // Nothing to do.
    }

    /**
     * Existence is decided only by a MAXLOGGER row whose LOGKEY equals the definition's key; the
     * other columns are not compared.
     */
    override fun recordExists(definition: LoggerDefinition): Boolean =
        driver.recordExists(handle, "MAXLOGGER", "LOGKEY" to definition.key)

    /**
     * install is overridden to use the parent-aware private overloads, so these single-argument
     * versions are not called from this class.
     */
    override fun updateDefinition(definition: LoggerDefinition) {
        throw IllegalStateException("Should not get called.")
    }

    override fun installDefinition(definition: LoggerDefinition) {
        throw IllegalStateException("Should not get called.")
    }

    override fun drop(definition: LoggerDefinition) {
        out.println("Removing Logger ${definition.key}.")
        // Only the row with this exact key is deleted; the children are removed by their own keys
        // in the recursive calls below.
        handle.createUpdate("delete from maxlogger where logkey = :key")
            .bind("key", definition.key)
            .execute()

        definition.children.forEach {
            drop(it)
        }
    }

    /**
     * Upsert for one node: if the key is already present the row is updated in place, otherwise a
     * new row is inserted, and either path then recurses into the children.
     */
    private fun install(parentDefinition: LoggerDefinition?, definition: LoggerDefinition) {
        if (recordExists(definition))
            updateDefinition(parentDefinition, definition)
        else
            installDefinition(parentDefinition, definition)
    }

    private fun installDefinition(parentDefinition: LoggerDefinition?, definition: LoggerDefinition) {
        out.println("Installing Logger ${definition.key}.")

        // INTERNAL is always written as 0. The new MAXLOGGERID comes from the driver's sequence
        // for MAXLOGGER.MAXLOGGERID.
        handle.createUpdate("""
insert into maxlogger (logger, loglevel, logkey, parentloggerid, appenders, active, internal, maxloggerid)
values (:logger, :logLevel, :logKey, :parentLoggerId, :appenders, :active, 0, :rowid)            
            """.trimIndent())
            .bind("logger", definition.logger)
            .bind("logLevel", definition.level.name)
            .bind("logKey", definition.key)
            .bind("parentLoggerId", findLoggerId(parentDefinition))
            .bind("appenders", definition.appenders)
            .bind("active", definition.active.booleanToInt())
            .bind("rowid", driver.nextSequence(handle, "MAXLOGGER", "MAXLOGGERID"))
            .execute()

        // Children are handled only after this insert, because findLoggerId for each child looks
        // up this row by key.
        definition.children.forEach {
            install(definition, it)
        }
    }

    private fun updateDefinition(parentDefinition: LoggerDefinition?, definition: LoggerDefinition) {
        out.println("Updating Logger ${definition.key}.")

        // LOGKEY is the match key and is left unchanged; every other mapped column, including the
        // parent link, is overwritten from the definition.
        handle.createUpdate("""
update maxlogger
   set logger = :logger,
       loglevel = :logLevel,
       parentLoggerId = :parentLoggerId,
       appenders = :appenders,
       active = :active
where logkey = :logKey""".trimIndent())
            .bind("logger", definition.logger)
            .bind("logLevel", definition.level.name)
            .bind("logKey", definition.key)
            .bind("parentLoggerId", findLoggerId(parentDefinition))
            .bind("appenders", definition.appenders)
            .bind("active", definition.active.booleanToInt())
            .execute()

        definition.children.forEach {
            install(definition, it)
        }
    }

    /**
     * Returns the MAXLOGGERID of the given parent. Jdbi's one() throws if no row, or more than one
     * row, has that key, so a missing parent makes the child's insert or update fail.
     */
    private fun findLoggerId(definition: LoggerDefinition?): Int? {
        if (definition == null) return null // With a null for a parent definition, this should be a root-level entry.

        return handle.createQuery("select maxloggerid from maxlogger where logkey = :logKey")
            .bind("logKey", definition.key)
            .mapTo<Int>()
            .one()
    }

}
