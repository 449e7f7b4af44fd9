package com.allabex.game.runetek5.sound.combat

/**
 * The power catalogue (powers.txt): priorities, per-god set lists, voice
 * and hourly sets, layered over an [SfxTable] built from the remaining
 * lines. Every name on a catalogue line must name a set in that table.
 */
class PowerSfxBank(
    @JvmField val table: SfxTable,
    private val priorities: Map<String, Priority>,
    private val gods: Map<String, List<String>>,
    @JvmField val voices: Set<String>,
    @JvmField val hourly: Set<String>,
) {
    /** What outranks what. */
    enum class Priority(@JvmField val rank: Int) { LOOP(0), CAST(1), IMPACT(2), ULT(3) }

    fun set(name: String): SfxTable.SoundSet? = table.sets[name]
    /**
     * Sets with no priority line default to CAST.
     */
    fun priority(name: String): Priority = priorities[name] ?: Priority.CAST
    /** Whether the set is listed as a loop. */
    fun loops(name: String): Boolean = priorities[name] == Priority.LOOP

    /** The sets listed for a god; every set when the god is null or has none listed. */
    fun setsFor(god: String?): List<String> =
        god?.uppercase()?.let(gods::get) ?: table.sets.keys.toList()

    /** Voice sets live under [VOICE_DIR], everything else under [POWER_DIR]. */
    fun folder(name: String): String =
        if (name in voices) "$VOICE_DIR/$name" else "$POWER_DIR/$name"

    companion object {
        const val TABLE = "/sounds/combat/powers.txt"
        const val POWER_DIR = "/sounds/combat/powers"
        const val VOICE_DIR = "/sounds/gods/voice"

        /** A rank above every [Priority]. */
        const val OWN_RANK = 4

        /** Whole hours since the epoch. */
        fun hourIndex(epochMs: Long): Long = Math.floorDiv(epochMs, 3_600_000L)

        fun parse(text: String): PowerSfxBank {
            fun bad(line: Int, text: String): Nothing =
                throw IllegalArgumentException("powers.txt line ${line + 1}: $text")

            val priorities = HashMap<String, Priority>()
            val gods = LinkedHashMap<String, MutableList<String>>()
            val voices = LinkedHashSet<String>()
            val hourly = LinkedHashSet<String>()
            val referenced = ArrayList<Pair<Int, String>>() // line, name — resolve at the end
            val sfxText = StringBuilder()

            text.lines().forEachIndexed { i, raw ->
                val code = raw.substringBefore('#').trim()
                val parts = code.split(Regex("\\s+")).filter { it.isNotEmpty() }
                when (parts.firstOrNull()) {
                    "priority" ->
                        when {
                            // A priority line needs a rank and at least one set name.
                            parts.size < 3 -> bad(i, raw)
                            else -> {
                                // The rank word is matched to a Priority name ignoring case; an
                                // unknown word fails the parse.
                                val rank = Priority.entries
                                    .firstOrNull { it.name.equals(parts[1], ignoreCase = true) }
                                    ?: bad(i, raw)
                                for (n in parts.drop(2)) {
                                    // A set named on two priority lines keeps the later rank.
                                    priorities[n] = rank
                                    referenced.add(i to n)
                                }
                            }
                        }
                    "god" ->
                        when {
                            parts.size < 3 -> bad(i, raw)
                            else -> {
                                // Repeated god lines for one name add to the same list, skipping
                                // duplicate sets.
                                val list = gods.getOrPut(parts[1].uppercase()) { mutableListOf() }
                                for (n in parts.drop(2)) {
                                    if (n !in list) list.add(n)
                                    referenced.add(i to n)
                                }
                            }
                        }
                    "voice" ->
                        for (n in parts.drop(1)) { voices.add(n); referenced.add(i to n) }
                    "hourly" ->
                        for (n in parts.drop(1)) { hourly.add(n); referenced.add(i to n) }
                    else -> sfxText.append(raw)
                }
                // Every input line, including catalogue lines, adds a newline, so table line
                // numbers match powers.txt.
                sfxText.append('\n')
            }

            // All other lines form the sound table; every name used above must resolve in it.
            val table = SfxTable.parse(sfxText.toString())
            // Names are checked only after the whole file is read, so a catalogue line may name a
            // set defined further down.
            for ((line, n) in referenced) {
                require(n in table.sets) {
                    "powers.txt line ${line + 1}: no set $n"
                }
            }
            return PowerSfxBank(table, priorities, gods, voices, hourly)
        }
    }
}
