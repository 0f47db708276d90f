package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.TazelPluginDsl

/**
 * Settings of the C block; the rest come from LanguageScope.
 */
@TazelPluginDsl
public class CScope : LanguageScope() {
    /**
     * Required when the target has files in this language.
     */
    public var compiler: CCompiler? = null
}
