/*
 * Implements the SQL Server variant of the installer's database driver, running T-SQL through a
 * caller-supplied Jdbi Handle. Existence checks query INFORMATION_SCHEMA filtered by the schema
 * the driver was built with. Sequence values come from a native sequence object when one exists in
 * that schema. Otherwise they come from a counter row in a maxsequence table that is incremented
 * and then read back on the same handle.
 */
package com.vallezo.informer.installer.driver

import org.jdbi.v3.core.Handle

class SqlServerDriver(schemaName: String): BaseDriver(schemaName) {

    override fun dbmsType(): DatabaseType = DatabaseType.SQL_SERVER

    override fun nextSequence(handle: Handle, sequenceName: String): Long {
        // Use the sequence object if it exists. Fall back to maxsequence table
        // if not.
        return if(sequenceExists(handle, sequenceName)) {
            nextSequenceByObject(handle, sequenceName)
        } else {
            nextSequenceByTable(handle, sequenceName)
        }
    }

    override fun tableExists(handle: Handle, tableName: String): Boolean {
        val sql = """
                SELECT 1 
                FROM INFORMATION_SCHEMA.TABLES 
                WHERE TABLE_SCHEMA = :schemaName 
                  and TABLE_NAME = :tablename
                """
        return handle.createQuery(sql)
            .bind("schemaName", schemaName)
            .bind("tablename", tableName)
            .mapTo(String::class.java)
            .findOne().isPresent
    }

    override fun tableColumnExists(handle: Handle, tableName: String, columnName: String): Boolean {
        val sql = """SELECT 1 
FROM INFORMATION_SCHEMA.columns 
WHERE TABLE_SCHEMA = :schemaName  
  AND TABLE_NAME = :tablename 
  AND COLUMN_NAME = :column"""
        return handle.createQuery(sql)
            .bind("schemaName", schemaName)
            .bind("tablename", tableName)
            .bind("column", columnName)
            .mapTo(String::class.java)
            .findOne().isPresent
    }

    override fun fetchDefaultStoragePartition(handle: Handle): String {
        // one() fails unless this filter matches exactly one filegroup row.
        val sql = "select groupname from sysfilegroups where status = 16"
        return handle.createQuery(sql).mapTo(String::class.java).one()
    }

    override fun createSequence(handle: Handle, name: String, startValue: Long) {
        // Sequences created here are native objects, so later nextSequence calls for this name
        // take the object path rather than the maxsequence table.
        handle.createUpdate("create sequence $name start with $startValue increment by 1 no cycle").execute()
    }

    private fun sequenceExists(handle: Handle, sequenceName: String): Boolean {
        val sql = """select 1 
from information_schema.sequences 
where sequence_schema = :schemaName
  and sequence_name = :seqname"""
        return handle.createQuery(sql)
            .bind("schemaName", schemaName)
            .bind("seqname", sequenceName)
            .mapTo(String::class.java)
            .findOne()
            .isPresent
    }

    private fun nextSequenceByTable(handle: Handle, sequenceName: String): Long {
        // Incrementing before reading returns the newly reserved value: a stored 41 becomes 42,
        // and 42 is returned. If there is no row for the name, the update touches nothing and
        // one() throws.
        val updateSql = "update maxsequence set maxreserved = maxreserved + 1 where sequencename = :sequenceName"
        handle.createUpdate(updateSql)
            .bind("sequenceName", sequenceName)
            .execute()

        val selectSql = "select maxreserved from maxsequence where sequencename = :sequenceName"
        return handle.createQuery(selectSql)
            .bind("sequenceName", sequenceName)
            .mapTo(Long::class.java)
            .one()
    }

    private fun nextSequenceByObject(handle: Handle, sequenceName: String): Long {
        // NEXT VALUE FOR needs the name as an identifier in the SQL text, so it is interpolated
        // rather than bound.
        val selectSql = "select NEXT VALUE FOR $sequenceName"
        return handle.createQuery(selectSql)
            .mapTo(Long::class.java)
            .one()
    }
}
