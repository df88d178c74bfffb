/*
 * Extension functions that wrap JDBC connections, statements and result sets with scoped release,
 * transactions, parameter binding, inserts, one-value and collecting queries, and deadlock retry.
 * Most query helpers lead into executeReadOnceQuery, which either runs a plain Statement when
 * there are no bind arguments or hands off to usePrepStatement. usePrepStatement picks a
 * prepareStatement overload, binds each argument by its runtime type and then runs the caller's
 * block. DbServerType.identify is asked per call, so binding, Oracle insert inlining and deadlock
 * detection depend on the connection's server type. Each vararg overload only converts its
 * arguments to a list and calls the list variant.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.util.db.DbServerType
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement

/**
 * Runs block on the connection inside the use scope of a ConnectionCloseableWrapper, so the
 * wrapper, not this function, decides what is released when block returns or throws.
 */
inline fun <T: Connection, R> T.use(block: (T)->R): R {
    return ConnectionCloseableWrapper(this).use {
        block(this)
    }
}

inline fun <T: Statement, R> T.use(block: (T)->R): R {
    return StatementCloseableWrapper(this).use {
        block(this)
    }
}

inline fun <T: ResultSet, R> T.use(block: (T)->R): R {
    return ResultSetCloseableWrapper(this).use {
        block(this)
    }
}

/**
 * Runs block as one unit of work. In auto-commit mode it switches auto-commit off; otherwise it
 * rolls back whatever was pending before block starts. If block throws, commit is skipped and the
 * rollback in finally discards block's work. The finally rollback also runs after a successful
 * commit. Auto-commit is turned back on only if it was on at entry.
 */
inline fun <T: Connection, R> T.transaction(block: (T)->R): R {
    val autoCommitWasEnabled = this.autoCommit
    try {
        if (autoCommitWasEnabled) {
            this.autoCommit = false
        }
        else {
            this.rollback()
        }
        val result = block(this)
        this.commit()
        return result
    }
    finally {
        this.rollback()
        if (autoCommitWasEnabled) {
            this.autoCommit = true
        }
    }
}

/**
 * JDBC's commit throws in auto-commit mode, so this commits only when auto-commit is off.
 */
fun Connection.commitIfApplicable() {
    if (!this.autoCommit) {
        this.commit()
    }
}

fun Connection.rollbackIfApplicable() {
    if (!this.autoCommit) {
        this.rollback()
    }
}

/**
 * Overload choice, in order: generatedKeys wins over every result set option; holdability is used
 * only when type and concurrency are also given; type alone gets CONCUR_READ_ONLY. For example,
 * type plus holdability without concurrency takes the type-only branch and the holdability is
 * dropped.
 */
inline fun <R> Connection.usePrepStatement(sqlStr: String, bindArgs: List<Any?>? = null, resultSetType: Int? = null, resultSetConcurrency: Int? = null, resultSetHoldability: Int? = null, generatedKeys: List<String>? = null, block: (PreparedStatement)->R): R {
    val stmt = if (generatedKeys != null) {
        this.prepareStatement(sqlStr, generatedKeys.toTypedArray())
    }
    else if (resultSetType != null && resultSetConcurrency != null && resultSetHoldability != null) {
        this.prepareStatement(sqlStr, resultSetType, resultSetConcurrency, resultSetHoldability)
    }
    else if (resultSetType != null && resultSetConcurrency != null) {
        this.prepareStatement(sqlStr, resultSetType, resultSetConcurrency)
    }
    else if (resultSetType != null) {
        this.prepareStatement(sqlStr, resultSetType, ResultSet.CONCUR_READ_ONLY)
    }
    else {
        this.prepareStatement(sqlStr)
    }
    // JDBC parameters are 1-based, hence index + 1. java.sql.Date and Timestamp are tested before
    // java.util.Date because they are subclasses of it; moving them below would bind them as plain
    // timestamps. A null or any unlisted type goes to setObject.
    stmt.use { prepStmt ->
        bindArgs?.forEachIndexed { index, arg ->
            when (arg) {
                is Boolean -> {
                    if (DbServerType.identify(this) == DbServerType.POSTGRESQL) {
                        // PostgreSQL gets booleans bound as the integers 1 and 0.
                        prepStmt.setInt(index + 1, if (arg) 1 else 0)
                    }
                    else {
                        prepStmt.setBoolean(index + 1, arg)
                    }
                }
                is Int -> prepStmt.setInt(index + 1, arg)
                is Long -> prepStmt.setLong(index + 1, arg)
                is java.sql.Date -> prepStmt.setDate(index + 1, arg)
                is java.sql.Timestamp -> prepStmt.setTimestamp(index + 1, arg)
                is java.util.Date -> prepStmt.setTimestamp(index + 1, java.sql.Timestamp(arg.time))
                is String -> prepStmt.setString(index + 1, arg)
                is java.sql.Clob -> prepStmt.setClob(index + 1, arg)
                is java.io.Reader -> prepStmt.setClob(index + 1, arg)
                else -> prepStmt.setObject(index + 1, arg)
            }
        }
        // usePrepStatement is inline, so this return leaves usePrepStatement directly with block's
        // result.
        return prepStmt.use(block)
    }
}

/**
 * A map's keys and values iterate in the same order, so each column lines up with its value; the
 * whole map becomes one row.
 */
fun Connection.insert(tableName: String, attributes: Map<String,Any?>) {
    require(attributes.isNotEmpty())
    this.insert(tableName, attributes.keys.toList(), listOf(attributes.values.toList()))
}

/**
 * Table and column names are written into the SQL text as given, so they must already be valid
 * identifiers. Every row must have exactly one value per column.
 */
fun Connection.insert(tableName: String, columns: List<String>, rows: List<List<Any?>>) {
    require(columns.isNotEmpty())
    require(rows.isNotEmpty())
    require(rows.all { it.count() == columns.count() })

    // Each row is inserted with its own statement.
    val useInlining = (columns.size > 7 && DbServerType.identify(this) == DbServerType.ORACLE && this.metaData.driverMajorVersion <= 4)

    // The kinds of value to inline are counted from the first row only and then applied to every
    // row. Example: 10 columns where the first row has 2 booleans, 1 null and 2 ints gives 10 - 2
    // = 8, which is too many, and 10 - 2 - 1 = 7, which fits. So booleans and nulls are inlined
    // and the ints stay bound.
    if (useInlining) {
        // Older Oracle drivers accept at most 7 bind variables, so some values are written into the SQL text instead.

        val inlineBooleanValues: Boolean
        val inlineNullValues: Boolean
        val inlineNumericValues: Boolean
        val totalBooleanColumns = rows[0].count { it is Boolean }
        val totalNullColumns = rows[0].count { it == null }
        val totalNumericColumns = rows[0].count { it is Int || it is Long }
        require(columns.size - totalBooleanColumns - totalNullColumns - totalNumericColumns <= 7) { "Some older versions of the Oracle JDBC driver is unable to support more than 7 bind variables. Please upgrade the driver. Driver in use: ${this.metaData.driverName} ${this.metaData.driverVersion}" }

        if (columns.size - totalBooleanColumns <= 7) {
            // Only booleans need to be inlined.

            inlineBooleanValues = true
            inlineNullValues = false
            inlineNumericValues = false
        }
        else if (columns.size - totalBooleanColumns - totalNullColumns <= 7) {
            // Booleans and null values need to be inlined.

            inlineBooleanValues = true
            inlineNullValues = true
            inlineNumericValues = false
        }
        else if (columns.size - totalBooleanColumns - totalNullColumns - totalNumericColumns <= 7) {
            // Booleans, null values, and numeric values need to be inlined.

            inlineBooleanValues = true
            inlineNullValues = true
            inlineNumericValues = true
        }
        else {
            check(false) { "Some older versions of the Oracle JDBC driver is unable to support more than 7 bind variables. Please upgrade the driver. Driver in use: ${this.metaData.driverName} ${this.metaData.driverVersion}"}
            inlineBooleanValues = true
            inlineNullValues = true
            inlineNumericValues = true
        }

        // Inlined values change the SQL text from row to row, so the text is rebuilt for each row.
        for (rowValues in rows) {
            val bindArgs = ArrayList<Any?>()

            val sqlStr = buildString {
                append("INSERT INTO ")
                append(tableName)
                append(" (")
                columns.forEachIndexed { i, col: String ->
                    if (i > 0) {
                        append(", ")
                    }
                    append(col)
                }
                append(") VALUES (")

                rowValues.forEachIndexed { i, value: Any? ->
                    if (i > 0) {
                        append(", ")
                    }
                    when {
                        // Any Boolean value is written as 1 or 0, whatever the flags say.
                        value is Boolean -> append(if (value) "1" else "0")
                        inlineNullValues && value == null -> append("NULL")
                        inlineNumericValues && value is Int -> append(value)
                        inlineNumericValues && value is Long -> append(value)
                        else -> {
                            append("?")
                            bindArgs.add(value)
                        }
                    }
                }
                append(")")
            }

            this.executeUpdate(sqlStr, bindArgs)
        }
    }
    else {
        // Without inlining, the text has one ? per column, is built once and is reused for every
        // row.
        val sqlStr = buildString {
            append("INSERT INTO ")
            append(tableName)
            append(" ")
            append(columns.joinToString(", ", "(", ")"))
            append(" VALUES ")
            append(columns.joinToString(", ", "(", ")", transform = { "?" }))
        }
        for (bindArgs in rows) {
            this.executeUpdate(sqlStr, bindArgs)
        }
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("executeUpdate(sqlStr, bindArgs.toList())"))
fun Connection.executeUpdate(sqlStr: String, vararg bindArgs: Any?): Int {
    return this.executeUpdate(sqlStr, bindArgs.toList())
}

/**
 * Returns the driver's update count. A null or empty bindArgs list still goes through a prepared
 * statement.
 */
fun Connection.executeUpdate(sqlStr: String, bindArgs: List<Any?>? = null): Int {
    return this.usePrepStatement(sqlStr, bindArgs) {
        it.executeUpdate()
    }
}

/**
 * With no bind arguments it runs a plain Statement. The result set is only valid inside block,
 * because the statement's use scope ends when block returns.
 */
inline fun <R>Connection.executeQuery(sqlStr: String, bindArgs: List<Any?>? = null, block: (ResultSet)->R): R {
    if (bindArgs == null || bindArgs.isEmpty()) {
        return this.createStatement().use {
            block(it.executeQuery(sqlStr))
        }
    }
    else {
        return this.usePrepStatement(sqlStr, bindArgs.toList()) { prepStmt ->
            block(prepStmt.executeQuery())
        }
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("executeReadOnceQuery(sqlStr, bindArgs.toList(), block)"))
inline fun <R> Connection.executeReadOnceQuery(sqlStr: String, vararg bindArgs: Any?, block: (ResultSet)->R): R {
    return this.executeReadOnceQuery(sqlStr, bindArgs.toList(), block)
}

/**
 * Forward-only, read-only result sets are requested, so block may read the rows once, in order,
 * and may not update them. In the prepared path both options are passed, which selects the
 * two-argument prepareStatement overload.
 */
inline fun <R> Connection.executeReadOnceQuery(sqlStr: String, bindArgs: List<Any?>? = null, block: (ResultSet)->R): R {
    if (bindArgs == null || bindArgs.isEmpty()) {
        return this.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY).use {
            block(it.executeQuery(sqlStr))
        }
    }
    else {
        return this.usePrepStatement(sqlStr, bindArgs, resultSetType = ResultSet.TYPE_FORWARD_ONLY, resultSetConcurrency = ResultSet.CONCUR_READ_ONLY) { prepStmt ->
            block(prepStmt.executeQuery())
        }
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("queryForInt(sqlStr, bindArgs.toList())"))
fun Connection.queryForInt(sqlStr: String, vararg bindArgs: Any?): Int? {
    return this.queryForInt(sqlStr, bindArgs.toList())
}

/**
 * Reads column 1 of the first row only; any further rows are ignored. getInt returns 0 for SQL
 * NULL, so wasNull tells a real 0 apart from NULL. Both no rows and NULL give null.
 */
fun Connection.queryForInt(sqlStr: String, bindArgs: List<Any?>? = null): Int? {
    return this.executeReadOnceQuery(sqlStr, bindArgs?.toList()) {
        if (it.next()) {
            val temp = it.getInt(1)
            if (!it.wasNull()) {
                temp
            }
            else {
                null
            }
        }
        else {
            null
        }
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("queryForLong(sqlStr, bindArgs.toList())"))
fun Connection.queryForLong(sqlStr: String, vararg bindArgs: Any?): Long? {
    return this.queryForLong(sqlStr, bindArgs.toList())
}

/**
 * Same pattern as queryForInt, for a long value.
 */
fun Connection.queryForLong(sqlStr: String, bindArgs: List<Any?>? = null): Long? {
    return this.executeReadOnceQuery(sqlStr, bindArgs) {
        if (it.next()) {
            val temp = it.getLong(1)
            if (!it.wasNull()) {
                temp
            }
            else {
                null
            }
        }
        else {
            null
        }
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("queryForString(sqlStr, bindArgs.toList())"))
fun Connection.queryForString(sqlStr: String, vararg bindArgs: Any?): String? {
    return this.queryForString(sqlStr, bindArgs.toList())
}

/**
 * Same pattern as queryForInt, for a string value.
 */
fun Connection.queryForString(sqlStr: String, bindArgs: List<Any?>? = null): String? {
    return this.executeReadOnceQuery(sqlStr, bindArgs) {
        if (it.next()) {
            val temp = it.getString(1)
            if (!it.wasNull()) {
                temp
            }
            else {
                null
            }
        }
        else {
            null
        }
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("collectStringSet(sqlStr, bindArgs.toList())"))
fun Connection.collectStringSet(sqlStr: String, vararg bindArgs: Any?): Set<String> {
    return this.collectStringSet(sqlStr, bindArgs.toList())
}

/**
 * LinkedHashSet drops duplicate strings and keeps the order in which each string was first seen.
 */
fun Connection.collectStringSet(sqlStr: String, bindArgs: List<Any?>? = null): Set<String> {
    return this.executeReadOnceQuery(sqlStr, bindArgs) {
        val accumulator = LinkedHashSet<String>()
        while (it.next()) {
            accumulator.add(it.getString(1))
        }
        accumulator
    }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("collectUniqueLongs(sqlStr, bindArgs.toList())"))
fun Connection.collectUniqueLongs(sqlStr: String, vararg bindArgs: Any?): ImmutableLongSet {
    return this.collectUniqueLongs(sqlStr, bindArgs.toList())
}

/**
 * getLong yields 0 for SQL NULL and wasNull is not checked, so a NULL row is added as 0.
 */
fun Connection.collectUniqueLongs(sqlStr: String, bindArgs: List<Any?>? = null): ImmutableLongSet {
    return this.executeReadOnceQuery(sqlStr, bindArgs) {
        val accumulator = ImmutableLongSet.Builder()
        while (it.next()) {
            accumulator.add(it.getLong(1))
        }
        accumulator.build()
    }
}

/**
 * wasNull describes only the most recent getter call, so it must follow getLong with no other read
 * in between.
 */
fun ResultSet.getNullableLong(idx: Int): Long? {
    val value = this.getLong(idx)
    if (this.wasNull()) {
        return null
    }
    else {
        return value
    }
}

fun ResultSet.getNullableLong(column: String): Long? {
    val value = this.getLong(column)
    if (this.wasNull()) {
        return null
    }
    else {
        return value
    }
}

/**
 * Reads from the current cursor position to the end, all inside the result set's use scope. The
 * cursor cannot be used again afterwards.
 */
inline fun <R> ResultSet.map(mapFunc: (ResultSet)->R): List<R> {
    return this.use {
        val accumulator = ArrayList<R>()
        while (it.next()) {
            accumulator.add(mapFunc(it))
        }
        accumulator
    }
}

/**
 * Null results from mapFunc are skipped, so the list holds only the non-null values, in row order.
 */
inline fun <R> ResultSet.mapNotNull(mapFunc: (ResultSet)->R): List<R> {
    return this.use {
        val accumulator = ArrayList<R>()
        while (it.next()) {
            mapFunc(it)?.let { accumulator.add(it) }
        }
        accumulator
    }
}

/**
 * Retries block for as long as it keeps failing with a SQLException that the vendor branch below
 * classifies as retryable. There is no limit on attempts, so block must be safe to run again from
 * the start. Any other exception, or a server type not listed, is rethrown at once.
 */
fun <R> Connection.repeatOnDeadlock(block: ()->R): R {
    while (true) {
        try {
            return block()
        }
        catch (ex: SQLException) {
            val retry = when (DbServerType.identify(this)) {
                // For PostgreSQL the match is on SQLState with error code 0; the other vendors
                // match on the driver's error code alone.
                DbServerType.POSTGRESQL -> ex.errorCode == 0 && ex.sqlState == "40P01"
                DbServerType.ORACLE -> ex.errorCode == 60
                DbServerType.MSSQL -> ex.errorCode == 1205
                DbServerType.DB2 -> ex.errorCode == -911
                DbServerType.MYSQL -> ex.errorCode == 1213
                else -> false
            }
            if (retry) {
                // Discards the failed attempt's work (only when auto-commit is off), then yields
                // the thread before trying again.
                this.rollbackIfApplicable()
                Thread.yield()
            }
            else {
                throw ex
            }
        }
    }
}

/**
 * True when the query returns at least one row; the contents of the row are not read.
 */
fun Connection.queryForExists(sqlStr: String, bindArgs: List<Any?>? = null): Boolean {
    return this.executeReadOnceQuery(sqlStr, bindArgs) { it.next() }
}

@Deprecated("Kotlin overload resolution rules have been refined. Untyped varargs have lead to type ambiguity and complications, especially in the no-arg case. Prefer the \"list\" variant.", replaceWith = ReplaceWith("queryForExists(sqlStr, bindArgs.toList())"))
fun Connection.queryForExists(sqlStr: String, vararg bindArgs: Any?): Boolean {
    return this.queryForExists(sqlStr, bindArgs.toList())
}
