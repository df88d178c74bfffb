/*
 * Installs, updates, validates and removes rows of the MAXRELATIONSHIP table for the relationships
 * of one object, by overriding the hooks of BaseDefinitionInstaller. Every row is keyed by the
 * relationship name together with the parent object name taken from the objectDefinition given to
 * the constructor. Both writing methods first check whether the table has an ISDEFAULT column, and
 * they write that column only when it exists.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.RelationshipDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * objectDefinition supplies the parent value for every query, so the same relationship name under
 * two objects is two separate rows.
 */
class RelationshipDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream, private val objectDefinition: ObjectDefinition) :
    BaseDefinitionInstaller<RelationshipDefinition>(handle, driver, out) {

    /**
     * Deletes only the row that matches both name and parent; if no row matches, nothing is
     * deleted.
     */
    override fun drop(definition: RelationshipDefinition) {
        out.println("Removing relationship ${objectDefinition.objectName}.${definition.name}.")
        handle.createUpdate("delete from maxrelationship where name = :name and parent=:parent")
            .bind("name", definition.name)
            .bind("parent", objectDefinition.objectName)
            .execute()
    }

    override fun validate(definition: RelationshipDefinition) {
        validateUppercase(definition.name) { "Relationship ${objectDefinition.objectName}.${definition.name}: The name must be uppercase." }
        validateUppercase(definition.child) { "Relationship ${objectDefinition.objectName}.${definition.name}: The child ${definition.child} must be uppercase." }
    }

    override fun updateDefinition(definition: RelationshipDefinition) {
        // The check runs on each call, so the same code works with schemas that have ISDEFAULT and
        // with those that don't; when the column exists, the set list gains ", isdefault =
        // :isdefault".
        val hasIsDefault =
            this.driver.tableColumnExists(handle, "MAXRELATIONSHIP", "ISDEFAULT")
        val updateIsDefaultText = if (hasIsDefault) ", isdefault = :isdefault" else ""

        out.println("Updating relationship ${objectDefinition.objectName}.${definition.name}.")
        handle.createUpdate(
            """
            update maxrelationship
            set child = :child,
                whereclause = :whereclause,
                remarks = :remarks
                $updateIsDefaultText
            where name = :name and parent=:parent
        """.trimIndent()
        )
            .bind("child", definition.child)
            .bind("whereclause", definition.whereClause)
            .bind("remarks", definition.remarks)
            .bind("name", definition.name)
            .bind("parent", objectDefinition.objectName)
            .bind("isdefault", definition.default)
            .execute()
    }

    /**
     * Besides the definition's own fields, the new row takes its id from the driver's
     * MAXRELATIONSHIPID sequence and its cardinality from the RPTCARDINALITY synonym UNDEFINED,
     * and dbjoinrequired is always 0.
     */
    override fun installDefinition(definition: RelationshipDefinition) {
        out.println("Installing relationship ${objectDefinition.objectName}.${definition.name}.")

        val hasIsDefault =
            this.driver.tableColumnExists(handle, "MAXRELATIONSHIP", "ISDEFAULT")
        // The column name and its placeholder are added together, so the column list and the
        // values list stay the same length.
        val insertIsDefaultText = if (hasIsDefault) ", isdefault" else ""
        val insertIsDefaultBindValue = if (hasIsDefault) ", :isdefault" else ""
        handle.createUpdate(
            """
        INSERT INTO maxrelationship (name, parent, child, whereclause, remarks, maxrelationshipid, cardinality, dbjoinrequired $insertIsDefaultText )
        VALUES (:name, :parent, :child, :whereclause, :remarks, :rowid, :cardinality, 0 $insertIsDefaultBindValue)
    """.trimIndent()
        )
            .bind("name", definition.name)
            .bind("parent", objectDefinition.objectName)
            .bind("child", definition.child)
            .bind("whereclause", definition.whereClause)
            .bind("remarks", definition.remarks)
            .bind("rowid", this.driver.nextSequence(this.handle, "MAXRELATIONSHIP", "MAXRELATIONSHIPID"))
            .bind("cardinality", getSynonymDomainValue(handle, "RPTCARDINALITY", "UNDEFINED"))
            .bind("isdefault", definition.default)
            .execute()
    }

    /**
     * Matches on both NAME and PARENT, the same key that drop and updateDefinition use in their
     * where clauses.
     */
    override fun recordExists(definition: RelationshipDefinition): Boolean {
        return this.driver.recordExists(
            this.handle, "MAXRELATIONSHIP",
            Pair("NAME", definition.name),
            Pair("PARENT", objectDefinition.objectName)
        )
    }
}
