/*
 * Installs and removes catalog listener rows in ISCATALOGLISTENER. Each row is tied to a catalog
 * id and an object name, and is told apart further by either a relationship or a where clause. The
 * inherited install asks recordExists first. A new row is inserted through installDefinition with
 * an id taken from the driver's sequence, while an existing row goes to updateDefinition, which
 * does nothing. validate records the rule that exactly one of relationship and whereClause is set,
 * and the other methods pick their query by which of the two is non-null, checking relationship
 * first.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CatalogListenerDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

class CatalogListenerDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream): BaseDefinitionInstaller<CatalogListenerDefinition>(handle, driver, out)  {

    override fun drop(definition: CatalogListenerDefinition) {

        // When both keys are null the message shows null and neither branch below runs, so no row
        // is deleted.
        out.println("Removing catalog listener ${definition.objectName}, ${definition.relationship ?: definition.whereClause}.")

        if (definition.relationship != null) {
            handle.createUpdate("""
                delete from iscataloglistener 
                where catalogid = :catalogid
                   and objectname = :objectname
                   and relationship = :relationship""".trimIndent())
                .bind("catalogid", definition.catalogId)
                .bind("objectname", definition.objectName)
                .bind("relationship", definition.relationship)
                .execute()
        }
        else if (definition.whereClause != null) {
            handle.createUpdate("""
                delete from iscataloglistener 
                where catalogid = :catalogid
                   and objectname = :objectname
                   and whereclause = :whereclause""".trimIndent())
                .bind("catalogid", definition.catalogId)
                .bind("objectname", definition.objectName)
                .bind("whereclause", definition.whereClause)
                .execute()
        }
    }

    /**
     * Problems are added to validationErrors rather than thrown. The two checks exclude each
     * other, so at most one message is added per definition.
     */
    override fun validate(definition: CatalogListenerDefinition) {

        if (definition.relationship == null && definition.whereClause == null) {
            validationErrors.add("Either relationship or whereClause must be defined.")
        }
        if (definition.relationship != null && definition.whereClause != null) {
            validationErrors.add("Either relationship or whereClause must be defined, but not both.")
        }
    }

    override fun updateDefinition(definition: CatalogListenerDefinition) {
        // An existing listener is left unchanged.
    }

    override fun installDefinition(definition: CatalogListenerDefinition) {

        out.println("Installing catalog listener ${definition.objectName}, ${definition.relationship ?: definition.whereClause}.")

        val rowid = driver.nextSequence(handle, "ISCATALOGLISTENER", "CATALOGLISTENERID")

        // Both relationship and whereClause are bound, so the one left unset is stored as null.
        handle.createUpdate("""
            insert into ISCATALOGLISTENER (cataloglistenerid, catalogId, objectName, relationship, whereClause)
            values (:rowid, :catalogid, :objectname, :relationship, :whereclause)
        """.trimIndent())
            .bind("rowid", rowid)
            .bind("catalogid", definition.catalogId)
            .bind("objectname", definition.objectName)
            .bind("relationship", definition.relationship)
            .bind("whereclause", definition.whereClause)
            .execute()
    }

    /**
     * Matches on catalog id, object name and whichever key is set, with relationship chosen if
     * both are. catalogId is turned into a string for the driver's column-value pairs. A
     * definition with neither key throws here, which makes install fail for it.
     */
    override fun recordExists(definition: CatalogListenerDefinition): Boolean {

        if (definition.relationship != null) {
            return driver.recordExists(handle, "ISCATALOGLISTENER",
                "CATALOGID" to definition.catalogId.toString(),
                "OBJECTNAME" to definition.objectName,
                "RELATIONSHIP" to definition.relationship)
        }

        if (definition.whereClause != null) {
            return driver.recordExists(handle, "ISCATALOGLISTENER",
                "CATALOGID" to definition.catalogId.toString(),
                "OBJECTNAME" to definition.objectName,
                "WHERECLAUSE" to definition.whereClause)
        }

        throw IllegalStateException("Where clause and relationship cannot both be null.")
    }
}
