/*
 * Writes, updates and deletes ctrlcondition rows for one control group, identified by groupName
 * plus the app and optionName of ctrlGroup, and passes each condition's ctrlCondProps to a
 * CtrlCondPropDefinitionInstaller built for that condition. install and validate do their own work
 * first and then delegate to the prop installer, while drop delegates first and deletes the
 * condition row afterwards. Each statement that works on a single condition looks up the
 * ctrlgroupid afresh through findCtrlGroupId, so the group row must already exist when it runs;
 * CtrlGroupDefinitionInstaller calls its super.install before building this installer.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CtrlConditionDefinition
import com.vallezo.informer.installer.model.CtrlGroupDefinition

import java.io.PrintStream

import org.jdbi.v3.core.Handle

/**
 * groupName is passed apart from ctrlGroup because the caller resolves it and it can differ from
 * ctrlGroup.groupName, which may be null or empty; every query here binds this groupName, never
 * ctrlGroup.groupName.
 */
class CtrlConditionDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    val ctrlGroup: CtrlGroupDefinition,
    val groupName: String
) :
    BaseDefinitionInstaller<CtrlConditionDefinition>(handle, driver, out) {
    override fun install(definition: CtrlConditionDefinition) {
        super.install(definition)
        // A new prop installer is built for each condition because it takes this definition as its
        // parent.
        val propInstaller = CtrlCondPropDefinitionInstaller(handle, driver, out, ctrlGroup, groupName, definition)
        propInstaller.install(definition.ctrlCondProps)
    }

    override fun drop(definition: CtrlConditionDefinition) {
        // The props of this condition are removed before the condition row they belong to.
        CtrlCondPropDefinitionInstaller(handle, driver, out, ctrlGroup, groupName, definition).dropAllForCondition()

        out.println("Removing CtrlCondition $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${definition.conditionNum}.")
        handle.createUpdate(
            """
            delete from ctrlcondition 
            where ctrlgroupid = :ctrlGroupId 
              and conditionnum = :conditionNum
            """.trimIndent()
        )
            .bind("ctrlGroupId", findCtrlGroupId())
            .bind("conditionNum", definition.conditionNum)
            .execute()
    }

    override fun validate(definition: CtrlConditionDefinition) {
        validateUppercase(definition.conditionNum) {
            "The condition number ${definition.conditionNum} must be upper case."
        }
        val propInstaller =
            CtrlCondPropDefinitionInstaller(handle, driver, out, ctrlGroup, groupName, definition)
        propInstaller.validate(definition.ctrlCondProps)
        // Prop errors are merged into this installer's list, and the group installer merges this
        // list in turn, so every error reaches the top.
        validationErrors.addAll(propInstaller.validationErrors)
    }

    /**
     * Removes props first and conditions second for the whole group; the prop installer's
     * constructor needs a condition, so a placeholder is passed. Rows are matched through a
     * subquery on groupname, optionname and app instead of findCtrlGroupId, so a missing group row
     * deletes nothing rather than throwing.
     */
    fun dropAllForGroup() {
        // Drop any CtrlCondProps linked to this group.
        CtrlCondPropDefinitionInstaller(
            handle,
            driver,
            out,
            ctrlGroup,
            groupName,
            CtrlConditionDefinition(conditionNum = "IGNORE", seq = 0)
        ).dropAllForGroup()
        // Get rid of the condition nodes.
        out.println("Removing all CtrlConditions for CtrlGroup $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}.")
        handle.createUpdate(
            """
            delete from ctrlCondition 
            where ctrlgroupid in (select ctrlgroupid 
                                  from ctrlgroup 
                                  where groupname = :groupName 
                                    AND optionname = :optionName
                                    AND app = :app)
            """.trimIndent()
        )
            .bind("groupName", groupName)
            .bind("optionName", ctrlGroup.optionName)
            .bind("app", ctrlGroup.app)
            .execute()
    }

    override fun recordExists(definition: CtrlConditionDefinition): Boolean {
        val count: Int? = handle.createQuery(
            """
            select count(*)
            from ctrlcondition
            where ctrlgroupid = :ctrlGroupId
              and conditionnum = :conditionNum
            """.trimIndent()
        )
            .bind("ctrlGroupId", findCtrlGroupId())
            .bind("conditionNum", definition.conditionNum)
            .mapTo(Int::class.java)
            .one()

        // Only a count of exactly one means the record exists; a count of 0, or 2 or more, both
        // give false.
        return count != null && count == 1
    }

    /**
     * one() throws if no ctrlgroup row matches the group name, option name and app, or if more
     * than one does, so every caller stops at that point instead of binding a wrong id.
     */
    private fun findCtrlGroupId(): Long {
        return handle.createQuery(
            """
            select ctrlgroupid
            from ctrlgroup
            where groupname = :groupName 
                AND optionname = :optionName
                AND app = :app
            """.trimIndent()
        )
            .bind("groupName", groupName)
            .bind("optionName", ctrlGroup.optionName)
            .bind("app", ctrlGroup.app)
            .mapTo(Long::class.java)
            .one()
    }

    override fun installDefinition(definition: CtrlConditionDefinition) {
        out.println("Installing CtrlCondition $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${definition.conditionNum}.")
        // The new id comes from driver.nextSequence for CTRLCONDITION.CTRLCONDITIONID, and
        // reevaluate is stored as an int through booleanToInt.
        handle.createUpdate(
            """
            insert into ctrlcondition(ctrlconditionid, ctrlgroupid, conditionnum, conditionseq, reevaluate)
            values (:rowid, :ctrlGroupId, :conditionNum, :conditionSeq, :reEvaluate)            
            """.trimIndent()
        )
            .bind("rowid", driver.nextSequence(handle, "CTRLCONDITION", "CTRLCONDITIONID"))
            .bind("ctrlGroupId", findCtrlGroupId())
            .bind("conditionNum", definition.conditionNum)
            .bind("conditionSeq", definition.seq)
            .bind("reEvaluate", definition.reEvaluate.booleanToInt())
            .execute()
    }

    override fun updateDefinition(definition: CtrlConditionDefinition) {
        out.println("Updating CtrlCondition $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${definition.conditionNum}.")
        // Only conditionseq and reevaluate change; the group id and condition number pick the row
        // and stay as they are.
        handle.createUpdate(
            """
            update ctrlcondition
               set conditionseq = :conditionSeq,
                   reevaluate = :reEvaluate
            where ctrlgroupid = :ctrlGroupId
              and conditionnum = :conditionNum
            """.trimIndent()
        )
            .bind("ctrlGroupId", findCtrlGroupId())
            .bind("conditionNum", definition.conditionNum)
            .bind("conditionSeq", definition.seq)
            .bind("reEvaluate", definition.reEvaluate.booleanToInt())
            .execute()
    }
}
