/*
 * Compiles each used language's sources into object files under the work directory, then links
 * them into one executable in the output directory. run first finds every used language's program
 * on PATH and requires all of them to share one option flavor. It then gathers dependency settings
 * once per package manager through Packages. For each language, probe trims the optional flags to
 * those the compiler accepts, and each source is compiled with its own includes and flags plus
 * those its dependencies provide. A missing file or a nonzero exit is reported through
 * context.fail.
 */
package com.alvifen.tazel.plugins.cc

import com.alvifen.api.tazel.dsl.plugin.BuildContext
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.writeText

internal class CCBuild(private val languages: List<Language>) {
    fun run(context: BuildContext) {
        // Languages without files are dropped. The require in cc leaves at least one, so
        // used.first() below cannot throw.
        val used = languages.filter { it.files.isNotEmpty() }
        val programs =
            used.associateWith { language ->
                context.findProgram(language.program!!)
                    ?: context.fail("${language.program} was not found on PATH")
            }
        // Every language must share one option flavor, since compile and link commands are built for it.
        val flavor = used.first().compiler!!.flavor
        if (used.any { it.compiler!!.flavor != flavor }) {
            context.fail("cc.c and cc.cxx use compilers that take their options differently")
        }
        val packages = Packages(context, flavor)
        // Each distinct package manager is queried once, so two languages that share one also
        // share its result.
        val dependencies = used.map { it.packageManager }.distinct().associateWith { packages.of(it) }
        val objects = mutableListOf<Path>()
        for (language in used) {
            val program = programs.getValue(language)
            val provided = dependencies.getValue(language.packageManager)
            val supported = probe(context, language, program)
            val includes = language.includes.map { context.projectRoot.resolve(it).normalize() }
            for (file in language.files) {
                val source = context.projectRoot.resolve(file).normalize()
                if (!source.isRegularFile()) {
                    context.fail("cc.${language.kind.block}: $file does not exist")
                }
                // The object path mirrors the source's relative path under its language block. For
                // example, src/a.c becomes objects/<block>/src/a.c plus the flavor's object
                // extension, which keeps same-named files in different directories apart.
                val objectFile =
                    context.workDirectory
                        .resolve("objects")
                        .resolve(language.kind.block)
                        .resolve(
                            Path.of(file).normalize().toString() + Commands.objectExtension(flavor),
                        )
                Files.createDirectories(objectFile.parent)
                context.status("Compiling", "$file (${language.kind.label})")
                // The language's own includes and probed flags come before those its dependencies
                // provide.
                if (context.runOnHost(
                        Commands.compile(language, program, source, objectFile, includes + provided.includes, supported + provided.compileFlags),
                    ) !=
                    0
                ) {
                    context.fail("${language.program} could not compile $file")
                }
                objects.add(objectFile)
            }
        }
        // The C++ program links whenever C++ is used. Otherwise the first used language's program
        // links.
        val linker = used.lastOrNull { it.kind == Kind.CXX } ?: used.first()
        val name = context.project.name ?: context.projectRoot.fileName.toString()
        val output = context.outputDirectory.resolve(name + context.host.executableExtension)
        Files.createDirectories(output.parent)
        // Directories, libraries and flags from every package manager are merged, with duplicates
        // removed.
        val provided = dependencies.values
        context.status("Linking", output.name)
        if (context.runOnHost(
                Commands.link(
                    flavor,
                    programs.getValue(linker),
                    objects,
                    output,
                    provided.flatMap { it.libraryDirectories }.distinct(),
                    provided.flatMap { it.libraries }.distinct(),
                    provided.flatMap { it.linkFlags }.distinct(),
                ),
            ) !=
            0
        ) {
            context.fail("${linker.program} could not link $name")
        }
        // Files the dependencies need at run time are copied beside the executable.
        for (library in provided.flatMap { it.runtimeFiles }.distinct()) {
            // Overwriting lets a rerun succeed when an earlier copy already exists.
            library.copyTo(output.resolveSibling(library.name), overwrite = true)
        }
    }

    // Keeps only the optional flags that the compiler accepts on a trivial source file.
    private fun probe(
        context: BuildContext,
        language: Language,
        program: Path,
    ): List<String> {
        if (language.optionalFlags.isEmpty()) return emptyList()
        val flavor = language.compiler!!.flavor
        val directory = Files.createDirectories(context.workDirectory.resolve("probe"))
        val source = directory.resolve(if (language.kind == Kind.C) "probe.c" else "probe.cpp")
        source.writeText("int main(void) { return 0; }\n")
        val objectFile = directory.resolve("probe" + Commands.objectExtension(flavor))
        return language.optionalFlags.filter { flag ->
            val probe = language.copy(files = emptyList())
            // A flag is kept only when compiling the probe with it exits with 0. Every flag reuses
            // the same probe source and object path.
            context.captureOnHost(
                Commands.compile(probe, program, source, objectFile, emptyList(), Commands.strictness(flavor) + flag),
                directory,
            ).exitCode ==
                0
        }
    }
}
