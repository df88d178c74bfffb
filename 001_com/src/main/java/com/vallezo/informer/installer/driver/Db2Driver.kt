/*
 * DB2 form of the driver. It draws sequence values with NEXT VALUE FOR against SYSIBM.SYSDUMMY1,
 * creates sequences with CREATE SEQUENCE, and answers table and column existence from the SYSIBM
 * catalog filtered by schemaName as creator. It picks a tablespace by falling through four catalog
 * queries, and tableExists decides whether the ALNDOMAIN-filtered variants are tried.
 */
package com.vallezo.informer.installer.driver

import org.jdbi.v3.core.Handle

class Db2Driver(schemaName: String): BaseDriver(schemaName) {
  override fun dbmsType(): DatabaseType {
    return DatabaseType.DB2
  }

  override fun nextSequence(handle: Handle, sequenceName: String): Long {
    // The sequence name is interpolated into the SQL, since an identifier cannot be a bound
    // parameter.
    val selectSql = "select NEXT VALUE FOR $sequenceName from SYSIBM.SYSDUMMY1"
    return handle.createQuery(selectSql)
        .mapTo(Long::class.java)
        .one()
  }

  /**
   * The table name is compared exactly as passed, so callers must use the case stored in the
   * catalog, as with "ALNDOMAIN" below.
   */
  override fun tableExists(handle: Handle, tableName: String): Boolean {
    return handle.createQuery("""
                SELECT 1 
                FROM SYSIBM.systables 
                WHERE "TYPE" = 'T' 
                  AND name = :tablename
                  AND creator = :schemaName
                """)
        .bind("schemaName", schemaName)
        .bind("tablename", tableName)
        .mapTo(String::class.java)
        .findOne()
        .isPresent
  }

  /**
   * Same check as tableExists, but against syscolumns, with tbcreator as the schema filter.
   */
  override fun tableColumnExists(handle: Handle, tableName: String, columnName: String): Boolean {
    return handle.createQuery("""
                SELECT 1 
                FROM SYSIBM.syscolumns 
                WHERE tbname = :tablename 
                  AND name = :column
                  AND tbcreator = :schemaName
                """)
        .bind("schemaName", schemaName)
        .bind("tablename", tableName)
        .bind("column", columnName)
        .mapTo(String::class.java)
        .findOne()
        .isPresent
  }

  /**
   * Tries four queries in order and keeps the alphabetically first tbspace from the first query
   * that returns any rows. The first two take tablespaces of datatype A or L outside buffer pool
   * 1, first limited to those listed in the DBSTORAGEPARTITION domain and then unfiltered. The
   * last two query tablespaces with id above 0 in IBMDEFAULTGROUP, in the same two forms.
   */
  override fun fetchDefaultStoragePartition(handle: Handle): String {
    var rc: String? = null 

    val query = "select tbspace from syscat.tablespaces where datatype in ('A','L') and bufferpoolid != 1"
    val secondClause = " and tbspace in (select value from alndomain where domainid = 'DBSTORAGEPARTITION')"
    val alterQuery = "select tbspace from syscat.tablespaces where datatype in ('A','L') and tbspaceid > 0 and dbpgname = 'IBMDEFAULTGROUP'"

    var hasALNDomain = tableExists(handle, "ALNDOMAIN")

    // The domain-filtered queries run only when ALNDOMAIN exists, because they select from it.
    if (hasALNDomain) {
      rc = handle.createQuery("$query $secondClause order by TBSPACE")
        .mapTo(String::class.java)
        .findFirst().orElse(null)
    }

    if (rc == null) {
      rc = handle.createQuery("$query order by TBSPACE")
        .mapTo(String::class.java)
        .findFirst().orElse(null)
    }

    // This is reached only when the unfiltered buffer-pool query also found nothing. That query
    // therefore wins over the domain-filtered default-group query.
    if (rc == null && hasALNDomain) {
      rc = handle.createQuery("$alterQuery $secondClause order by TBSPACE")
        .mapTo(String::class.java)
        .findFirst().orElse(null)
    }

    if (rc == null) {
      rc = handle.createQuery("$alterQuery order by TBSPACE")
        .mapTo(String::class.java)
        .findFirst().orElse(null)
    }

    // All four queries were empty, so there is no tablespace to return.
    if (rc == null) {
      throw IllegalStateException("Unable to determine default storage partition.") 
    }

    return rc 
  }

  /**
   * The sequence starts at startValue, steps by 1 and, with nocycle, does not wrap around at its
   * maximum.
   */
  override fun createSequence(handle: Handle, name: String, startValue: Long) {
    handle.createUpdate("create sequence $name increment by 1 start with $startValue nocycle")
        .execute()
  }
}
