/*
 * Read-only data holder pairing a property name and value string with a Boolean result.
 */
package com.vallezo.informer.installer.model

class CtrlCondPropDefinition(
    val property: String,
    val result: Boolean,
    val propertyValue: String
)
