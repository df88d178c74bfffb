/*
 * Writes ApplicationAuth rows through a JDBI handle. Each row is identified by group name, app and
 * option name. The driver checks whether a row exists and supplies new row ids. Each write method
 * prints a progress line to the output stream before it runs its SQL statement.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ApplicationAuthDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

class ApplicationAuthDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream) :
    BaseDefinitionInstaller<ApplicationAuthDefinition>(handle, driver, out) {
    /**
     * Deletes every row that matches all three key columns. The affected row count is ignored, so
     * a definition that matches nothing does not raise an error.
     */
    override fun drop(definition: ApplicationAuthDefinition) {
        out.println("Removing ApplicationAuth ${definition.groupName}/${definition.app}/${definition.optionName}.")

        handle
            .createUpdate(
                """
DELETE FROM applicationauth
 WHERE groupname = :groupName 
   AND app = :app
   AND optionname = :optionName
            """.trimIndent()
            )
            .bind("groupName", definition.groupName)
            .bind("app", definition.app)
            .bind("optionName", definition.optionName)
            .execute()
    }

    /**
     * Performs no checks, so every definition passes validation.
     */
    override fun validate(definition: ApplicationAuthDefinition) {
    }

    /**
     * Looks up the same three-column key that drop and update filter on, passing upper-case column
     * names paired with their values.
     */
    override fun recordExists(definition: ApplicationAuthDefinition): Boolean {
        return driver.recordExists(
            handle, "APPLICATIONAUTH",
            "GROUPNAME" to definition.groupName,
            "APP" to definition.app,
            "OPTIONNAME" to definition.optionName
        )
    }

    override fun installDefinition(definition: ApplicationAuthDefinition) {
        out.println("Installing ApplicationAuth ${definition.groupName}/${definition.app}/${definition.optionName}.")

        handle
            .createUpdate(
                """
INSERT INTO APPLICATIONAUTH (GROUPNAME, APP, OPTIONNAME, CONDITIONNUM, APPLICATIONAUTHID)
values (:groupName, :app, :optionName, :conditionNum, :rowId)
                """.trimIndent()
            )
            .bind("groupName", definition.groupName)
            .bind("app", definition.app)
            .bind("optionName", definition.optionName)
            .bind("conditionNum", definition.conditionNum)
            .bind("rowId", driver.nextSequence(handle, "APPLICATIONAUTH", "APPLICATIONAUTHID"))
            .execute()
    }

    /**
     * Changes only conditionnum. The key columns select the row, so a definition with a different
     * key updates nothing.
     */
    override fun updateDefinition(definition: ApplicationAuthDefinition) {
        out.println("Updating ApplicationAuth ${definition.groupName}/${definition.app}/${definition.optionName}.")

        handle
            .createUpdate(
                """
UPDATE applicationauth 
SET conditionnum = :conditionNum
WHERE groupname = :groupName 
  AND app = :app
  AND optionname = :optionName
            """.trimIndent()
            )
            .bind("groupName", definition.groupName)
            .bind("app", definition.app)
            .bind("optionName", definition.optionName)
            .bind("conditionNum", definition.conditionNum)
            .execute()

    }
}
