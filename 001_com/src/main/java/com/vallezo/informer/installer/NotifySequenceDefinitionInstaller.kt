/*
 * Writes NotifySequenceDefinition rows into the isnotifyseq table through a JDBI Handle, printing
 * a progress line to out before each change. Rows are keyed by seqType: drop deletes them,
 * updateDefinition rewrites sequence, installDefinition inserts a new row, and recordExists checks
 * presence.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.NotifySequenceDefinition
import org.jdbi.v3.core.Handle
import java.io.PrintStream

class NotifySequenceDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream)
   : BaseDefinitionInstaller<NotifySequenceDefinition>(handle, driver, out) {

   override fun drop(definition: NotifySequenceDefinition) {
      out.println("Removing NotifySeq ${definition.seqType}.")
      handle.createUpdate("delete from isnotifyseq where seqtype = :seqType")
            .bind("seqType", definition.seqType)
            .execute()
   }

   override fun validate(definition: NotifySequenceDefinition) {
   }

   override fun updateDefinition(definition: NotifySequenceDefinition) {
      out.println("Updating NotifySeq ${definition.seqType}.")
      // Only sequence changes, and seqType is the match key, so a seqType with no row updates
      // nothing and raises no error.
      handle.createUpdate("update isnotifyseq set sequence = :sequence where seqtype = :seqType")
            .bind("sequence", definition.sequence).bind("seqType", definition.seqType)
            .execute()
   }

   override fun installDefinition(definition: NotifySequenceDefinition) {
      out.println("Installing NotifySeq ${definition.seqType}.")

      handle.createUpdate("""
insert into isnotifyseq (notifyseqid, seqtype, sequence)
values (:rowid, :seqType, :sequence)""".trimIndent())
            .bind("rowid", driver.nextSequence(handle, "ISNOTIFYSEQ", "NOTIFYSEQID"))
            .bind("seqType", definition.seqType).bind("sequence", definition.sequence)
            .execute()
   }

   /**
    * This matches on the SEQTYPE column alone, the same key that drop and updateDefinition use.
    */
   override fun recordExists(definition: NotifySequenceDefinition): Boolean = driver.recordExists(handle, "ISNOTIFYSEQ", Pair("SEQTYPE", definition.seqType))
}
