/*
 * Writes, updates, checks and deletes maxvars rows for the entries of the single
 * MaxVarTypeDefinition given at construction. Each entry supplies only its org, site and value,
 * while the variable name and type always come from that shared type definition. Row lookups
 * compare org and site with a null-aware test, so a global entry with null org and site is matched
 * as exactly as an org- or site-specific one.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.MaxVarTypeDefinition
import com.vallezo.informer.installer.model.MaxVarTypeDefinition.MaxVarDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * This class handles the maxvar entries belonging to one MaxVarTypeDefinition. It is used by the
 * MaxVarTypeDefinitionInstaller.
 */
class MaxVarDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    private val typeDefinition: MaxVarTypeDefinition
) :
    BaseDefinitionInstaller<MaxVarDefinition>(handle, driver, out) {
    /**
     * Deletes only the row for this entry's exact org/site pair. The null-aware conditions are
     * needed because orgid = :orgId is never true when both sides are null, so without them global
     * rows could not be found. Example: orgId "A" with siteId null removes the org-level row for A
     * but leaves any site rows under A.
     */
    public override fun drop(definition: MaxVarDefinition) {
        out.println("Removing maxvar for ${typeDefinition.varName}/${definition.siteId}/${definition.orgId}.")

        handle.createUpdate("""
            delete from maxvars 
            where varname = :varName
               and ((orgid is null and :orgId is null) or orgid = :orgId)
               and ((siteid is null and :siteId is null) or siteid = :siteId)               
              """.trimIndent())
            .bind("varName", typeDefinition.varName)
            .bind("siteId", definition.siteId)
            .bind("orgId", definition.orgId)
            .execute()
    }

    /**
     * Removes every maxvars row under this variable name, whatever its org or site, unlike drop,
     * which targets a single entry.
     */
    fun dropAllForMaxType() {
        out.println("Removing all maxtype for ${typeDefinition.varName}.")

        handle.createUpdate("delete from maxvars where varname = :varName")
            .bind("varName", typeDefinition.varName)
            .execute()
    }

    /**
     * Accepts every entry without any checks.
     */
    override fun validate(definition: MaxVarDefinition) {}
    /**
     * Takes a fresh MAXVARSID from the driver's sequence on each call. The name and type come from
     * the type definition, not from the entry.
     */
    override fun installDefinition(definition: MaxVarDefinition) {
        out.println("Installing maxvar ${typeDefinition.varName}/${definition.siteId}/${definition.orgId}.")

        handle.createUpdate("""insert into maxvars (varname, varvalue, orgid, siteid, maxvarsid, vartype) 
    values (:varname, :varvalue, :orgid, :siteid, :rowid, :vartype)                
                """.trimIndent())
            .bind("varname", typeDefinition.varName)
            .bind("varvalue", definition.varValue)
            .bind("orgid", definition.orgId)
            .bind("siteid", definition.siteId)
            .bind("rowid", driver.nextSequence(handle, "MAXVARS", "MAXVARSID"))
            .bind("vartype", typeDefinition.varType)
            .execute()
    }

    /**
     * Rewrites value and type on the row found by the same null-aware name/org/site test as drop
     * and recordExists. If no row matches, nothing changes.
     */
    override fun updateDefinition(definition: MaxVarDefinition) {
        out.println("Updating maxvar ${typeDefinition.varName}/${definition.siteId}/${definition.orgId}.")

        handle.createUpdate("""
            update maxvars
            set varvalue = :varValue,
                varType = :varType
            where varname = :varName
               and ((orgid is null and :orgId is null) or orgid = :orgId)
               and ((siteid is null and :siteId is null) or siteid = :siteId)               
              """.trimIndent())
            .bind("varName", typeDefinition.varName)
            .bind("varValue", definition.varValue)
            .bind("varType", typeDefinition.varType)
            .bind("siteId", definition.siteId)
            .bind("orgId", definition.orgId)
            .execute()
    }

    /**
     * Returns true when at least one row matches. Since findFirst reads only the first row,
     * duplicates still give true and no rows give false.
     */
    override fun recordExists(definition: MaxVarDefinition): Boolean =
        handle.createQuery("""
            select 1
            from maxvars
            where varname = :varName
               and ((orgid is null and :orgId is null) or orgid = :orgId)
               and ((siteid is null and :siteId is null) or siteid = :siteId)      
              """.trimIndent())
            .bind("varName", typeDefinition.varName)
            .bind("siteId", definition.siteId)
            .bind("orgId", definition.orgId)
            .mapTo(Int::class.java)
            .findFirst()
            .isPresent
}
