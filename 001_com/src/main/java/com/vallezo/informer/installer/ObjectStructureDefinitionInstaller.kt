/*
 * Writes object structure definitions into the maxintobject table and passes each definition's
 * detail list to a detail installer bound to that definition. Install, drop and validate each
 * build a fresh ObjectStructureDetailDefinitionInstaller, so the parent row and its detail rows
 * are handled together. Install runs the base install first and then replaces the details. Drop
 * deletes the parent row and then every detail and excluded-column row with the same
 * intobjectname. Insert and update bind the same fields, with useWith translated through the
 * INTUSEWITH synonym domain before it is stored.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ObjectStructureDefinition
import java.io.PrintStream
import java.util.Date
import org.jdbi.v3.core.Handle

/**
 * Installs the passed [ObjectStructureDefinition]s to Maximo.
 */
class ObjectStructureDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream): BaseDefinitionInstaller<ObjectStructureDefinition>(handle, driver, out) {
    /**
     * The base install runs before the details are touched. A null objectDetails list leaves
     * existing details in place, while a non-null list replaces them.
     */
    override fun install(definition: ObjectStructureDefinition) {
        super.install(definition)
        ObjectStructureDetailDefinitionInstaller(handle, driver, out, definition)
            .install(definition.objectDetails)
    }

    override fun drop(definition: ObjectStructureDefinition) {
        out.println("Removing object structure ${definition.intObjectName}.")
        handle.createUpdate("""
            delete from maxintobject where intobjectname=:intobject
        """.trimIndent())
            .bind("intobject", definition.intObjectName)
            .execute()
        // Details are matched only by intobjectname, so this clears them even when the
        // definition's detail list is null or empty.
        ObjectStructureDetailDefinitionInstaller(handle, driver, out, definition)
                .dropAllForObjectStructure()
    }

    override fun validate(definition: ObjectStructureDefinition) {
        validateUppercase(definition.intObjectName) {
            "Object Structure ${definition.intObjectName}: The name must be uppercase."
        }
        validateUppercase(definition.authApp) {
            "Object Structure ${definition.intObjectName}: The authApp ${definition.authApp} must be uppercase."
        }

        // The detail installer keeps its own validationErrors. Without the addAll, its messages
        // would stay in this short-lived instance and never reach the caller of this installer.
        ObjectStructureDetailDefinitionInstaller(handle, driver, out, definition)
            .apply {
                validate(definition.objectDetails)
                this@ObjectStructureDefinitionInstaller.validationErrors.addAll(this.validationErrors)
            }
    }

    override fun updateDefinition(definition: ObjectStructureDefinition) {
        out.println("Updating object structure ${definition.intObjectName}.")
        // outProcClass is stored in defclass and inProcClass in procclass, the same mapping
        // installDefinition uses. Keep both statements in step when changing either one.
        handle.createUpdate("""
            |update maxintobject
            |   set description=:description,
            |       usewith=:usewith,
            |       authapp=:authapp,
            |       defclass=:defclass,
            |       procclass=:procclass,
            |       changeby='MAXIMO',
            |       changedate=:changed
            |where intobjectname=:intobject""".trimMargin())
            .bind("description", definition.description)
            .bind("usewith", getSynonymDomainValue(handle, "INTUSEWITH", definition.useWith.name))
            .bind("authapp", definition.authApp)
            .bind("defclass", definition.outProcClass)
            .bind("procclass", definition.inProcClass)
            .bind("intobject", definition.intObjectName)
            .bind("changed", Date())
            .execute()
    }

    override fun installDefinition(definition: ObjectStructureDefinition) {
        out.println("Installing object structure ${definition.intObjectName}.")

        // The primary key comes from the driver's MAXINTOBJECT sequence. The columns not taken
        // from the definition are fixed literals, such as userdefined 1 and langcode 'EN'.
        handle.createUpdate("""
            |insert into maxintobject (intobjectname, description, selfreferencing, userdefined, changeby, changedate, maxintobjectid, langcode, hasld, defclass, procclass, queryonly, configurable, flatsupported, usewith, aliasconflict, app, authapp, searchattrs, loadqueryfromapp, autopagingthreshold, timelineattribute, restrictwhere, queryapps, tags, primaryapi, module)
            |values (:intobject, :description, 0, 1, 'MAXIMO', :changed, :rowid, 'EN', 0, :defclass, :procclass, 0, 1, 0, :usewith, 0, null, :authapp, null, 0, -1, -1, null, null, null, 0, null)""".trimMargin())
            .bind("intobject", definition.intObjectName)
            .bind("description", definition.description)
            .bind("usewith", getSynonymDomainValue(handle, "INTUSEWITH", definition.useWith.name))
            .bind("authapp", definition.authApp)
            .bind("defclass", definition.outProcClass)
            .bind("procclass", definition.inProcClass)
            .bind("changed", Date())
            .bind("rowid", driver.nextSequence(handle,"MAXINTOBJECT", "MAXINTOBJECTID"))
            .execute()
    }

    /**
     * Existence is decided by intobjectname alone, so a definition whose other fields differ still
     * counts as existing.
     */
    override fun recordExists(definition: ObjectStructureDefinition): Boolean {
        return driver.recordExists(handle, "MAXINTOBJECT",
                Pair("INTOBJECTNAME", definition.intObjectName))
    }
}
