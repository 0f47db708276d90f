/*
 * Each language has a display label, a block name and the standard numbers it accepts.
 */
package com.alvifen.tazel.plugins.cc

internal enum class Kind(
  val label: String,
  val block: String,
  val standards: Set<Int>,
) {
  C("C", "c", setOf(89, 90, 99, 11, 17, 18, 23)),
  CXX("C++", "cxx", setOf(98, 3, 11, 14, 17, 20, 23, 26)),
}
