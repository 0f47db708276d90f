/*
 * The two command-line dialects that argument building switches on.
 */
package com.alvifen.tazel.plugins.cc

internal enum class Flavor {
  GNU,
  MSVC,
}
