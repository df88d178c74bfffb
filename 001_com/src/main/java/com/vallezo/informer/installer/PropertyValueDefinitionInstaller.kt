/*
 * Stores property values in the maxpropvalue table, where each row is keyed by property name and
 * server name, using the JDBI handle and driver passed in. The driver checks whether a row exists
 * and supplies new row ids from the MAXPROPVALUEID sequence. An existing row is rewritten only
 * when the definition sets override. Each write prints a progress line to the output stream before
 * its SQL runs.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.util.Date
import org.jdbi.v3.core.Handle

class PropertyValueDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream): BaseDefinitionInstaller<PropertyDefinition>(handle, driver, out) {
    override fun drop(definition: PropertyDefinition) {
        out.println("Removing property value ${definition.propname} for ${definition.serverName}.")
        // Deletes every row for this property and server pair; if nothing matches, the statement
        // changes no rows.
        handle.createUpdate(
            """
                delete from maxpropvalue where propname=:name and servername=:servername
            """.trimIndent()
        )
            .bind("name", definition.propname)
            .bind("servername", definition.serverName)
            .execute()
    }

    override fun validate(definition: PropertyDefinition) {
        // Property values have nothing to validate
    }

    /**
     * Checks the same propname and servername pair that drop and update filter on, so a true
     * result means an update will find the row.
     */
    override fun recordExists(definition: PropertyDefinition): Boolean =
            driver.recordExists(handle, "MAXPROPVALUE", "PROPNAME" to definition.propname, "SERVERNAME" to definition.serverName)

    override fun installDefinition(definition: PropertyDefinition) {
        out.println("Installing property value ${definition.propname} for ${definition.serverName}.")
        // The row id comes from the driver's sequence when it is bound, encryptedvalue is stored
        // as null, and changedate is set to the current time.
        handle.createUpdate(
            """
                    insert into maxpropvalue (maxpropvalueid, propname, servername, serverhost, propvalue, encryptedvalue, changeby, changedate, accesstype)
                    values (:rowid, :name, :servername, :serverhost, :value, null, 'MAXIMO', :changed, 2)
                """.trimIndent()
        )
            .bind("rowid", driver.nextSequence(handle, "MAXPROPVALUE", "MAXPROPVALUEID"))
            .bind("name", definition.propname)
            .bind("servername", definition.serverName)
            .bind("serverhost", definition.serverHost)
            .bind("value", definition.value)
            .bind("changed", Date())
            .execute()
    }

    override fun updateDefinition(definition: PropertyDefinition) {
        // Without override the stored value stays as it is, so an existing row keeps its current
        // value and server host.
        if(definition.override) {
            out.println("Updating property value ${definition.propname} for ${definition.serverName}.")
            handle.createUpdate(
                """
                    update maxpropvalue
                       set propvalue=:value,
                           changeby='MAXIMO',
                           changedate=:changed,
                           serverhost=:serverhost
                    where propname=:name 
                      and servername = :servername
                """.trimIndent()
            )
                .bind("value", definition.value)
                .bind("changed", Date())
                .bind("serverhost", definition.serverHost)
                .bind("name", definition.propname)
                .bind("servername", definition.serverName)
                .execute()
        } else {
            out.println("Skipping updating property value ${definition.propname} for ${definition.serverName}.")
        }
    }
}
