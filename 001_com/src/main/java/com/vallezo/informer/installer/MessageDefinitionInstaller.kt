/*
 * Installs, updates and removes message definitions in the maxmessages table through a JDBI
 * handle, printing each action to the given stream. installDefinition inserts a row whose id comes
 * from the driver's sequence and whose msgid is newly allocated. updateDefinition rewrites the
 * existing row and keeps its stored msgid except for the last character. drop deletes by group and
 * key. A msgid is the prefix, a four-digit number and a one-character suffix; the number is
 * normally the highest one in use for that prefix plus one, and the lowest free number once that
 * would reach 10000.
 */
package com.vallezo.informer.installer

import com.vallezo.informer.installer.driver.BaseDriver
import com.vallezo.informer.installer.driver.DatabaseType
import com.vallezo.informer.installer.model.MessageDefinition
import java.io.PrintStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jdbi.v3.core.Handle
import kotlin.math.pow

class MessageDefinitionInstaller(handle: Handle, driver: BaseDriver, out: PrintStream): BaseDefinitionInstaller<MessageDefinition>(handle, driver, out) {

    /**
     * 10^4 = 10000, the exclusive upper bound for the four-digit number part, so usable numbers
     * run from 0000 to 9999.
     */
    private val _maxMsgId = 10.toDouble().pow(4).toInt()

    /**
     * Deletes every row with this group and key; nothing fails if no row matches.
     */
    override fun drop(definition: MessageDefinition) {
        out.println("Removing message ${definition.group}.${definition.key}.")
        handle.createUpdate("delete from maxmessages where msggroup = :group and msgkey = :key")
            .bind("group", definition.group)
            .bind("key", definition.key)
            .execute()
    }

    override fun validate(definition: MessageDefinition) {
        // A null suffix passes, like any other absent value.
        validateUppercase(definition.msgIdSuffix?.toString()) {
            "Message ${definition.group}.${definition.key}: msgIdSuffix must be uppercase."
        }
        validateUppercase(definition.msgIdPrefix) {
            "Message ${definition.group}.${definition.key}: msgIdPrefix must be uppercase."
        }
    }

    override fun updateDefinition(definition: MessageDefinition) {
        out.println("Updating message ${definition.group}.${definition.key}.")
        // Without an explicit suffix the last character of the definition's msgid is used, so
        // msgid must then be non-empty or last() throws.
        val suffix = definition.msgIdSuffix ?: definition.msgid.last()
        // Only the final character of the stored msgid is replaced, so its prefix and number stay
        // as they are; for example "ABC0042E" with suffix 'W' becomes "ABC0042W".
        val newMsgId = findMsgId(definition).dropLast(1) + suffix
        // A missing display method is written as MSGBOX, and the options column gets the bit mask
        // built from the button names.
        handle
            .createUpdate("update maxmessages \n" +
                    "set value=:value,\n" +
                    "    displaymethod = :displaymethod, \n" +
                    "    options = :options,\n" +
                    "    explanation = :explanation,\n" +
                    "    adminresponse = :adminresponse,\n" +
                    "    operatorresponse = :operatorresponse,\n" +
                    "    systemaction = :systemaction,\n" +
                    "    prefix = :prefix,\n" +
                    "    msgid = :msgid\n" +
                    "where msggroup = :msggroup and msgkey = :msgkey")
            .bind("msggroup", definition.group)
            .bind("msgkey", definition.key)
            .bind("value", definition.value)
            .bind("displaymethod", definition.displayMethod?.name ?: "MSGBOX")
            .bind("options", calculateOptions(definition.buttons))
            .bind("explanation", definition.explanation)
            .bind("adminresponse", definition.adminResponse)
            .bind("operatorresponse", definition.operatorResponse)
            .bind("systemaction", definition.systemAction)
            .bind("prefix", booleanToInt(definition.idDisplayed))
            .bind("msgid", newMsgId)
            .execute()
    }

    override fun installDefinition(definition: MessageDefinition) {
        out.println("Installing message ${definition.group}.${definition.key}.")
        // title, buttontext, the crc columns, response and overlaidmsg are always inserted as
        // null; the row id is taken from the driver's MAXMESSAGES/MAXMESSAGESID sequence.
        handle
            .createUpdate("insert into maxmessages (msggroup, msgkey, value, title, displaymethod, options, buttontext, maxmessagesid, msgid, explanation, adminresponse, operatorresponse, systemaction, prefix, otherscrc, response, valuecrc, explanationcrc, responsecrc, overlaidmsg)\n" +
                    "values (:msggroup, :msgkey, :value, null, :displaymethod, :options, null, :rowid, :msgid, :explanation, :adminresponse, :operatorresponse, :systemaction, :prefix, null, null, null, null, null, null)")
            .bind("msggroup", definition.group)
            .bind("msgkey", definition.key)
            .bind("value", definition.value)
            .bind("displaymethod", definition.displayMethod?.name ?: "MSGBOX")
            .bind("options", calculateOptions(definition.buttons))
            .bind("rowid", driver.nextSequence(handle, "MAXMESSAGES", "MAXMESSAGESID"))
            .bind("msgid", calculateMsgId(definition))
            .bind("explanation", definition.explanation)
            .bind("adminresponse", definition.adminResponse)
            .bind("operatorresponse", definition.operatorResponse)
            .bind("systemaction", definition.systemAction)
            .bind("prefix", booleanToInt(definition.idDisplayed))
            .execute()
    }

    /**
     * The target type of decodeFromString is inferred from the declared return type.
     */
    override fun deserializeJson(json: Json, definitionJson: String): MessageDefinition {
        return json.decodeFromString(definitionJson)
    }

    override fun deserializeJsonToList(json: Json, definitionJson: String): List<MessageDefinition> {
        return json.decodeFromString(definitionJson)
    }

    private fun calculateMsgId(definition: MessageDefinition): String {
        val prefix = definition.msgIdPrefix
        val suffix = definition.msgIdSuffix ?: definition.msgid.last()
        var msgId = calculateMsgIdFromLast(definition)
        // The fallback runs when the highest number in use is 9999 or above, because next would
        // then be 10000 and would no longer fit in four digits.
        if (msgId >= _maxMsgId) {
            msgId = calculateMsgIdFromList(definition)
        }
        // Joins the prefix, the number zero-padded to four digits and the suffix; for example
        // "ABC", 42 and 'E' give "ABC0042E".
        return String.format("%s%04d%s", prefix, msgId, suffix)
    }

    private fun calculateMsgIdFromLast(definition: MessageDefinition): Int {
        val prefix = definition.msgIdPrefix

        // size is the 1-based position just after the prefix, so each row yields the four
        // characters that follow the prefix in its msgid.
        val  query = if (driver.dbmsType() == DatabaseType.SQL_SERVER) {
            handle.createQuery(
                "select substring(msgid, :size, 4) \n" +
                        "from maxmessages \n" +
                        "where msgid like :msgid \n"  +
                        "order by substring(msgid, :size, 4) desc")
                .bind("msgid", "$prefix%")
                .bind("size", prefix.length + 1)
                .mapTo(String::class.java)
        } else {
            handle.createQuery(
                "select substr(msgid, :size, 4) \n" +
                        "from maxmessages \n" +
                        "where msgid like :msgid \n"  +
                        "order by substr(msgid, :size, 4) desc")
                .bind("msgid", "$prefix%")
                .bind("size", prefix.length + 1)
                .mapTo(String::class.java)
        }

        // Rows are sorted as text in descending order, and the first one that is non-blank and
        // made only of digits gives the result after adding one; for example "0042" and "0007"
        // give 43, and no usable row gives 0.
        return query.filter {!it.isNullOrBlank() && it.all { c -> c.isDigit() } }.findFirst()
            .map { it.toInt() + 1 }
            .orElse(0)
    }

    private fun calculateMsgIdFromList(definition: MessageDefinition): Int {
        val prefix = definition.msgIdPrefix

        // All 10000 candidates from "0000" to "9999", formatted the same way as the numbers stored
        // in msgids.
        val allIds = (0 until _maxMsgId).map { String.format("%04d", it) }
        val existingIds = if (driver.dbmsType() == DatabaseType.SQL_SERVER) {
            handle.createQuery(
                "select distinct(substring(msgid, :size, 4)) \n" +
                        "from maxmessages \n" +
                        "where msgid like :msgid ")
                .bind("msgid", "$prefix%")
                .bind("size", prefix.length + 1)
                .mapTo(String::class.java)
                .list()
        } else {
            handle.createQuery(
                "select distinct(substr(msgid, :size, 4)) \n" +
                        "from maxmessages \n" +
                        "where msgid like :msgid ")
                .bind("msgid", "$prefix%")
                .bind("size", prefix.length + 1)
                .mapTo(String::class.java)
                .list()
        }

        // Every candidate has four digits, so text order matches numeric order; for example, if
        // 0000, 0001 and 0003 are in use, the lowest free number is 0002, which becomes 2.
        val freeIds = allIds.minus(existingIds).sorted()
        if (freeIds.isEmpty()) {
            // Reached only when all 10000 numbers for this prefix are already taken.
            throw IllegalStateException("All msgids are claimed.")
        }
        return freeIds[0].toInt()
    }

    /**
     * one() requires exactly one matching row, so an update fails if the group and key are missing
     * or duplicated.
     */
    private fun findMsgId(definition: MessageDefinition): String {
        return handle.createQuery("select msgid \n" +
                "from maxmessages \n" +
                "where msggroup = :msggroup \n" +
                "  and msgkey = :msgkey ")
            .bind("msggroup", definition.group)
            .bind("msgkey", definition.key)
            .mapTo(String::class.java)
            .one()
    }

    /*
        #define MM_CLOSE	0x0001L
        #define MM_OK		0x0002L
        #define MM_CANCEL	0x0004L
        #define MM_YES		0x0008L
        #define MM_NO		0x0010L
        #define MM_WARNING	0x0020L
        #define MM_STOP 	0x0040L
        #define MM_EXCLAMATION	0x0080L
     */
    private fun calculateOptions(buttons: List<String>): Int {
        // Each recognised button name sets its own bit, while unknown names and repeats add
        // nothing and an empty list gives 0; for example ["OK", "CANCEL"] gives 0x2 | 0x4 = 6.
        var rc = 0
        if (buttons.contains("CLOSE")) {
            rc = rc or 0x0001
        }
        if (buttons.contains("OK")) {
            rc = rc or 0x0002
        }
        if (buttons.contains("CANCEL")) {
            rc = rc or 0x0004
        }
        if (buttons.contains("YES")) {
            rc = rc or 0x0008
        }
        if (buttons.contains("NO")) {
            rc = rc or 0x0010
        }
        if (buttons.contains("WARNING")) {
            rc = rc or 0x0020
        }
        if (buttons.contains("STOP")) {
            rc = rc or 0x0040
        }
        if (buttons.contains("EXCLAMATION")) {
            rc = rc or 0x0080
        }
        return rc
    }

    /**
     * Keyed on the same group and key columns that drop, updateDefinition and findMsgId use to
     * find the row.
     */
    override fun recordExists(definition: MessageDefinition) = driver.recordExists(
        handle,
        "MAXMESSAGES",
        Pair("MSGGROUP", definition.group),
        Pair("MSGKEY", definition.key)
    )
}
