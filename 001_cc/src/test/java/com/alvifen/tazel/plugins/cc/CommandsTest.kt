/*
 * Checks the pure command builders without running any compiler. It covers how standards map to
 * GNU and MSVC switches, the argument order of cl-style compile and link commands, Windows
 * argument escaping, and how a Host maps to a vcpkg triplet.
 */
package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.Architecture
import com.alvifen.api.tazel.dsl.plugin.Host
import com.alvifen.api.tazel.dsl.plugin.OperatingSystem
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.test.assertEquals

class CommandsTest {
    @Test
    fun `GNU standards are padded and take the gnu family with extensions`() {
        // A one-digit C++ standard is padded, so std 3 becomes c++03. With extensions on, Clang's
        // C11 takes the gnu family, giving gnu11 instead of c11.
        assertEquals(listOf("-std=c++03"), Commands.languageFlags(Language.of(CXXScope().apply { compiler = CXXCompiler.GCC; std = 3 })))
        assertEquals(
            listOf("-std=gnu11"),
            Commands.languageFlags(Language.of(CScope().apply { compiler = CCompiler.CLANG; std = 11; extensions = true })),
        )
    }

    @Test
    fun `MSVC standards map to the nearest std switch`() {
        // Each asked standard maps to the nearest switch at or above it. C 99 goes up to c11, C 18
        // to c17, and C++ 11 to c++14. The newest asked standards, C 23 and C++ 26, fall to the
        // "latest" switches.
        val expected =
            mapOf(
                (Kind.C to 99) to "/std:c11",
                (Kind.C to 18) to "/std:c17",
                (Kind.C to 23) to "/std:clatest",
                (Kind.CXX to 11) to "/std:c++14",
                (Kind.CXX to 20) to "/std:c++20",
                (Kind.CXX to 26) to "/std:c++latest",
            )
        expected.forEach { (asked, switch) -> assertEquals(switch, Commands.msvcStandard(asked.first, asked.second)) }
    }

    @Test
    fun `MSVC compile and link commands take slash options`() {
        val language =
            Language.of(
                CXXScope().apply {
                    compiler = CXXCompiler.CL
                    cli = true
                    std = 17
                    flags("/EHsc")
                    define("NAME" to "1")
                },
            )
        // The expected order is: standard, then /clr from `cli`, the scope's flags, the extra
        // flags passed last, each include as a separate "/I" pair, defines, and /Tp so the source
        // compiles as C++. The object path is joined to /Fo.
        assertEquals(
            listOf("cl", "/nologo", "/std:c++17", "/clr", "/EHsc", "/WX", "/I", "inc", "/DNAME=1", "/c", "/Tp", "a.cpp", "/Foa.obj"),
            Commands.compile(language, Path.of("cl"), Path.of("a.cpp"), Path.of("a.obj"), listOf(Path.of("inc")), listOf("/WX")),
        )
        // Everything after /link goes to the linker: library paths as /LIBPATH:, library files,
        // then the extra flags. The clang-cl driver with Flavor.MSVC shows that the flavor, not
        // the program, picks the syntax.
        assertEquals(
            listOf("clang-cl", "/nologo", "a.obj", "/Feapp.exe", "/link", "/LIBPATH:lib", "z.lib", "/DEBUG"),
            Commands.link(Flavor.MSVC, Path.of("clang-cl"), listOf(Path.of("a.obj")), Path.of("app.exe"), listOf(Path.of("lib")), listOf("z.lib"), listOf("/DEBUG")),
        )
    }

    @Test
    fun `Windows quoting escapes embedded quotes and the backslashes before them`() {
        // A backslash run before a quote is doubled and the quote gets its own backslash, so
        // `a\"b\` becomes `a\\\"b\`. Backslashes not before a quote, as in `C:\dir\`, stay as they
        // are. Arguments holding spaces are not wrapped in quotes.
        assertEquals(
            listOf("/DNAME=\\\"a b\\\"", "C:\\dir\\", "a\\\\\\\"b\\"),
            Commands.forWindows(listOf("/DNAME=\"a b\"", "C:\\dir\\", "a\\\"b\\")),
        )
    }

    @Test
    fun `vcpkg triplets follow the host`() {
        // The triplet is architecture then system: X86_64 gives x64 and AARCH64 gives arm64, while
        // MACOS is spelled osx.
        assertEquals("x64-windows", Triplets.vcpkg(Host(OperatingSystem.WINDOWS, Architecture.X86_64)))
        assertEquals("arm64-osx", Triplets.vcpkg(Host(OperatingSystem.MACOS, Architecture.AARCH64)))
    }
}
