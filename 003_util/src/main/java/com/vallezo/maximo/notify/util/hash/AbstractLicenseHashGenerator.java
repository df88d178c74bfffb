/*
 * Turns a license into a signed hash and back. generateHash digests the license, encrypts the
 * digest with an RSA private key and Base64-encodes it. decryptHash Base64-decodes a hash,
 * decrypts it with the embedded public key and keeps the trailing digest bytes. Subclasses supply
 * the message digest and decide which parts of the license it covers, and newLicenseHashGenerator
 * maps a license version to a subclass. Checked crypto exceptions are rethrown as
 * RuntimeException.
 */
package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;
import com.vallezo.maximo.notify.util.LicenseSigner;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class AbstractLicenseHashGenerator implements LicenseHashGenerator {
    /**
     * Base64 X.509 public key used by decryptHash. It must pair with the private key that
     * generateHash uses, or no hash will verify.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNTShMlIyZMK+dWgYM/N5qE+4V7fvr/HeYT1YCq1gX0HaGjhTdGMMvZRNi9MFj3lapSNgRbTTpkpVpOvjsOIQizhCY76FyJ80OdKI3YSpVA4DvOOdibDJvCaCwUzzilULkFGxAZNaAEjakq5en4LeQvb8NVLwX74cwtm1uma82GwIDAQAB";
    /**
     * Looked up first as a system property, then as an environment variable; either one gives the
     * path of a file holding a Base64 PKCS#8 private key.
     */
    public static final String PROP_INFORMER_SIGNING_KEY = "INFORMER_SIGNING_KEY";
    public static final String PRIVATE_KEY_FILE = "/com/vallezo/maximo/notify/util/license.key";
    /**
     * Number of trailing bytes that decryptHash keeps. It must equal the subclass's digest size,
     * for example 20 for SHA-1 in LicenseV1HashGenerator.
     */
    private final int digestLength;

    static {
        // Registration is needed because the key factory and cipher here are requested by the
        // provider name BC. Adding the provider when it is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    public AbstractLicenseHashGenerator(int digestLength) {
        this.digestLength = digestLength;
    }

    @Override
    public String generateHash(License license) {
        try {
            final MessageDigest msgDigest = newMessageDigest();
            final byte[] digest = generateDigest(msgDigest, license);
            // The private key is loaded from a file or the classpath on every call, so signing
            // fails when no key is available.
            final Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, newPrivateKey(newKeyFactory(), newPrivateKeySpec()));
            final byte[] enc = cipher.doFinal(digest);
            return encodeBase64String(enc);
        } catch (NoSuchAlgorithmException |
                 NoSuchProviderException |
                 InvalidKeySpecException |
                 NoSuchPaddingException |
                 InvalidKeyException |
                 IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] generateDigest(License license) {
        try {
            return generateDigest(newMessageDigest(), license);
        } catch (NoSuchAlgorithmException |
                 NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decryptHash(String hash) {
        try {
            final Cipher cipher = newCipher(Cipher.DECRYPT_MODE, newPublicKey(newKeyFactory(), newPublicKeySpec()));
            final byte[] decryptedHash = cipher.doFinal(decodeBase64(hash));
            // Keeps only the last getDigestLength() bytes so the result lines up with
            // generateDigest for Arrays.equals in License.isValid. A decrypted block shorter than
            // that makes the start index negative, and copyOfRange then throws.
            return Arrays.copyOfRange(decryptedHash, decryptedHash.length - getDigestLength(), decryptedHash.length);
        } catch (NoSuchAlgorithmException |
                 NoSuchProviderException |
                 InvalidKeySpecException |
                 NoSuchPaddingException |
                 InvalidKeyException |
                 IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    protected KeyFactory newKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    	return KeyFactory.getInstance("RSA", "BC");
    }

    protected EncodedKeySpec newPrivateKeySpec() {
        try {
            URL keyUrl = null;

            // Lookup order is the system property, then the environment variable, both naming a
            // file path, then the classpath resource. The first source present wins even if its
            // file does not exist, and reading it then fails with an IOException.
            if (System.getProperties().containsKey(PROP_INFORMER_SIGNING_KEY)) {
                keyUrl = new File(System.getProperty(PROP_INFORMER_SIGNING_KEY)).toURI().toURL();
            } else if (System.getenv().containsKey(PROP_INFORMER_SIGNING_KEY)) {
                keyUrl = new File(System.getenv(PROP_INFORMER_SIGNING_KEY)).toURI().toURL();
            } else {
                keyUrl = LicenseSigner.class.getResource(PRIVATE_KEY_FILE);
            }

            // Only the classpath lookup can yield null, which turns a missing resource into a
            // NullPointerException with this message.
            Objects.requireNonNull(keyUrl, "Unable to find license.key file");
            // The whole file is read as Base64 text and decoded into PKCS#8 key bytes.
            return new PKCS8EncodedKeySpec(decodeBase64(IOUtils.toString(keyUrl)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected EncodedKeySpec newPublicKeySpec() {
        return new X509EncodedKeySpec(decodeBase64(PUBLIC_KEY));
    }

    protected PrivateKey newPrivateKey(KeyFactory keyFactory, EncodedKeySpec privateKeySpec) throws InvalidKeySpecException {
        return keyFactory.generatePrivate(privateKeySpec);
    }

    protected PublicKey newPublicKey(KeyFactory keyFactory, EncodedKeySpec publicKeySpec) throws InvalidKeySpecException {
        return keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * A new cipher is initialised for the given mode on each call, using RSA from the BC provider
     * with no explicit mode or padding.
     */
    protected Cipher newCipher(int mode, Key key) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
    	final Cipher rc = Cipher.getInstance("RSA", "BC");
        rc.init(mode, key);
        return rc;
    }

    protected int getDigestLength() {
        return this.digestLength;
    }

    protected abstract MessageDigest newMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException;
    protected abstract byte[] generateDigest(MessageDigest digest, License license);

    /**
     * Chooses the generator from the license version: 1 gives the SHA-1 variant, 2 the version 2
     * variant, and any other value throws IllegalStateException.
     */
    public static LicenseHashGenerator newLicenseHashGenerator(License license) {
        final LicenseHashGenerator rc;
        switch (license.getVersion()) {
            case 1:
                rc = new LicenseV1HashGenerator();
                break;
            case 2:
                rc = new LicenseV2HashGenerator();
                break;
            default:
                throw new IllegalStateException(license.getVersion()+" license version is unsupported.");
        }
        return rc;
    }

    protected byte[] decodeBase64(String base64String) {
        // A null input returns null instead of throwing, so a missing hash reaches the cipher as
        // null.
        return base64String == null ? null : Base64.decodeBase64(base64String.getBytes(StandardCharsets.UTF_8));
    }

    protected String encodeBase64String(byte[] binaryData) {
        final byte[] encodedBytes = Base64.encodeBase64(binaryData);
        return encodedBytes == null ? null : new String(encodedBytes);
    }
}
