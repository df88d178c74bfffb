/*
 * Installs the same application, attributes, templates and condition properties twice on a
 * StandInDatabase file and checks the table rows afterwards. A second install must leave one row
 * per definition, keep the attribute numbers it first gave, and draw no new template id. Each
 * installer is built fresh for each call, so no state carries over in memory between the two runs.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.OracleDriver
import com.vallezo.informer.installer.model.AlphanumericAttrType
import com.vallezo.informer.installer.model.ApplicationDefinition
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.CommTemplateDefinition
import com.vallezo.informer.installer.model.CtrlCondPropDefinition
import com.vallezo.informer.installer.model.CtrlConditionDefinition
import com.vallezo.informer.installer.model.CtrlGroupDefinition
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.SearchType
import java.io.PrintStream
import java.nio.file.Path
import org.jdbi.v3.core.Handle
import org.jdbi.v3.core.Jdbi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import psdi.script.StandInDatabase

/**
 * A second install of the same definitions, as a rerun of an upgrade step does, on the stand-in
 * Maximo database: the update path keeps the rows as the insert path wrote them.
 */
class ReinstallTest {
    /**
     * JUnit injects a new directory for each test after construction, hence lateinit.
     */
    @TempDir
    lateinit var dir: Path

    private val driver = OracleDriver("MAXIMO")
    private val out = PrintStream(System.out)

    /**
     * Opens the file "maximo" under the temp directory, runs the block on one handle and closes
     * the connection afterwards.
     */
    private fun onDatabase(block: (Handle) -> Unit) =
        StandInDatabase.open(dir.resolve("maximo").toString()).use { con -> Jdbi.create(con).useHandle<Exception> { block(it) } }

    /**
     * Maps the first column of each row to a String.
     */
    private fun Handle.strings(sql: String, vararg args: Any) = select(sql, *args).mapTo(String::class.java).list()

    @Test
    fun `a reinstall updates the rows in place`() = onDatabase { h ->
        h.execute("insert into synonymdomain (domainid, maxvalue, value, defaults) values ('CUSTAPPTYPE', 'RUN', 'RUNAPP', 1)")
        val app = ApplicationDefinition(app = "ISTESTAPP", custAppType = "RUN", presentationFile = "")
        repeat(2) { ApplicationDefinitionInstaller(h, driver, out).install(app) }
        assertEquals(listOf("RUNAPP"), h.strings("select custapptype from maxapps where app = 'ISTESTAPP'"))

        // The first attribute's configuration is still pending when it is installed again.
        val objectDef = ObjectDefinition("ISTEST", "", "", addRowStamp = false)
        val name = AttributeDefinition("NAME", dataType = AlphanumericAttrType("ALN", 20, false, SearchType.NONE))
        val code = AttributeDefinition("CODE", dataType = AlphanumericAttrType("ALN", 10, false, SearchType.NONE))
        // The order is NAME, CODE, NAME, so NAME is installed again after CODE. The expected
        // result "NAME:1", "CODE:2" shows NAME keeps number 1 and no third row appears.
        listOf(name, code, name).forEach { AttributeDefinitionInstaller(h, driver, out, objectDef, mutableListOf()).install(it) }
        assertEquals(listOf("NAME:1", "CODE:2"),
            h.strings("select attributename || ':' || attributeno from maxattributecfg where objectname = 'ISTEST' order by attributeno"))

        // Updating a template draws no row id, so the next new template gets the next one.
        val template = CommTemplateDefinition("ISTEMPLATE1", "", "informer@example.com", "", "WORKORDER", "")
        repeat(2) { CommTemplateDefinitionInstaller(h, driver, out).install(template) }
        CommTemplateDefinitionInstaller(h, driver, out).install(template.copy(templateId = "ISTEMPLATE2"))
        // Trace: the first install takes 1000, the second only updates, and ISTEMPLATE2 takes
        // 1001.
        assertEquals(listOf("ISTEMPLATE1:1000", "ISTEMPLATE2:1001"),
            h.strings("select templateid || ':' || commtemplateid from commtemplate order by 1"))

        // Seeds the group and the condition, both with id 1, that the property installer below
        // works under.
        h.execute("insert into ctrlgroup (ctrlgroupid, groupname, optionname, app) values (1, 'EVERYONE', 'READ', 'NOTIFY')")
        h.execute("insert into ctrlcondition (ctrlconditionid, ctrlgroupid, conditionnum) values (1, 1, 'ISCOND')")
        val props = CtrlCondPropDefinitionInstaller(h, driver, out, CtrlGroupDefinition("NOTIFY", "EVERYONE", "READ", 1),
            "EVERYONE", CtrlConditionDefinition("ISCOND", 1))
        val prop = CtrlCondPropDefinition("READONLY", true, "1")
        // Installing twice still gives one READONLY row, and drop then removes it.
        repeat(2) { props.install(prop) }
        assertEquals(listOf("READONLY"), h.strings("select property from ctrlcondprop"))
        props.drop(prop)
        assertEquals(emptyList<String>(), h.strings("select property from ctrlcondprop"))
    }
}
