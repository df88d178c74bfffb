/*
 * Base class for upgrade steps. init() wraps the inherited connection in a Jdbi instance and a
 * database driver. Subclasses then call previousSemVer() to decide which steps to run.
 * previousInformerVersion() reads the newest matching install row from ISNOTIFYVERSION, handling
 * both the layout with a SCHEMAVERSION column and the one without. The jdbi and driver fields are
 * lateinit, so init() must run before any method that touches them.
 */
package psdi.informer.en

import com.vallezo.informer.installer.SemanticVersion
import com.vallezo.informer.installer.VersionInfo
import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.driver.newDriver
import java.io.PrintStream
import java.sql.Connection
import java.util.Date
import java.util.HashMap
import org.jdbi.v3.core.Jdbi
import org.jdbi.v3.core.mapper.reflect.ConstructorMapper
import psdi.script.AutoUpgradeTemplate

abstract class BaseUpgrade(con: Connection, params: HashMap<String, String>, ps: PrintStream) : AutoUpgradeTemplate(con, params, ps) {
    protected lateinit var jdbi: Jdbi
    protected lateinit var driver: BaseDriver

    /**
     * super.init() runs first so the inherited setup is done before the connection is wrapped;
     * reading jdbi or driver before this point throws UninitializedPropertyAccessException.
     */
    override fun init() {
        super.init()
        jdbi = Jdbi.create(con)
        driver = newDriver(con)
    }

    fun semVer(versionString: String) = SemanticVersion.parse(versionString)

    /**
     * Returns null when ISNOTIFYVERSION is missing or no row matches; otherwise it returns the row
     * with the latest INSTALLDATE.
     */
    fun previousInformerVersion(): VersionInfo? = jdbi.withHandle<VersionInfo?, Exception> { handle ->
        val driver = newDriver(con)
        if (driver.tableExists(handle, "ISNOTIFYVERSION")) {
            // Converts the SQL date to java.util.Date through its epoch millis so
            // ConstructorMapper can fill the Date parameter of VersionInfo.
            handle.registerColumnMapper(Date::class.java) { set, col, _ -> Date(set.getDate(col).time) }
            handle.registerRowMapper(ConstructorMapper.factory(VersionInfo::class.java))
            if (driver.tableColumnExists(handle, "ISNOTIFYVERSION", "SCHEMAVERSION")) {
                handle.createQuery("""
                    select NAME, VERSION, SCHEMAVERSION, CONFIGSTATUS, INSTALLDATE 
                    from ISNOTIFYVERSION 
                    where NAME = 'Informer Server' and CONFIGSTATUS = 'SUCCESSFUL'
                    order by INSTALLDATE desc""".trimIndent())
                        .mapTo(VersionInfo::class.java)
                        .findFirst()
                        .orElse(null)
            } else {
                // Without SCHEMAVERSION, the newest CONFIGURED 'Index' row is read instead, and
                // constant columns give it the same name, status and shape as the newer query,
                // with SCHEMAVERSION fixed at -1.
                handle.createQuery("""
                    select 'Informer Server' as NAME, 
                           VERSION, -1 as SCHEMAVERSION, 
                           'SUCCESSFUL' as CONFIGSTATUS, 
                           INSTALLDATE 
                    from ISNOTIFYVERSION 
                    where NAME = 'Index' and CONFIGSTATUS = 'CONFIGURED'
                    order by INSTALLDATE desc""".trimIndent())
                        .mapTo(VersionInfo::class.java)
                        .findFirst()
                        .orElse(null)
            }
        } else null
    }

    /**
     * Null when no previous version row exists, which makes the callers' ?.let blocks skip every
     * step.
     */
    fun previousSemVer() = previousInformerVersion()?.run { semVer(version) }


}
