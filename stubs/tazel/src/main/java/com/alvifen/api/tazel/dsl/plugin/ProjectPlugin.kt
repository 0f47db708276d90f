// Stand-in for the build tool's plugin API: the host that loads the plug-ins is not in this repo.
package com.alvifen.api.tazel.dsl.plugin

import java.nio.file.Path

/** A plug-in, applied to one project. */
interface ProjectPlugin {
    fun apply(context: ProjectPluginContext)
}

/** What a plug-in may do while it is applied. */
interface ProjectPluginContext {
    /** Makes the extension of this name available to the project's settings blocks. */
    fun registerExtension(name: String)
}

/** An extension that a plug-in registered on the current project. */
class PluginExtension internal constructor(val projectRoot: Path) {
    internal val steps = mutableListOf<Pair<String, (BuildContext) -> Unit>>()

    /** Registers an action that runs when the project's step of this name runs. */
    fun buildStep(name: String, action: (BuildContext) -> Unit) {
        steps += name to action
    }
}

/** Gives settings blocks the extensions of the project being evaluated. */
object PluginExtensions {
    internal val current = ThreadLocal<Project>()

    fun require(name: String): PluginExtension =
        current.get()?.extensions?.get(name)
            ?: error("no plug-in applied to this project registers the extension '$name'")
}
