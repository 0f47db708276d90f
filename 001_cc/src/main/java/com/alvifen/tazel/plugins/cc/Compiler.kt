/*
 * Pairs each supported compiler's C and C++ executable names with its command-line flavor.
 */
package com.alvifen.tazel.plugins.cc

internal enum class Compiler(
  val cProgram: String,
  val cxxProgram: String,
  val flavor: Flavor,
) {
  CLANG("clang", "clang++", Flavor.GNU),
  GCC("gcc", "g++", Flavor.GNU),
  CL("cl", "cl", Flavor.MSVC),
  CLANGCL("clang-cl", "clang-cl", Flavor.MSVC),
}
