/*
 * Installs object definitions decoded from JSON as rows in maxobjectcfg, plus a maxviewcfg row for
 * views or a maxtablecfg row for persistent tables, and then hands the object's attributes,
 * indices and relationships to their own installers. Each per-object install runs the base
 * handling first and then those child installers in that order. The postponed list is shared by
 * every attribute installer created here, so attribute work deferred while installing one object
 * can be retried after all objects are installed. Trigger roots for tables come from the object
 * name, and a random name is used when that root is taken.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.ObjectDefinition
import java.io.PrintStream
import java.util.concurrent.ThreadLocalRandom
import kotlin.Pair
import kotlin.streams.asSequence
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.statement.Update

class ObjectDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream)
    : BaseDefinitionInstaller<ObjectDefinition>(handle, driver, out) {

    /**
     * The target type for decodeFromString is inferred from the return type, so the JSON must
     * match the ObjectDefinition serializer.
     */
    override fun deserializeJson(json: Json, definitionJson: String): ObjectDefinition {
        return json.decodeFromString(definitionJson)
    }

    /**
     * Holds (object, attribute) pairs that the attribute installer put off. It is a var because
     * the list-level install swaps in a fresh list for each retry round.
     */
    private var postponed = mutableListOf<Pair<ObjectDefinition, AttributeDefinition>>()

    override fun install(definitions: List<ObjectDefinition>?) {
        super.install(definitions)

        // If there is any postponed processing, it links to object attributes that haven't yet been created.
        // We'll keep trying as long as we are making progress to solve that problem.
        while (postponed.isNotEmpty()) {
            // Swapping before iterating means that deferrals made in this round go to a new list,
            // so `current` is never changed while forEach walks it.
            val current = postponed
            postponed = mutableListOf()

            current.forEach { (objectDefinition, attribute) ->
                AttributeDefinitionInstaller(handle, driver, out, objectDefinition, postponed).install(attribute)
            }

            // Only the counts are compared. For example, 3 pairs retried that leave 3 pairs again
            // means no progress, so an IllegalStateException names the stuck objects. Leaving 1
            // pair runs another round.
            check(current.size != postponed.size) {
                "Postponed SAMEAS definitions cannot be applied. " +
                        postponed.joinToString { it.first.objectName }
            }
        }
    }

    /**
     * The same postponed list is passed in, so deferrals gather across all objects of one install
     * call.
     */
    override fun install(definition: ObjectDefinition) {
        super.install(definition)

        AttributeDefinitionInstaller(handle, driver, out, definition, postponed).install(definition.attributes)
        IndexDefinitionInstaller(handle, driver, out, definition).install(definition.indices)
        RelationshipDefinitionInstaller(handle, driver, out, definition).install(definition.relationships)
    }

    /**
     * Dropping only marks the object row with changed='R' instead of deleting it. Its attributes
     * and indices are then dropped, and relationships are not touched here.
     */
    override fun drop(definition: ObjectDefinition) {
        out.println("Removing object ${definition.objectName}.")
        handle.createUpdate("update maxobjectcfg set changed='R' where objectname = :objectname")
            .bind("objectname", definition.objectName)
            .execute()

        AttributeDefinitionInstaller(handle, driver, out, definition, postponed).dropAllForObject()
        IndexDefinitionInstaller(handle, driver, out, definition).dropAllForObject()
    }

    /**
     * Sets changed='A' on the object row. The view or table config row is updated to match the
     * object's isView flag.
     */
    override fun updateDefinition(definition: ObjectDefinition) {
        out.println("Updating object ${definition.objectName}.")

        handle.createUpdate("""update maxobjectcfg
set description = :description, servicename = :servicename, entityname = :entityname, 
    classname = :classname, mainobject = :mainobject, extendsobject = :extendsobject,
    siteorgtype = :siteorgtype, changed = 'A'
where objectname = :objectname""")
            .bindMaxObjectCfgParameters(definition)
            .execute()

        if (definition.isView) {
            handle.createUpdate("""update maxviewcfg
set viewselect = :viewselect, viewwhere = :viewwhere, autoselect = :autoselect, viewfrom = :viewfrom
where viewname = :objectname""")
                .bindMaxViewCfgParameters(definition)
                .execute()
        } else {
            handle.createUpdate("""update maxtablecfg 
set addrowstamp = :addrowstamp, storagepartition = :storagepartition, textsearchenabled = :textsearch, 
    uniquecolumnname = :uniquecolumn
where tablename = :objectname""")
                .bindMaxTableCfgParameters(handle, definition)
                .execute()
        }
    }

    /**
     * New rows get changed='I' and userdefined=1. Each row id comes from driver.nextSequence for
     * its own config table and id column.
     */
    override fun installDefinition(definition: ObjectDefinition) {
        out.println("Installing object ${definition.objectName}.")

        handle.createUpdate("""insert into maxobjectcfg (objectname, classname, description, eauditenabled, eauditfilter, entityname, esigfilter, extendsobject, imported, isview, persistent, servicename, siteorgtype, userdefined, changed, mainobject, internal, maxobjectid, textdirection, resourcetype, hasld, langcode)
values (:objectname, :classname, :description, 0, null, :entityname, null, :extendsobject, 0, :isview, :persistent, :servicename, :siteorgtype, 1, 'I', :mainobject, 0, :rowid, null, null, 0, 'EN')""")
            .bind("rowid", driver.nextSequence(handle, "MAXOBJECTCFG", "MAXOBJECTID"))
            .bindMaxObjectCfgParameters(definition)
            .execute()

        if (definition.isView) {
            handle.createUpdate("""insert into maxviewcfg (viewname, viewselect, viewwhere, autoselect, maxviewid, viewfrom)
values (:objectname, :viewselect, :viewwhere, :autoselect, :rowid, :viewfrom)""")
                .bind("rowid", driver.nextSequence(handle, "MAXVIEWCFG", "MAXVIEWID"))
                .bindMaxViewCfgParameters(definition)
                .execute()
        } else {
            // A definition that is neither a view nor persistent gets only the maxobjectcfg row.
            if (definition.isPersistent) {
                handle.createUpdate("""insert into maxtablecfg (tablename, addrowstamp, eaudittbname, isaudittable, restoredata, storagepartition, textsearchenabled, langtablename, langcolumnname, uniquecolumnname, islangtable, maxtableid, altixname, trigroot, contentattribute, storagetype, exttablename)
values (:objectname, :addrowstamp, null, 0, 0, :storagepartition, :textsearch, null, null, :uniquecolumn, 0, :rowid, null, :trigroot, null, 0, null)""")
                    .bind("rowid", driver.nextSequence(handle, "MAXTABLECFG", "MAXTABLEID"))
                    .bindMaxTableCfgParameters(handle, definition)
                    .execute()
            }
        }
    }

    /**
     * The name checks add to this installer's errors. Each child installer then validates its own
     * part, and its errors are copied into validationErrors so that one list reports them all.
     */
    override fun validate(definition: ObjectDefinition) {
        validateUppercase(definition.objectName) {
            "Object ${definition.objectName}: The object name must be uppercased."
        }
        validateUppercase(definition.entityName) {
            "Object ${definition.objectName}: The entity ${definition.entityName} must be uppercased."
        }
        validateUppercase(definition.extendsObject) {
            "Object ${definition.objectName}: The extends object ${definition.extendsObject} must be uppercased."
        }
        validateUppercase(definition.service) {
            "Object ${definition.objectName}: The service ${definition.service} must be uppercased."
        }
        validateUppercase(definition.uniqueColumn) {
            "Object ${definition.objectName}: The unique column ${definition.uniqueColumn} must be uppercased."
        }
        validateUppercase(definition.viewJoinObject) {
            "Object ${definition.objectName}: The join object ${definition.viewJoinObject} " +
                    "must be uppercased."
        }

        val attributeInstaller = AttributeDefinitionInstaller(handle, driver, out, definition, postponed)
        attributeInstaller.validate(definition.attributes)
        validationErrors.addAll(attributeInstaller.validationErrors)

        val indexInstaller = IndexDefinitionInstaller(handle, driver, out, definition)
        indexInstaller.validate(definition.indices)
        validationErrors.addAll(indexInstaller.validationErrors)

        val relationshipInstaller = RelationshipDefinitionInstaller(handle, driver, out, definition)
        relationshipInstaller.validate(definition.relationships)
        validationErrors.addAll(relationshipInstaller.validationErrors)
    }

    /**
     * A missing class name falls back to CustomMboSet for persistent objects and to
     * NonPersistentCustomMboSet otherwise. The entity name is bound only for persistent objects.
     * siteorgtype is bound as the SITEORGTYPE synonym domain value looked up for the definition's
     * siteOrgType, not as the raw value.
     */
    private fun Update.bindMaxObjectCfgParameters(definition: ObjectDefinition) = bind("objectname", definition.objectName)
        .bind("classname", definition.className
            ?: if (definition.isPersistent) "psdi.mbo.custapp.CustomMboSet" else "psdi.mbo.custapp.NonPersistentCustomMboSet")
        .bind("description", definition.description)
        .bind("entityname", if (definition.isPersistent) definition.entityName else null)
        .bind("extendsobject", definition.extendsObject)
        .bind("isview", booleanToInt(definition.isView))
        .bind("persistent", booleanToInt(definition.isPersistent))
        .bind("servicename", definition.service)
        .bind("siteorgtype", handle.getSynonymDomainValue("SITEORGTYPE", definition.siteOrgType))
        .bind("mainobject", booleanToInt(definition.isMainObject))

    /**
     * The storage partition comes from the driver's default, not from the definition. trigroot is
     * worked out on every call through buildTriggerRoot.
     */
    private fun Update.bindMaxTableCfgParameters(handle: Handle, definition: ObjectDefinition) = bind("objectname", definition.objectName)
        .bind("addrowstamp", booleanToInt(definition.addRowStamp))
        .bind("storagepartition", driver.fetchDefaultStoragePartition(handle))
        .bind("textsearch", booleanToInt(definition.textSearchEnabled))
        .bind("uniquecolumn", definition.uniqueColumn)
        .bind("trigroot", buildTriggerRoot(handle, definition.objectName))

    private fun buildTriggerRoot(handle: Handle, objectName: String): String {
        // A name longer than 17 characters is cut to its first 16. For example, a 20-character
        // name gives a 16-character root, while a name of exactly 17 characters is kept whole.
        var rc = if (objectName.length > 17) objectName.substring(0, 16) else objectName

        // Fall back to random uppercase names until one is not used by another table.
        while (trigRootExists(handle, objectName, rc)) {
            val charPool: List<Char> = ('A'..'Z').toList()

            rc = ThreadLocalRandom.current().ints(17, 0, charPool.size)
                .asSequence()
                .map { charPool[it] }
                .joinToString("")
        }

        return rc
    }

    /**
     * The object's own table is excluded, so an existing trigroot on the same table does not count
     * as taken.
     */
    private fun trigRootExists(handle: Handle, objectName: String, trigRoot: String) =
        handle.createQuery("""select count(*)
from maxtablecfg 
where trigroot = :trigroot and tablename <> :tablename""")
        .bind("trigroot", trigRoot)
        .bind("tablename", objectName)
        .mapTo(Int::class.java)
        .one() > 0

    private fun Update.bindMaxViewCfgParameters(definition: ObjectDefinition) = bind("objectname", definition.objectName)
        .bind("viewselect", definition.viewSelect)
        .bind("viewwhere", definition.viewWhere)
        .bind("autoselect", booleanToInt(definition.asAutomaticallySelect))
        .bind("viewfrom", definition.viewFrom)

    /**
     * An object counts as existing when MAXOBJECTCFG has a row whose OBJECTNAME matches. The
     * driver does the lookup.
     */
    override fun recordExists(definition: ObjectDefinition) = driver.recordExists(
        handle,
        "MAXOBJECTCFG",
        "OBJECTNAME" to definition.objectName)
}
