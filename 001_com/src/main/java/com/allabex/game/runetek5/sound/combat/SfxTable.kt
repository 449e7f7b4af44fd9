package com.allabex.game.runetek5.sound.combat

/**
 * The SFX mapping, as data, parsed from sfx.txt: the sound sets, which
 * set plays for a kit and an event, which kit an item, family or weapon
 * class resolves to, and each event's gain. This object only knows the
 * logic of resolving a hit to a sound.
 *
 * Kit resolution: first the item match - the lowercased item name
 * against "item <word> <kit>" rules; a rule's word is a WHOLE-WORD match
 * (its underscores read as spaces), so "skull" catches "Skull Shield"
 * but not "skullmarks" - then the "family <value> <kit>" rules (a value
 * ending in `*` matches as a prefix), then "class <value> <kit>" over
 * the weapon class, then the built-in default kit. Kit -> event -> set
 * follows, the default kit filling in missing events.
 */
class SfxTable(
    @JvmField val sets: Map<String, SoundSet>,
    /** kit name -> event -> set name - the declared rows only. */
    @JvmField val kits: Map<String, Map<String, String>>,
    @JvmField val elements: Map<String, String>,
    private val families: List<Pair<String, String>>,
    @JvmField val classes: Map<Int, String>,
    private val items: List<Pair<Regex, String>>,
    @JvmField val armourWords: List<String>,
    /** Per-event gain in dB (sfx.txt `gain`). */
    @JvmField val eventGains: Map<String, Double>,
    /** Event class ids listed on sfx.txt `classic` lines. */
    @JvmField val classic: Set<Int> = emptySet(),
) {
    /**
     * These patterns only anchor the start of a word, so "plate" also matches "platebody", unlike
     * the whole-word item rules.
     */
    private val armour: List<Regex> = armourWords.map { wordStart(it) }

    /** A sound set: the sample [name], its [peak] and its [gainDb]. */
    class SoundSet(@JvmField val name: String, @JvmField val peak: Double, @JvmField val gainDb: Double)

    /** The weapon kit for [family], honouring the item and weapon class rules. */
    fun kitFor(family: String?, itemName: String?, weaponClass: Int): String {
        /**
         * Item rules win over family and class rules, and within each list the first declared rule
         * that matches wins, so the order of sfx.txt lines sets the priority.
         */
        itemName?.lowercase()?.let { name ->
            items.firstOrNull { it.first.containsMatchIn(name) }
                ?.let { return it.second }
        }
        if (family != null) {
            // A value ending in `*` is a prefix match: "sword*" catches "sword_long". A lone `*`
            // matches every family, so any later family rule is never reached.
            families.firstOrNull { (value, _) ->
                if (value.endsWith("*")) family.startsWith(value.dropLast(1)) else family == value
            }?.let { return it.second }
        }
        /**
         * An unmapped weapon class gives the built-in default kit.
         */
        return classes[weaponClass] ?: DEFAULT_KIT
    }

    /**
     * The sound for [kit]'s [event], falling back to the default kit's
     * row for that event, or null if neither has one.
     */
    fun setFor(kit: String, event: String): SoundSet? {
        // An unknown kit falls back to the default kit's row just like a known kit missing that
        // event. A set name with no matching set line still yields null.
        val setName = kits[kit]?.get(event)
            ?: kits[DEFAULT]?.get(event)
            ?: return null
        return sets[setName]
    }

    /** The set for [element], or null. */
    fun elementSet(element: String): SoundSet? =
        elements[element]?.let(sets::get)

    /** Whether [name] contains an armour word starting at a word boundary. */
    fun armoured(name: String?): Boolean {
        if (name == null) return false
        val lower = name.lowercase()
        return armour.any { it.containsMatchIn(lower) }
    }

    /** The gain (dB) for [event], or 0 if unlisted. */
    fun gainDb(event: String): Double = eventGains[event] ?: 0.0

    /** Every set name referenced by a kit or an element. */
    fun usedSets(): Set<String> =
        (kits.values.flatMap { it.values } + elements.values).toSet()

    companion object {
        const val DEFAULT = "default"
        const val DEFAULT_KIT = "unarmed"

        /** A regex matching [word] where it starts at a word boundary. */
        private fun wordStart(word: String): Regex = Regex("\\b" + Regex.escape(word))

        /** Whole-word rules also end at a boundary: "skull" never fires in "skullmarks". */
        private fun wholeWord(word: String): Regex = Regex("\\b" + Regex.escape(word) + "\\b")

        /** Parses sfx.txt text: one whitespace-split directive per line, `#` starting a comment. */
        fun parse(text: String): SfxTable {
            val sets = mutableMapOf<String, SoundSet>()
            val kits = mutableMapOf<String, Map<String, String>>()
            val elements = mutableMapOf<String, String>()
            val families = mutableListOf<Pair<String, String>>()
            val classes = HashMap<Int, String>()
            val items = mutableListOf<Pair<Regex, String>>()
            val armour = mutableListOf<String>()
            val gains = HashMap<String, Double>()
            val classic = HashSet<Int>()

            // Error messages count lines from 1 and quote the raw line, comment included.
            fun badLine(index: Int, line: String): Nothing =
                throw IllegalArgumentException("sfx.txt line ${index + 1}: $line")

            // Each token must read key=value with both sides non-empty. "=x", "x=" and a token
            // with no '=' all reject the line. A repeated key keeps its last value.
            fun parsePairs(words: List<String>, index: Int, line: String, from: Int): Map<String, String> =
                words.drop(from).associate { token ->
                    val key = token.substringBefore('=', "")
                    // The empty default makes a token without '=' yield an empty value, which the
                    // next check rejects.
                    val value = token.substringAfter('=', "")
                    if (key.isEmpty() || value.isEmpty()) badLine(index, line)
                    key to value
                }

            text.lines().forEachIndexed { index, rawLine ->
                val line = rawLine.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachIndexed
                val words = line.split(Regex("\\s+"))
                // Directive keywords are case-sensitive; any unknown keyword rejects the whole
                // parse.
                when (words[0]) {
                    "set" -> {
                        if (words.size != 4) badLine(index, rawLine)
                        // A repeated set name replaces the earlier set.
                        sets[words[1]] = SoundSet(
                            words[1],
                            words[2].toDoubleOrNull() ?: badLine(index, rawLine),
                            words[3].toDoubleOrNull() ?: badLine(index, rawLine),
                        )
                    }
                    "kit" -> {
                        if (words.size < 2) badLine(index, rawLine)
                        // Repeated kit lines merge into one row, and a later key replaces an
                        // earlier one for the same event.
                        kits[words[1]] = (kits[words[1]] ?: emptyMap()) + parsePairs(words, index, rawLine, 2)
                    }
                    "element" -> elements += parsePairs(words, index, rawLine, 1)
                    "armour" -> armour += words.drop(1).map { it.lowercase() }
                    "family" -> {
                        if (words.size != 3) badLine(index, rawLine)
                        families += words[1] to words[2]
                    }
                    "class" -> {
                        if (words.size != 3) badLine(index, rawLine)
                        // A second class line for the same id replaces the first.
                        classes[words[1].toIntOrNull() ?: badLine(index, rawLine)] = words[2]
                    }
                    "classic" -> {
                        for (word in words.drop(1)) {
                            classic += word.toIntOrNull() ?: badLine(index, rawLine)
                        }
                    }
                    "gain" -> {
                        for ((k, v) in parsePairs(words, index, rawLine, 1)) {
                            gains[k] = v.toDoubleOrNull() ?: badLine(index, rawLine)
                        }
                    }
                    "item" -> {
                        if (words.size != 3) badLine(index, rawLine)
                        // Underscores become spaces so a rule word can span words: "skull_shield"
                        // matches "skull shield". Lowercasing here pairs with the lowercased item
                        // name in kitFor.
                        items += wholeWord(words[1].lowercase().replace('_', ' ')) to words[2]
                    }
                    else -> badLine(index, rawLine)
                }
            }
            return SfxTable(sets, kits, elements, families, classes, items, armour, gains, classic)
        }
    }
}
