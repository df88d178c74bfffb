/*
 * Adds an integer PRIORITY column to ISNOTIFYREFRESHQUEUE, then a public property that selects how
 * notification jobs are ordered. The column must be added first, since priority ordering, the
 * property's default, relies on it. The attribute install is checked so that the change cannot be
 * deferred, and then the configuration is applied through runConfigRestoreAndDrop.
 */
package psdi.informer.en

import com.vallezo.informer.installer.AttributeDefinitionInstaller
import com.vallezo.informer.installer.PropertyDefinitionInstaller
import com.vallezo.informer.installer.model.AttributeDefinition
import com.vallezo.informer.installer.model.FixedAttrType
import com.vallezo.informer.installer.model.ObjectDefinition
import com.vallezo.informer.installer.model.PropertyDefinition
import java.io.PrintStream
import java.sql.Connection
import java.util.HashMap

class V6100_11(
    con: Connection, params: HashMap<String, String>, ps: PrintStream
) : BaseUpgrade(con, params, ps) {

    override fun process() {
        addPriorityColumn()
        addQueueOrderProperty()
    }

    private fun addPriorityColumn() {
        val objectDefinition = ObjectDefinition(
            "ISNOTIFYREFRESHQUEUE", "", "",
            addRowStamp = true
        )

        // The arguments are positional, so their order must match the AttributeDefinition
        // constructor. The type is fixed to INTEGER.
        val attributeDefinition = AttributeDefinition(
            "PRIORITY", "PRIORITY", "PRIORITY",
            "Priority", "Priority", true,
            FixedAttrType("INTEGER"), null, null,
            "0", true, null, null, false, null, false
        )

        jdbi.useHandle<Exception> {
            // The installer appends any attribute it cannot add at once to this list.
            val postponedList = ArrayList<Pair<ObjectDefinition, AttributeDefinition>>()

            val installer = AttributeDefinitionInstaller(it, driver, out, objectDefinition, postponedList)
            installer.install(attributeDefinition)

            // If anything was postponed, check throws IllegalStateException and stops the upgrade
            // rather than leaving the column uncreated.
            check(postponedList.isEmpty()) {
                "The attribute was postponed and that is not expected."
            }
        }

        // Runs after the handle is closed, so it sees the attribute that was just installed.
        runConfigRestoreAndDrop()
    }

    private fun addQueueOrderProperty() {
        // The description allows 'priority', 'fifo' and 'none'. The default, priority, uses the
        // new column.
        val propertyDefinition = PropertyDefinition(
            "informer.notification.queue.ordering",
            "Ordering of Notification jobs. Valid options include 'priority', 'fifo', and 'none'. ",
            "ALN", "priority", true, false, false,
            PropertyDefinition.SecureLevel.PUBLIC
        )

        jdbi.useHandle<Exception> {
            val installer = PropertyDefinitionInstaller(it, driver, out)
            installer.install(propertyDefinition)
        }
    }
}
