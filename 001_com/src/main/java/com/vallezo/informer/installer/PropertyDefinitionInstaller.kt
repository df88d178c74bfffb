/*
 * Writes property definitions into the maxprop table and delegates each property's value to a
 * PropertyValueDefinitionInstaller built with the same handle, driver and stream. Install, drop
 * and validate each call the value installer after their own work on the same definition. Insert
 * and update share the same field mapping. The three boolean flags become integers through
 * booleanToInt, and the secure level is translated through the PROPSECURELEVEL synonym domain.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.util.Date
import org.jdbi.v3.core.Handle

/**
 * Installs the passed [PropertyDefinition]s to Maximo.
 */
class PropertyDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream): BaseDefinitionInstaller<PropertyDefinition>(handle, driver, out) {
    /**
     * The base install runs first, and then the value installer receives the whole property
     * definition.
     */
    override fun install(definition: PropertyDefinition) {
        super.install(definition)
        PropertyValueDefinitionInstaller(handle, driver, out).install(definition)
    }

    /**
     * The maxprop row is deleted before the value installer's drop runs.
     */
    override fun drop(definition: PropertyDefinition) {
        out.println("Removing property ${definition.propname}.")
        handle.createUpdate("""
            delete from maxprop where propname=:name
            """.trimIndent())
                .bind("name", definition.propname)
                .execute()

        PropertyValueDefinitionInstaller(handle, driver, out).drop(definition)
    }

    override fun validate(definition: PropertyDefinition) {
        // An encrypted property may not carry a value in the definition. A null, empty or
        // whitespace-only value passes this check.
        if (definition.encrypted && !definition.value.isNullOrBlank()) {
            validationErrors.add("Property ${definition.propname}: A value cannot be specified for an encrypted value.")
        }
        validateUppercase(definition.dataType) {
            "Property ${definition.propname}: The data type ${definition.dataType} must be uppercase."
        }

        // Runs the value installer's own validate on the same definition after the checks above.
        PropertyValueDefinitionInstaller(handle, driver, out).validate(definition)
    }

    override fun updateDefinition(definition: PropertyDefinition) {
        out.println("Updating property ${definition.propname}.")
        // Every mapped column is overwritten, and changeby and changedate are reset, even when no
        // value differs.
        handle.createUpdate("""
            |update maxprop 
            |   set description=:description,
            |       maxtype=:maxtype,
            |       liverefresh=:refresh,
            |       encrypted=:encrypted,
            |       masked=:masked,
            |       changeby='MAXIMO',
            |       changedate=:changed,
            |       securelevel=:secureLevel
            |where propname=:name""".trimMargin())
            .bind("description", definition.description)
            .bind("maxtype", definition.dataType)
            .bind("refresh", booleanToInt(definition.liveRefreshable))
            .bind("encrypted", booleanToInt(definition.encrypted))
            .bind("masked", booleanToInt(definition.masked))
            .bind("name", definition.propname)
            .bind("changed", Date())
            .bind("secureLevel", getSynonymDomainValue(handle, "PROPSECURELEVEL",definition.secureLevel.name))
            .execute()
    }

    override fun installDefinition(definition: PropertyDefinition) {
        out.println("Installing property ${definition.propname}.")
        // The row id comes from the driver's MAXPROP sequence. Columns not taken from the
        // definition, such as globalonly, nullsallowed and accesstype, are set to fixed literals.
        handle.createUpdate("""
            |insert into maxprop (maxpropid, propname, description, maxtype, globalonly, instanceonly, maximodefault, liverefresh, encrypted, domainid, nullsallowed, securelevel, userdefined, onlinechanges, changeby, changedate, masked, accesstype, valuerules)
            |values (:rowid, :name, :description, :maxtype, 0, 0, null, :refresh, :encrypted, null, 1, :secureLevel, 1, 1, 'MAXIMO', :changed, :masked, 2, null)            """.trimMargin())
            .bind("rowid", driver.nextSequence(handle,"MAXPROP", "MAXPROPID"))
            .bind("name", definition.propname)
            .bind("description", definition.description)
            .bind("maxtype", definition.dataType)
            .bind("refresh", booleanToInt(definition.liveRefreshable))
            .bind("encrypted", booleanToInt(definition.encrypted))
            .bind("secureLevel", getSynonymDomainValue(handle, "PROPSECURELEVEL",definition.secureLevel.name))
            .bind("changed", Date())
            .bind("masked", booleanToInt(definition.masked))
            .execute()

    }

    /**
     * Existence is checked by propname alone.
     */
    override fun recordExists(definition: PropertyDefinition): Boolean {
       return driver.recordExists(handle, "MAXPROP",
               Pair("PROPNAME", definition.propname))
    }
}
