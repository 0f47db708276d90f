/*
 * Enumerates the C++ compilers that the cxx block can name.
 */
package com.alvifen.tazel.plugins.cc

public enum class CXXCompiler {
    CLANG,
    CL,
    CLANGCL,
    GCC,
}
