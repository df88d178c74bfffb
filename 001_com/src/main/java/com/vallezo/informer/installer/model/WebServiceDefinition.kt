/*
 * Serializable web service record that names its source by type and name; the description may be
 * null.
 */
package com.vallezo.informer.installer.model

import kotlinx.serialization.Serializable

@Serializable
data class WebServiceDefinition (
    val name: String,
    val description: String?,
    val sourceType: WSType,
    val sourceName: String,
    val isSynchronous: Boolean
){
    /**
     * Each source type pairs a display label with a fully qualified class name.
     */
    enum class WSType(val source: String, val className: String){
        STANDARD("Standard Service",
            "psdi.iface.webservices.ActionWebServiceProxy")
    }
}
