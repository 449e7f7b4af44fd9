package com.obnoria.bot

import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.ScriptRepository
import com.obnoria.crash.CrashHandler
import com.obnoria.reshade.ReShade
import com.allabex.game.launch.Loader

fun main(args: Array<String>) {
    CrashHandler.install()
    GcSoftMax.apply()
    ReShade.preload()

    // Bot mode is off unless -Dbot.enabled=true is given; any other value reads as false.
    Bot.ENABLED = System.getProperty("bot.enabled")?.toBoolean() ?: false

    if (Bot.ENABLED) {
        if (ScriptRepository.syncOnStartup) {
            // Scripts load only after the sync finishes, so they come from the synced copy; the
            // client starts without waiting.
            ScriptRepository.syncAsync { outcome ->
                println(outcome.message)
                ScriptExecutor.loadScripts()
            }
        } else {
            ScriptExecutor.loadScripts()
        }
    }
    // Setup must run first, since the loader takes over the thread.
    Loader.main(args)
}
