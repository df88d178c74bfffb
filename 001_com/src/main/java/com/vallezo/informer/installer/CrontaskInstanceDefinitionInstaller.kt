/*
 * Manages the instance rows of one cron task, whose CrontaskDefinition is fixed at construction
 * and supplies the crontaskname half of every key. Each instance is identified by crontaskname
 * plus instancename. Install, drop and validate each pass on to a
 * CrontaskParameterDefinitionInstaller built for that instance, so parameters follow their
 * instance. Insert and update both fall back to the parent's description when the instance has
 * none, and both derive the run-as user through determineRunAsUser.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CrontaskDefinition
import com.vallezo.informer.installer.model.CrontaskDefinition.CrontaskInstanceDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

class CrontaskInstanceDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    private val cronTaskDefinition: CrontaskDefinition,
) :
    BaseDefinitionInstaller<CrontaskInstanceDefinition>(handle, driver, out) {

    override fun install(definition: CrontaskInstanceDefinition) {
        super.install(definition)
        // Parameters are installed only after super.install has run for the instance itself.
        CrontaskParameterDefinitionInstaller(handle, driver, out, cronTaskDefinition, definition).install(definition.parameters)
    }

    override fun drop(definition: CrontaskInstanceDefinition) {
        out.println("Removing cron task instance ${cronTaskDefinition.crontaskName}.${definition.instanceName}.")
        // Rows are deleted children first: parameters, then history, then the instance row, all
        // matched on the same crontaskname and instancename pair.
        handle.createUpdate("delete from crontaskparam where crontaskname = :name and instancename = :instance")
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", definition.instanceName)
            .execute()
        handle.createUpdate("delete from crontaskhistory where crontaskname = :name and instancename = :instance")
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", definition.instanceName)
            .execute()
        handle.createUpdate("delete from crontaskinstance where crontaskname = :name and instancename = :instance")
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", definition.instanceName)
            .execute()
    }

    override fun validate(definition: CrontaskInstanceDefinition) {
        validateUppercase(definition.runAsUser) {
            "Cron Task Instance ${cronTaskDefinition.crontaskName}.${definition.instanceName}: The runasuser ${definition.runAsUser} must be uppercase."
        }

        // Parameter validation errors are merged into this installer's validationErrors after the
        // runAsUser check.
        CrontaskParameterDefinitionInstaller(handle, driver, out, cronTaskDefinition, definition)
            .also { it.validate(definition.parameters) }
            .also { validationErrors.addAll(it.validationErrors) }
    }

    /**
     * Deletes every instance row and history row for the cron task by name alone, then removes
     * parameters through CrontaskParameterDefinitionInstaller.dropAllForObject. The instance
     * definition handed to that installer is built inline, with instanceName 'ignore' and an empty
     * description and schedule.
     */
    fun dropAllForObject() {
        out.println("Removing cron task instance ${cronTaskDefinition.crontaskName}.")
        handle.createUpdate("delete from crontaskinstance where crontaskname=:name")
            .bind("name", cronTaskDefinition.crontaskName)
            .execute()
        handle.createUpdate("delete from crontaskhistory where crontaskname=:name")
            .bind("name", cronTaskDefinition.crontaskName)
            .execute()
        CrontaskParameterDefinitionInstaller(
            handle,
            driver,
            out,
            cronTaskDefinition,
            CrontaskInstanceDefinition(instanceName = "ignore", description = "", schedule = "", keepHistory = true),
        )
            .dropAllForObject()
    }

    override fun updateDefinition(definition: CrontaskInstanceDefinition) {
        out.println("Updating cron task instance ${cronTaskDefinition.crontaskName}.${definition.instanceName}.")
        // Rewrites every mutable column of the row matched on crontaskname and instancename. A
        // null instance description is replaced by the cron task's own description, and the run-as
        // user is resolved through determineRunAsUser.
        handle.createUpdate(
            """update crontaskinstance
   set schedule=:schedule,
       active=:active,
       description=:description,
       keephistory=:keephistory,
       maxhistory=:maxhistory,
       runasuserid=:runas
where crontaskname = :name and instancename = :instance                   """
        )
            .bind("schedule", definition.schedule)
            .bind("active", booleanToInt(definition.isActive))
            .bind("description", definition.description ?: cronTaskDefinition.description)
            .bind("keephistory", booleanToInt(definition.keepHistory))
            .bind("maxhistory", definition.maxHistory)
            .bind("runas", determineRunAsUser(definition))
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", definition.instanceName)
            .execute()
    }

    override fun installDefinition(definition: CrontaskInstanceDefinition) {
        out.println("Installing cron task instance ${cronTaskDefinition.crontaskName}.${definition.instanceName}.")
        // reloadreqtime and nextruntmoverwrite are inserted as null, while langcode, hasld and
        // autoremoval are fixed literals. The row id comes from driver.nextSequence for
        // CRONTASKINSTANCE.CRONTASKINSTANCEID.
        handle.createUpdate(
            """insert into crontaskinstance (crontaskname, instancename, reloadreqtime, schedule, active, description, crontaskinstanceid, runasuserid, langcode, hasld, autoremoval, nextruntmoverwrite, keephistory, maxhistory)
values (:name, :instance, null, :schedule, :active, :description, :rowid, :runAs, 'EN', 0, 0, null, :keephistory, :maxhistory)            """
        )
            .bind("name", cronTaskDefinition.crontaskName)
            .bind("instance", definition.instanceName)
            .bind("schedule", definition.schedule)
            .bind("active", booleanToInt(definition.isActive))
            .bind("description", definition.description ?: cronTaskDefinition.description)
            .bind("rowid", driver.nextSequence(handle, "CRONTASKINSTANCE", "CRONTASKINSTANCEID"))
            .bind("runAs", determineRunAsUser(definition))
            .bind("keephistory", booleanToInt(definition.keepHistory))
            .bind("maxhistory", definition.maxHistory)
            .execute()
    }

    /**
     * Existence is checked on the composite key, so the same instance name under a different cron
     * task counts as a separate record.
     */
    override fun recordExists(definition: CrontaskInstanceDefinition) = driver.recordExists(
        handle, "CRONTASKINSTANCE", Pair("CRONTASKNAME", cronTaskDefinition.crontaskName),
        Pair("INSTANCENAME", definition.instanceName)
    )

    /**
     * Returns runAsUser when it is set. Otherwise it reads the first propvalue of mxe.adminuserid
     * for server COMMON. A missing row, or a value that is empty after trimming such as '   ',
     * yields 'MAXADMIN'. A non-blank value is returned untrimmed, so ' ADMIN ' stays ' ADMIN '.
     */
    fun determineRunAsUser(definition: CrontaskInstanceDefinition): String {
        return definition.runAsUser
            ?: handle.createQuery(
                """select propvalue
from maxpropvalue
where propname = 'mxe.adminuserid'
  and servername = 'COMMON'"""
            ).mapTo(String::class.java).findFirst()
                .filter { it.trim().isNotEmpty() }
                .orElseGet {
                    "MAXADMIN"
                }
    }
}
