/*
 * Holds serializable data classes that describe one application to install: its required name and
 * presentation file, optional text settings, signature options and menus. Menus nest through
 * subMenu to any depth. Under kotlinx.serialization, a field with a default may be missing from
 * the input, while a required one cannot.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

/**
 * app and presentationFile have no default, so input must supply them. Each of the three menu
 * lists defaults to empty, and headerMenu to null.
 */
@Serializable
data class ApplicationDefinition(
    val app: String,
    val appType: String? = null,
    val custAppType: String? = null,
    val description: String? = null,
    val keyattribute: String? = null,
    val maintbname: String? = null,
    val module: String? = null,
    val orderby: String? = null,
    val originalapp: String? = null,
    val restrictions: String? = null,
    val presentationFile: String,
    val sigoptions: List<SigoptionDefinition> = emptyList(),
    val appMenus: List<MenuDefinition> = emptyList(),
    val toolMenus: List<MenuDefinition> = emptyList(),
    val searchMenus: List<MenuDefinition> = emptyList(),
    val headerMenu: MenuDefinition? = null,
    val skipNavigation: Boolean = false
) {
    /**
     * isVisible has no default here.
     */
    @Serializable
    data class SigoptionDefinition(
        val optionname: String,
        val description: String,
        val isVisible: Boolean,
        val alsogrants: String? = null,
        val alsorevokes: String? = null,
        val prerequisite: String? = null
    )

    /**
     * isVisible defaults to true, and subMenu holds further MenuDefinition entries, which makes a
     * menu a tree.
     */
    @Serializable
    data class MenuDefinition(
        val accesskey: String? = null,
        val elementtype: String,
        val headerdescription: String? = null,
        val image: String? = null,
        val keyvalue: String,
        val tabdisplay: String? = null,
        val url: String? = null,
        val isVisible: Boolean = true,
        val subMenu: List<MenuDefinition> = emptyList()
    )
}
