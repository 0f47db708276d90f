package com.alvifen.tazel.plugins.cmake

import com.alvifen.api.tazel.dsl.TazelPluginDsl

/** What `cmake { }` collects: whether the project is built, and the options it passes along. */
@TazelPluginDsl
public class CMakeScope {
    /** Whether the project is built with CMake. Off unless set. */
    public var enabled: Boolean = false

    internal val definitions = LinkedHashMap<String, String>()

    /** A `-D` option, for the `option()`s and cache variables that shape the project. */
    public fun define(vararg definitions: Pair<String, String>) {
        for ((name, value) in definitions) {
            require(CACHE_NAME.matches(name)) { "cmake.define: '$name' is not a CMake variable name" }
            // Defining a name again replaces its value but keeps its first position on the command
            // line.
            this.definitions[name] = value
        }
    }

    private companion object {
        /**
         * A name must start with a letter or underscore; later characters may also be digits,
         * dots, plus or minus signs.
         */
        val CACHE_NAME = Regex("[A-Za-z_][A-Za-z0-9_.+-]*")
    }
}
