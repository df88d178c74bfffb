/*
 * Upgrade step that installs the invalidLicenseReason message and, when a stored NOTIFY license
 * exists but fails validation, deactivates every notification profile.
 */
package psdi.informer.en

import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.model.MessageDefinition
import com.vallezo.maximo.notify.util.License

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6300_04(
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {
    override fun process() {
        // install messages
        jdbi.useHandle<Exception> { handle ->
            val messageDefinition = MessageDefinition(
                "BMXZZ????E",
                "informer",
                "invalidLicenseReason",
                false,
                MessageDefinition.DisplayMethod.MSGBOX,
                listOf("OK"),
                "The license entered is not valid. {0}"
            )

            MessageDefinitionInstaller(handle, driver, out).install(messageDefinition)

            // if the license is not valid, deactivate all notification profiles
            if (driver.tableExists(handle, "ISLICENSE")) {
                // findOne returns an empty Optional when no NOTIFY row exists, and Jdbi throws
                // IllegalStateException if more than one row matches.
                val licenseText = handle.createQuery(
                    """SELECT LICENSE FROM ISLICENSE WHERE APPLICATION = 'NOTIFY'"""
                ).mapTo(String::class.java).findOne()

                if (licenseText.isPresent) {
                    val license = License.getLicense(licenseText.get())
                    if (!license.isValid) {
                        out.println(
                            "**** The license is invalid, all profiles will be deactivated.  " +
                                    license.invalidReason
                        )
                        // Sets ACTIVE to 0 on every ISNOTIFY row with no filter, then commits the
                        // update.
                        handle.createUpdate("UPDATE ISNOTIFY SET ACTIVE=0").execute()
                        handle.commit()
                    }
                }
            }
        }
    }
}
