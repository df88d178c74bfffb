/*
 * Version 1 license hashing. The license is copied into LicenseV1, a reduced JAXB view that is
 * marshalled as indented XML and hashed with SHA-1 from the BC provider. LicenseV1 has no device
 * count or version, so neither field is covered by a version 1 signature.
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

public class LicenseV1HashGenerator extends AbstractLicenseHashGenerator {
    /**
     * Element names, namespace and order must stay exactly as they are, because any change alters
     * the XML bytes and breaks every existing version 1 hash.
     */
    @XmlRootElement(name = "license", namespace = License.NAME_SPACE)
    @XmlType(
        propOrder = {"userCount", "expDate", "applications", "development", "licensee", "hash"},
        namespace = License.NAME_SPACE
    )
    private static class LicenseV1 {
        @XmlElementWrapper(name = "applications", namespace = License.NAME_SPACE)
        @XmlElement(name = "application", namespace = License.NAME_SPACE)
        public List<String> applications = null;
        @XmlElement(name = "usercount", namespace = License.NAME_SPACE)
        public int userCount = -1;
        @XmlElement(name = "expires", namespace = License.NAME_SPACE)
        public Calendar expDate = null;
        @XmlElement(name = "development", namespace = License.NAME_SPACE)
        public String development = null;
        @XmlElement(name = "hash", namespace = License.NAME_SPACE)
        public String hash = null;
        @XmlElement(name = "licensee", namespace = License.NAME_SPACE)
        public String licensee = null;

        // JAXB requires a no-argument constructor.
        public LicenseV1() {}

        // hash is never copied, so it stays null; as a null element it is left out of the XML and
        // therefore out of the digest.
        public LicenseV1(License license) {
            this.applications = license.getApplications();
            this.userCount = license.getUserCount();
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
                JAXBContext jc = JAXBContext.newInstance(LicenseV1.class);
                Marshaller marshaller = jc.createMarshaller();
                marshaller.setProperty ( Marshaller.JAXB_FORMATTED_OUTPUT, true );
                StringWriter writer = new StringWriter();
                marshaller.marshal(this, writer);
                return writer.toString();
            } catch (JAXBException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public LicenseV1HashGenerator() {
        // 20 is the SHA-1 digest size in bytes, which is the tail length decryptHash keeps.
        super(20);
    }

    @Override
    protected MessageDigest newMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
        return MessageDigest.getInstance("SHA1", "BC");
    }

    @Override
    protected byte[] generateDigest(MessageDigest digest, License license) {
        final LicenseV1 v1 = new LicenseV1(license);
        // getBytes uses the platform default charset, so non-ASCII values such as a licensee name
        // can hash differently on different platforms.
        return digest.digest(v1.toString().getBytes());
    }
}
