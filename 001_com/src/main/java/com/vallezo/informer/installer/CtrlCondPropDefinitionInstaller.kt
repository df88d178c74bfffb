/*
 * Keeps the CTRLCONDPROP rows of one control condition in step with their definitions through a
 * Jdbi handle. Those rows point at their condition only by CTRLCONDITIONID. Each per-definition
 * method therefore first resolves that id with findCtrlConditionId, using the group name, the
 * group's app and option name and the condition number given at construction. A property row is
 * then keyed by that id, the property name and the condition result, which is stored through
 * booleanToInt. The two bulk deletes skip the id lookup and filter through a subquery that joins
 * the group and condition tables.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CtrlCondPropDefinition
import com.vallezo.informer.installer.model.CtrlConditionDefinition
import com.vallezo.informer.installer.model.CtrlGroupDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * Handles the creation, updating, and deleting of control condition properties for an app definition.
 */
class CtrlCondPropDefinitionInstaller(
    handle: Handle, driver: BaseDriver, out: PrintStream, private val ctrlGroup: CtrlGroupDefinition,
    private val groupName: String, private val ctrlCondition: CtrlConditionDefinition
) :
    BaseDefinitionInstaller<CtrlCondPropDefinition>(handle, driver, out) {
    /**
     * Accepts every definition; no checks are made.
     */
    override fun validate(definition: CtrlCondPropDefinition) {
        // nothing yet to check
    }

    /**
     * True only when exactly one row matches the condition id, property and converted result; zero
     * matching rows give false, and so would two or more.
     */
    override fun recordExists(definition: CtrlCondPropDefinition): Boolean =
        handle.createQuery(
            """
                select count(*)
                from ctrlcondprop
                where CTRLCONDITIONID = :ctrlConditionId 
                   and property = :property
                   and conditionresult = :conditionResult
            """.trimIndent()
        )
            .bind("ctrlConditionId", findCtrlConditionId())
            .bind("property", definition.property)
            .bind("conditionResult", definition.result.booleanToInt())
            .mapTo(Int::class.java)
            .one() == 1


    /**
     * Changes only propertyvalue; because conditionresult is in the where clause, the same
     * property stored under the other result is a separate row and stays as it is.
     */
    override fun updateDefinition(definition: CtrlCondPropDefinition) {
        out.println("Updating CtrlCondProp $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${ctrlCondition.conditionNum}, ${definition.property}.")

        handle.createUpdate(
            """
                update ctrlcondprop
                set propertyvalue = :propertyValue
                where CTRLCONDITIONID = :ctrlConditionId            
                   and property = :property
                   and conditionresult = :conditionResult
            """.trimIndent()
        )
            .bind("propertyValue", definition.propertyValue)
            .bind("ctrlConditionId", findCtrlConditionId())
            .bind("property", definition.property)
            .bind("conditionResult", definition.result.booleanToInt())
            .execute()

    }

    /**
     * Both the new row id and the parent condition id are fetched while the parameters are bound.
     * The condition must already exist, because the id lookup throws before the insert runs if it
     * finds no row.
     */
    override fun installDefinition(definition: CtrlCondPropDefinition) {
        out.println("Installing CtrlCondProp $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${ctrlCondition.conditionNum}, ${definition.property}.")

        handle.createUpdate(
            """
                insert into CTRLCONDPROP (ctrlcondpropid, property, propertyvalue, conditionresult, ctrlconditionid)
                values (:rowid, :property, :propertyValue, :conditionResult, :ctrlConditionId)
             """.trimIndent()
        )
            .bind(
                "rowid", driver.nextSequence(
                    handle,
                    "CTRLCONDPROP",
                    "CTRLCONDPROPID"
                )
            )
            .bind("property", definition.property)
            .bind("propertyValue", definition.propertyValue)
            .bind("conditionResult", definition.result.booleanToInt())
            .bind("ctrlConditionId", findCtrlConditionId())
            .execute()
    }

    /**
     * Removes one row by the same three-part key that recordExists and updateDefinition use.
     */
    override fun drop(definition: CtrlCondPropDefinition) {
        out.println("Removing CtrlCondProp $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${ctrlCondition.conditionNum}, ${definition.property}.")

        handle.createUpdate(
            """
                delete from ctrlcondprop
                where CTRLCONDITIONID = :ctrlConditionId 
                   and property = :property
                   and conditionresult = :conditionResult
             """.trimIndent()
        )
            .bind("ctrlConditionId", findCtrlConditionId())
            .bind("property", definition.property)
            .bind("conditionResult", definition.result.booleanToInt())
            .execute()
    }

    /**
     * Removes all the CtrlCondProps defined for a group.
     */
    fun dropAllForGroup() {
        out.println("Removing all CtrlCondProps for CtrlGroup $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}.")

        // Matches the group by group name, option name and app, and removes the properties of
        // every condition under it. ctrlCondition from the constructor is not consulted here.
        handle.createUpdate(
            """
                delete from ctrlcondprop   
                where ctrlconditionid in (select c.CTRLCONDITIONID  
                                          from ctrlgroup g 
                                                INNER JOIN CTRLCONDITION c ON g.CTRLGROUPID  = c.CTRLGROUPID
                                          where g.groupname = :groupName 
                                            AND g.optionname = :optionName
                                            AND g.app = :app)
            """.trimIndent())
            .bind("groupName", groupName)
            .bind("optionName", ctrlGroup.optionName)
            .bind("app", ctrlGroup.app)
            .execute()
    }

    /**
     * Removes all the CtrlCondProps defined for a condition.
     */
    fun dropAllForCondition() {
        out.println("Removing all CtrlCondProps for CtrlCondition $groupName, ${ctrlGroup.app}, ${ctrlGroup.optionName}, ${ctrlCondition.conditionNum}.")

        // This is the same subquery as dropAllForGroup with conditionnum added, so only the
        // properties of this one condition are removed.
        handle.createUpdate(
            """
                delete from ctrlcondprop   
                where ctrlconditionid in (select c.CTRLCONDITIONID  
                                          from ctrlgroup g 
                                                INNER JOIN CTRLCONDITION c ON g.CTRLGROUPID  = c.CTRLGROUPID
                                          where g.groupname = :groupName 
                                            AND g.optionname = :optionName
                                            AND g.app = :app
                                            AND c.conditionnum = :conditionnum)
            """.trimIndent()
        )
            .bind("groupName", groupName)
            .bind("optionName", ctrlGroup.optionName)
            .bind("app", ctrlGroup.app)
            .bind("conditionnum", ctrlCondition.conditionNum)
            .execute()
    }

    /**
     * Resolves the parent condition's id by joining CTRLCONDITION to ctrlgroup on CTRLGROUPID and
     * filtering on group name, option name, app and condition number. Jdbi's one() throws when no
     * row or more than one row matches, so every caller relies on that combination naming exactly
     * one condition. The query runs again on each call. For example, one install issues this
     * lookup and the sequence call before its insert, and a recordExists check followed by an
     * update runs the lookup twice.
     */
    private fun findCtrlConditionId(): Long {
        return handle.createQuery("""
               SELECT c2.CTRLCONDITIONID 
               FROM CTRLCONDITION c2 
                    INNER JOIN ctrlgroup g ON g.CTRLGROUPID  = c2.CTRLGROUPID 
                    WHERE g.GROUPNAME  = :groupName
                      and g.OPTIONNAME = :optionName
                      and g.app = :app
                      and c2.conditionnum = :conditionNum            
            """.trimIndent())
            .bind("groupName", groupName)
            .bind("optionName", ctrlGroup.optionName)
            .bind("app", ctrlGroup.app)
            .bind("conditionNum", ctrlCondition.conditionNum)
            .mapTo(Long::class.java)
            .one()
    }
}
