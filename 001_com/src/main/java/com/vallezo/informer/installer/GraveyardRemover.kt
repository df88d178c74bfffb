/*
 * Turns a list of removal records, usually read by loadGraveyard from a JSON resource, into drop
 * calls on the definition installers. remove dispatches each record by its subtype to a private
 * handler. The handler builds a definition whose name or key fields come from the record and whose
 * other fields are fixed literals, then passes it to the matching installer's drop. Every
 * installer is built from the same handle, driver and output stream, so all drops go through one
 * database handle. A removal by message id is rejected with an exception.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ApplicationChildRemoval
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.FixedAttrType
import com.vallezo.informer.installer.model.IndexSimple
import com.vallezo.informer.installer.model.LookupDefinition
import com.vallezo.informer.installer.model.LookupRemoval
import com.vallezo.informer.installer.model.MessageDefinition
import com.vallezo.informer.installer.model.MessageGroupKeyRemoval
import com.vallezo.informer.installer.model.MessageIdRemoval
import com.vallezo.informer.installer.model.ObjectChildRemoval
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.ObjectRemoval
import com.vallezo.informer.installer.model.PropertyDefinition
import com.vallezo.informer.installer.model.PropertyRemoval
import com.vallezo.informer.installer.model.RelationshipDefinition
import com.vallezo.informer.installer.model.Removal

import java.io.PrintStream

import org.jdbi.v3.core.Handle
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class GraveyardRemover(val handle: Handle, val driver: BaseDriver, val out: PrintStream) {
    /**
     * These four installers are created once and reused for every item, because they need only the
     * handle, driver and stream. Attribute, index, relationship and sigoption installers also take
     * the owning definition, so they are created per name further down.
     */
    private val objectInstaller = ObjectDefinitionInstaller(handle, driver, out)
    private val messageInstaller = MessageDefinitionInstaller(handle, driver, out)
    private val lookupInstaller = LookupDefinitionInstaller(handle, driver, out)
    private val propertyInstaller = PropertyDefinitionInstaller(handle, driver, out)

    /**
     * Items are processed in list order. If a handler throws, as removeMessageIdRemoval always
     * does, the remaining items are not processed, but drops already issued have run on the
     * handle.
     */
    fun remove(items: List<Removal>) {
        for (item in items) {
            remove(item)
        }
    }

    fun remove(item: Removal) {
        when (item) {
            is ObjectRemoval -> {
                removeObject(item)
            }
            is ObjectChildRemoval -> {
                removeObjectChild(item)
            }
            is ApplicationChildRemoval -> {
                removeApplicationChildRemoval(item)
            }
            is MessageIdRemoval -> {
                removeMessageIdRemoval(item)
            }
            is PropertyRemoval -> {
                removePropertyRemoval(item)
            }
            is MessageGroupKeyRemoval -> {
                removeMessageGroupKeyRemoval(item)
            }
            is LookupRemoval -> {
                removeLookupRemoval(item)
            }
        }
    }

    private fun removeObject(item: ObjectRemoval) {
        // Each object name gets its own definition and its own drop call. An empty objectNames
        // list does nothing.
        for (name in item.objectNames) {
            val objectDef = ObjectDefinition(
                name,
                "ignored",
                "ignored",
                null,
                null,
                false,
                null,
                false,
                null,
                true,
                false,
                false,
                false,
                null,
                null,
                null,
                null,
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                null
            )

            objectInstaller.drop(objectDef)
        }
    }

    private fun removeObjectChild(item: ObjectChildRemoval) {
        var objectName = item.objectName
        // One definition built from the object name is shared by all child drops below. The
        // children are dropped in this order: attributes, then indices, then relationships.
        val objectDefinition = ObjectDefinition(
            objectName,
            "ignored",
            "ignored",
            null,
            null,
            false,
            null,
            false,
            null,
            true,
            false,
            false,
            false,
            null,
            null,
            null,
            null,
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            null
        )

        // A null list skips that kind of child, and an empty list drops nothing.
        if (item.attributes != null) {
            item.attributes?.forEach {
                // A new attribute installer is made for each attribute name, with an empty
                // ArrayList as its last argument. Only the attribute name in the definition comes
                // from the item.
                var ad = AttributeDefinitionInstaller(handle, driver, out, objectDefinition, ArrayList())
                ad.drop(
                    AttributeDefinition(
                        it,
                        null,
                        null,
                        null,
                        null,
                        false,
                        FixedAttrType("IGNORED"),
                        null,
                        null,
                        null,
                        false,
                        null,
                        null,
                        false,
                        null,
                        false
                    )
                )

            }
        }

        if (item.indices != null) {
            item.indices?.forEach {
                // IndexDefinitionInstaller.drop uses only definition.name, so an empty column list
                // is enough here. That drop marks index rows by name alone, without checking which
                // table they belong to.
                val ix = IndexDefinitionInstaller(handle, driver, out, objectDefinition)
                ix.drop(
                    IndexSimple(
                        it,
                        columns = emptyList()
                    )
                )
            }
        }

        if (item.relationships != null) {
            item.relationships?.forEach {
                val ri = RelationshipDefinitionInstaller(handle, driver, out, objectDefinition)
                ri.drop(
                    RelationshipDefinition(
                        it,
                        "ignored",
                        null,
                        "ignored",
                        false
                    )
                )
            }
        }

    }

    private fun removeApplicationChildRemoval(item: ApplicationChildRemoval) {
        // Only the application name comes from the item. The sigOptions list is the only child
        // kind handled for applications.
        var appDef = ApplicationDefinition(
            item.applicationName,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "",
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            null,
            false
        )

        if (item.sigOptions != null) {
            item.sigOptions?.forEach {
                var so = SigoptionDefinitionInstaller(handle, driver, out, appDef)
                so.drop(
                    ApplicationDefinition.SigoptionDefinition(
                        it,
                        "ignored",
                        true
                    )
                )
            }
        }
    }

    private fun removeMessageIdRemoval(item: MessageIdRemoval) {
        // This always throws, so any graveyard that contains a MessageIdRemoval stops at that
        // item.
        throw IllegalStateException("Removing by msgid is not supported because msgid's are not stable.")
    }

    private fun removePropertyRemoval(item: PropertyRemoval) {
        // Each property name is dropped separately, and the other three fields are fixed literals.
        for(propName in item.properties) {
            propertyInstaller.drop(PropertyDefinition(propName,
                                                      "ignore",
                                                      "ignore",
                                                      "ignore"))
        }

    }

    private fun removeMessageGroupKeyRemoval(item: MessageGroupKeyRemoval) {
        var messageDefinition: MessageDefinition
        for(messageKey in item.messageKeys) {
            // The message group and the key come from the item. One drop is issued per key in
            // messageKeys.
            messageDefinition = MessageDefinition(
                "ignore",
                item.messageGroup,
                messageKey,
                false,
                null,
                emptyList(),
                "ignore",
                null,
                null, 
                null,
                null,
                "ignore",
                null
            )

            messageInstaller.drop(messageDefinition)
        }
    }

    private fun removeLookupRemoval(item: LookupRemoval) {
        var lookupDef: LookupDefinition
        // Each lookup id gets its own definition and drop call.
        for(id in item.ids) {
            lookupDef = LookupDefinition(id, "ignored")
            lookupInstaller.drop(lookupDef)
        }
    }
}

/**
 * Reads the named resource through GraveyardRemover's class. By Class.getResource rules, a path
 * without a leading "/" is resolved relative to this package. A missing resource throws
 * IllegalStateException. JSON keys the Removal model does not declare are ignored instead of
 * failing the decode.
 */
fun loadGraveyard(graveyardFile: String): List<Removal> {
    val json = Json {
        ignoreUnknownKeys = true
    }

    val graveyardJson = GraveyardRemover::class.java.getResource(graveyardFile)?.readText()
        ?: throw IllegalStateException("Unable to find graveyard $graveyardFile")

    return json.decodeFromString<List<Removal>>(graveyardJson)
}
