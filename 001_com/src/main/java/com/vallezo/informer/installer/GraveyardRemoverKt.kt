@file:JvmName("GraveyardRemoverKt")

package com.vallezo.informer.installer

import com.vallezo.informer.installer.model.Removal

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun loadGraveyard(graveyardFile: String): List<Removal> {
    // Unknown keys are skipped, so graveyard entries may carry extra fields without failing to
    // decode.
    val json = Json {
        ignoreUnknownKeys = true
    }

    // Loaded from the classpath. Without a leading "/" the path resolves relative to this class's
    // package, and a missing resource fails with IllegalStateException.
    val graveyardJson = GraveyardRemover::class.java.getResource(graveyardFile)?.readText()
        ?: throw IllegalStateException("Unable to find graveyard $graveyardFile")

    return json.decodeFromString<List<Removal>>(graveyardJson)
}
