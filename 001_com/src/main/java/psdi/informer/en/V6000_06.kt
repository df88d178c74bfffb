/*
 * Installs a NOTIFY license when an /informer.lic resource is on the classpath, and otherwise only
 * prints that none was found; it runs on every upgrade, with no version check.
 */
package psdi.informer.en

import com.vallezo.informer.installer.LicenseInstaller
import com.vallezo.informer.installer.model.LicenseDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_06: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream): super(con, params, ps)

    override fun process() {

        checkForLicense()
    }

    private
    fun checkForLicense() {

        // The ?. operator leaves license null when the resource is missing; when it is present,
        // the whole resource is read as text and the reader is closed after readText.
        val license = javaClass.getResourceAsStream("/informer.lic")?.let {
            it.bufferedReader().use {
                it.readText()
            }
        }

        if (license == null) {

            out.println("/informer.lic not found.  Not installing a license.")

        }
        else {
            out.println("/informer.lic found.  Installing a license.")

            jdbi.useHandle<Exception> {

                // The license text is passed unchanged, under the fixed application name NOTIFY.
                val installer = LicenseInstaller(it, driver, out)

                installer.install(
                    LicenseDefinition(
                        application = "NOTIFY",
                        license = license
                    )
                )

            }
        }

    }

}
