/*
 * Installs condition definitions from inf749.json, reloads the NOTIFY and NOTIFYADM presentation
 * XML, and then adds control group records for option PROCMON in both apps. The four steps run in
 * sequence, and each uses its own jdbi handle, which useHandle opens and releases. The control
 * groups refer to condition ADMINOFF and are installed last, after the condition list and the
 * presentations.
 */
package psdi.informer.en

import com.vallezo.informer.installer.ApplicationDefinitionInstaller
import com.vallezo.informer.installer.ConditionDefinitionInstaller
import com.vallezo.informer.installer.CtrlGroupDefinitionInstaller
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.CtrlCondPropDefinition
import com.vallezo.informer.installer.model.CtrlConditionDefinition
import com.vallezo.informer.installer.model.CtrlGroupDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_17(
        con: Connection,
        params: HashMap<String, String>,
        ps: PrintStream) : BaseUpgrade(con, params, ps) {

    override fun process() {
        jdbi.useHandle<Exception> { h ->
            val conditionInstaller = ConditionDefinitionInstaller(h, driver, out)
            // The definition list is loaded from the given resource path and passed whole to
            // install on the same installer.
            val conditionGroup = conditionInstaller.loadDefinitionList("/isinf/install/V6100/inf749.json")
            conditionInstaller.install(conditionGroup)
        }

        // NOTIFY and NOTIFYADM each get a separate handle and installer; only the app code and the
        // presentation file differ.
        jdbi.useHandle<Exception> { h ->
            val appInstaller = ApplicationDefinitionInstaller(h, driver, out)
            appInstaller.installPresentation(ApplicationDefinition(
                    app = "NOTIFY",
                    presentationFile = "/isinf/install/V6100/notify.xml"))
        }

        jdbi.useHandle<Exception> { h ->
            val appInstaller = ApplicationDefinitionInstaller(h, driver, out)
            appInstaller.installPresentation(ApplicationDefinition(
                    app = "NOTIFYADM",
                    presentationFile = "/isinf/install/V6100/notifyadm.xml"))
        }

        // The two entries differ only in app. Each has group EVERYONE, option PROCMON and seq 10,
        // with condition ADMINOFF at seq 10 and reEvaluate true, carrying a display property value
        // of "false" for result true.
        val controlRecordDef = listOf<CtrlGroupDefinition>(
                CtrlGroupDefinition(
                        app = "NOTIFY",
                        groupName = "EVERYONE",
                        optionName = "PROCMON",
                        seq = 10,
                        ctrlConditions = listOf(
                                CtrlConditionDefinition(
                                        conditionNum = "ADMINOFF",
                                        seq = 10,
                                        reEvaluate = true,
                                        ctrlCondProps = listOf(
                                                CtrlCondPropDefinition(
                                                        property = "display",
                                                        result = true,
                                                        propertyValue = "false"))))),

                CtrlGroupDefinition(
                        app = "NOTIFYADM",
                        groupName = "EVERYONE",
                        optionName = "PROCMON",
                        seq = 10,
                        ctrlConditions = listOf(
                                CtrlConditionDefinition(
                                        conditionNum = "ADMINOFF",
                                        seq = 10,
                                        reEvaluate = true,
                                        ctrlCondProps = listOf(
                                                CtrlCondPropDefinition(
                                                        property = "display",
                                                        result = true,
                                                        propertyValue = "false"))))))
        // The whole list goes to a single install call on a fresh handle.
        jdbi.useHandle<Exception> { h ->
            val ctrlGroupInstaller = CtrlGroupDefinitionInstaller(h, driver, out)
            ctrlGroupInstaller.install(controlRecordDef)
        }
    }
}
