/*
 * Installs the V6000 manifest from a classpath resource inside one explicit transaction, then
 * calls runConfigRestoreAndDrop after that handle has closed.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ManifestInstaller
import com.vallezo.informer.installer.loadManifest
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_05: BaseUpgrade {

    constructor(con: Connection, params: HashMap<String, String>, ps: PrintStream): super(con, params, ps)

    override fun process() {

        jdbi.useHandle<Exception> {

            it.begin()

            val installer = ManifestInstaller(it, driver, out)

            installer.install(
                loadManifest("/isinf/install/V6000/isinformer_manifest.json")
            )

            // Commit is reached only when install returns normally, so a failing install leaves
            // the manifest changes uncommitted.
            it.commit()

        }

        runConfigRestoreAndDrop()
    }
}
