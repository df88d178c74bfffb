/*
 * Installs, updates, validates and removes communication templates in COMMTEMPLATE, each found by
 * its template id alone. install runs the inherited existence check, which routes to an insert or
 * an update. Only after that does it hand the template's sendTo list to a
 * CommTemplateSendToDefinitionInstaller built for that template. drop works in the reverse order:
 * first the send-to entries for the template, then its COMMTEMPLATEDOCS rows, then the template
 * row. Status and use-with values are stored through getSynonymDomainValue with the enum's name,
 * and booleans are stored as 1 or 0.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.model.CommTemplateDefinition
import java.io.PrintStream
import java.util.Date
import org.jdbi.v3.core.Handle

class CommTemplateDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream): BaseDefinitionInstaller<CommTemplateDefinition>(handle, driver, out) {

    override fun install(definition: CommTemplateDefinition) {
        // Runs before the send-to installer, so the template row has been inserted or updated by
        // the time its recipients are written.
        super.install(definition)

        val commSendToDefinitionInstaller = CommTemplateSendToDefinitionInstaller(handle, driver, out, definition)
        commSendToDefinitionInstaller.install(definition.sendTo)
    }

    override fun drop(definition: CommTemplateDefinition) {

        val commSendToDefinitionInstaller = CommTemplateSendToDefinitionInstaller(handle, driver, out, definition)
        commSendToDefinitionInstaller.dropAllForTemplate()

        out.println("Removing Communication Template ${definition.templateId}.")

        // Rows tied to the template id are cleared before the COMMTEMPLATE row itself is deleted.
        // A template id with no such rows simply deletes nothing.
        handle.createUpdate("delete from COMMTEMPLATEDOCS where templateid = :templateId")
                .bind("templateId", definition.templateId)
                .execute()

        handle.createUpdate("delete from COMMTEMPLATE where templateid = :templateId")
                .bind("templateId", definition.templateId)
                .execute()

    }

    override fun validate(definition: CommTemplateDefinition) {
        // Null values are skipped by validateUppercase. So a template id of wocomplete adds one
        // message, while a missing lang code adds none.
        validateUppercase(definition.langCode) { "All definitions should be upper case.  Lang Code [${definition.langCode}] found with incorrect casing." }
        validateUppercase(definition.objectName) { "All definitions should be upper case.  Object Name [${definition.objectName}] found with incorrect casing." }
        validateUppercase(definition.templateId) { "All definitions should be upper case.  Template Id [${definition.templateId}] found with incorrect casing." }

        val sendToDefinitionInstaller = CommTemplateSendToDefinitionInstaller(handle, driver, out, definition)
        // The sub-installer keeps its own error list, so its messages are copied here or they
        // would be lost with it.
        sendToDefinitionInstaller.validate(definition.sendTo)
        validationErrors.addAll(sendToDefinitionInstaller.validationErrors)
    }

    override fun installDefinition(definition: CommTemplateDefinition) {

        out.println("Installing Communication Template ${definition.templateId}.")

        // createby is fixed to MAXADMIN, hasld to 0 and sendersysid to null. createdate and
        // statusdate share the one now value, and the row id comes from the driver's sequence for
        // COMMTEMPLATEID.
        handle.createUpdate("""insert into commtemplate (templateid, description, sendfrom, subject, replyto, createby, createdate, objectname, commtemplateid, status, statusdate, usewith, langcode, message, freeform, hasld, sendersysid, logflag, trackfailedmessages)
values (:templateId, :description, :sendFrom, :subject, :replyTo, 'MAXADMIN', :now, :objectName, :rowid, :status, :now, :useWith, :langCode, :message, :freeForm, 0, null, :logFlag, :trackFailedMessages)""")
                .bind("templateId", definition.templateId)
                .bind("description", definition.description)
                .bind("sendFrom", definition.sendFrom)
                .bind("subject", definition.subject)
                .bind("replyTo", definition.replyTo)
                .bind("now", Date())
                .bind("objectName", definition.objectName)
                .bind("rowid", driver.nextSequence(handle, "COMMTEMPLATE", "COMMTEMPLATEID"))
                .bind("status", getSynonymDomainValue(handle, "COMMTMPLTSTATUS", definition.status.name))
                .bind("useWith", getSynonymDomainValue(handle, "TEMPLATEUSEWITH", definition.useWith.name))
                .bind("langCode", definition.langCode)
                .bind("message", definition.message)
                .bind("freeForm", booleanToInt(definition.freeForm))
                .bind("logFlag", booleanToInt(definition.logFlag))
                .bind("trackFailedMessages", booleanToInt(definition.trackFailedMessages))
                .execute()
    }

    override fun updateDefinition(definition: CommTemplateDefinition) {

        out.println("Updating Communication Template ${definition.templateId}.")

        // createby, createdate, the row id and hasld are left as inserted. statusdate is reset to
        // the current time on each run, even if the status is unchanged.
        handle.createUpdate("""update commtemplate
set 
description=:description, 
sendfrom=:sendFrom, 
subject=:subject, 
replyto=:replyTo, 
objectname=:objectName, 
status=:status, 
statusdate=:now, 
usewith=:useWith, 
langcode=:langCode, 
message=:message, 
freeform=:freeForm, 
logflag=:logFlag, 
trackfailedmessages=:trackFailedMessages
where templateid=:templateId""")
            .bind("templateId", definition.templateId)
            .bind("description", definition.description)
            .bind("sendFrom", definition.sendFrom)
            .bind("subject", definition.subject)
            .bind("replyTo", definition.replyTo)
            .bind("now", Date())
            .bind("objectName", definition.objectName)
            .bind("status", getSynonymDomainValue(handle, "COMMTMPLTSTATUS", definition.status.name))
            .bind("useWith", getSynonymDomainValue(handle, "TEMPLATEUSEWITH", definition.useWith.name))
            .bind("langCode", definition.langCode)
            .bind("message", definition.message)
            .bind("freeForm", booleanToInt(definition.freeForm))
            .bind("logFlag", booleanToInt(definition.logFlag))
            .bind("trackFailedMessages", booleanToInt(definition.trackFailedMessages))
            .execute()
    }

    override fun recordExists(definition: CommTemplateDefinition): Boolean {

        // Only TEMPLATEID is matched, so a definition with the same id but another language code
        // updates the existing row instead of adding one.
        return driver.recordExists(handle, "COMMTEMPLATE", "TEMPLATEID" to definition.templateId)
    }
}
