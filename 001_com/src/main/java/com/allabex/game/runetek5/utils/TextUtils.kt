package com.allabex.game.runetek5.utils

import com.allabex.game.runetek5.tools.Language
import java.text.Collator
import java.util.Locale

/**
 * Text helpers for chat and interface strings: markup tags, name normalisation and number
 * formatting.
 */
object TextUtils {

    /**
     * Index 0 is '_', which stands for a space; letters take 1..26 and digits 27..36.
     */
    private val BASE37_CHARS = charArrayOf(
        '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
        's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    )

    /** The markup of the crown icon drawn before a moderator's name. */
    @JvmStatic
    fun getCrown(crown: Int): String = "<img=$crown>"

    /** The markup that switches the text colour to the given RGB. */
    @JvmStatic
    fun setTextColor(rgb: Int): String = "<col=" + Integer.toHexString(rgb) + ">"

    /** Bytes a string takes in a packet: one per char plus the 0 terminator. */
    @JvmStatic
    fun getLength(string: String): Int = string.length + 1

    /** Escapes the markup brackets so the text is shown literally. */
    @JvmStatic
    fun atLtGtTags(text: String): String {
        val builder = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '<' -> builder.append("<lt>")
                '>' -> builder.append("<gt>")
                else -> builder.append(c)
            }
        }
        return builder.toString()
    }

    /** Decodes a base-37 name, turning each '_' into a space; 0 and invalid values give null. */
    @JvmStatic
    fun decodeUidName(encoded: Long): String? {
        // Out-of-range values are rejected. So is any value whose last digit is 0, since
        // nameToLong strips trailing zero digits and never produces one.
        if (encoded <= 0L || encoded >= 6582952005840035281L) return null
        if (encoded % 37L == 0L) return null
        var value = encoded
        val chars = CharArray(12)
        var length = 0
        while (value != 0L) {
            val remainder = value
            value /= 37L
            // remainder - value * 37 is the old value mod 37. Digits come out last first, so the
            // buffer fills from the right.
            chars[11 - length++] = BASE37_CHARS[(remainder - value * 37L).toInt()]
        }
        val builder = StringBuilder()
        for (i in 12 - length until 12) {
            val c = chars[i]
            if (c == '_') {
                builder.append(' ')
            } else if (builder.isEmpty() || builder[builder.length - 1] == ' ') {
                builder.append(c.uppercaseChar())
            } else {
                builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * The form names are compared in: lower case, with runs of spaces, underscores, hyphens and
     * non-breaking spaces inside the name made one underscore and dropped at either end. Null or
     * a name with nothing else left gives null.
     */
    @JvmStatic
    fun formatDisplayname(name: String?): String? {
        if (name == null) return null
        val builder = StringBuilder(name.length)
        var pendingSeparator = false
        for (c in name) {
            if (c == ' ' || c == '_' || c == '-' || c == '\u00a0') {
                // A separator only counts once something has been written, and it is flushed only
                // before the next kept char. Leading and trailing ones therefore vanish: "
                // Foo--Bar " gives "foo_bar".
                pendingSeparator = builder.isNotEmpty()
            } else {
                if (pendingSeparator) {
                    builder.append('_')
                    pendingSeparator = false
                }
                builder.append(c.lowercaseChar())
            }
        }
        return if (builder.isEmpty()) null else builder.toString()
    }

    /** True when the names are equal as given, or equal once formatted. */
    @JvmStatic
    fun matches(name: String?, formattedName: String?, otherName: String?, formattedOther: String?, unused: Int): Boolean {
        if (name != null && name == otherName) return true
        return formattedName != null && formattedName == formattedOther
    }

    /** Writes the value in decimal, with thousands separators when grouped. */
    @JvmStatic
    fun createNumberCenteredWithinText(value: Int, grouped: Boolean): String {
        // Values of at most three digits never need a separator.
        if (!grouped || value in -999..999) return value.toString()
        // Widened to Long before abs so Int.MIN_VALUE does not overflow. 1234567 becomes
        // "1,234,567".
        val digits = StringBuilder(Math.abs(value.toLong()).toString())
        var i = digits.length - 3
        while (i > 0) {
            digits.insert(i, ',')
            i -= 3
        }
        return if (value < 0) "-$digits" else digits.toString()
    }

    /**
     * The colour tag for an opponent's combat level against ours: red when far higher through
     * yellow at equal to green when far lower.
     */
    @JvmStatic
    fun calculateCombatBasedColor(otherLevel: Int, myLevel: Int): String {
        // A negative difference means the other level is higher; each colour band is three levels
        // wide.
        val difference = myLevel - otherLevel
        return when {
            difference < -9 -> setTextColor(0xff0000)
            difference < -6 -> setTextColor(0xff3000)
            difference < -3 -> setTextColor(0xff7000)
            difference < 0 -> setTextColor(0xffb000)
            difference > 9 -> setTextColor(0x00ff00)
            difference > 6 -> setTextColor(0x40ff00)
            difference > 3 -> setTextColor(0x80ff00)
            difference > 0 -> setTextColor(0xc0ff00)
            else -> setTextColor(0xffff00)
        }
    }

    @JvmStatic
    fun isAlphabeticalOrNumeric(c: Char): Boolean = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9'

    /** Stack amounts as shown on items: plain below 100,000, then K below ten million, then M. */
    @JvmStatic
    fun formatStackSize(amount: Int): String = when {
        // Negative amounts also take this branch.
        amount < 100000 -> setTextColor(0xffff00) + amount + "</col>"
        // Division truncates: 1,234,567 shows as "1234K" and 9,999,999 as "9999K".
        amount < 10000000 -> setTextColor(0xffffff) + amount / 1000 + "K</col>"
        else -> setTextColor(0x00ff80) + amount / 1000000 + "M</col>"
    }

    /** Compares two strings by the collation of the given language. */
    @JvmStatic
    fun compareLocaleAware(first: CharSequence, second: CharSequence, language: Language): Int =
        Collator.getInstance(Locale(language.lowercaseAbbreviation)).compare(first.toString(), second.toString())
}
