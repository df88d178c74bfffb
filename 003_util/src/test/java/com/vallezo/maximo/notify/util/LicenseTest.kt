/*
 * Checks that License.getLicense reads every field from the XML and that isValid reports the right
 * reason for an expired, an unsigned and an unsupported license. It also signs a license with a
 * freshly generated key through LicenseSigner. The signature must decrypt, under the matching
 * public key, to the LicenseV2HashGenerator digest. The signing-key system property is set only
 * inside that test and cleared in finally.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.hash.AbstractLicenseHashGenerator
import com.vallezo.maximo.notify.util.hash.LicenseV2HashGenerator
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Calendar
import javax.crypto.Cipher
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicenseTest {
    /**
     * Builds a license document in which only the version, the expiry and the hash vary. The
     * default hash is not a signature over this content.
     */
    private fun xml(version: Int = 1, expires: String = "2999-12-31T00:00:00Z", hash: String = "bm90IGEgaGFzaA==") = """
        <license xmlns="http://www.vallezo.com/maximo/notify" version="$version">
          <usercount>25</usercount><devicecount>5</devicecount><expires>$expires</expires>
          <applications><application>WOTRACK</application><application>SR</application></applications>
          <development>false</development><licensee>ACME</licensee><hash>$hash</hash>
        </license>""".trimIndent()

    @Test
    fun `getLicense parses a license XML`() {
        val license = License.getLicense(xml())
        assertEquals(listOf("WOTRACK", "SR"), license.applications)
        assertEquals(25, license.userCount)
        assertEquals(5, license.deviceCount)
        assertEquals(2999, license.expDate.get(Calendar.YEAR))
        assertEquals("ACME", license.licensee)
    }

    @Test
    fun `isValid is false with the reason`() {
        // This license also has a hash that does not match, yet the reason given is expiry, so
        // expiry is checked before the digest.
        val expired = License.getLicense(xml(expires = "2000-01-01T00:00:00Z"))
        assertFalse(expired.isValid)
        assertEquals("License expired", expired.invalidReason)

        val randomHash = License.getLicense(xml())
        assertFalse(randomHash.isValid)
        assertEquals("License digest does not match", randomHash.invalidReason)

        // Version 3 is reported as unsupported rather than as a digest mismatch, so the version is
        // checked before the digest.
        val unsupported = License.getLicense(xml(version = 3))
        assertFalse(unsupported.isValid)
        assertEquals("3 license version is unsupported.", unsupported.invalidReason)
    }

    @Test
    fun `signLicense signs with the key INFORMER_SIGNING_KEY names`(@TempDir dir: File) {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        // Writes the private key's encoded bytes in Base64 to the file that the system property
        // then names.
        val keyFile = File(dir, "signing.key").apply { writeText(Base64.getEncoder().encodeToString(keys.private.encoded)) }
        System.setProperty(AbstractLicenseHashGenerator.PROP_INFORMER_SIGNING_KEY, keyFile.path)
        try {
            val license = License.getLicense(xml())
            LicenseSigner.signLicense(license)
            // Signing sets the license version to 2, which selects the SHA-256 digest checked
            // below.
            assertEquals(2, license.version)
            assertNotNull(license.hash)

            val generator = LicenseV2HashGenerator()
            val digest = generator.generateDigest(license)
            val decrypted = Cipher.getInstance("RSA", "BC").apply { init(Cipher.DECRYPT_MODE, keys.public) }
                .doFinal(Base64.getDecoder().decode(license.hash))
            // The decrypted block can hold more than the digest, so only its last digest.size
            // bytes are compared.
            assertArrayEquals(digest, decrypted.copyOfRange(decrypted.size - digest.size, decrypted.size))

            license.deviceCount = 6
            // A different device count gives a different digest, which shows the count is covered
            // by the digest.
            assertFalse(digest.contentEquals(generator.generateDigest(license)))

            // Putting the count back to 5 restores the signed digest, yet isValid is still false
            // because the signature is checked against the built-in key.
            license.deviceCount = 5
            assertFalse(license.isValid, "the built-in key refuses a license signed with another key")
            assertNotNull(license.invalidReason)
        } finally {
            System.clearProperty(AbstractLicenseHashGenerator.PROP_INFORMER_SIGNING_KEY)
        }
    }
}
