/*
 * Installs, updates, checks and removes log appender definitions in the maxlogappender table
 * through a JDBI handle and the shared driver. Each definition is identified by its appender name.
 * Every write prints a line to the output stream before its statement runs. Insert and update bind
 * the same eight definition fields, and appenderClass is stored as appenderimpl and pattern as
 * convpattern.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.LogAppenderDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

class LogAppenderDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream
) : BaseDefinitionInstaller<LogAppenderDefinition>(handle, driver, out) {

    override fun drop(definition: LogAppenderDefinition) {
        out.println("Removing LogAppender ${definition.appender}.")
        // Deletes by appender name alone, so every row sharing that name is removed.
        handle.createUpdate("delete from maxlogappender where appender = :appender")
            .bind("appender", definition.appender)
            .execute();
    }

    override fun validate(definition: LogAppenderDefinition) {}

    override fun recordExists(definition: LogAppenderDefinition): Boolean {
        // Existence is checked on APPENDER only, so the stored row's other fields may differ from
        // the definition.
        return driver.recordExists(handle, "MAXLOGAPPENDER", Pair("APPENDER", definition.appender))
    }

    override fun installDefinition(definition: LogAppenderDefinition) {
        out.println("Installing LogAppender ${definition.appender}.")
        // Besides the eight bound fields, internal is written as the literal 0 and
        // maxlogappenderid comes from driver.nextSequence for MAXLOGAPPENDER.
        handle.createUpdate("insert into maxlogappender (appender, description, filename, filesize, backupindex, appenderimpl, convpattern, datepattern, internal, maxlogappenderid)\n" +
            "values (:appender, :description, :fileName, :fileSize, :backupIndex, :appenderImpl, :convPattern, :datePattern, 0, :rowid)")
            .bind("appender", definition.appender)
            .bind("description", definition.description)
            .bind("fileName", definition.fileName)
            .bind("fileSize", definition.fileSize)
            .bind("backupIndex", definition.backupIndex)
            .bind("appenderImpl", definition.appenderClass)
            .bind("convPattern", definition.pattern)
            .bind("datePattern", definition.datePattern)
            .bind("rowid", driver.nextSequence(handle, "MAXLOGAPPENDER", "MAXLOGAPPENDERID"))
            .execute()
    }

    override fun updateDefinition(definition: LogAppenderDefinition) {
        out.println("Updating LogAppender ${definition.appender}.")
        // The where clause matches on appender, so this statement can't rename an appender, and
        // internal and maxlogappenderid keep their inserted values.
        handle.createUpdate("update maxlogappender\n" +
            "set description = :description,\n" +
            "   filename = :fileName,\n" +
            "   fileSize = :fileSize,\n" +
            "   backupindex = :backupIndex,\n" +
            "   appenderimpl = :appenderImpl,\n" +
            "   convpattern = :convPattern,\n" +
            "   datepattern = :datePattern\n" +
            "where appender = :appender ")
            .bind("appender", definition.appender)
            .bind("description", definition.description)
            .bind("fileName", definition.fileName)
            .bind("fileSize", definition.fileSize)
            .bind("backupIndex", definition.backupIndex)
            .bind("appenderImpl", definition.appenderClass)
            .bind("convPattern", definition.pattern)
            .bind("datePattern", definition.datePattern)
            .execute()
    }
}
