@file:JvmName("ScriptRepositoryKt")

package com.obnoria.bot.scripts

import java.io.File
import kotlin.system.exitProcess

/**
 * Syncs the bot scripts folder without opening the client. The folder can be
 * given as the first argument; the exit code is 0 unless the sync failed.
 */
fun main(args: Array<String>) {
    // With no argument the default scripts folder is used.
    val directory = args.firstOrNull()?.let(::File) ?: scriptsDirectory
    val outcome = ScriptRepository.sync(directory)
    println(outcome.message)
    (outcome as? ScriptRepository.Outcome.Failed)?.cause?.printStackTrace()
    // Skipped and UpToDate exit 0 too; only Failed makes ok false.
    exitProcess(if (outcome.ok) 0 else 1)
}
