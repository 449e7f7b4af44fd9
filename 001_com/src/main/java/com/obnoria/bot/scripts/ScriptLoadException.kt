package com.obnoria.bot.scripts

/** A script could not be loaded; the message says why (compiler errors, one per line). */
class ScriptLoadException(message: String) : Exception(message)
