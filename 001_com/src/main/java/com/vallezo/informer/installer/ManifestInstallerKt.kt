@file:JvmName("ManifestInstallerKt")

package com.vallezo.informer.installer

import com.vallezo.informer.installer.model.Manifest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The path is resolved against this class on the classpath, so a name without a leading slash is
 * looked up relative to the installer package.
 */
fun loadManifest(manifestFile: String): Manifest {
    val json = Json { prettyPrint = true }
    val resource = ManifestInstaller::class.java.getResource(manifestFile)
        ?: throw IllegalStateException("Unable to find manifest $manifestFile")
    // The bytes are decoded with the platform default charset, not an explicit one.
    val manifestJson = String(resource.readBytes())

    // The prettyPrint setting only affects encoding, so it has no effect on this decode.
    return json.decodeFromString(manifestJson)
}
