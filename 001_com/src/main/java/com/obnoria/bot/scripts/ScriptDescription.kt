package com.obnoria.bot.scripts

/**
 * Lists a script in the bot. Scripts that are not [visible] are not listed. The values should be
 * plain literals, so [ScriptHeader] can read them without compiling the script.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ScriptDescription(
    val name: String,
    val version: String = "1.0",
    val author: String = "",
    val description: String = "",
    val category: ScriptCategory = ScriptCategory.OTHER,
    val visible: Boolean = true,
)
