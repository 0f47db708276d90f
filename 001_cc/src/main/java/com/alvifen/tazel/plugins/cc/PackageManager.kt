package com.alvifen.tazel.plugins.cc

/** The package manager a project obtains its third-party libraries from. */
enum class PackageManager {
    /** vcpkg. */
    VCPKG,

    /** Conan. */
    CONAN,

    /** No package manager. */
    NONE,
}
