/*
 * Read-only record; reEvaluate defaults to true and ctrlCondProps to an empty list.
 */
package com.vallezo.informer.installer.model

class CtrlConditionDefinition (
    val conditionNum: String,
    val seq: Int,
    val reEvaluate: Boolean = true,
    val ctrlCondProps: List<CtrlCondPropDefinition> = emptyList()
)
