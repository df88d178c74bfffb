/*
 * Base for the database-specific drivers. Subclasses supply the sequence, catalog-lookup,
 * tablespace and sequence-creation SQL, and the shared methods here build on them. The
 * table-and-column form of nextSequence resolves a sequence name from the maxsequence table and
 * then calls the subclass's nextSequence. recordExists builds a one-row existence query from
 * column/value pairs.
 */
package com.vallezo.informer.installer.driver

import java.util.Optional
import org.jdbi.v3.core.Handle

abstract class BaseDriver(val schemaName: String) {
  abstract fun dbmsType(): DatabaseType

  abstract fun nextSequence(handle: Handle, sequenceName: String): Long

  abstract fun tableExists(handle: Handle, tableName: String): Boolean

  abstract fun tableColumnExists(handle: Handle, tableName: String, columnName: String): Boolean

  fun nextSequence(handle: Handle, tableName: String, columnName: String): Long {
    return nextSequence(handle, getSequenceForTable(handle, tableName, columnName))
  }

  /**
   * Jdbi's one() throws when maxsequence has no row, or more than one row, for the table and
   * column.
   */
  fun getSequenceForTable(handle: Handle, tableName: String, columnName: String): String {
    return handle.createQuery("select sequencename from maxsequence where tbname = :tbname and name = :columnName")
        .bind("tbname", tableName)
        .bind("columnName", columnName)
        .mapTo(String::class.java)
        .one()
  }

  /**
   * Column names and the table name are concatenated into the SQL, while the values are bound. For
   * example, ("APP" to "X", "OPTIONNAME" to "Y") yields "APP = :APP AND OPTIONNAME = :OPTIONNAME"
   * after the where.
   */
  fun recordExists(handle: Handle, tableName: String, vararg columnValuePairs: Pair<String, String>): Boolean {
    val and = " AND "
    var sql = "select 1 from $tableName where " 
    columnValuePairs.forEach {
      sql += "${it.first} = :${it.first}$and"
    }
    // Removes the trailing " AND " left after the last pair.
    sql = sql.dropLast(and.length)

    val query = handle.createQuery(sql)
    columnValuePairs.forEach {
      query.bind(it.first, it.second)
    }

    // setMaxRows(1) keeps findOne from seeing more than one row, so several matches still count as
    // present. No match gives an empty Optional.
    val rc: Optional<Int> = query
        .setMaxRows(1)
        .mapTo(Int::class.javaObjectType)
        .findOne()

    return rc.isPresent
  }

  abstract fun fetchDefaultStoragePartition(handle: Handle): String
  abstract fun createSequence(handle: Handle, name: String, startValue: Long)

}
