/*
 * Defines control-group conditions for the NOTIFY and NOTIFYADM groups and passes all eight
 * definitions to CtrlGroupDefinitionInstaller in one call. Each definition holds a single
 * condition with two mxevent_icon properties, one flagged false and one flagged true, and each
 * names an image file. The whole list is built before any handle is opened, so the installer
 * receives it complete.
 */
package psdi.informer.en

import com.vallezo.informer.installer.CtrlGroupDefinitionInstaller
import com.vallezo.informer.installer.model.CtrlCondPropDefinition
import com.vallezo.informer.installer.model.CtrlConditionDefinition
import com.vallezo.informer.installer.model.CtrlGroupDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6000_22(con: Connection, params: HashMap<String, String>, ps: PrintStream) : BaseUpgrade(con, params, ps) {
    override fun process() {

        out.println("Condition configuration for all control groups.")

        // Each NOTIFY entry has a NOTIFYADM twin with the same condition and icons, so keeping the
        // two groups in step means editing both. SHOWLOG and SHOWSC both use the HASLOG condition
        // and the same false-flag icon, and they differ only in the true-flag icon. NOTIFYADM READ
        // is the only entry that passes 20 instead of 10 in both of its numeric slots.
        val configuration = listOf(
            CtrlGroupDefinition(
                "NOTIFY", null, "PRELOAD", 10, listOf(
                    CtrlConditionDefinition(
                        "ISPRELOAD", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "iconbtn_refresh_blank.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "iconbtn_refresh.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFY", null, "READ", 10, listOf(
                    CtrlConditionDefinition(
                        "HASCERT", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "img_attach.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "img_attachments.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFY", null, "SHOWLOG", 10, listOf(
                    CtrlConditionDefinition(
                        "HASLOG", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "iconbtn_refresh_blank.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "btn_edit.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFY", null, "SHOWSC", 10, listOf(
                    CtrlConditionDefinition(
                        "HASLOG", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "iconbtn_refresh_blank.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "nav_icon_togglevp.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFYADM", null, "SHOWLOG", 10, listOf(
                    CtrlConditionDefinition(
                        "HASLOG", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "iconbtn_refresh_blank.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "btn_edit.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFYADM", null, "SHOWSC", 10, listOf(
                    CtrlConditionDefinition(
                        "HASLOG", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "iconbtn_refresh_blank.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "nav_icon_togglevp.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFYADM", null, "PRELOAD", 10, listOf(
                    CtrlConditionDefinition(
                        "ISPRELOAD", 10, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "iconbtn_refresh_blank.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "iconbtn_refresh.gif")
                        )
                    )
                )
            ),
            CtrlGroupDefinition(
                "NOTIFYADM", null, "READ", 20, listOf(
                    CtrlConditionDefinition(
                        "HASCERT", 20, true, listOf(
                            CtrlCondPropDefinition("mxevent_icon", false, "img_attach.gif"),
                            CtrlCondPropDefinition("mxevent_icon", true, "img_attachments.gif")
                        )
                    )
                )
            )
        )

        // One handle serves the whole install. No begin or commit is called here, so transaction
        // handling is left to the handle and the installer.
        jdbi.useHandle<Exception> {
            CtrlGroupDefinitionInstaller(it, driver, out).install(configuration)
        }
    }
}
