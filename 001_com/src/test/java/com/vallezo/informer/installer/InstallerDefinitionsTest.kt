/*
 * Decodes the graveyard and manifest JSON resources into the sealed model types and checks that
 * each entry lands on the expected subclass with the expected fields. It also runs
 * ManifestInstaller.validate and checks the collected errors. All tests share one instance, so
 * they share one handle, driver and output stream, and the handle is closed once after the last
 * test.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.OracleDriver
import com.vallezo.informer.installer.model.AlphanumericAttrType
import com.vallezo.informer.installer.model.ApplicationChildRemoval
import com.vallezo.informer.installer.model.ClobAttrType
import com.vallezo.informer.installer.model.DecimalAttrType
import com.vallezo.informer.installer.model.FixedAttrType
import com.vallezo.informer.installer.model.ForeignAttrType
import com.vallezo.informer.installer.model.IndexDetailed
import com.vallezo.informer.installer.model.IndexSimple
import com.vallezo.informer.installer.model.LookupRemoval
import com.vallezo.informer.installer.model.MessageGroupKeyRemoval
import com.vallezo.informer.installer.model.MessageIdRemoval
import com.vallezo.informer.installer.model.ObjectChildRemoval
import com.vallezo.informer.installer.model.ObjectRemoval
import com.vallezo.informer.installer.model.PropertyRemoval
import com.vallezo.informer.installer.model.SearchType
import java.io.PrintStream
import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.Jdbi
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The rules the installers rest on, without a Maximo database: the handle is an empty in-memory H2
 * one that no test reaches.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstallerDefinitionsTest {

    /**
     * Opening the handle in the initializer holds one H2 connection for the class's lifetime, and
     * the per-class lifecycle means it is opened once.
     */
    private val handle: Handle = Jdbi.create("jdbc:h2:mem:installer").open()
    private val driver = OracleDriver("MAXIMO")
    /**
     * Every installer built here writes to the console through this same stream.
     */
    private val out = PrintStream(System.out)

    @AfterAll
    fun close() = handle.close()

    @Test
    fun `the graveyard decodes each removal kind and a message id removal is refused`() {
        val graveyard = loadGraveyard("/installer/graveyard.json")

        // The expected list follows the order of the entries in the resource, so each position
        // checks that its "type" discriminator chose the right subclass.
        assertEquals(
            listOf(ObjectRemoval::class, ObjectChildRemoval::class, ApplicationChildRemoval::class,
                MessageIdRemoval::class, MessageGroupKeyRemoval::class, PropertyRemoval::class, LookupRemoval::class),
            graveyard.map { it::class })
        assertEquals(listOf("ISCOMMANDHISTORY_NDX1"), (graveyard[1] as ObjectChildRemoval).indices)
        // The attributes key is absent for this entry, and the assertion expects null rather than
        // an empty list.
        assertEquals(null, (graveyard[1] as ObjectChildRemoval).attributes)
        assertEquals(listOf("OLDOPTION"), (graveyard[2] as ApplicationChildRemoval).sigOptions)

        // Entry 3 is the MessageIdRemoval; remove must throw IllegalStateException with this exact
        // text.
        val e = assertThrows(IllegalStateException::class.java) { GraveyardRemover(handle, driver, out).remove(graveyard[3]) }
        assertEquals("Removing by msgid is not supported because msgid's are not stable.", e.message)
    }

    @Test
    fun `a manifest decodes each attribute data type and each index kind`() {
        // The manifest's objects list is nullable, and single() fails unless it holds exactly one
        // object.
        val objectDefinition = loadManifest("/installer/manifest.json").objects!!.single()

        assertEquals(
            listOf(AlphanumericAttrType::class, ClobAttrType::class, DecimalAttrType::class, FixedAttrType::class, ForeignAttrType::class),
            objectDefinition.attributes.map { it.dataType::class })
        assertEquals(SearchType.NONE, (objectDefinition.attributes[0].dataType as AlphanumericAttrType).searchType)
        assertEquals(SearchType.TEXT, (objectDefinition.attributes[1].dataType as ClobAttrType).searchType)
        // Compared by value with a new ForeignAttrType built from the object and column names.
        assertEquals(ForeignAttrType("maxuser", "USERID"), objectDefinition.attributes[4].dataType)
        // The resource does not set isPersistent here, so this is the true default of
        // AttributeDefinition.
        assertEquals(true, objectDefinition.attributes[4].isPersistent)

        // Only the name and columns are given, so the other index flags must match IndexSimple's
        // defaults.
        assertEquals(IndexSimple("ISTEST_NDX1", columns = listOf("NAME")), objectDefinition.indices[0])
        val detailed = objectDefinition.indices[1] as IndexDetailed
        assertEquals(true, detailed.enforceUniqueness)
        assertEquals(false, detailed.columns.single().isAscending)
    }

    @Test
    fun `validate collects the upper-case errors of the child installers`() {
        val installer = ManifestInstaller(handle, driver, out)

        // Validation does not throw; it appends one message per rule broken to validationErrors.
        installer.validate(loadManifest("/installer/manifest.json"))

        // The order is service, then attribute, then index column, and the texts must match
        // exactly.
        assertEquals(
            listOf(
                "Service istest: The name must be uppercase.",
                "Attribute ISTEST.USERID: The same as object maxuser must be uppercase.",
                "Column created in index ISTEST_NDX2 must be uppercase."
            ),
            installer.validationErrors
        )
    }
}
