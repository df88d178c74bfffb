@file:JvmName("ConditionDefinitionInstallerKt")

package com.vallezo.informer.installer

import com.vallezo.informer.installer.model.ConditionDefinition
import java.sql.Types
import org.jdbi.v3.core.statement.Update

/**
 * Writes the definition's expression into one of two columns by type and binds the other as a
 * typed SQL null.
 */
fun Update.bindExpression(definition: ConditionDefinition): Update =
    if (definition.conditionType == "EXPRESSION") {
        bindNull("classname", Types.VARCHAR)
        bind("expression", definition.expression)
    } else if (definition.conditionType == "CLASS") {
        bind("classname", definition.expression)
        bindNull("expression", Types.VARCHAR)
    } else {
        this
    }
