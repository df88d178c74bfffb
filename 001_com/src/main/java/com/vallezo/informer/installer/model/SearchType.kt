package com.vallezo.informer.installer.model

/** Maximo's SEARCHTYPE domain; the name is stored in MAXATTRIBUTECFG.SEARCHTYPE. */
enum class SearchType { EXACT, NONE, TEXT, WILDCARD }
