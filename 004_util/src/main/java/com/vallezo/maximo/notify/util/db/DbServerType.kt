package com.vallezo.maximo.notify.util.db

import java.sql.Connection

/**
 * The database servers the helpers and tools tell apart, identified from the JDBC metadata.
 */
enum class DbServerType {
    SQLITE,
    ORACLE,
    DB2,
    MYSQL,
    MSSQL,
    POSTGRESQL,
    /** A product none of the others matches; callers reject it. */
    UNKNOWN;

    companion object {
        /**
         * Tells the server from the connection's database product name. A MariaDB server reached
         * through MySQL Connector/J reports itself as MySQL.
         */
        fun identify(connection: Connection): DbServerType {
            val productName = connection.metaData.databaseProductName.uppercase()
            return when {
                productName.startsWith("SQLITE") -> SQLITE
                productName.startsWith("ORACLE") -> ORACLE
                productName.startsWith("DB2") -> DB2
                // A MariaDB server that names itself MariaDB, whatever the driver, is also treated
                // as MYSQL.
                productName.startsWith("MYSQL") || productName.startsWith("MARIADB") -> MYSQL
                productName.startsWith("MICROSOFT SQL SERVER") -> MSSQL
                productName.startsWith("POSTGRESQL") -> POSTGRESQL
                else -> UNKNOWN
            }
        }
    }
}
