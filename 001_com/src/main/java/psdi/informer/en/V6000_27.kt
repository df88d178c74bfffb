/*
 * Installs one communication template whose id comes from a deploy template property, skipping the
 * install when a COMMTEMPLATE row with that TEMPLATEID already exists. The id lookup, the
 * existence check, the sender lookup and the install all run on one handle. The subject and body
 * contain :notify.description and :applinkurl tokens, which are stored exactly as written.
 */
package psdi.informer.en

import com.vallezo.informer.installer.CommTemplateDefinitionInstaller
import com.vallezo.informer.installer.model.CommTemplateDefinition
import java.io.PrintStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.sql.Connection
import java.util.HashMap
import org.jdbi.v3.core.Handle

class V6000_27(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        out.println("Installing Communication Template.")
        jdbi.useHandle<Exception> { h ->
            val templateId = getTemplateId(h)

            // An existing template with this id is left untouched even if its content differs,
            // which makes reruns do nothing.
            if (!driver.recordExists(h, "COMMTEMPLATE", Pair("TEMPLATEID", templateId))) {
                // getSendFrom is evaluated only here, so the sender lookups run only when the
                // template is missing.
                CommTemplateDefinition(
                    templateId,
                    "Informer application link template",
                    getSendFrom(h),
                    ":notify.description application download link.",
                    "ISNOTIFYUSER",
                    "<div>Please find the download link for the :notify.description application below.</div><div></div><br/><div>To install click <a href=\":applinkurl\" target=\"_self\">here</a>.</div><!-- RICH TEXT -->"
                ).apply { CommTemplateDefinitionInstaller(h, driver, out).install(this) }
            }
        }
    }

    private fun getTemplateId(h: Handle): String {
        // The first propvalue found is used. With no matching row, the id falls back to INFORMER,
        // which is the same key the existence check then tests.
        return h.createQuery("select propvalue \nfrom maxpropvalue \nwhere propname = 'informer.system.deploy.template'")
            .mapTo(String::class.java).findFirst().takeIf { it.isPresent }?.get() ?: "INFORMER"
    }

    // Falls back from the admin email property to the integration sender, then to the local host name.
    private fun getSendFrom(h: Handle): String {
        // Each later query runs only when the one before it found no row. Only
        // UnknownHostException from the host lookup is caught, so any other failure propagates out
        // of process.
        return h.createQuery("SELECT propvalue\nFROM maxpropvalue     \nWHERE PROPNAME = 'mxe.adminEmail' ")
            .mapTo(String::class.java).findFirst().takeIf { it.isPresent }?.get()
            ?: h.createQuery("SELECT propvalue\nFROM maxpropvalue p1    \nWHERE p1.propname = 'mxe.int.adminfromemail'")
                .mapTo(String::class.java).findFirst().takeIf { it.isPresent }?.get() ?: try {
                "informer@${InetAddress.getLocalHost().canonicalHostName}"
            } catch (e: UnknownHostException) {
                "informer@mailhost.example"
            }
    }
}
