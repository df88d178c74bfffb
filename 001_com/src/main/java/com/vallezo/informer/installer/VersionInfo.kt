/*
 * Holds one version record read through Jdbi, each property bound to the database column named in
 * its annotation.
 */
package com.vallezo.informer.installer

import org.jdbi.v3.core.mapper.reflect.ColumnName
import java.util.Date

data class VersionInfo(
    @ColumnName("NAME") val name: String,
    @ColumnName("VERSION") val version: String,
    @ColumnName("SCHEMAVERSION") val manifestVersion: Int,
    @ColumnName("CONFIGSTATUS") val status: InstallationStatus,
    @ColumnName("INSTALLDATE") val installDate: Date
)
