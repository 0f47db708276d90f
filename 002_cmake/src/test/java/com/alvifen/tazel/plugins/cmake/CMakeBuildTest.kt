/*
 * Drives the cmake plug-in against a CMakeLists.txt written into a temporary directory. It checks
 * that a Release build honours the block's defines and lands in `build/out`, that bad settings are
 * refused while evaluating, and that a failed configure or build reports its own message.
 */
package com.alvifen.tazel.plugins.cmake

import com.alvifen.api.tazel.dsl.plugin.BuildMode
import com.alvifen.api.tazel.dsl.plugin.Project
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CMakeBuildTest {
    @TempDir
    lateinit var directory: Path

    /**
     * A null `lists` leaves no CMakeLists.txt for the refusal test. Otherwise the given lines
     * follow a fixed header that declares a C project named app, and main.c is always written.
     */
    private fun project(lists: String?, source: String = "int main(void) { return 0; }\n"): Project {
        lists?.let { directory.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.16)\nproject(app C)\n$it") }
        directory.resolve("main.c").writeText(source)
        return Project(directory).apply { apply(CMakePlugin()) }
    }

    @Test
    fun `builds in Release into the output directory with the block's defines`() {
        // The two compile definitions turn the CMake variables WORD and CMAKE_BUILD_TYPE into
        // string macros. Printing "defined Release" shows the block's define reached CMake and
        // BuildMode.RELEASE became the Release build type.
        val project =
            project(
                "add_executable(app main.c)\n" +
                    "target_compile_definitions(app PRIVATE \"WORD=\\\"\${WORD}\\\"\" \"MODE=\\\"\${CMAKE_BUILD_TYPE}\\\"\")\n",
                "#include <stdio.h>\nint main(void) { printf(\"%s %s\\n\", WORD, MODE); return 0; }\n",
            )
        project.evaluate { cmake { enabled = true; define("WORD" to "defined") } }
        project.build(BuildMode.RELEASE)
        val process = ProcessBuilder(directory.resolve("build/out/app").toString()).start()
        assertEquals("defined Release", process.inputStream.bufferedReader().readText().trim())
    }

    @Test
    fun `refuses a missing CMakeLists txt and a bad variable name`() {
        val project = project(null)
        assertEquals(
            "cmake { enabled = true } needs a CMakeLists.txt beside the project file",
            assertFailsWith<IllegalArgumentException> { project.evaluate { cmake { enabled = true } } }.message,
        )
        // The name check runs without `enabled = true`, and "1X" is refused because it starts with
        // a digit.
        assertEquals(
            "cmake.define: '1X' is not a CMake variable name",
            assertFailsWith<IllegalArgumentException> { project.evaluate { cmake { define("1X" to "") } } }.message,
        )
        // A Project with no plug-in applied fails in `PluginExtensions.require`, which names the
        // missing extension.
        val missing = assertFailsWith<IllegalStateException> { Project(directory).evaluate { cmake { } } }
        assertEquals(true, missing.message!!.contains("'cmake'"), missing.message)
    }

    @Test
    fun `a failing configure or build stops with its own message`() {
        // FATAL_ERROR stops the configure step, which exits with 1 and so matches the exact
        // message.
        val configure = project("message(FATAL_ERROR \"no\")\n")
        configure.evaluate { cmake { enabled = true } }
        assertEquals("cmake could not configure the project (exit code 1)", assertFailsWith<IllegalStateException> { configure.build() }.message)
        val build = project("add_executable(app main.c)\n", "int main(void) { return }\n")
        build.evaluate { cmake { enabled = true } }
        // Only the prefix is pinned, so the exit code of the failed build is left open.
        assertEquals(
            true,
            assertFailsWith<IllegalStateException> { build.build() }.message!!.startsWith("cmake could not build the project (exit code "),
        )
    }
}
