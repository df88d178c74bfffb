/*
 * Keeps rows of the MAXSERVICE table in line with service definitions by overriding the hooks of
 * BaseDefinitionInstaller, with each row keyed by the service name in the servicename column.
 * Installing inserts a row with a new id from the driver's sequence. Updating rewrites the
 * description, class name, init order and active flag. Dropping deletes by name.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ServiceDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

class ServiceDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
    BaseDefinitionInstaller<ServiceDefinition>(handle, driver, out) {

    override fun drop(definition: ServiceDefinition) {
        out.println("Removing service ${definition.name}.")
        handle.createUpdate("delete from maxservice where servicename = :servicename")
            .bind("servicename", definition.name)
            .execute()
    }

    override fun validate(definition: ServiceDefinition) {
        // Service names must be uppercase; recordExists uppercases the name before its lookup,
        // while drop and updateDefinition match the name exactly as given.
        validateUppercase(definition.name) { "Service ${definition.name}: The name must be uppercase." }
    }

    override fun installDefinition(definition: ServiceDefinition) {
        out.println("Installing service ${definition.name}.")

        // internal and singleton are always written as 0 here, and updateDefinition never changes
        // them; initorder takes the definition's sequence.
        handle.createUpdate(
            """insert into maxservice (servicename, description, classname, maxserviceid, initorder, 
                        internal, active, singleton)
values (:servicename, :description, :classname, :rowid, :initorder, 0, :active, 0)"""
        )
            .bind("servicename", definition.name)
            .bind("description", definition.description)
            .bind("classname", definition.className)
            .bind("rowid", this.driver.nextSequence(this.handle, "MAXSERVICE", "MAXSERVICEID"))
            .bind("initorder", definition.sequence)
            .bind("active", booleanToInt(definition.isActive))
            .execute()
    }

    override fun updateDefinition(definition: ServiceDefinition) {
        out.println("Updating service ${definition.name}.")

        // Only the four listed columns change, so the id, internal and singleton values written at
        // insert stay as they are.
        handle.createUpdate(
            """update maxservice 
set description = :description,
    classname = :classname,
    initorder = :initorder,
    active = :active
where servicename = :servicename """
        )
            .bind("servicename", definition.name)
            .bind("description", definition.description)
            .bind("classname", definition.className)
            .bind("initorder", definition.sequence)
            .bind("active", booleanToInt(definition.isActive))
            .execute()
    }

    override fun recordExists(definition: ServiceDefinition): Boolean {
        return this.driver.recordExists(
            this.handle, "MAXSERVICE",
            Pair("SERVICENAME", definition.name.uppercase()),
        )
    }
}
