/*
 * Builds an architecture-os triplet string such as x64-windows from the host's architecture and OS
 * enum names.
 */
package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.Host

object Triplets {
    /**
     * Unmatched architectures fall back to x64 and unmatched systems to linux; AARCH64 on MACOS
     * yields arm64-osx.
     */
    fun vcpkg(host: Host): String =
        "${
            when (host.architecture.name) {
                "X86_64" -> "x64"
                "AARCH64" -> "arm64"
                "ARMV7H" -> "arm"
                else -> "x64"
            }
        }-${
            when (host.os.name) {
                "WINDOWS" -> "windows"
                "MACOS" -> "osx"
                "FREEBSD" -> "freebsd"
                "OPENBSD" -> "openbsd"
                else -> "linux"
            }
        }"
}
