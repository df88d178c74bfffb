/*
 * Writes the send-to rows of one communication template into the COMMTMPLTSENDTO table through a
 * JDBI handle, and logs each action to the given stream. Every row is found by the template id
 * together with the definition's send type name and value. The drop, existence check and update
 * methods all use that same three-column key. The driver supplies both the existence check and the
 * id for each new row.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CommTemplateDefinition
import com.vallezo.informer.installer.model.CommTemplateSendToDefinition
import java.io.PrintStream
import org.jdbi.v3.core.Handle

/**
 * commTemplate is fixed for each instance, so one installer handles the send-to entries of a
 * single template, and every statement binds its templateId.
 */
class CommTemplateSendToDefinitionInstaller(
    handle: Handle,
    driver: BaseDriver,
    out: PrintStream,
    val commTemplate: CommTemplateDefinition,
    ):
    BaseDefinitionInstaller<CommTemplateSendToDefinition>(handle, driver, out) {
    override fun drop(definition: CommTemplateSendToDefinition) {
        out.println("Removing CommTemplateSendTo for ${commTemplate.templateId}, ${definition.sendType.name}, ${definition.value}.")
        // Deletes only the row that matches all three key columns; if no row matches, the
        // statement simply affects zero rows.
        handle.createUpdate("""delete from COMMTMPLTSENDTO 
where templateid = :templateId
and type = :sendType
and sendtovalue = :sendToValue""")
            .bind("templateId", commTemplate.templateId)
            .bind("sendType", definition.sendType.name)
            .bind("sendToValue", definition.value)
            .execute()
    }

    override fun validate(definition: CommTemplateSendToDefinition) {
        // Send-to entries are not validated.
    }

    fun dropAllForTemplate() {
        out.println("Removing all CommTemplateSendTo for template ${commTemplate.templateId}.")
        // Unlike drop, this matches on the template id alone, so it also removes send-to rows that
        // no definition mentions.
        handle.createUpdate("delete from COMMTMPLTSENDTO where templateid = :templateId")
            .bind("templateId", commTemplate.templateId)
            .execute()
    }

    override fun recordExists(definition: CommTemplateSendToDefinition): Boolean {
        // The send type is compared by its name string, the same form that the insert statement
        // stores.
        return driver.recordExists(handle, "COMMTMPLTSENDTO",
            "TEMPLATEID" to commTemplate.templateId,
            "TYPE" to definition.sendType.name,
            "SENDTOVALUE" to definition.value,
        )
    }

    override fun updateDefinition(definition: CommTemplateSendToDefinition) {
        out.println("Updating CommTemplateSendTo for ${commTemplate.templateId}, ${definition.sendType.name}, ${definition.value}.")
        // The key columns appear only in the where clause, so changing the template, type or value
        // needs a drop and an insert instead.
        handle.createUpdate("""update COMMTMPLTSENDTO
set sendto=:sendTo,
    cc=:sendCc,
    bcc=:sendBcc,
    isbroadcast=:isBroadcast
where templateid = :templateId
    and type = :sendType
    and sendtovalue = :sendToValue""")
            .bind("templateId", commTemplate.templateId)
            .bind("sendType", definition.sendType.name)
            .bind("sendToValue", definition.value)
            .bind("sendTo", definition.sendTo)
            .bind("sendCc", definition.sendCc)
            .bind("sendBcc", definition.sendBcc)
            .bind("isBroadcast", definition.broadcast)
            .execute()
    }

    override fun installDefinition(definition: CommTemplateSendToDefinition) {
        out.println("Installing CommTemplateSendTo for ${commTemplate.templateId}, ${definition.sendType.name}, ${definition.value}.")
        // The statement does not check for an existing row, so inserting the same key twice adds a
        // second row with a new sequence id.
        handle.createUpdate("""insert into COMMTMPLTSENDTO (templateid, type, sendto, cc, bcc, isbroadcast, sendtovalue, commtmpltsendtoid)
values (:templateId, :sendType, :sendTo, :sendCc, :sendBcc, :isBroadcast, :sendToValue, :rowid)""")
            .bind("templateId", commTemplate.templateId)
            .bind("sendType", definition.sendType.name)
            .bind("sendTo", definition.sendTo)
            .bind("sendCc", definition.sendCc)
            .bind("sendBcc", definition.sendBcc)
            .bind("isBroadcast", definition.broadcast)
            .bind("sendToValue", definition.value)
            .bind("rowid", driver.nextSequence(handle, "COMMTMPLTSENDTO", "COMMTMPLTSENDTOID"))
            .execute()
    }
}
