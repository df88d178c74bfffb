package com.vallezo.maximo.tools

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Runs a tool's main in its own JVM, as a user does, with no input; returns its exit status and its output.
 * A run still going after 30 seconds is killed, and the call fails.
 */
fun runTool(tool: KClass<*>, vararg args: String): Pair<Int, String> {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // The child JVM gets the test's own class path, so it runs the same classes.
    val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), tool.java.name) + args)
            .redirectErrorStream(true).start()
    // Closing stdin gives the tool end of input at once, so a prompt cannot wait for the timeout.
    process.outputStream.close()
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        error("${tool.simpleName} was still running after 30 seconds")
    }
    val out = process.inputStream.bufferedReader().readText()
    // The process has ended, so this waitFor returns its exit status at once.
    return process.waitFor() to out
}
