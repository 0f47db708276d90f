/*
 * Adds a nullable compiler choice and a cli switch, off by default, to the shared language scope.
 */
package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.TazelPluginDsl

@TazelPluginDsl
public class CXXScope : LanguageScope() {
  public var compiler: CXXCompiler? = null
  public var cli: Boolean = false
}
