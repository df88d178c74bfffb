/*
 * Holds an object structure definition as serializable data: name, description, usage category,
 * optional app and class names, and ordered detail objects. Fields with defaults may be left out
 * of the input.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class ObjectStructureDefinition(
    val intObjectName: String,
    val description: String,
    val useWith: UseWith = UseWith.INTEGRATION,
    val authApp: String? = null,
    val outProcClass: String? = null,
    val inProcClass: String? = null,
    val objectDetails: List<ObjectStructureDetailDefinition> = emptyList(),
) {
    /**
     * Constants serialize by their names, so renaming one breaks stored data.
     */
    enum class UseWith {
        INTEGRATION,
        MIGRATIONMGR,
        REPORTING,
        OSLC,
        WOS,
    }

    /**
     * objectOrder has no default, so each detail must supply it.
     */
    @Serializable
    data class ObjectStructureDetailDefinition(
        val objName: String,
        val parentObjName: String? = null,
        val relation: String? = null,
        val objectOrder: Int,
    )
}
