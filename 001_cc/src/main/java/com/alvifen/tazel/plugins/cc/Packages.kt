package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.BuildContext
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Installs the project's third-party libraries with its package manager and tells what they add
 * to the compile and link commands.
 */
internal class Packages(private val context: BuildContext, private val flavor: Flavor) {
    /**
     * NONE installs nothing and gives an empty Provided. The other managers first install, which
     * stops the build on failure, then read what was installed.
     */
    fun of(manager: PackageManager): Provided =
        when (manager) {
            PackageManager.NONE -> Provided()
            // Manifest mode: vcpkg reads the project's vcpkg.json and installs one tree per triplet.
            PackageManager.VCPKG -> {
                val triplet = Triplets.vcpkg(context.host)
                val root = context.workDirectory.resolve("vcpkg_installed")
                install(
                    "vcpkg",
                    listOf("install", "--triplet", triplet, "--x-manifest-root", "${context.projectRoot}", "--x-install-root", "$root"),
                )
                // vcpkg puts one folder per triplet under the install root, so only the host's
                // triplet is read.
                collect(listOf(root.resolve(triplet)))
            }
            // The direct_deploy deployer copies each package of the conanfile.txt into a folder of its own.
            PackageManager.CONAN -> {
                val output = context.workDirectory.resolve("conan")
                install(
                    "conan",
                    listOf("install", "${context.projectRoot}", "--output-folder", "$output", "--deployer", "direct_deploy", "--build", "missing"),
                )
                // Each deployed package is a tree of its own. Entries come sorted, so the include
                // and link order stays the same from run to run.
                collect(entriesOf(output.resolve("direct_deploy")))
            }
        }

    private fun install(name: String, arguments: List<String>) {
        // fail never returns, so program is non-null from here on.
        val program = context.findProgram(name) ?: context.fail("$name was not found on PATH")
        context.status("Installing", "packages with $name")
        val exitCode = context.runOnHost(listOf(program.toString()) + arguments)
        if (exitCode != 0) context.fail("$name could not install the project's packages (exit code $exitCode)")
    }

    // Each tree holds include, lib and bin folders; one that is absent adds nothing.
    private fun collect(trees: List<Path>): Provided {
        fun filesOf(folder: Path) = entriesOf(folder).filter { it.isRegularFile() }
        val includes = trees.map { it.resolve("include") }.filter { it.isDirectory() }
        val libraryDirectories = trees.map { it.resolve("lib") }.filter { it.isDirectory() }
        // A library shipped both static and shared, as libz.a and libz.so, gives -lz twice;
        // distinct keeps one.
        val libraries = libraryDirectories.flatMap(::filesOf).mapNotNull { library(it.name) }.distinct()
        return Provided(
            includes = includes,
            libraryDirectories = libraryDirectories,
            libraries = libraries,
            runtimeFiles = trees.flatMap { filesOf(it.resolve("bin")) },
        )
    }

    // The sorted entries of a folder; an absent folder has none.
    private fun entriesOf(folder: Path): List<Path> =
        if (folder.isDirectory()) folder.listDirectoryEntries().sorted() else emptyList()

    // The name the linker takes for a library file, or null for a file that is no library.
    private fun library(file: String): String? =
        when (flavor) {
            // matchEntire takes only the whole name: libcube.a gives -lcube, while libcube.so.1
            // matches nothing and is skipped.
            Flavor.GNU -> GNU_LIBRARY.matchEntire(file)?.let { "-l${it.groupValues[1]}" }
            // MSVC linkers take the file name itself, as z.lib.
            Flavor.MSVC -> file.takeIf { it.endsWith(".lib") }
        }

    private companion object {
        val GNU_LIBRARY = Regex("lib(.+)\\.(a|so)")
    }
}
