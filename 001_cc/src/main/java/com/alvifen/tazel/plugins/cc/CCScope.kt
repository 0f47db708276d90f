package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.TazelPluginDsl

@TazelPluginDsl
public class CCScope {
    /**
     * Must be set to `true` by the user to build this project.
     */
    public var enabled: Boolean = false

    /**
     * Indicates a C project must be built. [c] describes it.
     */
    internal var c: CScope? = null

    /**
     * Indicates a C++ project must be built. [cxx] describes it.
     */
    internal var cxx: CXXScope? = null

    /**
     * Repeated c { } blocks amend the same scope rather than replacing it.
     */
    public fun c(block: CScope.() -> Unit) {
        c = (c ?: CScope()).apply(block)
    }

    /**
     * Repeated cxx { } blocks amend the same scope rather than replacing it.
     */
    public fun cxx(block: CXXScope.() -> Unit) {
        cxx = (cxx ?: CXXScope()).apply(block)
    }
}
