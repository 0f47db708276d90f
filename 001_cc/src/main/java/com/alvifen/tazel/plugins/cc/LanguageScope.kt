package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.TazelPluginDsl

/**
 * The settings shared by the C and C++ blocks — what to compile, how strictly, which toolchain and which extensions.
 */
@TazelPluginDsl
abstract class LanguageScope {
    /** The standard to hold the translation unit to, or null to let the toolchain answer for itself. */
    var std: Int? = null

    /** Whether compiler extensions are enabled; needs CLANG or GCC. */
    var extensions: Boolean = false

    /** Whether Objective-C is enabled; needs CLANG or GCC. */
    var objc: Boolean = false

    /** The package manager third-party libraries come from. */
    var packageManager: PackageManager = PackageManager.NONE

    internal val flags: MutableList<String> = mutableListOf()
    internal val optionalFlags: MutableList<String> = mutableListOf()
    internal val files: MutableList<String> = mutableListOf()
    internal val includes: MutableList<String> = mutableListOf()
    /**
     * A linked map keeps definitions in the order they were first given.
     */
    internal val definitions: LinkedHashMap<String, String> = linkedMapOf()

    /** Flags passed to the compiler. */
    fun flags(vararg flags: String) {
        // Each call appends, so repeated calls add to the flags instead of replacing them.
        this.flags += flags
    }

    /** Flags passed to the compiler only when it supports them. */
    fun flagsIfSupported(vararg flags: String) {
        optionalFlags += flags
    }

    /** Source files to compile, relative to the project directory. */
    fun files(vararg files: String) {
        this.files += files
    }

    /** Include directories, relative to the project directory. */
    fun include(vararg directories: String) {
        includes += directories
    }

    /** Compile-time definitions, written as Pair("NAME", "value"). */
    fun define(vararg definitions: Pair<String, String>) {
        // Names are checked one at a time, so names before a bad one are already stored when it
        // throws.
        definitions.forEach { (name, value) ->
            require(MACRO.matches(name)) { "define: '$name' is not a macro name" }
            // A repeated name replaces the earlier value but keeps its first position in the map.
            this.definitions[name] = value
        }
    }

    private companion object {
        /** The shape of a valid macro name. */
        val MACRO = Regex("[A-Za-z_][A-Za-z0-9_]*")
    }
}
