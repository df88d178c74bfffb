/*
 * Installs cron task definitions into crontaskdef and hands each definition's instances to a
 * CrontaskInstanceDefinitionInstaller built for that cron task. Install, drop and validate each
 * run the parent step and then the child installer. As a result, a definition's instances, and
 * through them their parameters, follow the lifecycle of the parent row.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CrontaskDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

class CrontaskDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
    BaseDefinitionInstaller<CrontaskDefinition>(handle, driver, out) {

    override fun install(definition: CrontaskDefinition) {
        super.install(definition)
        // The child installer is given this definition so it can key instance rows on
        // crontaskName, and it installs the instances only after super.install has returned.
        CrontaskInstanceDefinitionInstaller(handle, driver, out, definition).install(definition.instances)
    }

    override fun drop(definition: CrontaskDefinition) {
        out.println("Removing cron task ${definition.crontaskName}.")
        handle.createUpdate("delete from crontaskdef where crontaskname=:name")
            .bind("name", definition.crontaskName)
            .execute()
        // Instances are removed after the crontaskdef row, through dropAllForObject. That method
        // clears every instance of this cron task name, not just the ones listed in
        // definition.instances.
        CrontaskInstanceDefinitionInstaller(handle, driver, out, definition).dropAllForObject()
    }

    override fun validate(definition: CrontaskDefinition) {
        // There are no checks at this level. Errors the child installer finds across all instances
        // are copied into this installer's validationErrors, so they end up in one list.
        CrontaskInstanceDefinitionInstaller(handle, driver, out, definition)
            .also { it.validate(definition.instances) }
            .also { validationErrors.addAll(it.validationErrors) }
    }

    override fun updateDefinition(definition: CrontaskDefinition) {
        out.println("Updating cron task definition ${definition.crontaskName}.")
        (handle.createUpdate(
            """update crontaskdef
   set classname=:classname,
       description=:description,
       accesslevel=:accesslevel
where crontaskname=:name"""
        )
            .bind("classname", definition.className)
            .bind("description", definition.description)
            .bind("accesslevel", handle.getSynonymDomainValue("CRONACCESS", definition.accessLevel.name))
            .bind("name", definition.crontaskName)).execute()
    }

    override fun installDefinition(definition: CrontaskDefinition) {
        out.println("Installing cron task definition ${definition.crontaskName}.")
        // accessLevel is an enum, and its name is passed through getSynonymDomainValue for
        // CRONACCESS. The values 'EN' for langcode and 0 for hasld are fixed literals, not taken
        // from the definition.
        handle.createUpdate(
            """insert into crontaskdef (crontaskname, classname, description, crontaskdefid, accesslevel, langcode, hasld)
values (:name, :classname, :description, :rowid, :accesslevel, 'EN', 0)"""
        ).bind("name", definition.crontaskName)
            .bind("classname", definition.className)
            .bind("description", definition.description)
            .bind("rowid", driver.nextSequence(handle, "CRONTASKDEF", "CRONTASKDEFID"))
            .bind("accesslevel", handle.getSynonymDomainValue("CRONACCESS", definition.accessLevel.name))
            .execute()
    }

    override fun recordExists(definition: CrontaskDefinition) =
        driver.recordExists(handle, "CRONTASKDEF", Pair("CRONTASKNAME", definition.crontaskName))

}
