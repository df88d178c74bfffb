package com.vallezo.informer.installer.driver

import java.sql.Connection

/**
 * Picks the driver by substring of the uppercased product name reported by JDBC. The branches are
 * checked in order, and any other database throws.
 */
fun newDriver(connection: Connection): BaseDriver {
  val databaseProductName = connection.metaData.databaseProductName.uppercase()

  return when {
    // Fall back to the user name when the connection reports no schema
    databaseProductName.contains("ORACLE") -> OracleDriver(connection.schema ?: connection.metaData.userName)

    // SQL Server
    databaseProductName.contains("MICROSOFT") -> SqlServerDriver(connection.schema ?: "dbo")

    // IBM DB2
    databaseProductName.contains("DB2") -> Db2Driver(connection.schema ?: connection.metaData.userName)

    else -> {
      throw IllegalStateException("Unable to determine database type $databaseProductName.")
    }
  }
}
