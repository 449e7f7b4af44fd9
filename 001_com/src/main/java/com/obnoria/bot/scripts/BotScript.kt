/*
 * Base class for .kts bot scripts, compiled with BotScriptCompilationConfiguration's settings.
 */
package com.obnoria.bot.scripts

import kotlin.script.experimental.annotations.KotlinScript

@KotlinScript(fileExtension = "kts", compilationConfiguration = BotScriptCompilationConfiguration::class)
abstract class BotScript : Script()
