/*
 * Upgrade step that installs an admin-mode warning message, adds an ADMINWARNING attribute to
 * three monitor objects, reloads the NOTIFY and NOTIFYADM presentations, and removes the ADMINOFF
 * control conditions and condition when they are present. process opens two Jdbi handles in turn:
 * the first only installs the message, and the second does the attribute, presentation and drop
 * work. runConfigRestoreAndDrop runs last. The object definitions come from the V6000 manifest
 * resource, so it must list all three monitor objects or the step stops before the second handle
 * opens.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.ConditionDefinitionInstaller
import com.vallezo.informer.installer.CtrlConditionDefinitionInstaller
import com.vallezo.informer.installer.MessageDefinitionInstaller
import com.vallezo.informer.installer.loadManifest
import com.vallezo.informer.installer.model.AlphanumericAttrType
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.ConditionDefinition
import com.vallezo.informer.installer.model.CtrlCondPropDefinition
import com.vallezo.informer.installer.model.CtrlConditionDefinition
import com.vallezo.informer.installer.model.CtrlGroupDefinition
import com.vallezo.informer.installer.model.MessageDefinition
import com.vallezo.informer.installer.model.SearchType

import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6200_09 (
    con: Connection,
    params: HashMap<String, String>,
    ps: PrintStream
) : BaseUpgrade(con, params, ps) {
    override fun process() {
        val messageDefinitions = mutableListOf<MessageDefinition>()
        // A single warning shown as a message box with one OK button; its text carries inline HTML
        // styling that makes it large and red.
        messageDefinitions.add(
            MessageDefinition(
                "BMXZZ????E",
                "informer",
                "adminModeWarning",
                true,
                MessageDefinition.DisplayMethod.MSGBOX,
                listOf("OK"),
                "<b style='font-size:150%; color:red !important;'> Admin mode is ON. Informer Queue Processors are disabled during Admin mode. </b>"
            )
        )
        // Installed in its own handle before the manifest is read, so this work is done before any
        // manifest lookup below can throw.
        jdbi.useHandle<Exception> { handle ->
            MessageDefinitionInstaller(
                handle,
                driver,
                out
            ).install(messageDefinitions)
        }

        // Get the manifest
        val manifest = loadManifest("/isinf/install/V6000/isinformer_manifest.json")
        // Each lookup throws IllegalArgumentException when the manifest has no objects list or no
        // entry with that exact name. All three lookups run before any attribute is installed, so
        // one missing object means none of the three attributes is added.
        val isNotifyMonitorObjectDef =
            manifest.objects?.firstOrNull { x -> x.objectName == "ISNOTIFYMONITOR" } ?: throw IllegalArgumentException(
                "Definition of ISNOTIFYMONITOR not found in manifest"
            )
        val isCatalogMonitorObjectDef =
            manifest.objects?.firstOrNull { x -> x.objectName == "ISCATALOGMONITOR" } ?: throw IllegalArgumentException(
                "Definition of ISCATALOGMONITOR not found in manifest"
            )
        val isPushMonitorObjectDef =
            manifest.objects?.firstOrNull { x -> x.objectName == "ISPUSHMONITOR" } ?: throw IllegalArgumentException(
                "Definition of ISPUSHMONITOR not found in manifest"
            )

        // One definition shared by all three installs below: an alphanumeric field of length 150
        // with SearchType.NONE.
        val attDef = AttributeDefinition(
            "ADMINWARNING",
            description = "Admin Mode Warning",
            title = "Admin Mode Warning",
            dataType = AlphanumericAttrType("ALN", 150, false, SearchType.NONE)
        )

        // The attribute, presentation and drop work share this one handle; each attribute
        // installer is bound to one monitor object and gets its own fresh empty list.
        jdbi.useHandle<Exception> { handle ->
            AttributeDefinitionInstaller(handle, driver, out, isNotifyMonitorObjectDef, mutableListOf()).install(attDef)
            AttributeDefinitionInstaller(handle, driver, out, isCatalogMonitorObjectDef, mutableListOf()).install(attDef)
            AttributeDefinitionInstaller(handle, driver, out, isPushMonitorObjectDef, mutableListOf()).install(attDef)

            // Both presentations come from the V6200 resource folder and go through one installer
            // instance, NOTIFY before NOTIFYADM.
            ApplicationDefinitionInstaller(handle, driver, out).apply {
                installPresentation(
                    ApplicationDefinition(
                        app = "NOTIFY",
                        presentationFile = "/isinf/install/V6200/notify.xml"
                    )
                )

                installPresentation(
                    ApplicationDefinition(
                        app = "NOTIFYADM",
                        presentationFile = "/isinf/install/V6200/notifyadm.xml"
                    )
                )
            }

            // Guarded by a lookup on CONDITIONNUM, so when no ctrlcondition row references
            // ADMINOFF both group drops are skipped.
            if (driver.recordExists(handle, "ctrlcondition", "CONDITIONNUM" to "ADMINOFF")) {
                val controlConditionDef = CtrlConditionDefinition(
                    "ADMINOFF",
                    10,
                    true,
                    listOf(
                        CtrlCondPropDefinition("display", true, "false")
                    )
                )

                // The NOTIFY and NOTIFYADM group definitions differ only in the app name; each
                // holds an ADMINOFF entry identical to controlConditionDef.
                val controlGroupNotifyDef = CtrlGroupDefinition(
                    "NOTIFY", "EVERYONE", "PROCMON", 10,
                    listOf(
                        CtrlConditionDefinition(
                            "ADMINOFF",
                            10,
                            true,
                            listOf(
                                CtrlCondPropDefinition("display", true, "false")
                            )
                        )
                    )
                )

                val controlGroupNotifyAdmDef = CtrlGroupDefinition(
                    "NOTIFYADM", "EVERYONE", "PROCMON", 10,
                    listOf(
                        CtrlConditionDefinition(
                            "ADMINOFF",
                            10,
                            true,
                            listOf(
                                CtrlCondPropDefinition("display", true, "false")
                            )
                        )
                    )
                )

                // The control-condition entries are dropped before the condition check below, so
                // the ADMINOFF condition goes only after the rows that name it.
                CtrlConditionDefinitionInstaller(handle, driver, out, controlGroupNotifyDef, "EVERYONE").drop(
                    controlConditionDef
                )
                CtrlConditionDefinitionInstaller(handle, driver, out, controlGroupNotifyAdmDef, "EVERYONE").drop(
                    controlConditionDef
                )
            }

            // Checked independently of the ctrlcondition lookup, so the condition is dropped even
            // when no control-condition row existed.
            if (driver.recordExists(handle, "condition", "CONDITIONNUM" to "ADMINOFF")) {
                val conditionDef = ConditionDefinition(
                    "ADMINOFF",
                    "Is Admin Mode OFF",
                    "EXPRESSION",
                    "exists (select 1 from maxvars where varname = 'ADMINRESTART' and varvalue = 'OFF')",
                    true
                )
                ConditionDefinitionInstaller(handle, driver, out).drop(conditionDef)
            }
        }

        // Called last, after both handles have closed.
        runConfigRestoreAndDrop()
    }
}
