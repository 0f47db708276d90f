package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.ProjectPlugin
import com.alvifen.api.tazel.dsl.plugin.ProjectPluginContext

/** A C and C++ toolset: it registers the `cc` extension, which `cc { }` turns into a
 * `build` step that invokes the host's own compilers and linker. */
public class CCPlugin : ProjectPlugin {
    /**
     * Only registers the extension; the build step is added when cc { } runs.
     */
    override fun apply(context: ProjectPluginContext) {
        context.registerExtension("cc")
    }
}
