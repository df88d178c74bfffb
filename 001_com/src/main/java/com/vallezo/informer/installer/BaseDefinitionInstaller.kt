package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import java.io.PrintStream
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle

/**
 * Base class for installing a definition.
 * @property handle DB handle / connection object.
 * @property driver The driver appropriate for the DB back end.
 * @property out Echo text to this output stream.
 * @property validationErrors Collect all validation problems here.
 */
abstract class BaseDefinitionInstaller<T>(protected val handle: Handle, protected val driver: BaseDriver, protected val out: PrintStream) {

    /**
     * Shared by every call on this installer, so errors from several definitions accumulate until
     * the caller reads or clears the list.
     */
    val validationErrors = mutableListOf<String>()

    /**
     * Install the list of definitions against the database.
     * @param definitions Definitions to install.
     */
    open fun install(definitions: List<T>?) {
        // A null list is treated as nothing to install rather than an error.
        definitions?.forEach { install(it) }
    }

    open fun drop(definitions: List<T>?) {
        definitions?.forEach { drop(it) }
    }

    fun validate(definitions: List<T>?) {
        definitions?.forEach { validate(it) }
    }

    /**
     * Upsert: an existing record is updated in place, otherwise a new one is inserted.
     */
    open fun install(definition: T) {

        if (recordExists(definition)) {
            updateDefinition(definition)
        }
        else {
            installDefinition(definition)
        }
    }

    /**
     * Deserialize the definition file, taken from the jar resources, into a definition object.
     * @throws IllegalStateException when the definition could not be found on the resource path.
     */
    fun loadDefinition(definitionFile: String): T {

        // Unknown JSON keys are ignored, so definition files may carry extra fields without
        // failing deserialization.
        val json = Json { ignoreUnknownKeys = true }

        // Resolved against the classpath relative to this class's package unless the path starts
        // with a slash.
        val bytes = BaseDefinitionInstaller::class.java.getResource(definitionFile)?.readBytes()
                ?: throw IllegalStateException("Unable to find manifest $definitionFile")

        return deserializeJson(json, bytes.toString(Charsets.UTF_8))
    }

    fun loadDefinitions(definitionFile: String): List<T> {

        val json = Json { ignoreUnknownKeys = true }

        val bytes = BaseDefinitionInstaller::class.java.getResource(definitionFile)?.readBytes()
            ?: throw IllegalStateException("Unable to find manifest $definitionFile")

        return deserializeJsonToList(json, bytes.toString(Charsets.UTF_8))
    }

    /**
     * This function should be overridden when deserializing a single definition file.
     * Do not override this function unless you know what you're doing.
     */
    @Suppress("RedundantSuppression", "UNUSED_PARAMETER")
    protected open fun deserializeJson(json: Json, definitionJson: String): T {
        // Subclasses that load single-definition files must override this; the base version always
        // throws.
        throw IllegalStateException("Not Supported.  You must implement deserializeJson for this object type.")
    }

    /**
     * This function should be overridden when deserializing a list definition file.
     * Do not override this function unless you know what you're doing.
     */
    @Suppress("RedundantSuppression", "UNUSED_PARAMETER")
    protected open fun deserializeJsonToList(json: Json, definitionJson: String): List<T> {
        throw IllegalStateException("Not Supported.  You must implement deserializeJsonToList for this object type.")
    }

    /**
     * Drop the definition from the database.
     */
    abstract fun drop(definition: T)

    abstract fun validate(definition: T)

    /**
     * Flips a Boolean into the Maximo standard 1 / 0.
     */
    protected fun booleanToInt(value: Boolean): Int {

        return if (value) 1 else 0
    }
    @JvmName("booleanToIntExt") protected fun Boolean.booleanToInt(): Int = booleanToInt(this)
    @JvmName("validateUppercaseExt") protected fun String?.validateUppercase(message: () -> String) = validateUppercase(this, message)

    /**
     * Flips a Maximo standard 1 / 0 to true/false.
     */
    protected fun intToBoolean(value: Int): Boolean {

        // Any value other than 1, including 0 and negatives, reads as false.
        return value == 1
    }

    /**
     * Check if the definition already exists in the database.
     */
    protected abstract fun recordExists(definition: T): Boolean

    /**
     * Install a definition that does not already exist in the database.
     */
    protected abstract fun installDefinition(definition: T)

    protected abstract fun updateDefinition(definition: T)

    protected fun validateUppercase(value: String?, message: () -> String) {

        // A null value passes, since only present values are checked for casing.
        if (value == null) return

        if (value.uppercase() != value) {
            // A message lambda that throws still records an error, so a bad message never hides
            // the casing problem.
            validationErrors.add(runCatching { message() }.getOrElse { "Unable to form validation message." })
        }

    }
}
