@file:JvmName("CCBuildKt")

package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.BuildContext
import com.alvifen.api.tazel.dsl.plugin.CapturedRun
import java.nio.file.Path

// On Windows hosts, commands are rewritten into their Windows form before running.
internal fun BuildContext.runOnHost(command: List<String>): Int =
    run(if (host.os.name == "WINDOWS") Commands.forWindows(command) else command)

/**
 * Like runOnHost, but runs in the given directory and returns the captured result instead of only
 * the exit code.
 */
internal fun BuildContext.captureOnHost(
    command: List<String>,
    directory: Path,
): CapturedRun = capture(if (host.os.name == "WINDOWS") Commands.forWindows(command) else command, directory)
