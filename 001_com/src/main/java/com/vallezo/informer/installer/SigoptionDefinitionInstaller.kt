/*
 * Creates, updates, validates and removes sigoption rows for one application through a Jdbi
 * Handle, and takes the app value from the ApplicationDefinition given at construction. New rows
 * get their SIGOPTIONID from the driver, which looks up the column's sequence and then draws its
 * next value. recordExists asks the driver whether a row with this app and option name already
 * exists. Removal deletes the sigoption and sigoptflag rows first, then clears the control-group
 * tree from the leaves upward: L_CTRLCONDPROP, CTRLCONDPROP, CTRLCONDITION and finally CTRLGROUP.
 * Each statement runs as a separate update on the shared handle.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.ApplicationDefinition.SigoptionDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * applicationDefinition is used only for its app value, which scopes every statement and message
 * here; handle, driver and out go to the base class.
 */
class SigoptionDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream,
                                   private val applicationDefinition: ApplicationDefinition)
  : BaseDefinitionInstaller<SigoptionDefinition>(handle, driver, out) {

  /**
   * The order of the deletes matters because each subquery below starts from the CTRLGROUP rows
   * matching app and optionname. If CTRLGROUP were deleted first, the later subqueries would match
   * nothing and the child rows would stay.
   */
  override fun drop(definition: SigoptionDefinition) {
    out.println("Removing sigoption ${applicationDefinition.app}.${definition.optionname}.")

    // No matching row is not an error, because the affected-row count from execute is not checked.
    handle.createUpdate("delete from sigoption where app = :app and optionname = :option")
      .bind("app", applicationDefinition.app)
      .bind("option", definition.optionname)
      .execute()

    // The parameter name differs from the one in the previous statement, but it is bound to the
    // same option name.
    handle.createUpdate("delete from sigoptflag where app = :app and optionname = :optionname")
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .execute()

    // The left outer joins walk from a group to its conditions, their properties and the L_ rows.
    // A group with no condition or property yields a null OWNERID, and in never matches null, so
    // only existing rows are removed.
    handle.createUpdate(""" 
      delete from L_CTRLCONDPROP 
      where ownerid in (select lc.OWNERID 
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          left outer join CTRLCONDPROP c3  on c3.ctrlconditionid = c2.ctrlconditionid
                          left outer join  L_CTRLCONDPROP lc  on lc.OWNERID  = c3.CTRLCONDPROPID
                          where c.app = :app and c.optionname = :optionname)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .execute()

    // This must run after the L_CTRLCONDPROP delete, because those rows point at CTRLCONDPROPID
    // through OWNERID.
    handle.createUpdate("""
      delete from CTRLCONDPROP 
      where CTRLCONDPROPID in (select c3.CTRLCONDPROPID 
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          left outer join CTRLCONDPROP c3  on c3.ctrlconditionid = c2.ctrlconditionid
                          where c.app = :app and c.optionname = :optionname)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .execute()

    // Conditions go after their properties, since CTRLCONDPROP links to them through
    // ctrlconditionid.
    handle.createUpdate("""
      delete from CTRLCONDITION 
      where CTRLCONDITIONID in (select c2.CTRLCONDITIONID
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          where c.app = :app and c.optionname = :optionname)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .execute()

    // The extra joins do not change which groups are chosen, because left joins keep every group
    // that matches app and optionname. Repeated group ids from the joins are harmless inside in.
    handle.createUpdate("""
      delete from CTRLGROUP 
      where CTRLGROUPID in (select c.CTRLGROUPID 
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          left outer join CTRLCONDPROP c3  on c3.ctrlconditionid = c2.ctrlconditionid
                          left outer join  L_CTRLCONDPROP lc  on lc.OWNERID  = c3.CTRLCONDPROPID
                          where c.app = :app and c.optionname = :optionname)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .execute()
  }

  /**
   * Uses the same leaf-to-root order as drop, but filters on app alone, so every option of the
   * application and its control-group tree is removed.
   */
  fun dropAllForApplication() {
    out.println("Removing all sigoption for application ${applicationDefinition.app}.")

    handle.createUpdate("delete from sigoption where app = :app")
      .bind("app", applicationDefinition.app)
      .execute()

    handle.createUpdate("delete from sigoptflag where app = :app")
      .bind("app", applicationDefinition.app)
      .execute()

    handle.createUpdate("""
      delete from L_CTRLCONDPROP 
      where ownerid in (select lc.OWNERID 
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          left outer join CTRLCONDPROP c3  on c3.ctrlconditionid = c2.ctrlconditionid
                          left outer join  L_CTRLCONDPROP lc  on lc.OWNERID  = c3.CTRLCONDPROPID
                          where app = :app)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .execute()

    handle.createUpdate("""
      delete from CTRLCONDPROP 
      where CTRLCONDPROPID in (select c3.CTRLCONDPROPID 
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          left outer join CTRLCONDPROP c3  on c3.ctrlconditionid = c2.ctrlconditionid
                          where app = :app)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .execute()

    handle.createUpdate("""
      delete from CTRLCONDITION 
      where CTRLCONDITIONID in (select c2.CTRLCONDITIONID
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          where app = :app)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .execute()
    // CTRLGROUP goes last so the subqueries above could still reach its conditions.
    handle.createUpdate("""
      delete from CTRLGROUP 
      where CTRLGROUPID in (select c.CTRLGROUPID 
                          from CTRLGROUP c
                          left outer join CTRLCONDITION c2  on c2.CTRLGROUPID  = c.CTRLGROUPID
                          left outer join CTRLCONDPROP c3  on c3.ctrlconditionid = c2.ctrlconditionid
                          left outer join  L_CTRLCONDPROP lc  on lc.OWNERID  = c3.CTRLCONDPROPID
                          where app = :app)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .execute()

  }

  /**
   * Each of the four fields is passed to the base class's validateUppercase together with a lambda
   * that builds the message, naming the app and the option.
   */
  override fun validate(definition: SigoptionDefinition) {
    definition.run {
      validateUppercase(optionname) { "SigOption ${applicationDefinition.app}.${optionname}: The option must be uppercase." }
      validateUppercase(alsogrants) { "SigOption ${applicationDefinition.app}.${optionname}: The alsogrants $alsogrants must be uppercase." }
      validateUppercase(alsorevokes) { "SigOption ${applicationDefinition.app}.${optionname}: The alsorevokes $alsorevokes must be uppercase." }
      validateUppercase(prerequisite) { "SigOption ${applicationDefinition.app}.${optionname}: The prerequisite $prerequisite must be uppercase." }
    }
  }

  /**
   * esigenabled and hasld are always inserted as 0 and langcode as 'EN'. The visible flag is
   * stored as the integer from booleanToInt.
   */
  override fun installDefinition(definition: SigoptionDefinition) {
    out.println("Installing sigoption ${definition.optionname}.")

    handle.createUpdate("""
      insert into sigoption (app, optionname, description, esigenabled, visible, alsogrants, alsorevokes, prerequisite, sigoptionid, langcode, hasld)
      values (:app, :optionname, :description, 0, :visible, :alsogrants, :alsorevokes, :prerequisite, :rowid, 'EN', 0)""".trimIndent())
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .bind("description", definition.description)
      .bind("visible", booleanToInt(definition.isVisible))
      .bind("alsogrants", definition.alsogrants)
      .bind("alsorevokes", definition.alsorevokes)
      .bind("prerequisite", definition.prerequisite)
      .bind("rowid", driver.nextSequence(handle, "SIGOPTION", "SIGOPTIONID"))
      .execute()
  }

  /**
   * Rewrites only description, visible and the three grant fields of the row keyed by app and
   * optionname. The id, esigenabled, langcode and hasld keep their values. If no row matches,
   * nothing changes.
   */
  override fun updateDefinition(definition: SigoptionDefinition) {
    out.println("Updating sigoption ${definition.optionname}.")

    handle.createUpdate("""
      update sigoption
      set description = :description,
          visible = :visible,
          alsogrants = :alsogrants,
          alsorevokes = :alsorevokes,
          prerequisite = :prerequisite
      where app = :app
        and optionname = :optionname                 """.trimIndent())
      .bind("app", applicationDefinition.app)
      .bind("optionname", definition.optionname)
      .bind("description", definition.description)
      .bind("visible", booleanToInt(definition.isVisible))
      .bind("alsogrants", definition.alsogrants)
      .bind("alsorevokes", definition.alsorevokes)
      .bind("prerequisite", definition.prerequisite)
      .execute()

  }

  /**
   * Passes app and option name as column/value pairs, so the driver builds "select 1 from
   * SIGOPTION where APP = :APP AND OPTIONNAME = :OPTIONNAME".
   */
  override fun recordExists(definition: SigoptionDefinition): Boolean {
    return driver.recordExists(handle, "SIGOPTION", "APP" to applicationDefinition.app, "OPTIONNAME" to definition.optionname)
  }

}
