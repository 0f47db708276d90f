/*
 * Drives the cc plug-in end to end through a Project in a temporary directory: it writes sources,
 * evaluates a `cc` block, builds, and runs the produced program or checks the message thrown. Two
 * kinds of failure are kept apart. Bad settings throw IllegalArgumentException while the block is
 * evaluated. Problems found while building throw IllegalStateException from `project.build()`,
 * which is what `BuildContext.fail` throws.
 */
package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.Project
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CCBuildTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `builds C and C++ sources into one executable named after the project`() {
        // The program prints twice(add(FACTOR, 4)) and `__STDC_VERSION__`. With FACTOR defined as
        // 3, add(3, 4) is 7 and twice(7) is 14. Asking for std 11 makes gcc report 201112, so the
        // expected line is "14 201112".
        val project =
            ccProject(
                directory,
                mapOf(
                    "include/calc.h" to "int add(int a, int b);\nint twice(int a);\n",
                    "src/main.c" to
                        "#include <stdio.h>\n#include \"calc.h\"\n" +
                        "int main(void) { printf(\"%d %ld\\n\", twice(add(FACTOR, 4)), __STDC_VERSION__); return 0; }\n",
                    "src/add.c" to "#include \"calc.h\"\nint add(int a, int b) { return a + b; }\n",
                    "src/twice.cpp" to
                        "#include <string>\n" +
                        "extern \"C\" int twice(int a) { return std::stoi(std::to_string(a * 2)); }\n",
                ),
                name = "calc",
            )
        project.evaluate {
            cc {
                enabled = true
                c {
                    compiler = CCompiler.GCC
                    std = 11
                    files("src/main.c", "src/add.c")
                    include("include")
                    define("FACTOR" to "3")
                    // The build is expected to succeed even though gcc has no option
                    // `-fno-such-option-at-all`, so the test relies on `flagsIfSupported` passing
                    // on only the flags the compiler accepts.
                    flagsIfSupported("-Wall", "-fno-such-option-at-all")
                }
                cxx {
                    compiler = CXXCompiler.GCC
                    // `twice` is declared `extern "C"` so the C caller in main.c can link to it.
                    // It also uses std::string, so the one executable has to be linked together
                    // with the C++ runtime.
                    files("src/twice.cpp")
                }
            }
        }
        project.build()
        // The executable takes its name from the `name` given to ccProject and lands in the output
        // directory `build/out`.
        assertEquals("14 201112", output(directory.resolve("build/out/calc").toString()))
    }

    @Test
    fun `refuses bad settings with their messages`() {
        val project = ccProject(directory, emptyMap())
        // Each block is evaluated on the same project and must fail with exactly this message. The
        // `define` case has no `enabled = true`, so macro names are checked even in a disabled
        // block. "FINE" passes, and "2BAD" is refused because it starts with a digit.
        val refusals: List<Pair<() -> Unit, String>> =
            listOf(
                { cc { enabled = true; c { compiler = CCompiler.GCC; files("src/../../x.c") } } } to
                    "cc.c: 'src/../../x.c' is not inside the project directory",
                { cc { enabled = true; cxx { files("a.cpp") } } } to "cc.cxx names files and no compiler; set compiler",
                { cc { enabled = true; c { compiler = CCompiler.CL; extensions = true } } } to "cc.c: extensions needs CLANG or GCC",
                { cc { enabled = true; cxx { compiler = CXXCompiler.CLANGCL; objc = true } } } to "cc.cxx: objc needs CLANG or GCC",
                { cc { enabled = true; cxx { compiler = CXXCompiler.CLANGCL; cli = true } } } to "cc.cxx: cli needs the compiler CL",
                { cc { enabled = true; c { compiler = CCompiler.GCC; std = 14 } } } to
                    "cc.c: std 14 is not a standard of C; use one of 89, 90, 99, 11, 17, 18, 23",
                { cc { c { define("FINE" to "1", "2BAD" to "1") } } } to "define: '2BAD' is not a macro name",
                { cc { enabled = true; c { compiler = CCompiler.GCC } } } to "cc { enabled = true } names no source file",
            )
        for ((block, message) in refusals) {
            assertEquals(message, assertFailsWith<IllegalArgumentException> { project.evaluate(block) }.message)
        }
        // Without the plug-in, even a disabled block fails, naming the extension.
        val bare = Project(directory)
        val missing = assertFailsWith<IllegalStateException> { bare.evaluate { cc { } } }
        // Only the extension name is pinned here, so the rest of the wording of
        // `PluginExtensions.require` can change without breaking this check.
        assertEquals(true, missing.message!!.contains("'cc'"), missing.message)
        // A disabled block registers no step, so its missing file is never looked for.
        project.evaluate { cc { c { compiler = CCompiler.GCC; files("missing.c") } } }
        project.build()
    }

    @Test
    fun `a failing build stops with its own message`() {
        // Each case is meant to fail at a different stage. missing.c is never written, broken.c
        // has a syntax error, unlinked.c calls a function defined nowhere, and the CL case only
        // passes on a machine without cl on PATH. The link message names the executable "app".
        val failures =
            listOf(
                Triple(CCompiler.GCC, "missing.c", "cc.c: missing.c does not exist"),
                Triple(CCompiler.GCC, "broken.c", "gcc could not compile broken.c"),
                Triple(CCompiler.GCC, "unlinked.c", "gcc could not link app"),
                Triple(CCompiler.CL, "fine.c", "cl was not found on PATH"),
            )
        for ((compiler, file, message) in failures) {
            val project =
                ccProject(
                    directory,
                    mapOf(
                        "broken.c" to "int main(void) { return }\n",
                        "unlinked.c" to "int absent(void);\nint main(void) { return absent(); }\n",
                        "fine.c" to "int main(void) { return 0; }\n",
                    ),
                    name = "app",
                )
            // Inside the `c` scope, the bare `compiler` on the right resolves to the loop
            // variable, because locals win over receiver members. The `this.` on the left is what
            // makes the assignment target the scope's property.
            project.evaluate { cc { enabled = true; c { this.compiler = compiler; files(file) } } }
            assertEquals(message, assertFailsWith<IllegalStateException> { project.build() }.message)
        }
    }
}
