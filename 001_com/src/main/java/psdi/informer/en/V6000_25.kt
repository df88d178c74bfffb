/*
 * Declares seven file log appenders and a set of loggers that write to them, then installs both
 * lists on one handle. Every appender uses the same appender class, line pattern and date pattern,
 * and they differ only in name, description, file name and their numeric arguments. Each child
 * logger writes to the shared informer appender plus one dedicated appender. The top informer
 * logger also writes to Console and to the main appender, and it carries the installer logger as
 * its only child, so that child must be defined before it.
 */
package psdi.informer.en

import com.vallezo.informer.installer.LogAppenderDefinitionInstaller
import com.vallezo.informer.installer.LoggerDefinitionInstaller
import com.vallezo.informer.installer.model.LogAppenderDefinition
import com.vallezo.informer.installer.model.LogLevel
import com.vallezo.informer.installer.model.LoggerDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_25(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {
        out.println("Configuring Loggers and Log Appenders.")
        // These three values are shared by every appender below, so changing one of them changes
        // the format of all seven log files.
        val logAppenderClass = "psdi.util.logging.MXFileAppender"
        val pattern = "%d{dd MMM yyyy HH:mm:ss:SSS} [%c] [%t] [%-2p] %m%n"
        val datePattern = "yyyy-MM-dd"
        val informerLog = LogAppenderDefinition(
            "informer",
            "Interloc Mobile Informer Logging",
            "informer.log",
            5,
            5,
            logAppenderClass,
            pattern,
            datePattern
        )
        // Unlike the informer appender, which passes 5 and 5, this appender and all the later ones
        // pass 5 and 2.
        val informerMainLog = LogAppenderDefinition(
            "informerMain",
            "Interloc Mobile Informer Main Logging",
            "informer_main.log",
            5,
            2,
            logAppenderClass,
            pattern,
            datePattern
        )
        val informerCommandLog = LogAppenderDefinition(
            "informerCommand",
            "Interloc Mobile Informer Command Logging",
            "informercommand.log",
            5,
            2,
            logAppenderClass,
            pattern,
            datePattern
        )
        val informerNrqpLog = LogAppenderDefinition(
            "informerNRQP",
            "Interloc Mobile Informer Notification Processing Logging",
            "informernrqp.log",
            5,
            2,
            logAppenderClass,
            pattern,
            datePattern
        )
        val informerCrqpLog = LogAppenderDefinition(
            "informerCRQP",
            "Interloc Mobile Informer Catalog Processing Logging",
            "informercrqp.log",
            5,
            2,
            logAppenderClass,
            pattern,
            datePattern
        )
        val informerClassesLog = LogAppenderDefinition(
            "informerClasses",
            "Interloc Mobile Informer Classloader Logging",
            "informerclasses.log",
            5,
            2,
            logAppenderClass,
            pattern,
            datePattern
        )
        // The file name uses prqp rather than push, and this is the appender that the
        // informer.prqp logger below routes to.
        val informerPushLog = LogAppenderDefinition(
            "informerPUSH",
            "Interloc Mobile Informer Push Queue Logging",
            "informerprqp.log",
            5,
            2,
            logAppenderClass,
            pattern,
            datePattern
        )
        val logAppenders = listOf(
            informerLog,
            informerMainLog,
            informerCommandLog,
            informerNrqpLog,
            informerCrqpLog,
            informerClassesLog,
            informerPushLog
        )

        // Only the top informer logger reads this value, because every child logger passes its
        // level explicitly, so changing it leaves the children at WARN.
        val defaultLogLevel = LogLevel.WARN
        // The level is INFO, which is more verbose than its WARN parent, and output goes only to
        // the main appender, passed as a single appender value with no joining.
        val installerLogger = LoggerDefinition(
            "installer",
            LogLevel.INFO,
            "log4j.logger.maximo.informer.installer",
            emptyList(),
            informerMainLog.appender
        )
        // The appender argument is a comma-joined string, here Console followed by the appender
        // values of the informer and main appenders, in that order.
        val informerLogger = LoggerDefinition(
            "informer",
            defaultLogLevel,
            "log4j.logger.maximo.informer",
            listOf(installerLogger),
            listOf("Console", informerLog.appender, informerMainLog.appender).joinToString(",")
        )
        // The nrqp and nrqp.xml loggers share the same pair of appenders, so both write into the
        // same notification log file.
        val loggers = listOf(
            informerLogger,
            LoggerDefinition(
                "informer.command",
                LogLevel.WARN,
                "log4j.logger.maximo.informer.command",
                emptyList(),
                listOf(informerLog.appender, informerCommandLog.appender).joinToString(",")
            ),
            LoggerDefinition(
                "informer.nrqp",
                LogLevel.WARN,
                "log4j.logger.maximo.informer.nrqp",
                emptyList(),
                listOf(informerLog.appender, informerNrqpLog.appender).joinToString(",")
            ),
            LoggerDefinition(
                "informer.nrqp.xml",
                LogLevel.WARN,
                "log4j.logger.maximo.informer.nrqp.xml",
                emptyList(),
                listOf(informerLog.appender, informerNrqpLog.appender).joinToString(",")
            ),
            LoggerDefinition(
                "informer.crqp",
                LogLevel.WARN,
                "log4j.logger.maximo.informer.crqp",
                emptyList(),
                listOf(informerLog.appender, informerCrqpLog.appender).joinToString(",")
            ),
            LoggerDefinition(
                "informer.prqp",
                LogLevel.WARN,
                "log4j.logger.maximo.informer.prqp",
                emptyList(),
                listOf(informerLog.appender, informerPushLog.appender).joinToString(",")
            ),
            LoggerDefinition(
                "informer.classes",
                LogLevel.WARN,
                "log4j.logger.maximo.informer.classes",
                emptyList(),
                listOf(informerLog.appender, informerClassesLog.appender).joinToString(",")
            ),
        )

        // Appenders are installed before loggers on the same handle, so they are in place by the
        // time the loggers that name them are installed.
        jdbi.useHandle<Exception> { h ->
            LogAppenderDefinitionInstaller(h, driver, out).install(logAppenders)
            LoggerDefinitionInstaller(h, driver, out).install(loggers)
        }
    }
}
