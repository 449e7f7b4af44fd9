/*
 * Checks whether a shortest-path transport's requirement map is satisfied by a player's skill
 * levels, spellbook, inventory, worn items and vars, and optionally by the bank. The public meets
 * entry first rejects item teleports that are blocked or, under permanentOnly, used up. It then
 * requires every requirement entry to pass a per-key check. In banked mode, item and equipment
 * checks also count bank contents. A worn staff listed in the staves map can stand in for a
 * missing rune.
 */
package com.allabex.game.runetek5.client.features

class ShortestPathRules(
    @JvmField val player: ShortestPathPlayer,
    @JvmField val staves: Map<Int, Set<Int>>,
    @JvmField val checkItems: Boolean,
    @JvmField val coinLimit: Int,
    @JvmField val permanentOnly: Boolean = false,
    @JvmField val blocked: Set<Int> = emptySet(),
    @JvmField val bank: Map<Int, Int> = emptyMap(),
) {
    fun meets(transport: ShortestPathTransport): Boolean = meets(transport, banked = false)

    fun meets(transport: ShortestPathTransport, banked: Boolean): Boolean {
        // Only item teleports are filtered here: under permanentOnly, those marked consumed or
        // charged are dropped, and any whose item group consists solely of blocked ids is dropped
        // whatever its other requirements.
        if (transport.type == "TELEPORT_ITEM" && ((permanentOnly && isUsedUp(transport)) || isBlocked(transport))) {
            return false
        }
        return transport.requirements.all { (key, value) -> meets(transport, key, value, banked) }
    }

    private fun meets(transport: ShortestPathTransport, key: String, value: String, banked: Boolean): Boolean {
        val skill = SKILLS.indexOf(key)
        return when {
            // A key found in SKILLS is a level check by index; an unparsable value counts as 0, so
            // the check is met.
            skill >= 0 -> player.levels[skill] >= (value.toIntOrNull() ?: 0)
            key == "book" -> {
                // With no spellbook known, the player is treated as being on the modern book.
                val book = player.spellbook ?: "modern"
                book == value
            }
            // Item teleports skip the possession check when checkItems is off, though the coin
            // limit in itemMet still applies.
            key == "items" -> itemsMet(value, transport.type == "TELEPORT_ITEM" && !checkItems, banked)
            // Every comma group must hold, and each group needs one worn alternative; an id that
            // fails to parse becomes -1.
            key == "equipped" ->
                value.isEmpty() || value.split(",").all { group ->
                    group.split("|").any { wearable(it.toIntOrNull() ?: -1, banked) }
                }
            key == "var" -> value.split(",").all { varMet(it) }
            else -> true
        }
    }

    private fun varMet(test: String): Boolean {
        val parts = test.split(":")
        // A test reads kind:id:values; with no parsable id it passes.
        val id = parts.getOrNull(1)?.toIntOrNull() ?: return true
        val orNot = parts.getOrNull(2) ?: ""
        val negated = orNot.startsWith("!")
        val values = orNot.removePrefix("!").split("|").mapNotNull { it.toIntOrNull() }
        val cur = player.vars(parts[0] == "varbit", id)
        // Example: varbit:10:!1|2 passes unless varbit 10 equals 1 or 2.
        return ((cur in values) != negated)
    }

    // Each comma-separated group is a list of alternative ids ("id|id"), optionally followed by "x<amount>".
    private fun itemsMet(value: String, assumeHad: Boolean, banked: Boolean): Boolean {
        return value.split(",").all { group ->
            val x = group.lastIndexOf('x')
            // Example: 561|562x3 gives n = 3 and ids [561, 562]; without an x, or with an
            // unparsable amount, n is 1.
            val n = if (x < 0) 1 else (group.substring(x + 1).toIntOrNull() ?: 1)
            val ids = (if (x < 0) group else group.substring(0, x)).split("|").mapNotNull { it.toIntOrNull() }
            itemMet(ids, n, assumeHad, banked)
        }
    }

    private fun itemMet(ids: List<Int>, n: Int, assumeHad: Boolean, banked: Boolean): Boolean {
        if (ids.contains(COINS)) {
            // A group containing coins is judged on coins alone, and the amount must not exceed
            // coinLimit even when possession is assumed.
            return n <= coinLimit && (assumeHad || have(COINS, banked) >= n)
        }
        if (!assumeHad && ids.none { have(it, banked) >= n }) {
            // When no alternative is held in amount n, a rune still passes if a staff mapped to it
            // is worn, or banked when allowed.
            val runeStaves = ids.any { staves[it]?.any { staff -> wearable(staff, banked) } == true }
            if (!runeStaves) return false
        }
        return true
    }

    private fun wearable(id: Int, banked: Boolean): Boolean =
        id in player.worn || (banked && (bank[id] ?: 0) > 0)

    private fun isBlocked(transport: ShortestPathTransport): Boolean {
        if (blocked.isEmpty()) return false
        val value = transport.requirements["items"] ?: ""
        // Amount suffixes are cut at the first x before the ids are compared against blocked.
        return value.split(",").any { group ->
            val ids = group.substringBefore('x').split("|").mapNotNull { it.toIntOrNull() }
            ids.isNotEmpty() && ids.all { it in blocked }
        }
    }

    private fun have(id: Int, banked: Boolean): Int {
        val inventory = player.items[id] ?: 0
        // Bank counts add to inventory only in banked mode.
        val stored = if (banked) bank[id] ?: 0 else 0
        return inventory + stored
    }

    companion object {
        const val COINS = 995

        @JvmField
        val SKILLS = listOf(
            "attack", "defence", "strength", "constitution", "ranged", "prayer", "magic",
            "cooking", "woodcutting", "fletching", "fishing", "firemaking", "crafting", "smithing",
            "mining", "herblore", "agility", "thieving", "slayer", "farming", "runecrafting",
            "hunter", "construction", "summoning", "dungeoneering",
        )

        @JvmStatic
        fun isUsedUp(transport: ShortestPathTransport): Boolean =
            transport.requirements.containsKey("consumed") || transport.requirements.containsKey("charged")

        @JvmStatic
        fun itemIds(transport: ShortestPathTransport): List<Int> {
            val value = transport.requirements["items"] ?: ""
            // Lists every id across all groups and alternatives with amounts removed; duplicates
            // are kept.
            return value.split(',', '|').mapNotNull { it.substringBefore('x').toIntOrNull() }
        }

        @JvmStatic
        fun staves(transports: List<ShortestPathTransport>): Map<Int, Set<Int>> {
            val map = HashMap<Int, Set<Int>>()
            for (transport in transports) {
                // Only STAFF transports with a non-negative rune requirement contribute, and a
                // later one for the same rune replaces the earlier set.
                val rune = transport.requirements["rune"]?.toIntOrNull() ?: -1
                if (transport.type == "STAFF" && rune >= 0) {
                    val equipped = transport.requirements["equipped"] ?: ""
                    map[rune] = equipped.split("|").mapNotNull { it.toIntOrNull() }.toSet()
                }
            }
            return map
        }
    }
}
