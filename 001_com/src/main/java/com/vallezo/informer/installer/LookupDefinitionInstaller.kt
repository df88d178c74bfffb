/*
 * Keeps lookup definitions inside one XML document stored in MAXPRESENTATION for app LOOKUPS.
 * Installing and dropping both load that document and remove any table element with the
 * definition's id. An install then appends the definition's own XML as a new child of the root.
 * The whole document is then pretty-printed and written back. Because recordExists returns false,
 * each install is treated as new, and any replacement happens inside the XML rather than through a
 * database update.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.LookupDefinition
import java.io.PrintStream
import java.io.StringReader
import java.io.StringWriter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.kotlin.mapTo
import org.jdom.Content
import org.jdom.Document
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import org.jdom.xpath.XPath

class LookupDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
) : BaseDefinitionInstaller<LookupDefinition>(
    handle, driver, out
) {
    override fun validate(definition: LookupDefinition) {
        // The check is case-sensitive and runs on the raw text, so leading whitespace or "<TABLE
        // id=" fails. Failures are collected in validationErrors rather than thrown.
        if (!definition.lookup.startsWith("<table id=", false))
            validationErrors.add("Lookup ${definition.id}: The lookup must start with <table id=")
    }

    override fun recordExists(definition: LookupDefinition): Boolean {
        return false
    }

    override fun updateDefinition(definition: LookupDefinition) {
        throw IllegalStateException("Should not be called.")
    }

    override fun installDefinition(definition: LookupDefinition) {
        out.println("Installing lookup ${definition.id}.")

        updateOrDrop(definition, true)
    }

    override fun drop(definition: LookupDefinition) {
        out.println("Removing lookup ${definition.id}.")

        updateOrDrop(definition, false)
    }

    /**
     * With addIt true the table is replaced or appended; with false it is only removed. Example:
     * with tables A and B stored, installing A removes A and appends the new A after B.
     */
    private fun updateOrDrop(definition: LookupDefinition, addIt: Boolean) {
        // one() requires exactly one LOOKUPS row to exist.
        val lookups = handle.createQuery("""
            select presentation from maxpresentation where app = 'LOOKUPS'
        """.trimIndent())
            .mapTo<String>()
            .one()

        val builder = SAXBuilder()
        // External entities are not resolved.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false)
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        val doc: Document = builder.build(StringReader(lookups))
        // Only the first match is taken, and it is then removed from the root element's content.
        val node: Content? = XPath.selectSingleNode(doc, """//table[@id='${definition.id}']""") as Content?
        if (node != null) {
            doc.rootElement.removeContent(node)
        }

        if (addIt) {
            // The definition is parsed as its own document, and its root must be detached before
            // JDOM lets it join another document.
            val newLookup: Document = builder.build(StringReader(definition.lookup))
            doc.rootElement.addContent(newLookup.rootElement.detach()) // The new lookup is appended at the end.
        }

        val sw = StringWriter()
        // The whole stored presentation is rewritten with pretty formatting, so whitespace in
        // untouched tables can change too.
        val format = Format.getPrettyFormat()
        val xo = XMLOutputter(format)
        xo.output(doc, sw)

        handle.createUpdate("""
            update maxpresentation set presentation = :presentation where app = 'LOOKUPS'
        """.trimIndent())
            .bind("presentation", sw.toString())
            .execute()
    }

    override fun deserializeJson(json: Json, definitionJson: String): LookupDefinition =
        json.decodeFromString(definitionJson)

    fun loadDefinitionList(definitionFile: String): List<LookupDefinition>{
        // Lenient parsing also accepts unquoted keys and string values.
        val json = Json(from = Json) {
            isLenient = true
        }
        // Class.getResource resolves a name without a leading slash relative to this class's
        // package. A missing resource raises IllegalStateException instead of returning an empty
        // list.
        val definitionStream = LookupDefinitionInstaller::class.java.getResource(definitionFile) ?: throw IllegalStateException("Unable to find LookupDefinition list ${definitionFile}")
        return json.decodeFromString(definitionStream.readText())
    }

}
