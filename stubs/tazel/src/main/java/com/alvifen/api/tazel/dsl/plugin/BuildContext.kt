// Stand-in for the build tool's plugin API: the host that loads the plug-ins is not in this repo.
package com.alvifen.api.tazel.dsl.plugin

import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.nio.file.Files
import java.nio.file.Path

enum class BuildMode { DEBUG, RELEASE }

enum class OperatingSystem { LINUX, WINDOWS, MACOS, FREEBSD, OPENBSD }

enum class Architecture { X86_64, AARCH64, ARMV7H, OTHER }

/** The machine a build runs on. */
data class Host(val os: OperatingSystem, val architecture: Architecture) {
    val executableExtension: String
        get() = if (os == OperatingSystem.WINDOWS) ".exe" else ""

    companion object {
        val current: Host by lazy {
            val os = System.getProperty("os.name").lowercase()
            Host(
                when {
                    os.startsWith("windows") -> OperatingSystem.WINDOWS
                    os.startsWith("mac") -> OperatingSystem.MACOS
                    os.startsWith("freebsd") -> OperatingSystem.FREEBSD
                    os.startsWith("openbsd") -> OperatingSystem.OPENBSD
                    else -> OperatingSystem.LINUX
                },
                when (System.getProperty("os.arch")) {
                    "amd64", "x86_64" -> Architecture.X86_64
                    "aarch64", "arm64" -> Architecture.AARCH64
                    "arm" -> Architecture.ARMV7H
                    else -> Architecture.OTHER
                },
            )
        }
    }
}

class CapturedRun(val exitCode: Int)

/** What a build step is given: the project's directories, the host, and ways to run programs. */
class BuildContext internal constructor(val project: Project, val buildMode: BuildMode) {
    val projectRoot: Path get() = project.root
    val workDirectory: Path get() = project.root.resolve("build/work")
    val outputDirectory: Path get() = project.root.resolve("build/out")
    val host: Host get() = Host.current

    /** The program of this name on PATH, or null. */
    fun findProgram(name: String): Path? =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
            .map { Path.of(it, name + host.executableExtension) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    /** Stops the build with this message. */
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    fun status(action: String, detail: String) = println("${action.padStart(12)} $detail")

    /** Runs the command in the project directory with its output shown; returns its exit code. */
    fun run(command: List<String>): Int =
        ProcessBuilder(command).directory(projectRoot.toFile()).inheritIO().start().waitFor()

    /** Runs the command in [directory] with its output kept off the console. */
    fun capture(command: List<String>, directory: Path): CapturedRun =
        CapturedRun(
            ProcessBuilder(command).directory(directory.toFile())
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start().waitFor(),
        )
}
