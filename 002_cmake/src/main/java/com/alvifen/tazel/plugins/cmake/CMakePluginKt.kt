/*
 * Turns a `cmake { }` block into a build step: the block fills the scope, the declared extension
 * is looked up, and only an enabled project with a CMakeLists.txt registers a CMakeBuild.
 */
@file:JvmName("CMakePluginKt")

package com.alvifen.tazel.plugins.cmake

import com.alvifen.api.tazel.dsl.plugin.PluginExtensions
import java.nio.file.Files

/** Builds this project with CMake into its output directory. */
public fun cmake(block: CMakeScope.() -> Unit) {
    val declared = CMakeScope().apply(block)
    val declaration = PluginExtensions.require("cmake")
    if (!declared.enabled) return

    require(Files.isRegularFile(declaration.projectRoot.resolve("CMakeLists.txt"))) {
        "cmake { enabled = true } needs a CMakeLists.txt beside the project file"
    }
    // Copies the definitions so later changes to the scope do not reach the build.
    val build = CMakeBuild(declared.definitions.toMap())
    declaration.buildStep("build", build::run)
}
