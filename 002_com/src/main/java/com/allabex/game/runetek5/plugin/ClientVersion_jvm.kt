package com.allabex.game.runetek5.plugin

// Null when the package carries no implementation version.
fun clientVersion(): String? = PluginRuntime::class.java.`package`?.implementationVersion
