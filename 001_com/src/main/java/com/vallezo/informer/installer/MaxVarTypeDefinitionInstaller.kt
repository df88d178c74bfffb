/*
 * Installs, updates and removes MAXVARTYPE rows read from a JSON resource, and carries each type's
 * MAXVAR children along with it. For every type, a MaxVarDefinitionInstaller bound to that type
 * handles the children, so their maxvars rows take their name and type from the parent. Installing
 * writes the type first and then its children, and dropping deletes the type row and then all
 * maxvars of that name.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.MaxVarTypeDefinition
import java.io.PrintStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle

/**
 * This class is reponsible for handling the MAXVARTYPE table and all of its MAXVAR children.
 * That way, the MAXVARTYPE definition can specify any MAXVARs to go with itself.
 */
class MaxVarTypeDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
    BaseDefinitionInstaller<MaxVarTypeDefinition>(handle, driver, out) {
    /**
     * The base install handles the parent row before the children. The children are then installed
     * as a list through a child installer built for this definition.
     */
    override fun install(definition: MaxVarTypeDefinition) {
        super.install(definition)

        val installer = MaxVarDefinitionInstaller(handle, driver, out, definition)
        installer.install(definition.maxVars)
    }

    /**
     * Child removal uses dropAllForMaxType, so every maxvar under this name is deleted, including
     * ones not listed in definition.maxVars.
     */
    override fun drop(definition: MaxVarTypeDefinition) {
        out.println("Dropping MaxVarType definition for ${definition.varName}.")

        handle.createUpdate("delete from maxvartype where varname = :varName")
            .bind("varName", definition.varName)
            .execute()

        val installer = MaxVarDefinitionInstaller(handle, driver, out, definition)
        installer.dropAllForMaxType()
    }

    override fun validate(definition: MaxVarTypeDefinition) {}

    /**
     * Stores the enum name of varType as text, and the row key comes from the driver's MAXVARTYPE
     * sequence.
     */
    override fun installDefinition(definition: MaxVarTypeDefinition) {
        out.println("Installing MaxVarType definition for ${definition.varName}.")

        handle.createUpdate("""insert into maxvartype (varname, vartype, defaultvalue, description, maxvartypeid)
            values (:varName, :varType, :defaultValue, :description, :rowid)""".trimIndent())
            .bind("varName", definition.varName)
            .bind("varType", definition.varType.name)
            .bind("defaultValue", definition.defaultValue)
            .bind("description", definition.description)
            .bind("rowid", driver.nextSequence(handle, "MAXVARTYPE", "MAXVARTYPEID"))
            .execute()
    }

    /**
     * Only defaultvalue and description are rewritten. vartype keeps whatever value the row
     * already holds.
     */
    override fun updateDefinition(definition: MaxVarTypeDefinition) {
        out.println("Updating MaxVarType definition for ${definition.varName}.")

        handle.createUpdate("""update maxvartype
   set defaultvalue = :defaultValue,
       description = :description
where varname = :varName""".trimIndent())
            .bind("varName", definition.varName)
            .bind("defaultValue", definition.defaultValue)
            .bind("description", definition.description)
            .execute()
    }

    /**
     * Existence is decided by VARNAME alone.
     */
    override fun recordExists(definition: MaxVarTypeDefinition): Boolean =
        driver.recordExists(handle, "MAXVARTYPE", "VARNAME" to definition.varName)

    /**
     * Looks up definitionFile on the classpath relative to this class's package, or from the root
     * when it starts with a slash. It throws IllegalStateException if the resource is absent, then
     * decodes the UTF-8 text as a JSON array, ignoring keys the model does not declare instead of
     * rejecting them.
     */
    fun loadDefinitionList(definitionFile: String): List<MaxVarTypeDefinition> {
        val json = Json { ignoreUnknownKeys = true }
        val resource = MaxVarTypeDefinitionInstaller::class.java.getResource(definitionFile)
            ?: error("Unable to find MaxVarTypeDefinitionInstaller list $definitionFile")
        val content = resource.readBytes().toString(Charsets.UTF_8)

        return json.decodeFromString<List<MaxVarTypeDefinition>>(content)
    }
}
