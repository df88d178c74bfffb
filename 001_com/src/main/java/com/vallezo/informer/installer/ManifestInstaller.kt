/*
 * Installs or removes a whole manifest, which groups lists of services, objects, messages, web
 * services, applications, lookups, ALN domains, cron tasks, properties, conditions and object
 * structures. One sub-installer per list is created up front, and all of them share this
 * instance's handle, driver and output stream. validate runs each sub-installer over its list and
 * gathers their errors here. installDefinition and drop pass each list to the matching installer
 * in one fixed sequence. loadManifest reads a manifest from a JSON classpath resource.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.Manifest
import java.io.PrintStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle

class ManifestInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) : BaseDefinitionInstaller<Manifest>(
    handle, driver, out) {

    /**
     * These are built once per ManifestInstaller, so their validationErrors lists last as long as
     * it does, and all of them write through the same Handle as this installer.
     */
    private val serviceInstaller = ServiceDefinitionInstaller(handle, driver, out)
    private val objectsInstaller = ObjectDefinitionInstaller(handle, driver, out)
    private val messageInstaller = MessageDefinitionInstaller(handle, driver, out)
    private val webServiceInstaller = WebServiceDefinitionInstaller(handle, driver, out)
    private val applicationInstaller = ApplicationDefinitionInstaller(handle, driver, out)
    private val lookupInstaller = LookupDefinitionInstaller(handle, driver, out)
    private val alnDomainInstaller = AlnDomainDefinitionInstaller(handle, driver, out)
    private val cronInstaller = CrontaskDefinitionInstaller(handle, driver, out)
    private val propertyInstaller = PropertyDefinitionInstaller(handle, driver, out)
    private val conditionInstaller = ConditionDefinitionInstaller(handle, driver, out)
    private val objectStructureInstaller = ObjectStructureDefinitionInstaller(handle, driver, out)

    override fun validate(definition: Manifest) {
        // Each sub-installer records its own errors; copying them here is what makes them visible
        // to callers reading this installer's validationErrors.
        serviceInstaller.validate(definition.services)
        validationErrors.addAll(serviceInstaller.validationErrors)

        objectsInstaller.validate(definition.objects)
        validationErrors.addAll(objectsInstaller.validationErrors)

        messageInstaller.validate(definition.messages)
        validationErrors.addAll(messageInstaller.validationErrors)

        webServiceInstaller.validate(definition.webservices)
        validationErrors.addAll(webServiceInstaller.validationErrors)

        applicationInstaller.validate(definition.applications)
        validationErrors.addAll(applicationInstaller.validationErrors)

        lookupInstaller.validate(definition.lookups)
        validationErrors.addAll(lookupInstaller.validationErrors)

        alnDomainInstaller.validate(definition.alnDomains)
        validationErrors.addAll(alnDomainInstaller.validationErrors)

        cronInstaller.validate(definition.crontasks)
        validationErrors.addAll(cronInstaller.validationErrors)

        propertyInstaller.validate(definition.properties)
        validationErrors.addAll(propertyInstaller.validationErrors)

        conditionInstaller.validate(definition.conditions)
        validationErrors.addAll(conditionInstaller.validationErrors)

        objectStructureInstaller.validate(definition.objectStructures)
        validationErrors.addAll(objectStructureInstaller.validationErrors)
    }

    /**
     * A manifest has no row of its own, so it is never reported as already installed.
     */
    override fun recordExists(definition: Manifest): Boolean {
        return false
    }

    override fun updateDefinition(definition: Manifest) {
        throw IllegalStateException("Should not be called.")
    }

    override fun installDefinition(definition: Manifest) {
        // The order is fixed: each list is installed completely before the next begins, services
        // first and object structures last.
        serviceInstaller.install(definition.services)
        objectsInstaller.install(definition.objects)
        messageInstaller.install(definition.messages)
        webServiceInstaller.install(definition.webservices)
        applicationInstaller.install(definition.applications)
        lookupInstaller.install(definition.lookups)
        alnDomainInstaller.install(definition.alnDomains)
        cronInstaller.install(definition.crontasks)
        propertyInstaller.install(definition.properties)
        conditionInstaller.install(definition.conditions)
        objectStructureInstaller.install(definition.objectStructures)
    }

    override fun drop(definition: Manifest) {
        // Drop runs in the same order as install, not reversed, so services are removed before
        // objects, messages and the later types.
        serviceInstaller.drop(definition.services)
        objectsInstaller.drop(definition.objects)
        messageInstaller.drop(definition.messages)
        webServiceInstaller.drop(definition.webservices)
        applicationInstaller.drop(definition.applications)
        lookupInstaller.drop(definition.lookups)
        alnDomainInstaller.drop(definition.alnDomains)
        cronInstaller.drop(definition.crontasks)
        propertyInstaller.drop(definition.properties)
        conditionInstaller.drop(definition.conditions)
        objectStructureInstaller.drop(definition.objectStructures)
    }
}

/**
 * Parses a classpath resource, resolved relative to ManifestInstaller's package unless the name
 * starts with a slash; a missing resource throws IllegalStateException.
 */
fun loadManifest(manifestFile: String): Manifest{
    // Json(from = Json) copies the default configuration and only turns on lenient parsing.
    val json = Json(from = Json) {
        isLenient = true
    }
    val manifestStream = ManifestInstaller::class.java.getResource(manifestFile) ?: throw IllegalStateException("Unable to find manifest ${manifestFile}")
    return json.decodeFromString(manifestStream.readText())
}
