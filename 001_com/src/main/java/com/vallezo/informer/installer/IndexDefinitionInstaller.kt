/*
 * Installs, validates and removes the index definitions of the one object given at construction.
 * Each index becomes one row in maxsysindexes and one row per column in maxsyskeys. Installs
 * insert rows with changed='Y'. Removals delete nothing; they set changed='D' on the index row and
 * its key rows. recordExists matches an index either by name or by an identical ordered column
 * list on the same table. updateDefinition only prints a skip message.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.driver.DatabaseType
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.IndexDefinition
import com.vallezo.informer.installer.model.IndexDetailed
import com.vallezo.informer.installer.model.IndexSimple
import com.vallezo.informer.installer.model.ObjectDefinition

import java.io.PrintStream

import org.jdbi.v3.core.Handle

class IndexDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    private val objectDefinition: ObjectDefinition
) : BaseDefinitionInstaller<IndexDefinition>(handle, driver, out) {

    /**
     * Both updates match by index name only, not by tbname. The keys are matched through ixname.
     */
    override fun drop(definition: IndexDefinition) {
        out.println("Removing index ${objectDefinition.objectName}.${definition.name}.")
        handle.createUpdate("update maxsysindexes set changed='D' where name=:name")
            .bind("name", definition.name)
            .execute()
        handle.createUpdate("update maxsyskeys set changed='D' where ixname = :ixname")
            .bind("ixname", definition.name)
            .execute()
    }

    override fun validate(definition: IndexDefinition) {
        // validateUppercase takes a lazy message, which is built only when a check fails. The
        // index name and each column name are checked.
        validateUppercase(definition.name) { "Index name ${definition.name} must be uppercase." }

        when (definition) {
            is IndexSimple -> {
                definition.columns.forEach {
                    validateUppercase(it) { "Column $it in index ${definition.name} must be uppercase." }
                }
            }
            is IndexDetailed -> {
                definition.columns.forEach {
                    validateUppercase(it.column) { "Column ${it.column} in index ${definition.name} must be uppercase." }
                }
            }
        }
    }

    /**
     * The indexes are marked before the keys. The keys subquery still finds them, because it
     * selects by tbname and the first update changes only the changed column.
     */
    fun dropAllForObject() {
        out.println("Removing all indexes for ${objectDefinition.objectName}.")
        handle.createUpdate("update maxsysindexes set changed='D' where tbname=:objectname")
            .bind("objectname", objectDefinition.objectName)
            .execute()

        handle.createUpdate(
            """update maxsyskeys 
set changed='D' 
where ixname in (select name from maxsysindexes where tbname=:objectname)"""
        )
            .bind("objectname", objectDefinition.objectName)
            .execute()
    }

    fun dropAllForAttribute(attributeDefinition: AttributeDefinition) {
        out.println("Removing all indexes for ${objectDefinition.objectName}.${attributeDefinition.attribute}.")

        // This marks every index on the object that has the attribute anywhere in its key. For
        // example, dropping B marks an index on (A,B) as well as one on (B).
        handle.createUpdate(
            """update maxsysindexes 
set changed='D' 
where name in (select name 
               from maxsysindexes i inner join maxsyskeys k on i.name = k.IXNAME
               where i.tbname = :tbname and k.colname = :colname)"""
        )
            .bind("tbname", objectDefinition.objectName)
            .bind("colname", attributeDefinition.attribute)
            .execute()

        // This marks all key rows of those indexes, not just the rows for this column. For
        // example, an index on (A,B) loses both its A and B rows.
        handle.createUpdate(
            """update maxsyskeys 
set changed='D' 
where ixname in (select ixname 
               from maxsysindexes i inner join maxsyskeys k on i.name = k.IXNAME
               where i.tbname = :tbname and k.colname = :colname)"""
        )
            .bind("tbname", objectDefinition.objectName)
            .bind("colname", attributeDefinition.attribute)
            .execute()
    }

    override fun installDefinition(definition: IndexDefinition) {
        // dbms acts as a filter. A null dbms installs on any database, because null.contentEquals
        // returns false and the last clause then applies. A matching dbms installs too. Any other
        // value skips silently, with no output; for example "oracle" on SQL Server inserts
        // nothing.
        if ((definition.dbms.contentEquals("mssql") && driver.dbmsType() == DatabaseType.SQL_SERVER) ||
            (definition.dbms.contentEquals("oracle") && driver.dbmsType() == DatabaseType.ORACLE) ||
            (definition.dbms.contentEquals("db2") && driver.dbmsType() == DatabaseType.DB2) ||
            definition.dbms == null
        ) {

            out.println("Installing index ${objectDefinition.objectName}.${definition.name}.")

            // The clustered flag is stored only on SQL Server; every other database gets
            // clusterrule 0.
            val clusterRule = if (driver.dbmsType() == DatabaseType.SQL_SERVER) {
                booleanToInt(definition.clusteredIndex)
            } else {
                0
            }

            // The index row is inserted before its key rows. uniquerule is 'U' for unique and 'D'
            // otherwise, and required mirrors the same flag. The row id comes from the driver's
            // sequence for MAXSYSINDEXES.
            handle.createUpdate(
                """               insert into maxsysindexes (name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid)
               values (:name, :tbname, :uniquerule, 'Y', :cluster, :storage, :required, :textsearch, :rowid) """
            )
                .bind("name", definition.name)
                .bind("tbname", objectDefinition.objectName)
                .bind("uniquerule", if (definition.enforceUniqueness) "U" else "D")
                .bind("cluster", clusterRule)
                .bind("storage", driver.fetchDefaultStoragePartition(handle))
                .bind("required", booleanToInt(definition.enforceUniqueness))
                .bind("textsearch", booleanToInt(definition.textSearch))
                .bind("rowid", driver.nextSequence(handle, "MAXSYSINDEXES", "MAXSYSINDEXESID"))
                .execute()

            when (definition) {
                is IndexSimple -> createIndexSimple(definition)
                is IndexDetailed -> createIndexDetail(definition)
            }
        }
    }

    private fun createIndexSimple(definition: IndexSimple) {
        // colseq numbers the columns from 1 in list order, so columns [A, B] become A=1 and B=2.
        // Every column is stored with ordering 'A'.
        var colseq = 1

        definition.columns.forEach {
            handle.createUpdate(
                """insert into maxsyskeys (ixname, colname, colseq, ordering, changed, maxsyskeysid)
values (:ixname, :colname, :colseq, 'A', 'Y', :rowid)"""
            )
                .bind("ixname", definition.name)
                .bind("colname", it)
                .bind("colseq", colseq)
                .bind("rowid", driver.nextSequence(handle, "MAXSYSKEYS", "MAXSYSKEYSID"))
                .execute()

            colseq++
        }
    }

    private fun createIndexDetail(definition: IndexDetailed) {
        // Numbering is the same as in createIndexSimple, but each column sets its own ordering:
        // 'A' when isAscending is true, otherwise 'D'.
        var colseq = 1

        definition.columns.forEach {
            handle.createUpdate(
                """insert into maxsyskeys (ixname, colname, colseq, ordering, changed, maxsyskeysid)
values (:ixname, :colname, :colseq, :ordering, 'Y', :rowid)"""
            )
                .bind("ixname", definition.name)
                .bind("colname", it.column)
                .bind("colseq", colseq)
                .bind("ordering", if (it.isAscending) "A" else "D")
                .bind("rowid", driver.nextSequence(handle, "MAXSYSKEYS", "MAXSYSKEYSID"))
                .execute()

            colseq++
        }
    }

    override fun recordExists(definition: IndexDefinition): Boolean {
        // This name check covers every table, so a same-named index on another object also counts
        // as existing.
        if (driver.recordExists(handle, "MAXSYSINDEXES", Pair("NAME", definition.name))) {
            return true
        } else {
            val columns = when (definition) {
                is IndexSimple -> definition.columns
                is IndexDetailed -> definition.columns.map {
                    it.column
                }
            }

            // This matches an index on the same table whose key count equals the number of
            // columns. The loop below adds one exists clause per column, fixing that column's
            // position.
            var statement = """select name, 
       tbname 
from  MAXSYSINDEXES m2 
where 
    m2.tbname = :tablename
    and (select count(*) from MAXSYSKEYS m where m2.name = m.ixname)=:colcount 
    """


            // seq is written into the SQL as a number, while the column names are bound as
            // :colname1, :colname2 and so on. For [A, B], only an index keyed exactly (A,B)
            // matches; (B,A) and (A,B,C) do not. With no columns, any index on the table that has
            // zero keys matches.
            var seq = 1
            columns.forEach {
                statement = statement + """and exists (select * 
                                        from maxsyskeys n 
                                       where m2.name = n.IXNAME 
                                         and colname = :colname$seq and colseq = $seq) 
            """.trimIndent()

                seq++
            }

            val query = handle.createQuery(statement)
                .bind("tablename", objectDefinition.objectName)
                .bind("colcount", columns.size)
            // column names are bound as parameters matching the numbered placeholders above
            columns.forEachIndexed { index, column ->
                query.bind("colname${index + 1}", column)
            }

            // One matching row is enough to report that the index exists.
            return query
                .mapToMap()
                .findFirst()
                .isPresent

        }
    }

    override fun updateDefinition(definition: IndexDefinition) {
        // An existing index is left untouched; its columns and flags are not compared or changed.
        out.println("Skipping index ${definition.name} because it is already defined.")
    }

}
