package com.obnoria.bot.scripts

/** The group a script is listed under. */
enum class ScriptCategory(val readableName: String) {
    /**
     * ScriptHeader matches these constant names in `.kts` headers, so renaming one breaks those
     * headers.
     */
    COMBAT("Combat"),
    SKILLING("Skilling"),
    MONEY_MAKING("Money making"),
    MINIGAMES("Minigames"),
    QUESTS("Quests"),
    UTILITY("Utility"),
    OTHER("Other"),
}
