/*
 * Builds argument lists for compiler and linker runs in GNU or MSVC syntax, picked by the
 * language's compiler flavor. When compiling, the program comes first, then standard flags from
 * languageFlags, user and extra flags, includes, defines, and finally the source and output paths.
 * Linking follows the same flavor split. Finished commands can pass through forWindows to escape
 * embedded quotes. The object suffix must match the flavor used to compile.
 */
package com.alvifen.tazel.plugins.cc

import java.nio.file.Path

internal object Commands {
  /**
   * With no compiler this yields an empty list, and GNU with no std yields no flags.
   */
  fun languageFlags(language: Language): List<String> = buildList {
    when (language.compiler?.flavor) {
      Flavor.GNU -> language.std?.let { std ->
        val family =
          when (language.kind) {
            Kind.C -> if (language.extensions) "gnu" else "c"
            Kind.CXX -> if (language.extensions) "gnu++" else "c++"
          }
        // The std is zero-padded, so C++ with 3 gives -std=c++03, and C with 99 and extensions
        // gives -std=gnu99.
        add("-std=$family${"%02d".format(std)}")
      }

      Flavor.MSVC -> {
        language.std?.let { add(msvcStandard(language.kind, it)) }
        if (language.cli) add("/clr")
      }
      null -> Unit
    }
  }

  /**
   * Unmatched years fall to the else branch, so C 89 and 99 map to /std:c11, and C++ 98, 3 and 11
   * map to /std:c++14.
   */
  fun msvcStandard(kind: Kind, std: Int): String =
    when (kind) {
      Kind.C ->
        when (std) {
          17,
          18 -> "/std:c17"

          23 -> "/std:clatest"
          else -> "/std:c11"
        }

      Kind.CXX ->
        when (std) {
          17 -> "/std:c++17"
          20 -> "/std:c++20"
          23,
          26 -> "/std:c++latest"
          else -> "/std:c++14"
        }
    }

  fun strictness(flavor: Flavor): List<String> =
    when (flavor) {
      Flavor.GNU -> listOf("-Werror")
      Flavor.MSVC -> listOf("/WX")
    }

  fun compile(
    language: Language,
    program: Path,
    source: Path,
    objectFile: Path,
    includes: List<Path>,
    extraFlags: List<String>,
  ): List<String> {
    // The compiler must be set before calling, or this throws.
    val flavor = language.compiler!!.flavor
    // Each definition is always written as name=value, so ("DEBUG", "1") becomes -DDEBUG=1 or
    // /DDEBUG=1.
    val defines =
      language.definitions.map { (name, value) ->
        val prefix = if (flavor == Flavor.GNU) "-D" else "/D"
        "$prefix$name=$value"
      }
    return when (flavor) {
      Flavor.GNU ->
        buildList {
          add(program.toString())
          addAll(languageFlags(language))
          addAll(language.flags)
          addAll(extraFlags)
          // The switch and the path are separate arguments.
          addAll(includes.flatMap { listOf("-I", "$it") })
          addAll(defines)
          add("-c")
          // GNU drivers apply -x to the input files that follow it, so it has to come before the
          // source.
          if (language.objc)
            addAll(
              listOf("-x", if (language.kind == Kind.C) "objective-c" else "objective-c++")
            )
          add(source.toString())
          addAll(listOf("-o", objectFile.toString()))
        }

      Flavor.MSVC ->
        buildList {
          add(program.toString())
          add("/nologo")
          addAll(languageFlags(language))
          addAll(language.flags)
          addAll(extraFlags)
          addAll(includes.flatMap { listOf("/I", "$it") })
          addAll(defines)
          // /Tc or /Tp forces C or C++ compilation whatever the file extension, and /Fo is joined
          // directly to the path.
          addAll(
            listOf(
              "/c",
              if (language.kind == Kind.C) "/Tc" else "/Tp",
              source.toString(),
              "/Fo$objectFile",
            )
          )
        }
    }
  }

  /**
   * Libraries and link flags are appended as given, with no prefix added. In MSVC, everything
   * after /link goes to the linker.
   */
  fun link(
    flavor: Flavor,
    program: Path,
    objects: List<Path>,
    output: Path,
    libraryDirectories: List<Path>,
    libraries: List<String>,
    linkFlags: List<String>,
  ): List<String> =
    when (flavor) {
      Flavor.GNU ->
        buildList {
          add(program.toString())
          addAll(objects.map(Path::toString))
          addAll(listOf("-o", output.toString()))
          addAll(libraryDirectories.map { "-L$it" })
          addAll(libraries)
          addAll(linkFlags)
        }

      Flavor.MSVC ->
        buildList {
          add(program.toString())
          add("/nologo")
          addAll(objects.map(Path::toString))
          add("/Fe$output")
          add("/link")
          addAll(libraryDirectories.map { "/LIBPATH:$it" })
          addAll(libraries)
          addAll(linkFlags)
        }
    }

  // Escapes embedded quotes (and the backslashes before them) following Windows command-line rules.
  fun forWindows(command: List<String>): List<String> =
    command.map { argument ->
      if (!argument.contains('"')) return@map argument
      // Arguments without a quote are returned unchanged.
      buildString {
        var backslashes = 0
        for (character in argument) {
          when (character) {
            '\\' -> backslashes++
            '"' -> {
              // Backslashes before a quote are doubled, and one more escapes the quote, so a\"b
              // becomes a\\\"b.
              append("\\".repeat(backslashes * 2 + 1))
              append('"')
              backslashes = 0
            }
            else -> {
              append("\\".repeat(backslashes))
              append(character)
              backslashes = 0
            }
          }
        }
        // Trailing backslashes are copied once each.
        append("\\".repeat(backslashes))
      }
    }

  /**
   * The extension is chosen by flavor alone.
   */
  fun objectExtension(flavor: Flavor): String = if (flavor == Flavor.MSVC) ".obj" else ".o"
}
