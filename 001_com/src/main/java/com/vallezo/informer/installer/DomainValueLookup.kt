package com.vallezo.informer.installer

import java.util.Optional

import org.jdbi.v3.core.Handle

/**
 * Given a domain and a default value, return the synonym domain value that
 * corresponds.
 * @param handle Handle DB access
 * @param domainId String Indicates which domain do we want to search.
 * @param maxValue String.
 * @return String
 */
fun getSynonymDomainValue(handle: Handle, domainId: String, maxValue: String?): String? {
    // Null, empty or whitespace only input returns null without a query.
    if (maxValue.isNullOrBlank()) return null

    val value: Optional<String> = handle.createQuery(
        """
        SELECT value FROM synonymdomain 
        WHERE domainid  = :domainid
        AND maxvalue = :maxvalue
        AND defaults = 1
        """.trimIndent()
    )
        .bind("maxvalue", maxValue)
        .bind("domainid", domainId)
        .mapTo(String::class.java)
        .findOne()
    // If there is no translation, return just what was passed in
    return if (value.isPresent) value.get() else maxValue
}
@JvmName("getSynonymDomainValueOf") fun Handle.getSynonymDomainValue(domainId: String, maxValue: String?): String? = getSynonymDomainValue(this, domainId, maxValue)
