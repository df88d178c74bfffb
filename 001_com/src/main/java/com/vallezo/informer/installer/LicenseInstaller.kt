/*
 * Writes license definitions into the ISLICENSE table through a JDBI handle and the shared driver,
 * and prints a line to the output stream before each write. The drop, update and existence check
 * find rows by APPLICATION. Only the insert assigns LICENSEID and UPDATEDATE.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.LicenseDefinition
import java.io.PrintStream
import java.util.Date
import org.jdbi.v3.core.Handle

class LicenseInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
) : BaseDefinitionInstaller<LicenseDefinition>(handle, driver, out) {

    override fun drop(definition: LicenseDefinition) {
        out.println("Dropping license definition for ${definition.application}.")
        // Removes every row with that application, so all duplicates on APPLICATION go together.
        handle.createUpdate("DELETE FROM ISLICENSE WHERE APPLICATION = :application")
            .bind("application", definition.application)
            .execute();
    }

    override fun validate(definition: LicenseDefinition) {
    }

    override fun updateDefinition(definition: LicenseDefinition) {
        out.println("Updating license definition for ${definition.application}.")
        // Only LICENSE changes, so LICENSEID and UPDATEDATE keep the values written when the row
        // was inserted.
        handle.createUpdate("UPDATE ISLICENSE SET LICENSE = :license WHERE APPLICATION = :application")
            .bind("license", definition.license)
            .bind("application", definition.application)
            .execute();
    }

    override fun installDefinition(definition: LicenseDefinition) {
        out.println("Installing license definition for ${definition.application}.")
        // The new LICENSEID comes from driver.nextSequence for ISLICENSE.LICENSEID, and UPDATEDATE
        // is the current time when the statement is built.
        handle.createUpdate("INSERT INTO ISLICENSE (LICENSEID, APPLICATION, LICENSE, UPDATEDATE) \n" +
            "        VALUES (:licenseid, :application, :license, :updatedate)")
            .bind("licenseid", driver.nextSequence(handle, "ISLICENSE", "LICENSEID"))
            .bind("application", definition.application)
            .bind("license", definition.license)
            .bind("updatedate", Date())
            .execute();
    }

    override fun recordExists(definition: LicenseDefinition): Boolean {
        // A row counts as existing if its APPLICATION value matches, whatever its license content
        // is.
        return driver.recordExists(handle, "ISLICENSE", Pair("APPLICATION", definition.application))
    }

}
