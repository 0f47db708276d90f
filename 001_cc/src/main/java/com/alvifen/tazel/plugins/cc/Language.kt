/*
 * Builds an immutable snapshot of a C or C++ block's settings and checks it. The companion's `of`
 * overloads map the scope's compiler to `Compiler` by constant name, copy the scope's lists and
 * map, then call `problem()` and throw `IllegalArgumentException` with its reason. So every
 * `Language` built through them passes `problem()`.
 */
package com.alvifen.tazel.plugins.cc

import java.nio.file.Path

/**
 * The settings of a C or C++ block: which language, which compiler, which standard and which flags were named.
 */
internal data class Language(
   val kind: Kind,
   val compiler: Compiler?,
   val std: Int?,
   val extensions: Boolean,
   val objc: Boolean,
   val cli: Boolean,
   val packageManager: PackageManager,
   val flags: List<String>,
   val optionalFlags: List<String>,
   val files: List<String>,
   val includes: List<String>,
   val definitions: Map<String, String>,
) {
   /**
    * The compiler program for this kind of language, or null when no compiler was named.
    */
   val program: String?
      get() = compiler?.let {
         if (kind == Kind.C) it.cProgram else it.cxxProgram
      }

   internal companion object {
      fun of(scope: CScope): Language =
         scope.run {
            // C blocks always get `cli = false`. `valueOf` throws when the scope's compiler name
            // matches no `Compiler` constant.
            of(Kind.C, compiler?.let { compiler -> Compiler.valueOf(compiler.name) }, this, cli = false)
         }

      fun of(scope: CXXScope): Language =
         scope.run {
            of(Kind.CXX, compiler?.let { compiler -> Compiler.valueOf(compiler.name) }, this, cli)
         }

      private fun of(
         kind: Kind,
         compiler: Compiler?,
         scope: LanguageScope,
         cli: Boolean,
      ): Language {
         // `toList` and `toMap` copy, so later DSL calls on the scope leave this value unchanged.
         val language =
            Language(
               kind,
               compiler,
               scope.std,
               scope.extensions,
               scope.objc,
               cli,
               scope.packageManager,
               scope.flags.toList(),
               scope.optionalFlags.toList(),
               scope.files.toList(),
               scope.includes.toList(),
               scope.definitions.toMap(),
            )
         language.problem()?.let { throw IllegalArgumentException(it) }
         return language
      }
   }

   /**
    * The reason these settings cannot be used, or null when they can.
    */
   fun problem(): String? {
      val block = kind.block
      // Checks files before includes, and the first path outside the project decides the message.
      files.plus(includes).firstNotNullOfOrNull { path ->
         val relative = Path.of(path).normalize()
         // `normalize` folds `..` first, so `src/../../x` becomes `../x` and fails, while
         // `src/../a.c` becomes `a.c` and passes. `startsWith` compares whole name elements, so
         // `..foo` passes.
         val outside =
            relative.isAbsolute ||
               relative
                  .startsWith("..")
         if (outside) "cc.$block: '$path' is not inside the project directory" else null
      }?.let { return it }
      if (files.isNotEmpty() && compiler == null) return "cc.$block names files and no compiler; set compiler"
      // `flavor` is null without a compiler, so `extensions` and `objc` pass then.
      val flavor = compiler?.flavor
      if (extensions && flavor == Flavor.MSVC) return "cc.$block: extensions needs CLANG or GCC"
      if (objc && flavor == Flavor.MSVC) return "cc.$block: objc needs CLANG or GCC"
      // Only C++ scopes can set `cli`, hence the fixed `cc.cxx` prefix.
      if (cli && compiler != Compiler.CL) return "cc.cxx: cli needs the compiler CL"
      std?.let { asked ->
         if (asked !in kind.standards) {
            // Lists standards zero-padded to two digits, so 3 prints as `03`.
            return "cc.$block: std $asked is not a standard of ${kind.label}; use one of ${kind.standards.joinToString {
               "%02d".format(
                  it,
               )
            }}"
         }
      }
      return null
   }
}
