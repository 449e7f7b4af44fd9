package com.obnoria.bot.scripts

import java.io.File

/** The folder the bot loads scripts from: `~/.cheddarcheese/scripts`, made when missing. */
fun getScriptsDirectory(): File =
    File(System.getProperty("user.home"), ".cheddarcheese/scripts").also { it.mkdirs() }

/** The same folder as [getScriptsDirectory]. */
@get:JvmName("scriptsDirectoryFile")
val scriptsDirectory: File
    get() = getScriptsDirectory()
