package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.Project
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText

/** A project in [directory] holding [files], with the cc plug-in applied as the host applies it. */
internal fun ccProject(directory: Path, files: Map<String, String>, name: String? = null): Project {
    // Parent folders are made first, so paths like include/calc.h can be written.
    files.forEach { (file, text) -> directory.resolve(file).createParentDirectories().writeText(text) }
    return Project(directory, name).apply { apply(CCPlugin()) }
}

/** Runs a program and returns what it printed. */
internal fun output(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    // Output is read to the end before waitFor, so a full pipe cannot block the program. stderr is
    // merged in, so a failure message shows both.
    val text = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command.first()} failed: $text" }
    return text.trim()
}
