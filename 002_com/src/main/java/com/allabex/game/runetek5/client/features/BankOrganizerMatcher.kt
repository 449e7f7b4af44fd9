package com.allabex.game.runetek5.client.features

import kotlin.jvm.JvmField

/**
 * Colour classification for the Bank Organizer: turns an item name into the palette of
 * category colours it matches, honouring each category's toggle and name exclusions.
 *
 * Detection itself is a plain case-insensitive substring match against
 * [BankCategories.patterns], except category 7, whose terms are matched on word bounds
 * (tolerating a plural "s"). One carve-out: an item named exactly "snakeskin" never
 * belongs to category 3.
 *
 * This is the decision half of [BankOrganizer]; it has no game or plugin-API dependency
 * (exclusions are handed in as raw comma-separated text).
 */
class BankOrganizerMatcher {

    /** Whether each category contributes a colour. Indexed by category id; slot 0 unused. */
    @JvmField val active = BooleanArray(11)
    /** The box colour each category draws. Indexed by category id; slot 0 unused. */
    @JvmField val colours = IntArray(11)

    /** Per-category lowercased substrings an item must not match — set via [exclude]. */
    private val userExclusions = Array(11) { NONE }

    /** Category 7's patterns, word-bounded (tolerating a plural "s"), for [inCategory]. */
    private val wordPatterns = Array(BankCategories.patterns(7).size) {
        // Each term is escaped so it is matched literally. \b...s?\b accepts the term or the term
        // plus "s" as a whole word, so a longer word that merely contains the term does not match.
        Regex("\\b${Regex.escape(BankCategories.patterns(7)[it])}s?\\b")
    }

    /**
     * Defaults apply until readSettings overwrites them.
     */
    init {
        for (id in 1 until 11) {
            active[id] = BankCategories.DEFAULT_ACTIVE[id]
            colours[id] = BankCategories.DEFAULT_COLOURS[id]
        }
    }

    /** Sets [id]'s exclusions from their raw comma-separated text field. */
    fun exclude(id: Int, raw: String) {
        // Replaces the category's previous exclusions rather than adding to them.
        userExclusions[id] = split(raw)
    }

    /** The colours [name] matches, one per active category that matches it (may be empty). */
    fun colours(name: String): IntArray {
        val lower = name.lowercase()
        var found = EMPTY
        for (id in 1 until 11) {
            // Colours follow category-id order, which fixes the left-to-right segment order of the
            // box.
            if (active[id] && inCategory(id, lower)) found += colours[id]
        }
        return found
    }

    /** Whether the lowercased [name] belongs to category [id], after exclusions. */
    fun inCategory(id: Int, name: String): Boolean {
        // The bare item "snakeskin" is never in category 3.
        if (id == 3 && name == "snakeskin") return false

        // Built-in and user exclusion lists: any substring vetoes the item outright.
        if (excluded(BankCategories.exclusions(id), name) || excluded(userExclusions[id], name)) return false

        // Category 7's terms need word bounds; the rest match as substrings.
        return if (id == 7) {
            // The name is already lowercased, so these lowercase-literal patterns need no case
            // flag.
            wordPatterns.any { it.containsMatchIn(name) }
        } else {
            // This is a plain substring test, so a term also matches inside longer words.
            BankCategories.patterns(id).any { it in name }
        }
    }

    private fun excluded(exclusions: Array<String>, name: String): Boolean =
        exclusions.any { it.isNotEmpty() && name.contains(it) }

    companion object {
        private val NONE = emptyArray<String>()
        private val EMPTY = IntArray(0)

        /** Splits a comma-separated exclusion field into lowercased, trimmed terms. */
        fun split(raw: String): Array<String> =
            raw.split(',').map { it.trim().lowercase() }.filterNot { it.isEmpty() }.toTypedArray()
    }
}
