/*
 * Writes the CRONTASKPARAM rows of one cron task instance through a Jdbi handle, keying every row
 * by the task name, the instance name and the parameter name. The task and instance definitions
 * are fixed at construction, so each per-definition method acts on one parameter inside that task
 * and instance pair. dropAllForObject instead clears rows by task name alone. Every write prints a
 * message to the supplied stream first and then runs a single statement.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CrontaskDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * Handles the creation, updating, and deleting of cron task parameter records for an app definition.
 */
class CrontaskParameterDefinitionInstaller (
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    private val cronTaskDefinition: CrontaskDefinition,
    private val cronTaskInstance: CrontaskDefinition.CrontaskInstanceDefinition
) :
    BaseDefinitionInstaller<CrontaskDefinition.CrontaskInstanceDefinition.CrontaskParameterDefinition>(handle, driver, out) {

    /**
     * Delegates the check to the driver, passing the table name and the three column-value pairs
     * that make up the row key; the stored value plays no part, so a row with a different value
     * still counts as existing.
     */
    override fun recordExists(definition: CrontaskDefinition.CrontaskInstanceDefinition.CrontaskParameterDefinition): Boolean =
        driver.recordExists(
            handle, "CRONTASKPARAM",
            "CRONTASKNAME" to cronTaskDefinition.crontaskName,
            "INSTANCENAME" to cronTaskInstance.instanceName,
            "PARAMETER" to definition.parameter
        )

    /**
     * Only the value column changes; the key in the where clause comes from the constructor's task
     * and instance plus the definition's parameter, so this method cannot rename a parameter.
     */
    override fun updateDefinition(definition: CrontaskDefinition.CrontaskInstanceDefinition.CrontaskParameterDefinition) {
        out.println("Updating cron task parameter ${cronTaskDefinition.crontaskName}.${cronTaskInstance.instanceName}.${definition.parameter}.")

        handle.createUpdate(
            """
            update crontaskparam 
               set value=:value 
            where crontaskname=:name and instancename=:instance and parameter=:parameter
            """.trimIndent()
        )
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", cronTaskInstance.instanceName)
            .bind("parameter", definition.parameter)
            .bind("value", definition.value)
            .execute()
    }

    override fun installDefinition(definition: CrontaskDefinition.CrontaskInstanceDefinition.CrontaskParameterDefinition) {
        out.println("Installing cron task parameter ${cronTaskDefinition.crontaskName}.${cronTaskInstance.instanceName}.${definition.parameter}.")

        // The primary key is drawn from driver.nextSequence for the CRONTASKPARAMID column while
        // the statement is being bound, and cryptovalue is always written as null.
        handle.createUpdate(
            """
            insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid, cryptovalue)
            values (:name, :instance, :parameter, :value, :rowid, null)
            """.trimIndent()
        )
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", cronTaskInstance.instanceName)
            .bind("parameter", definition.parameter)
            .bind("value", definition.value)
            .bind(
                "rowid", driver.nextSequence(
                    handle,
                    "CRONTASKPARAM",
                    "CRONTASKPARAMID"
                )
            )
            .execute()
    }

    /**
     * Deletes only the row matching the full three-part key; other parameters of the same instance
     * are left in place.
     */
    override fun drop(definition: CrontaskDefinition.CrontaskInstanceDefinition.CrontaskParameterDefinition) {
        out.println("Removing cron task parameter ${cronTaskDefinition.crontaskName}.${cronTaskInstance.instanceName}.${definition.parameter}.")

         handle.createUpdate(
            """
                delete from crontaskparam 
                where crontaskname=:name and instancename=:instance and parameter=:parameter
             """.trimIndent()
        )
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", cronTaskInstance.instanceName)
            .bind("parameter", definition.parameter)
            .execute()
    }

    /**
     * Removes all cron task parameters for the cron task, across all of its instances.
     */
    fun dropAllForObject() {
        out.println("Removing all cron task parameters for ${cronTaskDefinition.crontaskName}.")

        // Filters on crontaskname only, so the rows of every instance of this task are deleted,
        // not just those of cronTaskInstance.
        handle.createUpdate("delete from crontaskparam where crontaskname=:name")
            .bind("name", cronTaskDefinition.crontaskName)
            .execute()
    }

    /**
     * Accepts every definition without checks.
     */
    override fun validate(definition: CrontaskDefinition.CrontaskInstanceDefinition.CrontaskParameterDefinition) {
        // nothing special to check yet
    }

}
