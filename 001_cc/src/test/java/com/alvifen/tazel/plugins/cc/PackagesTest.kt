/*
 * Builds a one-file C program that needs a `cube` library supplied through vcpkg or conan. It
 * checks that the package's headers reach the compile, its library reaches the link, its bin files
 * land beside the executable, and that a failed install stops the build.
 */
package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.Host
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

// The stand-ins under stubs/ are on PATH, and VCPKG_ROOT and CONAN_HOME point under target/ (see pom.xml).
class PackagesTest {
    @TempDir
    lateinit var directory: Path

    /**
     * cube(3) is 3 * 3 * 3 = 27, which is the line both package tests expect.
     */
    private val main = "#include <stdio.h>\n#include \"cube.h\"\nint main(void) { printf(\"%d\\n\", cube(3)); return 0; }\n"

    // A package tree as the package manager holds it: cube.h, libcube.a and a runtime file in bin.
    private fun cubePackage(tree: Path) {
        val source = tree.resolve("src").createDirectories()
        tree.resolve("include").createDirectories().resolve("cube.h").writeText("int cube(int x);\n")
        source.resolve("cube.c").writeText("int cube(int x) { return x * x * x; }\n")
        tree.resolve("bin").createDirectories().resolve("cube.dat").writeText("runtime\n")
        output("gcc", "-c", "$source/cube.c", "-o", "$source/cube.o")
        // Naming the archive libcube.a matters because on GNU only files matching lib(.+)\.(a|so)
        // in a lib folder become linker arguments. This one becomes -lcube.
        output("ar", "rcs", "${tree.resolve("lib").createDirectories()}/libcube.a", "$source/cube.o")
    }

    private fun build(manager: PackageManager, files: Map<String, String>): Path {
        val project = ccProject(directory, files + ("main.c" to main))
        // No name reaches ccProject, so the executable's name comes from the directory.
        project.evaluate { cc { enabled = true; c { compiler = CCompiler.GCC; packageManager = manager; files("main.c") } } }
        project.build()
        // Without a project name, the executable is named after the project directory.
        return directory.resolve("build/out/${directory.fileName}")
    }

    @Test
    fun `vcpkg installs the manifest's libraries for the compile and the link`() {
        // The tree sits under a folder named for the triplet of Host.current, the same host that
        // `BuildContext.host` reports and Packages passes to `Triplets.vcpkg`.
        cubePackage(Path.of(System.getenv("VCPKG_ROOT"), "packages", "cube_${Triplets.vcpkg(Host.current)}"))
        val program = build(PackageManager.VCPKG, mapOf("vcpkg.json" to """{ "name": "app", "dependencies": [ "cube" ] }"""))
        assertEquals("27", output(program.toString()))
        // cube.dat comes from the tree's bin folder, and Packages lists it as a runtime file, so
        // finding it next to the executable shows runtime files are copied into the output
        // directory.
        assertEquals("runtime\n", program.resolveSibling("cube.dat").readText())
    }

    @Test
    fun `conan deploys the conanfile's requirements for the compile and the link`() {
        cubePackage(Path.of(System.getenv("CONAN_HOME"), "p", "cube"))
        val program = build(PackageManager.CONAN, mapOf("conanfile.txt" to "[requires]\ncube/1.0\n\n[generators]\n"))
        assertEquals("27", output(program.toString()))
    }

    @Test
    fun `a dependency the package manager does not hold fails the build`() {
        val failure =
            assertFailsWith<IllegalStateException> {
                // The "absent" dependency makes vcpkg exit with 1, and `Packages.install` turns
                // that nonzero code into this IllegalStateException.
                build(PackageManager.VCPKG, mapOf("vcpkg.json" to """{ "dependencies": [ "absent" ] }"""))
            }
        assertEquals("vcpkg could not install the project's packages (exit code 1)", failure.message)
    }
}
