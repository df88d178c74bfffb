/*
 * Signs a license by marking it version 2 and storing a hash from LicenseV2HashGenerator.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.util.hash.LicenseV2HashGenerator;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LicenseSigner {
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void signLicense(License license) throws Exception {
        // The version is set before hashing so that isValid later picks the version 2 generator
        // for this hash.
        license.setVersion(2);
        license.setHash(new LicenseV2HashGenerator().generateHash(license));
    }
}
