/*
 * Compilation settings shared by every bot script: default imports, classpath and IDE scope.
 */
package com.obnoria.bot.scripts

import kotlin.script.experimental.api.ScriptAcceptedLocation
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.acceptedLocations
import kotlin.script.experimental.api.defaultImports
import kotlin.script.experimental.api.ide
import kotlin.script.experimental.jvm.dependenciesFromCurrentContext
import kotlin.script.experimental.jvm.jvm

class BotScriptCompilationConfiguration : ScriptCompilationConfiguration({
    /**
     * Scripts can use Bot and its members, the scripts, event and utils packages, and coroutines
     * without writing import lines.
     */
    defaultImports(
        "com.obnoria.bot.Bot",
        "com.obnoria.bot.Bot.*",
        "com.obnoria.bot.scripts.*",
        "com.obnoria.bot.scripts.event.*",
        "com.obnoria.bot.utils.*",
        "kotlinx.coroutines.*"
    )

    jvm {
        // Scripts compile against the host's whole classpath, so any class the host can see is
        // usable.
        dependenciesFromCurrentContext(wholeClasspath = true)
    }

    ide {
        // IDE support applies to scripts in any location.
        acceptedLocations(ScriptAcceptedLocation.Everywhere)
    }
}) {
}
