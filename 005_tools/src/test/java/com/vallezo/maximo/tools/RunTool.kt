package com.vallezo.maximo.tools

import java.nio.file.Path
import kotlin.reflect.KClass

/** Runs a tool's main in its own JVM, as a user does; returns its exit status and its output. */
fun runTool(tool: KClass<*>, vararg args: String): Pair<Int, String> {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), tool.java.name) + args)
            .redirectErrorStream(true).start()
    val out = process.inputStream.bufferedReader().readText()
    return process.waitFor() to out
}
