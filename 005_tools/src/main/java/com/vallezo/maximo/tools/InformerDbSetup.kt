/*
 * Creates or upgrades the Informer queue tables in a database named by a JDBC URL, as a
 * command-line tool. The companion's main parses the arguments into Params, prompting for a
 * password when needed, then runs execute on a new instance. execute opens one auto-commit
 * connection, detects the database type and reads the current schema name. createOrUpgradeSchema
 * then reads the israwschemaversion table to choose between doing nothing, stopping, creating
 * tables, or dropping and recreating them, and it records the progress as a status row. The SQL
 * scripts are loaded from the classpath and run one statement at a time.
 */
package com.vallezo.maximo.tools

import com.vallezo.maximo.notify.util.executeUpdate
import com.vallezo.maximo.notify.util.queryForExists
import com.vallezo.maximo.notify.util.queryForInt
import com.vallezo.maximo.notify.util.queryForString
import com.vallezo.maximo.notify.util.use
import com.vallezo.maximo.notify.util.db.DbServerType
import com.martiansoftware.jsap.FlaggedOption
import com.martiansoftware.jsap.JSAP
import com.martiansoftware.jsap.Switch
import com.martiansoftware.jsap.UnflaggedOption
import org.apache.log4j.LogManager
import org.apache.log4j.Logger
import org.apache.log4j.xml.DOMConfigurator
import psdi.util.MXException
import java.io.IOException
import java.io.Reader
import java.rmi.RemoteException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.SQLWarning
import java.util.Properties
import kotlin.system.exitProcess

/**
 * This process is intended to be launched from command line.
 */
class InformerDbSetup(val params: Params) {

    companion object {

        val LOGGER: Logger = LogManager.getLogger(InformerDbSetup::class.java)!!

        /**
         * Entry point. It exits with status 1 after printing help and with -1 on any caught
         * failure. A normal run returns without calling exitProcess.
         */
        @JvmStatic
        fun main(args: Array<String>) {

            //Set up Logger
            val log4jConfigFileName = "log4j_informer_dbtool.xml"
            // The log4j XML file is looked up under informer/ first, then at the classpath root.
            // This happens before the try block, so a missing file escapes main as an uncaught
            // IOException instead of going through the handlers below.
            val url = ClassLoader.getSystemResource("informer/$log4jConfigFileName")
                    ?: ClassLoader.getSystemResource(log4jConfigFileName)
                    ?: throw IOException("Resource not found: $log4jConfigFileName")
            DOMConfigurator.configure(url)

            // Everything thrown from parsing, prompting or the database run ends up in one of the
            // three catch clauses below. Each of them logs the failure and exits with -1.
            try {

                val paramJdbcURL = "jdbcURL"
                val paramDbUser = "dbuser"
                val paramDbPass = "dbpass"
                val paramDropExisting = "drop-existing"
                val paramSurviveWarnings = "survive-warnings"
                val paramHelp = "help"

                val jsap = JSAP()

                // The JDBC URL is the only positional, required argument, and it is not greedy, so
                // it takes exactly one token.
                val jdbcURLOption = UnflaggedOption(paramJdbcURL)
                jdbcURLOption.stringParser = JSAP.STRING_PARSER
                jdbcURLOption.setRequired(true)
                jdbcURLOption.isGreedy = false
                jdbcURLOption.help = "The connection string to reach the database"
                jsap.registerParameter(jdbcURLOption)

                // A username is optional. Without one, Params.userInfo is null and the connection
                // gets no user or password property, so a password passed on its own is ignored.
                val dbUserOption = FlaggedOption(paramDbUser)
                dbUserOption.stringParser = JSAP.STRING_PARSER
                dbUserOption.setRequired(false)
                dbUserOption.shortFlag = 'u'
                dbUserOption.longFlag = "username"
                dbUserOption.help = "Database username to access the resource specified via the JDBC URL.\nIf a password parameter is not also provided, you will be prompted."
                jsap.registerParameter(dbUserOption)

                val dbPassOption = FlaggedOption(paramDbPass)
                dbPassOption.stringParser = JSAP.STRING_PARSER
                dbPassOption.setRequired(false)
                dbPassOption.shortFlag = 'p'
                dbPassOption.longFlag = "password"
                dbPassOption.help = "Database passsword for the specified username.\nUseful only when combined with the --user option.\nIf unspecified, you will be prompted."
                jsap.registerParameter(dbPassOption)

                val dropExistingSwitch = Switch(paramDropExisting)
                dropExistingSwitch.longFlag = "drop-existing"
                dropExistingSwitch.help = "Indicates that existing tables should be dropped, and a new schema created from scratch."
                jsap.registerParameter(dropExistingSwitch)

                // The survive-warnings switch is stored inverted in Params.abortOnWarning.
                // runScript reads that flag to decide whether a statement's SQLWarning is thrown
                // or only logged.
                val surviveWarningsSwitch = Switch(paramSurviveWarnings)
                surviveWarningsSwitch.longFlag = "survive-warnings"
                surviveWarningsSwitch.help = """Should the database return a non-fatal 'warning' message, this flag indicates that
                |the user wishes the process to continue. The warning will still be reported in the log,
                |which should always be reviewed.""".trimMargin()
                jsap.registerParameter(surviveWarningsSwitch)

                val helpSwitch = Switch(paramHelp)
                helpSwitch.shortFlag = 'h'
                helpSwitch.longFlag = "help"
                helpSwitch.help = "Print this help information."
                jsap.registerParameter(helpSwitch)

                //Parse CLI params
                try {
                    // Help is checked before parse success. So "-h" prints the usage and exits
                    // even if the required JDBC URL is missing.
                    val parsedArgs = jsap.parse(args)
                    if (parsedArgs.getBoolean(paramHelp)) {
                        println(jsap.help)
                        exitProcess(1)
                    }
                    // Only the first parse error message is kept. The IllegalStateException is
                    // caught just below, which prints the usage to stderr.
                    if (!parsedArgs.success()) {
                        throw IllegalStateException(parsedArgs.errorMessageIterator.next().toString())
                    }

                    // Builds Params in constructor order: URL, optional credentials, drop flag,
                    // and abort-on-warning (true unless --survive-warnings was given).
                    val params = Params(
                            parsedArgs.getString(paramJdbcURL),
                            parsedArgs.getString(paramDbUser)?.let { username ->
                                var password = parsedArgs.getString(paramDbPass)
                                // The loop re-prompts while the supplied or entered password is
                                // null or blank. promptForPassword itself stops the run with a
                                // TerminatingException when input ends.
                                while (password.isNullOrBlank()) {
                                    password = promptForPassword("Enter password for User $username")
                                }
                                Params.UserCreds(username, password)
                            },
                            parsedArgs.getBoolean(paramDropExisting, false),
                            !parsedArgs.getBoolean(paramSurviveWarnings, false)
                    )

                    InformerDbSetup(params).execute()

                } catch (e: IllegalStateException) {
                    // Any IllegalStateException raised inside this try prints the usage text,
                    // including one raised during the database run. It is then rethrown to the
                    // generic handler, which exits with -1.
                    System.err.println(jsap.help)
                    throw e
                }

            } catch (e: SQLWarning) {
                // SQLWarning is a subclass of SQLException. It reaches this handler when runScript
                // throws a warning because abortOnWarning is set. Statements that ran before it
                // have already been committed.
                LOGGER.error("""
                    Execution is terminating due to a SQLWarning:
                    ${e.message}
                    The log may contain further detail about the statement being executed when the warning occurred.
                    The --survive-warnings flag can be used to treat such warning messages as non-fatal.
                    """.trimIndent())
                exitProcess(-1)
            } catch (e: TerminatingException) {
                // TerminatingException carries a message meant for the user, so only the message
                // is logged and no stack trace is written.
                LOGGER.error("Fatal error: $e")
                exitProcess(-1)
            } catch (e: Exception) {
                // The stack trace goes only to the debug level. The error level gets just the
                // one-line summary.
                LOGGER.debug("Fatal error: $e", e)
                LOGGER.error("Fatal error: $e")
                exitProcess(-1)
            }

        } //End fun main

        /**
         * Prompt for a String response. A default may be specified (or omitted if unwanted)
         */
        private fun promptForString(msg: String, default: String?): String? {
            // Returns the trimmed answer as soon as it is non-blank. A blank answer, or end of
            // input, returns the default when one is given; otherwise the question is shown again.
            while (true) {
                when {
                    default == null -> println(msg)
                    else -> println("$msg [$default]")
                }
                readLine()?.trim()?.let { response ->
                    //Return on anything non-blank
                    if (response.isNotBlank())
                        return response
                }
                //User just hit enter
                default?.let { return it }
            } //loop
        }

        /**
         * Reads a password, hidden by System.console when a console exists, else as a plain stdin
         * line. Empty answers are asked again, and end of input throws TerminatingException.
         */
        private fun promptForPassword(msg: String): String? {

            val console = System.console()
            var response: String? = null

            // Repeats until a non-empty answer arrives; at end of input the run stops with an error.
            while (response.isNullOrEmpty()) {
                when {
                    // readPassword returns null at end of input. That null falls through to the
                    // check below, which ends the loop with an exception.
                    console != null ->
                        response = console.readPassword("$msg: ")?.let { String(it) }
                    else -> {
                        println("$msg: ") //Warning: Console not found. Password will be in plaintext
                        println("(Warning: A Console reference could not be obtained, so your password will appear in plaintext)")
                        response = readLine()?.trim()
                    }
                }
                if (response == null) throw TerminatingException("No password was entered: end of input")
            }

            return response
        }

        /**
         * Asks a yes/no question. The capital letter in the hint marks the default, for example
         * "[Y/n]" when default is true.
         */
        private fun promptForBoolean(msg: String, default: Boolean?): Boolean {
            while (true) {
                when (default) {
                    null -> println("$msg [y/n]")
                    true -> println("$msg [Y/n]")
                    false -> println("$msg [y/N]")
                }
                val response = readLine()?.trim()?.lowercase()
                // Trace with default = false: "" returns false, "YES" lowercases to "yes" and
                // returns true, "maybe" shows the question again. End of input (null) falls to the
                // line below.
                when (response) {
                    "" -> if (default != null) return default
                    "n", "no" -> return false
                    "y", "yes" -> return true
                    null -> {}
                    //Unrecognized answer: ask again
                    else -> continue
                } //end when: response
                // Reached after end of input. A default is returned if one exists; otherwise the
                // loop asks again.
                default?.let { return it }
            } //loop
        }
    } //End companion

    /**
     * These three strings are the only values this class writes into israwschemaversion.status,
     * and createOrUpgradeSchema branches on them when it reads the row back.
     */
    val STATUS_READY = "READY"
    val STATUS_UPGRADING = "UPGRADING"
    val STATUS_FAILED = "FAILED"
    /**
     * The one schema version this installer writes. Rows in israwschemaversion are matched on this
     * number together with QUEUE_TABLESET_NAME.
     */
    val SCHEMAVERSION = 1
    /**
     * Filled from the live connection for DB2, MySQL, SQL Server and PostgreSQL. It stays empty
     * for SQLite and Oracle, whose catalog lookups below do not use it.
     */
    var SCHEMA_NAME:String? = "" //this gets set in the execute method
    val QUEUE_TABLESET_NAME = "QUEUE"

    /**
     * JDBC Connection Properties
     */
    data class Params(val jdbcURL: String,
                      val userInfo: UserCreds?,
                      val dropExisting: Boolean = false,
                      val abortOnWarning: Boolean = true) {
        /**
         * The password is nullable in the type, but main only builds this after a non-blank
         * password has been obtained.
         */
        data class UserCreds(val username: String,
                             val userPassword: String?)
    }

    /**
     * Connects, identifies the server type, applies dialect-specific session setup, and hands the
     * connection to createOrUpgradeSchema. The connection is closed by use when that returns or
     * throws.
     */
    private fun execute() {

        // The URL as logged, with any password it carries masked.
        val loggedURL = params.jdbcURL.replace(Regex("(?i)(?<=password=)[^;&]*|(?<=[:/])[^:/@;?&]+(?=@)"), "****")
        LOGGER.info("Attempting to connect using " + loggedURL)
        val connectionProps = Properties()
        // The user and password properties are set only when credentials exist, so URLs that carry
        // their own credentials can be used without them.
        params.userInfo?.let {
            connectionProps["user"] = it.username
            connectionProps["password"] = it.userPassword
        }
        LOGGER.info("JDBC String: " + loggedURL)

        //Set driver class by URL prefix
        if (params.jdbcURL.startsWith("jdbc:sqlite:"))
            // The driver class is loaded explicitly by URL prefix. For any other prefix nothing is
            // loaded here, so DriverManager must already have a driver registered for that URL.
            Class.forName("org.sqlite.JDBC")
        else if (params.jdbcURL.startsWith("jdbc:oracle:"))
            Class.forName("oracle.jdbc.OracleDriver")
        else if (params.jdbcURL.startsWith("jdbc:db2:"))
            Class.forName("com.ibm.db2.jcc.DB2Driver")
        else if (params.jdbcURL.startsWith("jdbc:mysql:"))
            Class.forName("com.mysql.jdbc.Driver")
        else if (params.jdbcURL.startsWith("jdbc:sqlserver:"))
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
        else if (params.jdbcURL.startsWith("jdbc:postgresql:"))
            Class.forName("org.postgresql.Driver")

        // Auto-commit is turned on first, so each script statement commits on its own. A failure
        // partway through a script leaves the earlier statements applied, which is why the FAILED
        // status exists.
        DriverManager.getConnection(params.jdbcURL, connectionProps)
                .use { connection ->

                    connection.autoCommit = true

                    //Identify the database type before executing any such specific code
                    val dbServerType = DbServerType.identify(connection)

                    when (dbServerType) {

                        // Turning synchronous writes off and keeping the journal in memory speeds
                        // up SQLite writes. In return, a crash during setup can leave the file
                        // inconsistent.
                        DbServerType.SQLITE -> {
                            // Relax SQLite's synchronous and journal modes
                            println("Connected to ${connection.metaData.databaseProductName} version ${connection.metaData.databaseProductVersion}")
                            connection.createStatement().use{
                                it.execute("PRAGMA synchronous = OFF")
                                it.execute("PRAGMA journal_mode = MEMORY")
                            }
                        }

                        DbServerType.ORACLE -> {
                            println("Connected to ${connection.metaData.databaseProductName} version ${connection.metaData.databaseProductVersion}")
                        }

                        DbServerType.DB2 -> {
                            println("Connected to ${connection.metaData.databaseProductName} version ${connection.metaData.databaseProductVersion}")
                            // The current schema is captured for DB2, MySQL, SQL Server and
                            // PostgreSQL because their table-existence checks below filter on it.
                            SCHEMA_NAME = connection.queryForString("SELECT current_schema FROM SYSIBM.dual")
                        }

                        DbServerType.MYSQL -> {
                            println("Connected to ${connection.metaData.databaseProductName} version ${connection.metaData.databaseProductVersion}")
                            SCHEMA_NAME = connection.queryForString("SELECT database()")
                        }

                        DbServerType.MSSQL -> {
                            println("Connected to ${connection.metaData.databaseProductName} version ${connection.metaData.databaseProductVersion}")
                            SCHEMA_NAME = connection.queryForString("SELECT SCHEMA_NAME()")
                        }

                        DbServerType.POSTGRESQL -> {
                            println("Connected to ${connection.metaData.databaseProductName} version ${connection.metaData.databaseProductVersion}")
                            SCHEMA_NAME = connection.queryForString("SELECT current_schema()")
                        }

                        else -> {
                            // Any other detected type stops here, before any schema work, and
                            // exits through main's generic handler.
                            throw IllegalArgumentException("${connection.metaData.databaseProductName} is not supported")
                        }

                    } //end when(dbServerType)

                    // Runs only after SCHEMA_NAME has been set for the dialects that need it.
                    createOrUpgradeSchema(connection, dbServerType)
                }
    } //End execute()

    /**
     * Decides what to do from the READY version recorded in israwschemaversion and the status of
     * the row for SCHEMAVERSION. For example, READY version 1 returns at once. Version 0 marks the
     * row UPGRADING, creates the tables and marks it READY. Version 2 stops, because downgrades
     * are refused. With --drop-existing, every check is skipped and the tables are dropped and
     * recreated.
     */
    @Throws(RemoteException::class, MXException::class, SQLException::class)
    private fun createOrUpgradeSchema(connection: Connection, dbServerType: DbServerType) {

        //We proceed with the SCHEMA version specified in this code.
        //If the database has a higher schema version in place,
        // then this code needs to be upgraded.
        // Old versions are not upgraded, unless the --drop-existing parameter is provided

        //If this table exists, then it is elligible for upgrade
        //The database must be brought up to the latest schema version recorded in this table.
        val schematableExists: Boolean = when (dbServerType) {
            // The table name is matched in upper case in the SQLite, Oracle and DB2 catalogs and
            // in lower case in the other three. This follows the case each catalog stores the name
            // in.
            DbServerType.SQLITE -> connection.queryForExists("SELECT 1 FROM sqlite_master WHERE TYPE = 'table' AND name = 'ISRAWSCHEMAVERSION'")
            DbServerType.ORACLE -> connection.queryForExists("SELECT 1 FROM all_objects WHERE object_type = 'TABLE' AND object_name = 'ISRAWSCHEMAVERSION'")
            DbServerType.DB2 -> connection.queryForExists("SELECT 1 FROM SYSIBM.systables WHERE TYPE = 'T' AND name = 'ISRAWSCHEMAVERSION' AND creator = '" + SCHEMA_NAME + "'")
            DbServerType.MYSQL -> connection.queryForExists("SELECT 1 FROM information_schema.tables WHERE table_name = 'israwschemaversion' AND table_schema = '" + SCHEMA_NAME + "'")
            DbServerType.MSSQL -> connection.queryForExists("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'israwschemaversion' AND TABLE_SCHEMA = '" + SCHEMA_NAME + "'")
            DbServerType.POSTGRESQL -> connection.queryForExists("SELECT 1 FROM information_schema.tables WHERE table_name = 'israwschemaversion' AND table_schema = '" + SCHEMA_NAME + "'")
            else -> throw SQLException("DBMS is not supported")
        }

        val existingSchemaVersion:Int? =
            if (schematableExists)
                // Only READY rows of the QUEUE table set count, ordered from the highest version
                // down. With no matching row the value is null, just as if the table were missing.
                connection.queryForInt(
                    """
                        SELECT schemaversion
                        FROM israwschemaversion
                        WHERE status = '$STATUS_READY' AND tableset = '$QUEUE_TABLESET_NAME'
                        ORDER BY schemaversion DESC
                        """.trimIndent())
            else null

        // These version checks apply only without --drop-existing. The drop path ignores what is
        // installed.
        if (!params.dropExisting) {
            if (existingSchemaVersion == null)
                LOGGER.info("No Informer schema was found. Installing version $SCHEMAVERSION.")
            else if (existingSchemaVersion == SCHEMAVERSION) {
                LOGGER.info("Informer schema version $SCHEMAVERSION is already in place. Nothing to do.")
                return
            } else if (existingSchemaVersion > SCHEMAVERSION && !params.dropExisting) {
                throw TerminatingException("""The existing Informer schema version $existingSchemaVersion is later than the schema version this installer would apply (version $SCHEMAVERSION).
                    |Downgrade is not supported.
                    |Either apply changes manually, or rerun this tool with the --drop-existing flag to destroy and recreate these tables (LOSING ALL DATA in the process).""".trimMargin())
            }
        }

        // A second check reads the status of the row for SCHEMAVERSION itself. A row can be
        // UPGRADING or FAILED while no READY version exists.
        if (!params.dropExisting) {
            val schemaInstallationStatus: String? =
                if (schematableExists)
                    connection.queryForString("""
                    SELECT status
                    FROM israwschemaversion
                    WHERE schemaversion = $SCHEMAVERSION AND tableset = '$QUEUE_TABLESET_NAME'
                    """.trimIndent())
                else
                    null //I.e. non-existent

            // READY returns. UPGRADING continues, so an interrupted run is repeated. FAILED stops
            // the run here. null means no row, and the install continues.
            when (schemaInstallationStatus) {
                STATUS_READY -> {
                    LOGGER.info("Schema version $SCHEMAVERSION for $QUEUE_TABLESET_NAME table set is already installed. Nothing to do.")
                    return
                }
                STATUS_UPGRADING -> {
                    //Automatically proceed
                    Unit
                }
                STATUS_FAILED -> {
                    if (params.dropExisting) {
                        //Automatically proceed
                    } else {
                        throw TerminatingException("""Previous attempt to upgrade failed. Current state is unknown; Unable to proceed.
                            |Either apply changes manually, or rerun this tool with the --drop-existing flag to destroy and recreate these tables (LOSING ALL DATA in the process).""".trimMargin())
                    }
                }
                null -> {
                    LOGGER.debug("No schema installation information was found. Proceeding with installation/upgrade.")
                    //Ok to proceed. The database does not have an installed schema version
                }
            }

            // UPGRADING is written only when the version table already exists. On a fresh install
            // the table does not exist before the creation scripts run.
            if (schematableExists) {
                //Record that a migration is now in progress
                setSchemaInstallationStatus(connection, STATUS_UPGRADING)
            }
        } //end: If conditions to proceed with upgrade

        // Everything that changes tables is inside this try, including the version-0 check. Any
        // exception here marks the row FAILED before it is rethrown.
        try {
            if (params.dropExisting) {
                //Drop everything in one step and recreate
                dropAllTables(connection, dbServerType)
                createAllTables(connection, dbServerType)
            } else if (existingSchemaVersion == null) {
                createAllTables(connection, dbServerType)
            } else {
                //Only version 0 can be installed over
                if (existingSchemaVersion!= 0)
                    // Reached with a known READY version other than SCHEMAVERSION. Only 0 may be
                    // installed over; any other value stops the run and is recorded as FAILED by
                    // the catch below.
                    throw TerminatingException("Existing schema version of $existingSchemaVersion is unrecognized. Unable to proceed.")

                createAllTables(connection, dbServerType)
            }

            setSchemaInstallationStatus(connection, STATUS_READY)

        } catch (e: Exception) {
            //Best effort to set the status to 'FAILED.' If this attempt fails, the original exception is rethrown.
            try {
                // The status write is attempted once, and an error from it is discarded so that
                // the original exception is the one propagated.
                setSchemaInstallationStatus(connection, STATUS_FAILED)
            } catch (e2: Exception) {
                //Soak up the Exception
            }
            // The original exception is rethrown so that main still reports it and exits with -1.
            throw e
        }
    }


    /**
     * Sets the installation status for the queue table set at the current Informer schema version
     */
    private fun setSchemaInstallationStatus(conn: Connection, status: String) {
        // Works as an upsert keyed on schemaversion and tableset. The update runs first, and when
        // it touches no rows, the insert below creates the row. For example, the first READY write
        // after a fresh install updates 0 rows and inserts.
        val numUpdated = conn.executeUpdate("""
                UPDATE israwschemaversion
                SET status = '$status', infversion = '6.2.1'
                WHERE schemaversion = $SCHEMAVERSION AND tableset = '$QUEUE_TABLESET_NAME'
                """.trimIndent())
        // The insert needs israwschemaversion to exist. On a fresh install, the creation scripts
        // run before this point are the only step that could have created it.
        if (numUpdated < 1) {
            conn.executeUpdate("""
                INSERT INTO israwschemaversion (schemaversion, tableset, infversion, status)
                VALUES ($SCHEMAVERSION, '$QUEUE_TABLESET_NAME', '6.2.1', '$status')
                """.trimIndent())
        }
    }

    /**
     * Runs five scripts per dialect, always in the same order, with the master tables first and
     * then the catalog, notification, push and monitor queue tables. The unsupported branch is a
     * TerminatingException, so the caller records FAILED.
     */
    @Throws(TerminatingException::class, IOException::class, SQLException::class)
    private fun createAllTables(conn: Connection, dbServerType: DbServerType) {

        when (dbServerType) {
            DbServerType.SQLITE -> {
                runScript(conn, dbServerType, "mastertables_sqlite.sql")
                runScript(conn, dbServerType, "catalogqueue_sqlite.sql")
                runScript(conn, dbServerType, "notificationqueue_sqlite.sql")
                runScript(conn, dbServerType, "pushqueue_sqlite.sql")
                runScript(conn, dbServerType, "queuemonitor_sqlite.sql")
            }
            DbServerType.ORACLE -> {
                runScript(conn, dbServerType, "mastertables_oracle.sql")
                runScript(conn, dbServerType, "catalogqueue_oracle.sql")
                runScript(conn, dbServerType, "notificationqueue_oracle.sql")
                runScript(conn, dbServerType, "pushqueue_oracle.sql")
                runScript(conn, dbServerType, "queuemonitor_oracle.sql")
            }
            DbServerType.DB2 -> {
                runScript(conn, dbServerType, "mastertables_db2.sql")
                runScript(conn, dbServerType, "catalogqueue_db2.sql")
                runScript(conn, dbServerType, "notificationqueue_db2.sql")
                runScript(conn, dbServerType, "pushqueue_db2.sql")
                runScript(conn, dbServerType, "queuemonitor_db2.sql")
            }
            DbServerType.MYSQL -> {
                runScript(conn, dbServerType, "mastertables_mysql.sql")
                runScript(conn, dbServerType, "catalogqueue_mysql.sql")
                runScript(conn, dbServerType, "notificationqueue_mysql.sql")
                runScript(conn, dbServerType, "pushqueue_mysql.sql")
                runScript(conn, dbServerType, "queuemonitor_mysql.sql")
            }
            DbServerType.MSSQL -> {
                runScript(conn, dbServerType, "mastertables_mssql.sql")
                runScript(conn, dbServerType, "catalogqueue_mssql.sql")
                runScript(conn, dbServerType, "notificationqueue_mssql.sql")
                runScript(conn, dbServerType, "pushqueue_mssql.sql")
                runScript(conn, dbServerType, "queuemonitor_mssql.sql")
            }
            DbServerType.POSTGRESQL -> {
                runScript(conn, dbServerType, "mastertables_postgresql.sql")
                runScript(conn, dbServerType, "catalogqueue_postgresql.sql")
                runScript(conn, dbServerType, "notificationqueue_postgresql.sql")
                runScript(conn, dbServerType, "pushqueue_postgresql.sql")
                runScript(conn, dbServerType, "queuemonitor_postgresql.sql")
            }
            else -> {
                throw TerminatingException("Database of type $dbServerType does not have defined table creation scripts, and must be configured manually.")
            }
        }
    }

    /**
     * A single dialect-specific script drops the tables. It runs only on the --drop-existing path,
     * just before createAllTables.
     */
    @Throws(TerminatingException::class, IOException::class, SQLException::class)
    private fun dropAllTables(conn: Connection, dbServerType: DbServerType) {
        when (dbServerType) {
            DbServerType.SQLITE -> {
                runScript(conn, dbServerType, "droptables_sqlite.sql")
            }
            DbServerType.ORACLE -> {
                runScript(conn, dbServerType, "droptables_oracle.sql")
            }
            DbServerType.DB2 -> {
                runScript(conn, dbServerType, "droptables_db2.sql")
            }
            DbServerType.MYSQL -> {
                runScript(conn, dbServerType, "droptables_mysql.sql")
            }
            DbServerType.MSSQL -> {
                runScript(conn, dbServerType, "droptables_mssql.sql")
            }
            DbServerType.POSTGRESQL -> {
                runScript(conn, dbServerType, "droptables_postgresql.sql")
            }
            else -> {
                throw TerminatingException("Database of type $dbServerType does not have defined table drop scripts, and must be configured manually.")
            }
        }
    }

    /**
     * Reads the whole script and splits it on every semicolon. Scripts must therefore contain no
     * semicolons inside literals or bodies. Fragments that are blank after trimming, such as the
     * text after a trailing semicolon, are skipped.
     */
    @Throws(SQLException::class, IOException::class)
    private fun runScript(conn: Connection, dbServerType: DbServerType, scriptName: String) {
        useScript(scriptName) { scriptReader ->
            //Statements in the script are separated by semicolons
            scriptReader.readText()
                    .split(';')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { sql ->
                        LOGGER.debug("Executing on $dbServerType: $sql")
                        // Each statement runs on a fresh Statement that is closed afterwards, so
                        // its warnings belong to that statement only.
                        conn.createStatement().use { statement ->
                            statement.execute(sql)
                            // Only the head of the warning chain is logged. When abortOnWarning is
                            // set, the warning itself is thrown as an SQLException, which stops
                            // the script and marks the install FAILED.
                            statement.warnings?.let { warning ->
                                LOGGER.warn("SQL warning: ${warning.message}")
                                if (params.abortOnWarning)
                                    throw warning
                            }
                        }
                    }
        }
    }

    /**
     * Applies the specified function to the script file, allowing the caller the chance to consume it.
     */
    @Throws(SQLException::class, IOException::class)
    private fun <R> useScript(scriptName: String, block: (Reader) -> R) {
        // Resources are searched under informer/scripts/, then scripts/, then the classpath root.
        // The first match wins, and no match throws IOException.
        val url = ClassLoader.getSystemResource("informer/scripts/$scriptName")
                ?: ClassLoader.getSystemResource("scripts/$scriptName")
                ?: ClassLoader.getSystemResource(scriptName)
                ?: throw IOException("Resource not found: $scriptName")
        LOGGER.info("Running script file found at $url")
        // The stream is read as text in the platform default charset, and use closes the reader
        // whether or not the block throws.
        url.openStream()
                .bufferedReader()
                .use(block)
    }

    /**
     * Marks failures whose message is meant for the user. main logs such a message without a stack
     * trace and exits with -1.
     */
    class TerminatingException(msg: String) : Exception(msg)

}
