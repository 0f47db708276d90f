/*
 * Holds compile and link inputs as immutable lists of paths and strings.
 */
package com.alvifen.tazel.plugins.cc

import java.nio.file.Path

/**
 * Each list defaults to empty.
 */
data class Provided(
    val includes: List<Path> = emptyList(),
    val compileFlags: List<String> = emptyList(),
    val libraryDirectories: List<Path> = emptyList(),
    val libraries: List<String> = emptyList(),
    val linkFlags: List<String> = emptyList(),
    val runtimeFiles: List<Path> = emptyList()
)
