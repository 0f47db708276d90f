/*
 * Plays the build tool's part for two sample projects under a directory taken from the first
 * argument, defaulting to "example" relative to the working directory. Each project gets its
 * plug-in applied before its block is evaluated, because the block looks up the extension the
 * plug-in registered, and build runs last.
 */
package com.alvifen.tazel.example

import com.alvifen.api.tazel.dsl.plugin.BuildMode
import com.alvifen.api.tazel.dsl.plugin.Project
import com.alvifen.tazel.plugins.cc.CCPlugin
import com.alvifen.tazel.plugins.cc.CCompiler
import com.alvifen.tazel.plugins.cc.CXXCompiler
import com.alvifen.tazel.plugins.cc.cc
import com.alvifen.tazel.plugins.cmake.CMakePlugin
import com.alvifen.tazel.plugins.cmake.cmake
import java.nio.file.Path

/** Does the build tool's part: applies each plug-in to its sample project, evaluates the block and builds. */
fun main(args: Array<String>) {
    val examples = Path.of(args.firstOrNull() ?: "example")

    val hello = Project(examples.resolve("hello"))
    hello.apply(CCPlugin())
    hello.evaluate {
        cc {
            enabled = true
            c {
                compiler = CCompiler.GCC
                std = 11
                files("main.c")
            }
            cxx {
                compiler = CXXCompiler.GCC
                std = 17
                files("greeting.cpp")
            }
        }
    }
    // With no mode given, build runs in BuildMode.DEBUG.
    hello.build()

    val helloCMake = Project(examples.resolve("hello-cmake"))
    helloCMake.apply(CMakePlugin())
    helloCMake.evaluate {
        cmake {
            enabled = true
            define("GREETING" to "Hello from CMake")
        }
    }
    // The CMake sample is built in Release, so CMake receives that build type.
    helloCMake.build(BuildMode.RELEASE)
}
