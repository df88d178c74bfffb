/*
 * Builds the digest for a version 2 license: it copies the license's fields into a JAXB-annotated
 * holder, marshals that to formatted XML, and hashes the bytes with SHA-256 from the BC provider.
 * The XML text is exactly what gets hashed. Changing the element names, the namespace, the
 * property order or the formatting therefore changes every digest, and licenses signed before the
 * change would no longer match.
 */
package com.vallezo.maximo.notify.util.hash;

import com.vallezo.maximo.notify.util.License;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Version 2 license digest: like version 1, but over SHA-256 and with the device count.
 * The hash itself is never part of the digest.
 */
public class LicenseV2HashGenerator extends AbstractLicenseHashGenerator {
    /**
     * propOrder fixes the element order, so the same field values always marshal to the same
     * bytes.
     */
    @XmlRootElement(name = "license", namespace = License.NAME_SPACE)
    @XmlType(
        propOrder = {"userCount", "deviceCount", "expDate", "applications", "development", "licensee"},
        namespace = License.NAME_SPACE
    )
    private static class LicenseV2 {
        // Each application becomes an "application" element inside one "applications" wrapper.
        @XmlElementWrapper(name = "applications", namespace = License.NAME_SPACE)
        @XmlElement(name = "application", namespace = License.NAME_SPACE)
        public List<String> applications = null;
        // The -1 defaults apply only when JAXB builds an instance through the no-argument
        // constructor.
        @XmlElement(name = "usercount", namespace = License.NAME_SPACE)
        public int userCount = -1;
        @XmlElement(name = "devicecount", namespace = License.NAME_SPACE)
        public int deviceCount = -1;
        @XmlElement(name = "expires", namespace = License.NAME_SPACE)
        public Calendar expDate = null;
        @XmlElement(name = "development", namespace = License.NAME_SPACE)
        public String development = null;
        @XmlElement(name = "licensee", namespace = License.NAME_SPACE)
        public String licensee = null;

        // JAXB needs a no-argument constructor to create the class.
        public LicenseV2() {}

        // Copies the six fields the digest covers.
        public LicenseV2(License license) {
            this.applications = license.getApplications();
            this.userCount = license.getUserCount();
            this.deviceCount = license.getDeviceCount();
            this.expDate = license.getExpDate();
            this.development = license.getDevelopment();
            this.licensee = license.getLicensee();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            try {
                // A new JAXBContext is created on every call.
                JAXBContext jc = JAXBContext.newInstance(LicenseV2.class);
                Marshaller marshaller = jc.createMarshaller();
                // With formatted output on, line breaks and indentation become part of the hashed
                // text.
                marshaller.setProperty ( Marshaller.JAXB_FORMATTED_OUTPUT, true );
                StringWriter writer = new StringWriter();
                marshaller.marshal(this, writer);
                return writer.toString();
            } catch (JAXBException e) {
                // Turns the checked JAXBException into an unchecked exception, so generateDigest
                // needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    public LicenseV2HashGenerator() {
        super(32);
    }

    @Override
    protected MessageDigest newMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
        // Throws NoSuchProviderException unless a provider named "BC" is registered.
        return MessageDigest.getInstance("SHA-256", "BC");
    }

    @Override
    protected byte[] generateDigest(MessageDigest digest, License license) {
        final LicenseV2 v2 = new LicenseV2(license);
        return digest.digest(v2.toString().getBytes());
    }
}
