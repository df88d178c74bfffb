/*
 * Installs, updates, drops and validates one ctrlgroup row keyed by group name, option name and
 * app, then passes the group's ctrlConditions to a CtrlConditionDefinitionInstaller that uses the
 * same handle, driver and output stream. The group name is resolved first: a null or empty name
 * falls back to the informer.condexp.group property, then the ALLUSERGROUP variable, then
 * EVERYONE. install stores the resolved name in the groupName field before calling super.install,
 * and installDefinition, updateDefinition and recordExists read that field, so they depend on
 * install having run for the same definition. drop and validate resolve the name into a local
 * variable and leave the field unchanged.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CtrlGroupDefinition

import java.io.PrintStream
import java.util.Optional

import org.jdbi.v3.core.Handle

class CtrlGroupDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
    BaseDefinitionInstaller<CtrlGroupDefinition>(handle, driver, out) {
    /**
     * Holds the group name resolved by the latest install call and stays empty until install first
     * runs.
     */
    var groupName: String = ""

    override fun install(definition: CtrlGroupDefinition) {
        // This must come before super.install because the record methods read this field.
        groupName = groupName(definition.groupName)
        super.install(definition)
        // Add the condition nodes.
        val conditionInstaller =
            CtrlConditionDefinitionInstaller(handle, driver, out, definition, groupName)
        conditionInstaller.install(definition.ctrlConditions)
    }

    override fun drop(definition: CtrlGroupDefinition) {
        val groupName = groupName(definition.groupName)

        // Conditions and their props go before the group row, and they use the same resolved group
        // name as the delete below.
        CtrlConditionDefinitionInstaller(handle, driver, out, definition, groupName).dropAllForGroup()

        out.println("Removing CtrlGroup $groupName, ${definition.app}, ${definition.optionName}.")
        handle.createUpdate(
            """
            delete from ctrlGroup
              where groupname = :groupName 
                AND optionname = :optionName
                AND app = :app
            """.trimIndent()
        )
            .bind("groupName", groupName)
            .bind("optionName", definition.optionName)
            .bind("app", definition.app)
            .execute()
    }

    override fun validate(definition: CtrlGroupDefinition) {
        // The name is resolved here only to hand to the condition installer; the uppercase check
        // below looks at the raw definition.groupName.
        val groupName = groupName(definition.groupName)
        validateUppercase(definition.groupName) {
            "The group name ${definition.groupName} must be upper case."
        }
        validateUppercase(definition.optionName) {
            "The option name ${definition.optionName} must be upper case."
        }
        validateUppercase(definition.app) {
            "The app ${definition.app} must be upper case."
        }
        // Validate the condition nodes.
        val conditionInstaller = CtrlConditionDefinitionInstaller(handle, driver, out, definition, groupName)
        conditionInstaller.validate(definition.ctrlConditions)
        // Condition and prop errors reach this installer's list only through this merge.
        validationErrors.addAll(conditionInstaller.validationErrors)
    }

    // If group name is empty, get it from system properties
    private fun groupName(groupName: String?): String {
        // Example: with groupName null, no informer.condexp.group row and an ALLUSERGROUP row
        // present, the ALLUSERGROUP value is used; with neither row, the result is EVERYONE. A
        // name made only of spaces is not empty, so it is returned as given.
        return if (groupName.isNullOrEmpty()) {
            // orElseGet is lazy, so maxvars is queried only when the property row is absent.
            findMaxPropValue("informer.condexp.group").orElseGet {
                var defaultGroup = "EVERYONE"
                val allUserGroup = findMaxVars("ALLUSERGROUP")
                if (allUserGroup.isPresent) {
                    defaultGroup = allUserGroup.get()
                }
                defaultGroup
            }
        } else {
            groupName
        }
    }

    /**
     * Reads the COMMON server value of a property; findOne gives an empty Optional when no row
     * matches and throws when more than one does.
     */
    private fun findMaxPropValue(propertyName: String): Optional<String> {
        val query = handle.createQuery(
            """
            select propvalue
            from maxpropvalue
            where propname = :propName
              and servername = 'COMMON'
            """.trimIndent()
        ).bind("propName", propertyName)
        return query.mapTo(String::class.java).findOne()
    }

    /**
     * Only the variable row with both orgid and siteid null is read, so a row set for any
     * organization or site is ignored.
     */
    private fun findMaxVars(varName: String): Optional<String> {
        val query = handle.createQuery(
            """
            select varvalue
            from maxvars 
            where varname = :varName
              and orgid is null
              and siteid is null
            """.trimIndent()
        ).bind("varName", varName)
        return query.mapTo(String::class.java).findOne()
    }

    override fun installDefinition(definition: CtrlGroupDefinition) {
        // Add the record.
        out.println("Installing CtrlGroup $groupName, ${definition.app}, ${definition.optionName}.")
        // The id comes from driver.nextSequence for CTRLGROUP.CTRLGROUPID, and groupseq comes from
        // definition.seq.
        handle.createUpdate(
            """
            insert into ctrlgroup (ctrlgroupid, groupname, optionname, app, groupseq)
            values (:rowid, :groupName, :optionName, :app, :groupSeq)
            """.trimIndent()
        )
            .bind("rowid", driver.nextSequence(handle, "CTRLGROUP", "CTRLGROUPID"))
            .bind("groupName", groupName)
            .bind("optionName", definition.optionName)
            .bind("app", definition.app)
            .bind("groupSeq", definition.seq)
            .execute()
    }

    override fun updateDefinition(definition: CtrlGroupDefinition) {
        // Update the record.
        out.println("Updating CtrlGroup $groupName, ${definition.app}, ${definition.optionName}.")
        // Only groupseq changes; the three key columns pick the row.
        handle.createUpdate(
            """
            update ctrlgroup
            set groupSeq = :groupSeq
            where groupname = :groupName
            and optionname = :optionName
            and app = :app
            """.trimIndent()
        )
            .bind("groupName", groupName)
            .bind("optionName", definition.optionName)
            .bind("app", definition.app)
            .bind("groupSeq", definition.seq)
            .execute()
    }

    /**
     * The field is matched instead of definition.groupName, so a definition with a null or empty
     * name is looked up under its resolved default.
     */
    override fun recordExists(definition: CtrlGroupDefinition): Boolean = driver.recordExists(
        handle, "CTRLGROUP",
        "GROUPNAME" to groupName,
        "OPTIONNAME" to definition.optionName,
        "APP" to definition.app
    )
}
