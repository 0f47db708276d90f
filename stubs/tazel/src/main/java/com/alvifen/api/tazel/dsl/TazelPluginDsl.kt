// Stand-in for the build tool's plugin API: the host that loads the plug-ins is not in this repo.
package com.alvifen.api.tazel.dsl

/** Marks the settings scopes of plug-ins, so an inner block cannot reach an outer one's members. */
@DslMarker
annotation class TazelPluginDsl
