package com.vallezo.informer.installer.model

/** Scope of a Maximo variable, stored by name in MAXVARTYPE.VARTYPE. */
enum class VarType { SYSTEM }
