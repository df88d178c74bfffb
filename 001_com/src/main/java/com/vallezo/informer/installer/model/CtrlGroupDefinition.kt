/*
 * Read-only record holding a group's conditions; groupName may be null and ctrlConditions defaults
 * to empty.
 */
package com.vallezo.informer.installer.model

class CtrlGroupDefinition (
    val app: String,
    val groupName: String?,
    val optionName: String,
    val seq: Int,
    val ctrlConditions: List<CtrlConditionDefinition> = emptyList()
)
