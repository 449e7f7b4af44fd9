package com.obnoria.bot.scripts

/** The outcome of compiling one script: its class, or null with the error messages. */
data class ScriptCompileResult(val scriptClass: Class<out Script>?, val errors: List<String>)
