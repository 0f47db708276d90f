package com.alvifen.tazel.plugins.cmake

import com.alvifen.api.tazel.dsl.plugin.ProjectPlugin
import com.alvifen.api.tazel.dsl.plugin.ProjectPluginContext

/**
 * Builds a CMake project. Registers the `cmake` extension that
 * [cmake][com.alvifen.tazel.plugins.cmake.cmake] configures.
 */
public class CMakePlugin : ProjectPlugin {
    override fun apply(context: ProjectPluginContext) {
        // The name must match the one cmake { } passes to PluginExtensions.require.
        context.registerExtension("cmake")
    }
}
