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
    /**
     * The getter is renamed to value(), so this getValue() does not clash with it on the JVM.
     */
    fun getValue(): Int = value

    override fun toString(): String = lowercaseAbbreviation

    companion object {
        @JvmField val ENGLISH: Language = Language(0, "en", "english")
        @JvmField val GERMAN: Language = Language(1, "de", "german")
        @JvmField val FRENCH: Language = Language(2, "fr", "french")
        @JvmField val PORTUGUESE: Language = Language(3, "pt", "portuguese")

        @JvmStatic
        fun values(): Array<Language> = arrayOf(ENGLISH, GERMAN, FRENCH, PORTUGUESE)

        /**
         * [date] formatted with the date pattern [format] in [timeZone], with the month and day
         * names of the client's language.
         */
        @JvmStatic
        fun getFormattedDatestring(date: java.util.Date, format: String, timeZone: java.util.TimeZone?): String {
            // With no language chosen yet, dates use English names.
            val language = com.allabex.game.runetek5.client.Client.CURRENT_LANGUAGE ?: ENGLISH
            // The locale comes from the abbreviation alone, so only the language, not a country,
            // shapes month and day names.
            val formatter = java.text.SimpleDateFormat(format, java.util.Locale(language.lowercaseAbbreviation))
            // A null zone keeps the formatter's default zone.
            if (timeZone != null) {
                formatter.timeZone = timeZone
            }
            return formatter.format(date)
        }

        /** The language with id [id], or null. */
        @JvmStatic
        fun forId(id: Int): Language? = values().firstOrNull { it.value == id }

        /** The language named [name] (its full name or its abbreviation, any case), or null. */
        @JvmStatic
        fun forName(name: String): Language? =
            values().firstOrNull { it.languageName.equals(name, true) || it.lowercaseAbbreviation.equals(name, true) }
    }
}
