/*
 * Installs, updates, validates and removes ALN domain definitions in the MAXDOMAIN and ALNDOMAIN
 * tables through a JDBI handle, printing progress to the given stream. Install first defers to the
 * base installer and then upserts each listed domain value into ALNDOMAIN, matched by domain ID
 * and value. The domain row itself is inserted or updated by the overridden hooks, which the base
 * class calls. Drop deletes the MAXDOMAIN row and then every ALNDOMAIN row of that domain.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.AlnDomainDefinition
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle
import java.io.PrintStream

class AlnDomainDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
        BaseDefinitionInstaller<AlnDomainDefinition>(handle, driver, out) {
    override fun install(definition: AlnDomainDefinition) {
        // Values are written only after the base install returns, so an exception there leaves
        // them unwritten.
        super.install(definition)

        definition.domainValues.forEach {
            installDomainValue(definition.domainID, it)
        }
    }

    /**
     * All values of the domain are deleted, including ones no longer listed in the definition.
     */
    override fun drop(definition: AlnDomainDefinition) {
        out.println("Removing domain ${definition.domainID}.")

        handle.createUpdate("""
            delete from maxdomain where domainid = :domain
        """.trimIndent())
                .bind("domain", definition.domainID)
                .execute()

        handle.createUpdate("""
            delete from alndomain where domainid = :domain
        """.trimIndent())
                .bind("domain", definition.domainID)
                .execute()
    }

    /**
     * Only the domain ID and max type are checked; description, length and values are not.
     */
    override fun validate(definition: AlnDomainDefinition) {
        validateUppercase(definition.domainID) {
            "Domain ID ${definition.domainID} must be uppercase."
        }

        validateUppercase(definition.maxtype) {
            "Max type ${definition.maxtype} of domain ${definition.domainID} must be uppercase."
        }
    }

    override fun recordExists(definition: AlnDomainDefinition): Boolean {
        // Existence is judged by MAXDOMAIN alone, so leftover ALNDOMAIN rows without a MAXDOMAIN
        // row still count as absent.
        return driver.recordExists(handle, "MAXDOMAIN", "DOMAINID" to definition.domainID)
    }

    override fun installDefinition(definition: AlnDomainDefinition) {
        out.println("Installing domain ${definition.domainID}.")

        // Scale, internal and nevercache are fixed at 0. The domain type is the synonym value for
        // ALN in the DOMTYPE domain, and the row ID is the next MAXDOMAINID sequence value.
        handle.createUpdate("""
                insert into maxdomain (domainid, description, domaintype, maxtype, length, scale, maxdomainid, internal, nevercache)
                values (:domainid, :description, :domaintype, :maxtype, :length, 0, :rowid, 0, 0)
            """.trimIndent())
                .bind("domainid", definition.domainID)
                .bind("description", definition.description)
                .bind("domaintype", handle.getSynonymDomainValue("DOMTYPE", "ALN"))
                .bind("maxtype", definition.maxtype)
                .bind("length", definition.length)
                .bind("rowid", driver.nextSequence(handle, "MAXDOMAIN", "MAXDOMAINID"))
                .execute()
    }

    override fun updateDefinition(definition: AlnDomainDefinition) {
        out.println("Updating domain ${definition.domainID}.")

        // Domain type and scale are left as they were; only description, max type and length
        // change.
        handle.createUpdate("""
            update maxdomain
               set description = :description,
                   maxtype = :maxtype,
                   length = :length
            where domainid = :domainid
        """.trimIndent())
                .bind("domainid", definition.domainID)
                .bind("description", definition.description)
                .bind("maxtype", definition.maxtype)
                .bind("length", definition.length)
                .execute()
    }

    override fun deserializeJson(json: Json, definitionJson: String): AlnDomainDefinition {
        return json.decodeFromString<AlnDomainDefinition>(definitionJson)
    }

    /**
     * Decodes a JSON array of definitions, while deserializeJson decodes a single object.
     */
    override fun deserializeJsonToList(
        json: Json,
        definitionJson: String
    ): List<AlnDomainDefinition> {
        return json.decodeFromString<List<AlnDomainDefinition>>(definitionJson)
    }

    /**
     * An existing value keeps its row ID and value ID, and only its description changes. A new
     * value gets the next ALNDOMAINID sequence value and a value ID of the domain ID, a pipe and
     * the value; for example, domain YESNO with value Y gives "YESNO|Y". Site and org are left
     * null.
     */
    private fun installDomainValue(domainId: String, domainValue: AlnDomainDefinition.AlnDomainValueDefinition) {
        // check if record exists
        if (driver.recordExists(handle, "ALNDOMAIN", "DOMAINID" to domainId, "VALUE" to domainValue.value)) {
            // if it does: update description
            handle.createUpdate("""
                    update alndomain 
                       set description = :description                   
                    where domainid = :domainid
                     and value = :value
                """.trimIndent())
                    .bind("domainid", domainId)
                    .bind("value", domainValue.value)
                    .bind("description", domainValue.description)
                    .execute()
        } else {
            // if it does not exist: insert
            handle.createUpdate("""
                    insert into alndomain (domainid, value, description, siteid, orgid, alndomainid, valueid)
                    values (:domainid, :value, :description, null, null, :rowid, :valueid) 
                """.trimIndent())
                    .bind("domainid", domainId)
                    .bind("value", domainValue.value)
                    .bind("description", domainValue.description)
                    .bind("rowid", driver.nextSequence(handle, "ALNDOMAIN", "ALNDOMAINID"))
                    .bind("valueid", "$domainId|${domainValue.value}")
                    .execute()
        }
    }
}
