/*
 * Checks SemanticVersion.parse, its field split, its toString round trip, its ordering rules and
 * which strings it rejects with ParseException.
 */
package com.vallezo.informer.installer

import java.text.ParseException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SemanticVersionTest {

    @Test
    fun `parses every part of a version`() {
        val v = SemanticVersion.parse("6.10.2-rc.1+build.5")
        assertEquals(listOf(6, 10, 2), listOf(v.major, v.minor, v.patch))
        assertEquals("rc.1", v.preRelease)
        assertEquals("build.5", v.metaData)
        assertEquals("6.10.2-rc.1+build.5", v.toString())
    }

    @Test
    fun `orders by number, a pre-release before its release, ignoring metadata`() {
        val v = SemanticVersion.parse("6.1.0")
        assertTrue(v > SemanticVersion.parse("6.0.9"))
        assertTrue(v < SemanticVersion.parse("6.1.1"))
        assertTrue(v > SemanticVersion.parse("6.1.0-beta"))
        assertTrue(SemanticVersion.parse("6.1.0-alpha") < SemanticVersion.parse("6.1.0-beta"))
        // Numeric identifiers compare as numbers, so 2 is below 10 even though "rc.10" sorts
        // before "rc.2" as text.
        assertTrue(SemanticVersion.parse("6.1.0-rc.2") < SemanticVersion.parse("6.1.0-rc.10"))
        // When all shared identifiers are equal, the shorter pre-release sorts first.
        assertTrue(SemanticVersion.parse("6.1.0-rc") < SemanticVersion.parse("6.1.0-rc.1"))
        // Build metadata plays no part in ordering, so versions that differ only after "+" compare
        // as 0.
        assertEquals(0, v.compareTo(SemanticVersion.parse("6.1.0+a")))
        assertEquals(0, SemanticVersion.parse("6.1.0+a").compareTo(SemanticVersion.parse("6.1.0+b")))
    }

    @Test
    fun `a string that is not a semantic version raises ParseException`() {
        // These fail because of a missing patch, a leading zero, an empty pre-release after "-",
        // and a prefix letter.
        listOf("6.1", "06.1.0", "6.1.0-", "v6.1.0").forEach {
            assertThrows(ParseException::class.java) { SemanticVersion.parse(it) }
        }
    }
}
