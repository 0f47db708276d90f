package com.alvifen.tazel.plugins.cmake

import com.alvifen.api.tazel.dsl.plugin.BuildContext
import com.alvifen.api.tazel.dsl.plugin.BuildMode
import java.nio.file.Path

/**
 * The CMake build behind [cmake][com.alvifen.tazel.plugins.cmake.cmake].
 *
 * Configures the project, then builds it, each through the [BuildContext]; a non-zero exit code fails the step.
 */
internal class CMakeBuild(private val definitions: Map<String, String>) {

    fun run(context: BuildContext) {
        // The lookup happens at run time, so a missing cmake only fails when the step runs, not
        // when the project file is read.
        val cmake = context.findProgram("cmake")
            ?: context.fail("cmake was not found on PATH")
        val configuration = configurationOf(context.buildMode)

        context.status("Configuring", "CMake ($configuration)")
        val configure = context.run(
            configureCommand(
                cmake = cmake,
                source = context.projectRoot,
                build = context.workDirectory,
                output = context.outputDirectory,
                configuration = configuration,
                definitions = definitions,
            ),
        )
        // Building is skipped when configuring fails, since the build directory would not hold a
        // usable project.
        if (configure != 0) context.fail("cmake could not configure the project (exit code $configure)")

        context.status("Building", "CMake ($configuration)")
        val build = context.run(buildCommand(cmake, context.workDirectory, configuration))
        if (build != 0) context.fail("cmake could not build the project (exit code $build)")
    }

    companion object {
        /** Single-configuration generators hear it here; multi-configuration ones hear it on `--build`. */
        fun configurationOf(mode: BuildMode): String = when (mode) {
            BuildMode.DEBUG -> "Debug"
            BuildMode.RELEASE -> "Release"
        }

        /**
         * Every runtime, library and archive target is pointed at [output], both in general and for
         * [configuration]. Project [definitions] come last and override these.
         */
        fun configureCommand(
            cmake: Path,
            source: Path,
            build: Path,
            output: Path,
            configuration: String,
            definitions: Map<String, String>,
        ): List<String> {
            val outputs = buildMap {
                put("CMAKE_BUILD_TYPE", configuration)
                for (kind in listOf("RUNTIME", "LIBRARY", "ARCHIVE")) {
                    put("CMAKE_${kind}_OUTPUT_DIRECTORY", output.toString())
                    // For Debug this adds CMAKE_RUNTIME_OUTPUT_DIRECTORY_DEBUG and the like, which
                    // multi-configuration generators read instead of the plain form.
                    put("CMAKE_${kind}_OUTPUT_DIRECTORY_${configuration.uppercase()}", output.toString())
                }
            }
            // Map plus keeps the right-hand value on a clash, so a project definition of the same
            // name replaces the output or build-type entry while the key keeps its earlier place.
            val all = outputs + definitions
            return listOf(cmake.toString(), "-S", source.toString(), "-B", build.toString()) +
                all.map { "-D${it.key}=${it.value}" }
        }

        /**
         * The same configuration goes to --config, so multi-configuration generators pick it at
         * build time; single-configuration ones already got it as CMAKE_BUILD_TYPE.
         */
        fun buildCommand(cmake: Path, build: Path, configuration: String): List<String> =
            listOf(cmake.toString(), "--build", build.toString(), "--config", configuration)
    }
}
