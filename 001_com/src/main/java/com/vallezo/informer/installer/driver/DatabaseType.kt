/*
 * Enumerates three database kinds: DB2, Oracle and SQL Server.
 */
package com.vallezo.informer.installer.driver

enum class DatabaseType { DB2, ORACLE, SQL_SERVER }
