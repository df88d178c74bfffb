/*
 * Implements the Oracle variant of the installer's database driver by running Oracle-specific SQL
 * through a Jdbi Handle supplied by the caller. Lookups read the connected user's dictionary
 * views, so they see only objects owned by that account, and sequences are native Oracle sequence
 * objects.
 */
package com.vallezo.informer.installer.driver

import org.jdbi.v3.core.Handle

class OracleDriver(schemaName: String): BaseDriver(schemaName) {

    override fun dbmsType(): DatabaseType = DatabaseType.ORACLE

    override fun nextSequence(handle: Handle, sequenceName: String): Long {
        // The sequence name is spliced into the SQL text because identifiers cannot be bound, and
        // selecting from dual yields exactly the one row that one() requires.
        val selectSql = "select $sequenceName.nextval from dual"
        return handle.createQuery(selectSql)
            .mapTo(Long::class.java)
            .one()
    }

    /**
     * Oracle stores unquoted identifiers in uppercase, so the given name must match that stored
     * case for the row to be found.
     */
    override fun tableExists(handle: Handle, tableName: String): Boolean {
        val sql = """
                SELECT 1 
                FROM user_objects 
                WHERE object_type = 'TABLE' 
                  AND object_name = :tablename
                """
        return handle.createQuery(sql)
            .bind("tablename", tableName)
            .mapTo(String::class.java)
            .findOne().isPresent
    }

    override fun tableColumnExists(handle: Handle, tableName: String, columnName: String): Boolean {
        val sql = """SELECT 1 
FROM user_tab_columns 
WHERE table_name = :tablename 
  AND column_name = :column"""
        return handle.createQuery(sql)
            .bind("tablename", tableName)
            .bind("column", columnName)
            .mapTo(String::class.java)
            .findOne().isPresent
    }

    override fun fetchDefaultStoragePartition(handle: Handle): String {
        val sql = "select default_tablespace from user_users"
        return handle.createQuery(sql).mapTo(String::class.java).one()
    }

    override fun createSequence(handle: Handle, name: String, startValue: Long) {
        handle.createUpdate("create sequence $name increment by 1 start with $startValue nocycle").execute()
    }
}
