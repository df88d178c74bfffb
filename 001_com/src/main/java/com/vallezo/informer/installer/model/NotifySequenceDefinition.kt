/*
 * Holds a sequence type string paired with a Long sequence number, compared by value.
 */
package com.vallezo.informer.installer.model

data class NotifySequenceDefinition(val seqType: String, val sequence: Long)
