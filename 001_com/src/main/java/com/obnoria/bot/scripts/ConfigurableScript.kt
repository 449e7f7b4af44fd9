package com.obnoria.bot.scripts

/**
 * Marks a script that has settings: its [ConfigItem] fields are shown in the settings panel and
 * saved by [ScriptConfigStore].
 */
interface ConfigurableScript
