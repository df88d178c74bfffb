/*
 * Writes condition definitions from a JSON resource into the condition table by filling in the
 * BaseDefinitionInstaller hooks: insert, update, delete, an existence check keyed on conditionnum,
 * and an uppercase check. loadDefinitionList turns a classpath resource into the list of
 * ConditionDefinition objects that those hooks receive. The insert and the update both convert the
 * type through handle.getSynonymDomainValue. Both also use the bindExpression extension, which
 * sends the single expression field to either the expression column or the classname column,
 * depending on the condition type.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ConditionDefinition
import java.io.PrintStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import org.jdbi.v3.core.Handle
import kotlin.io.readBytes
import java.sql.Types
import org.jdbi.v3.core.statement.Update

/**
 * Manages the interaction with the json files for condition definition.
 * @property handle JDBI DB connection.
 * @property driver BaseDriver subclass containing database specific methods.
 * @property out Output
 */
class ConditionDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
    BaseDefinitionInstaller<ConditionDefinition>(handle, driver, out) {

    override fun drop(definition: ConditionDefinition) {
        out.println("Removing condition ${definition.conditionNum}.")
        handle.createUpdate("delete from condition where conditionnum = :conditionnum")
            .bind("conditionnum", definition.conditionNum)
            .execute()
    }

    override fun validate(definition: ConditionDefinition) {
        validateUppercase(definition.conditionNum) { "Condition ${definition.conditionNum}: The CondtionNum must be uppercase" }
        validateUppercase(definition.conditionType) { "Condition ${definition.conditionNum}: The CondtionType must be uppercase" }
    }

    /**
     * Rewrites every mutable column of the row matched by conditionnum. The key itself is never
     * changed here, and the type is bound as the result of getSynonymDomainValue for CONDTYPE
     * rather than as the raw conditionType.
     */
    override fun updateDefinition(definition: ConditionDefinition) {
        out.println("Updating condition ${definition.conditionNum}.")
        handle.createUpdate(
            """update condition
   set type = :type,
       expression = :expression,
       classname = :classname,
       description = :description,
       nocaching = :nocaching
where conditionnum = :conditionnum"""
        )
            .bind("type", handle.getSynonymDomainValue("CONDTYPE", definition.conditionType))
            .bind("description", definition.description)
            .bind("nocaching", booleanToInt(definition.noCaching))
            .bindExpression(definition)
            .bind("conditionnum", definition.conditionNum)
            .execute()
    }

    override fun installDefinition(definition: ConditionDefinition) {
        out.println("Installing condition ${definition.conditionNum}.")
        // The row id comes from driver.nextSequence for CONDITION.CONDITIONID, so each insert
        // draws a new key instead of reading one from the definition.
        handle.createUpdate(
            """insert into condition (conditionid, conditionnum, type, expression, classname, description, nocaching)
values (:rowid, :num, :type, :expression, :classname, :description, :nocaching)"""
        )
            .bind("rowid", driver.nextSequence(handle, "CONDITION", "CONDITIONID"))
            .bind("num", definition.conditionNum)
            .bind("type", handle.getSynonymDomainValue("CONDTYPE", definition.conditionType))
            .bind("description", definition.description)
            .bind("nocaching", booleanToInt(definition.noCaching))
            .bindExpression(definition)
            .execute()
    }

    override fun recordExists(definition: ConditionDefinition) =
        driver.recordExists(handle, "CONDITION", Pair("CONDITIONNUM", definition.conditionNum))

    fun loadDefinitionList(definitionFile: String): List<ConditionDefinition> {
        @OptIn(ExperimentalSerializationApi::class)
        val json = Json {
            allowStructuredMapKeys = true
            allowSpecialFloatingPointValues = true
            // SnakeCase maps a property such as conditionNum to the JSON key condition_num, and
            // ignoreUnknownKeys lets extra keys in the file pass without failing the decode.
            namingStrategy = JsonNamingStrategy.SnakeCase
            ignoreUnknownKeys = true
        }
        // Class.getResource resolves a name without a leading slash relative to this class's
        // package, and a name with one from the classpath root. A missing resource gives null, and
        // error then throws IllegalStateException naming the file.
        return json.decodeFromString<List<ConditionDefinition>>(
            ConditionDefinitionInstaller::class.java.getResource(definitionFile)?.readBytes()?.toString(Charsets.UTF_8)
                ?: error("Unable to find ConditionDefinition list $definitionFile")
        )
    }
}

/**
 * Binds :expression and :classname from the one expression field, using an exact, case-sensitive
 * match. For CLASS, the text goes to classname and expression is bound as a VARCHAR null;
 * EXPRESSION does the reverse. Any other type, including a lowercase 'class', returns the same
 * Update with neither parameter bound.
 */
fun Update.bindExpression(definition: ConditionDefinition): Update =
    if (definition.conditionType == "EXPRESSION") {
        bindNull("classname", Types.VARCHAR)
        bind("expression", definition.expression)
    } else if (definition.conditionType == "CLASS") {
        bind("classname", definition.expression)
        bindNull("expression", Types.VARCHAR)
    } else {
        this
    }
