package com.allabex.game.runetek5.tools

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A language the client can show its text in; [value] is its id as the server and the cache name
 * it, [lowercaseAbbreviation] the short name used in resource names.
 */
class Language private constructor(
    @get:JvmName("value") val value: Int,
    @JvmField val lowercaseAbbreviation: String,
    @JvmField val languageName: String,
) {
    fun getValue(): Int = value

    override fun toString(): String = lowercaseAbbreviation

    companion object {
        @JvmField val ENGLISH: Language = Language(0, "en", "english")
        @JvmField val GERMAN: Language = Language(1, "de", "german")
        @JvmField val FRENCH: Language = Language(2, "fr", "french")
        @JvmField val PORTUGUESE: Language = Language(3, "pt", "portuguese")

        @JvmStatic
        fun values(): Array<Language> = arrayOf(ENGLISH, GERMAN, FRENCH, PORTUGUESE)

        /** The language with id [id], or null. */
        @JvmStatic
        fun forId(id: Int): Language? = values().firstOrNull { it.value == id }

        /** The language named [name] (its full name or its abbreviation, any case), or null. */
        @JvmStatic
        fun forName(name: String): Language? =
            values().firstOrNull { it.languageName.equals(name, true) || it.lowercaseAbbreviation.equals(name, true) }
    }
}
