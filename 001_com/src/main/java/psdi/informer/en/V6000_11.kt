/*
 * For upgrades from versions below 5.5.1, replaces null langcodes on ISCATALOGDEVICE with the
 * BASELANGUAGE value from maxvars. It then copies each server's value of
 * informer.hf.deploy.streamapp into a new informer.deploy.streamapp property. Each step reads on
 * one handle and writes on another.
 */
package psdi.informer.en

import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_11: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream) : super(con, params, ps)

    override fun process() {

        val version = previousSemVer()

        if (version != null) {

            if (version < semVer("5.5.1")) {

                out.println(
                    """Informer no longer permits "null" as the language for Catalog registrations.
Updating registration data to record any null-langcode registrations as explicit
Registrations against the system's default language."""
                )

                migrateDefaultLangcodes()

                copyPropertyValue("informer.hf.deploy.streamapp", "informer.deploy.streamapp")
            }

        }
    }

    private
    fun migrateDefaultLangcodes() {

        // one() requires the query to return exactly one row; with none or several, Jdbi throws
        // and the upgrade stops before any langcode is changed.
        val baseLang = jdbi.withHandle<String, Exception> {

            it.createQuery("select varvalue from maxvars where varname = 'BASELANGUAGE'")
              .mapTo(String::class.java)
              .one()

        }

        jdbi.useHandle<Exception> {

            // Only null langcodes are touched, so registrations with an explicit language keep it.
            it.createUpdate("UPDATE iscatalogdevice SET langcode = :langcode WHERE langcode IS NULL")
                .bind("langcode", baseLang)
                .execute()

        }

    }

    private
    fun copyPropertyValue(oldProperty: String, newProperty: String) {

        // One row for each server setting of the old property; if there are none, the loop below
        // installs nothing.
        val properties = jdbi.withHandle<List<Map<String, Any>>, Exception> {

            it.createQuery("select * from maxpropvalue where propname = :propname")
              .bind("propname", oldProperty)
              .mapToMap()
              .list()

        }

        jdbi.useHandle<Exception> {

            val installer = PropertyDefinitionInstaller(it, driver, out)

            // Each row becomes a SECURE YORN property definition under the new name, carrying over
            // propvalue, servername and serverhost with a fixed description; serverhost may be
            // null.
            properties.forEach { row ->

                installer.install(
                    PropertyDefinition(
                        newProperty,
                        "Stream application downloads directly from persistence to reduce JVM memory overhead",
                        "YORN",
                        row["propvalue"] as String,
                        false,
                        false,
                        false,
                        PropertyDefinition.SecureLevel.SECURE,
                        row["servername"] as String,
                        row["serverhost"] as String?,
                        true,
                    )
                )

            } }

    }

}
