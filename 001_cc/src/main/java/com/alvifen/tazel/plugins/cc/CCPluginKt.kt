/*
 * Runs the user's block on a fresh CCScope. When enabled, it turns the c and cxx scopes into
 * languages and registers a build step that runs CCBuild.
 */
@file:JvmName("CCPluginKt")

package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.PluginExtensions

/** Describe the project's C or C++ compilation. */
public fun cc(block: CCScope.() -> Unit) {
    val scope = CCScope()
    scope.block()
    val declaration = PluginExtensions.require("cc")
    if (!scope.enabled) return
    val languages = listOfNotNull(scope.c?.let(Language::of), scope.cxx?.let(Language::of))
    // Fails early, because CCBuild.run needs at least one language with files.
    require(languages.any { it.files.isNotEmpty() }) { "cc { enabled = true } names no source file" }
    val build = CCBuild(languages)
    declaration.buildStep("build") { context -> build.run(context) }
}
