/*
 * Contract for signing a license, computing its digest and recovering a signed digest.
 */
package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;

public interface LicenseHashGenerator {
    String generateHash(License license);
    byte[] generateDigest(License license);
    byte[] decryptHash(String hash);
}
