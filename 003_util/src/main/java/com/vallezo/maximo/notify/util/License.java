/*
 * Holds a product license as a JAXB-bound XML document. getLicense parses XML into an instance,
 * toString writes it back out, and the getter annotations fix the element names and namespace.
 * isValid first rejects a past expiry date. It then asks AbstractLicenseHashGenerator for the
 * generator that matches the version attribute, recomputes this license's digest and compares it
 * with the digest recovered from the stored hash. The result of the last isValid call is kept in
 * invalidReason, so getInvalidReason is only meaningful after isValid has run.
 */
package com.vallezo.maximo.notify.util;

import com.vallezo.maximo.notify.util.hash.AbstractLicenseHashGenerator;
import com.vallezo.maximo.notify.util.hash.LicenseHashGenerator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of child elements in the XML. version is not listed because it is
 * written as an attribute, and invalidReason and applicationList are marked transient.
 */
@XmlRootElement(name = "license", namespace = License.NAME_SPACE)
@XmlType(
    propOrder = {"userCount", "deviceCount", "expDate", "applications", "development", "licensee", "hash"},
    namespace = License.NAME_SPACE
)
public class License {
    public static final String NAME_SPACE = "http://www.vallezo.com/maximo/notify";


    // Null or whitespace-only input is rejected with a NullPointerException before any parsing. A
    // new JAXBContext is built on every call, and a JAXBException from malformed XML propagates to
    // the caller.
    public static License getLicense(String xml) throws JAXBException {
        if((xml == null) || (xml.trim().contentEquals(""))){
            throw new NullPointerException("Missing License");
        }
        JAXBContext jc = JAXBContext.newInstance(License.class);
        Unmarshaller unmarshaller = jc.createUnmarshaller();
        StringReader reader = new StringReader(xml);
        
        License license = (License)unmarshaller.unmarshal(reader);
        return license;
    }
    
    // These defaults are what a parsed license keeps for any element its XML omits. Counts start
    // at -1 and version at 1, so XML without a version attribute is checked as version 1.
    private List<String> applications = null;
    private int userCount = -1;
    private int deviceCount = -1;
    private Calendar expDate = null;
    private String development = null;
    private String hash = null;
    private String licensee = null;
    private int version = 1;
    // Set only by isValid: null after a digest match, otherwise the reason text. It is never
    // marshalled.
    private String invalidReason = null;

    public License() {
      super();
    }
    
    // Uses List.contains, so the match is exact and case-sensitive; it returns false when no
    // applications were set.
    public boolean isApplicationValid(String application) {
       return (this.applications != null && this.applications.contains(application));
    }
 
    /**
     * @return the applications
     */
    @XmlElementWrapper(name = "applications", namespace = License.NAME_SPACE)
    @XmlElement(name = "application", namespace = License.NAME_SPACE)
    public List<String> getApplications() {
        return this.applications;
    }

    public void setApplications(List<String> applications) {
        this.applications = applications;
    }

    // Creates the list on first use, so a license built in code needs no setApplications call;
    // duplicates are kept.
    public void addApplication(String application) {
       if(this.applications == null) {
          this.applications = new LinkedList<>();
       }
       this.applications.add(application);
   }

    /**
     * @return the userCount
     */
    @XmlElement(name = "usercount", namespace = License.NAME_SPACE)
    public int getUserCount() {
        return this.userCount;
    }

    /**
     * @param userCount the userCount to set
     */
    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }


    /**
     * @return the expDate
     */
    @XmlElement(name = "expires", namespace = License.NAME_SPACE)
    public Calendar getExpDate() {
        return this.expDate;
    }

    /**
     * @param expDate the expDate to set
     */
    public void setExpDate(final Calendar expDate) {
        this.expDate = expDate;
    }

    // Wraps the Date in a Calendar in the default time zone and locale. null clears the expiry,
    // which isValid treats as never expiring.
    public void setExpDate(final Date expDate) {
        if(expDate == null) {
            this.expDate = null;
        } else {
            final Calendar c = Calendar.getInstance();
            c.setTime(expDate);
            this.expDate = c;
        }
    }
    
    /**
     * @return the development
     */
    @XmlElement(name = "development", namespace = License.NAME_SPACE)
    public String getDevelopment() {
        return this.development;
    }

    // Only the text true, in any letter case, counts; null, false or any other text means not for
    // development.
    public boolean isForDevelopment() {
        return ((this.development != null) && (this.development.equalsIgnoreCase("true")));
    }

    /**
     * @param development the development to set
     */
    public void setDevelopment(String development) {
        this.development = development;
    }
    
    // Stores the flag as the text true or false, which is what isForDevelopment and the
    // development element read.
    public void setDevelopment(boolean development) {
        this.development = development ? "true" : "false";
    }
    /**
     * @return the hash
     */
    @XmlElement(name = "hash", namespace = License.NAME_SPACE)
    public String getHash() {
        return this.hash;
    }

    /**
     * @param hash the hash to set
     */
    public void setHash(String hash) {
        this.hash = hash;
    }
    
    public boolean isValid() {
        // Expiry is checked first against the current time, so an expired license fails with that
        // reason and no key or digest work is done.
        if (this.expDate != null && (this.expDate.before(Calendar.getInstance()))) {
            this.invalidReason = "License expired";
            return false;
        }
        boolean rc = false;
        try {
            // The generator is chosen by getVersion, so an unsupported version throws
            // IllegalStateException here and lands in the catch block with that message as the
            // reason.
            LicenseHashGenerator hashGenerator = AbstractLicenseHashGenerator.newLicenseHashGenerator(this);
            byte[] calculatedDigest = hashGenerator.generateDigest(this);
            // Recovers the signed digest from the Base64 hash using the embedded public key. Both
            // arrays must match byte for byte, for example 20 bytes each for version 1.
            byte[] decryptedDigest = hashGenerator.decryptHash(getHash());
            rc = Arrays.equals(calculatedDigest, decryptedDigest);
            this.invalidReason = rc ? null : "License digest does not match";
        } catch (Exception ex) {
            // Any exception, whether from crypto, a missing hash or a bad version, is reported as
            // not valid rather than thrown, with its message as the reason.
            this.invalidReason = ex.getMessage();
            rc = false;
        }
        return rc;
    }

    /**
     * @return why the last {@link #isValid()} found the license not valid, or null
     */
    @XmlTransient
    public String getInvalidReason() {
        return this.invalidReason;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        try {
            // Builds a fresh JAXBContext on each call and wraps JAXBException in RuntimeException,
            // so toString itself can throw. The output is indented XML that includes the hash.
            JAXBContext jc = JAXBContext.newInstance(License.class);
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty ( Marshaller.JAXB_FORMATTED_OUTPUT, true );
            StringWriter writer = new StringWriter();
            marshaller.marshal(this, writer);
            return writer.toString();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    @XmlElement(name = "licensee", namespace = License.NAME_SPACE)
    public String getLicensee() {
        return this.licensee;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    @XmlTransient
    public String getApplicationList() {
      // Quotes each application and joins them with commas. null or an empty list gives an empty
      // string, [a] gives 'a', and [a, b, c] gives 'a','b','c'.
      if(this.applications == null || this.applications.size() == 0) {
         return "";
      }
      if(this.applications.size() == 1) {
          return "'" + this.applications.get(0) + "'";
       }
      
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for(String s: this.applications) {
         // The counter only decides whether a leading comma is needed before the quoted name.
         if(i == 0) {
            sb.append("'").append(s).append("'");
          } else {
            sb.append(",'").append(s).append("'");
         }
         i++;
       }
      return sb.toString();
   }
    
    @XmlElement(name = "devicecount", namespace = License.NAME_SPACE)
    public int getDeviceCount() {
       return this.deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
       this.deviceCount = deviceCount;
   }
    
    // Written as an attribute of the root element rather than as a child. It decides which
    // generator isValid uses, and only 1 and 2 are accepted.
    @XmlAttribute(name = "version")
    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
}

}
