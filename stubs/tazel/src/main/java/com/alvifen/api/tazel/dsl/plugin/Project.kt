// Stand-in for the build tool's plugin API: the host that loads the plug-ins is not in this repo.
package com.alvifen.api.tazel.dsl.plugin

import java.nio.file.Path

/**
 * The host's part: a project in [root] that applies plug-ins, evaluates its settings blocks and
 * runs the steps they registered, with the work and output directories under `build/`.
 */
class Project(root: Path, val name: String? = null) : ProjectPluginContext {
    val root: Path = root.toAbsolutePath().normalize()
    internal val extensions = mutableMapOf<String, PluginExtension>()

    override fun registerExtension(name: String) {
        extensions[name] = PluginExtension(root)
    }

    fun apply(plugin: ProjectPlugin) = plugin.apply(this)

    /** Runs a settings block, such as `cc { }`, with this project as the current one. */
    fun evaluate(block: () -> Unit) {
        PluginExtensions.current.set(this)
        try {
            block()
        } finally {
            PluginExtensions.current.remove()
        }
    }

    /** Runs every registered `build` step. */
    fun build(mode: BuildMode = BuildMode.DEBUG) {
        val context = BuildContext(this, mode)
        extensions.values.flatMap { it.steps }.filter { it.first == "build" }.forEach { it.second(context) }
    }
}
