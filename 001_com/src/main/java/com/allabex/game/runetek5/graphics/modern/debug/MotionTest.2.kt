package com.allabex.game.runetek5.graphics.modern.debug

class MotionTest {
    /**
     * Parse one spec line into a [Step], or null when it is malformed. Every form takes an optional
     * trailing `@seconds` (default 1). Recognised forms:
     * a [TRIGGER] match around a `STEPOUT` tactic (its own `@seconds` defaults to 0.8);
     * a tactic body;
     * input `t:keys$name=value`;
     * clip `t@clip=<anim id>`;
     * spam `t%spam=<rate>`;
     * camera `t^cam=<points>`;
     * aimed right-click `t#aimedrmb=reticle`;
     * wield `t#wield=<slotA>[:<slotB>]`;
     * command `t!<commandText>` (`+` stands for a space);
     * unequip `t#unequip[=<slot>]` (a name from [UNEQUIP_SLOTS], `all`, or a number; empty means `all`);
     * equip `t#equip=<inventory slot>` or `t#drop=<inventory slot>`;
     * button `t#button=<a>:<b>[:<option>[:<target>]]`;
     * menu `t:keys&menu=<a>:<b>`; click `t&click=<a>:<b>` (`+` stands for a space);
     * scan `t?scan=<n>`; models `t?models=<n>`; footprints `t?footprints=<n>`; marks `t?marks`; stamina `t?stamina`;
     * yaw `t~yaw=<degrees>`;
     * hold `t:keys` (keys joined by `+`; `-` or nothing means none held).
     */
    internal fun parse(spec: String): Step? {
        // A trigger only qualifies a STEPOUT tactic; its groups supply the remaining fields.
        TRIGGER.find(spec)?.let { trigger ->
            val body = spec.removeRange(trigger.range)
            // Without '@' a trigger step lasts 0.8 seconds. A non-numeric value after '@' rejects
            // the spec instead of falling back to the default.
            val seconds = if ('@' in body) body.substringAfterLast('@').toDoubleOrNull() ?: return null else 0.8
            val tactic = tactic(body.substringBeforeLast('@'), seconds) ?: return null
            // A trigger around any move but STEPOUT rejects the spec. It does not fall through to
            // the other forms.
            if (tactic.move != "STEPOUT") {
                return null
            }
            // The optional `x<n>` group is empty when absent, giving 1. `x0` is also raised to 1
            // below.
            val legs = trigger.groupValues[3].toIntOrNull() ?: 1
            return Step.Tactic(
                tactic.label,
                seconds,
                tactic.move,
                tactic.keys,
                trigger.groupValues[1].lowercase(),
                trigger.groupValues[2].toInt(),
                legs.coerceAtLeast(1),
                tactic.left,
                tactic.radiusTiles,
            )
        }
        // Without an '@' the duration is 1 second. Any '@' makes the text after the last one the
        // duration, so a clip spec needs its own trailing `@seconds`: for `t@clip=5` this reads
        // "clip=5" and the spec is rejected.
        val seconds = spec.substringAfterLast('@', "1").toDoubleOrNull() ?: return null
        val body = spec.substringBeforeLast('@')
        // A tactic body wins over every form below. The branch order also decides overlaps, so an
        // unequip, equip or button spec containing '!' is read as a command.
        return tactic(body, seconds)
            ?: when {
            '$' in body -> {
                val key = body.substringBefore('$')
                // For example, `a:w+d$x=1` gives label "a", moves {W, D}, name "x", value "1". A
                // missing '=' gives an empty value.
                val moveIds = key.substringAfter(':', "-").split('+').map { it.trim().uppercase() }.filter { it.isNotEmpty() && it != "-" }
                val input = body.substringAfter('$')
                Step.Input(key.substringBefore(':'), seconds, moveIds.toSet(), input.substringBefore('='), input.substringAfter('=', ""))
            }
            "@clip=" in body -> Step.Clip(body.substringBefore("@clip="), seconds, body.substringAfter("@clip="))
            "%spam=" in body ->
                body.substringAfter("%spam=").toDoubleOrNull()?.let {
                    Step.Spam(body.substringBefore('%'), seconds, it)
                }
            "^cam=" in body -> Step.Camera(body.substringBefore('^'), seconds, body.substringAfter("^cam="))
            "#aimedrmb=" in body -> {
                val option = body.substringAfter("#aimedrmb=")
                // Only "reticle" is accepted, in any case. The text is passed on as written.
                val aimedOption = option.takeIf { it.equals("reticle", ignoreCase = true) }
                aimedOption?.let { Step.Input(body.substringBefore('#'), seconds, emptySet(), "aimedrmb", it) }
            }
            "#wield=" in body -> {
                val slots = body.substringAfter("#wield=").split(':')
                val slotA = slots[0].toIntOrNull() ?: return null
                // The second slot is -1 when it is absent or not a number.
                Step.Wield(body.substringBefore('#'), seconds, slotA, slots.getOrNull(1)?.toIntOrNull() ?: -1)
            }
            '!' in body -> Step.Command(body.substringBefore('!'), seconds, body.substringAfter('!').replace('+', ' '))
            "#unequip" in body -> {
                val slot = body.substringAfter("#unequip").removePrefix("=").lowercase().ifEmpty { "all" }
                // A numeric slot is accepted without any range check.
                val known = slot in UNEQUIP_SLOTS || slot == "all" || slot.toIntOrNull() != null
                if (known) Step.Unequip(body.substringBefore('#'), seconds, slot) else null
            }
            "#equip=" in body -> body.substringAfter("#equip=").toIntOrNull()?.let {
                Step.Equip(body.substringBefore('#'), seconds, it)
            }
            "#button=" in body -> {
                // Non-numeric fields are dropped rather than rejected, which shifts later ones
                // left. For example, `1:x:2` gives a=1, b=2, option 1, target -1.
                val fields = body.substringAfter("#button=").split(':').mapNotNull(String::toIntOrNull)
                if (fields.size < 2) {
                    null
                } else {
                    Step.Button(body.substringBefore('#'), seconds, fields[0], fields[1], fields.getOrNull(2) ?: 1, fields.getOrNull(3) ?: -1)
                }
            }
            "#drop=" in body -> body.substringAfter("#drop=").toIntOrNull()?.let { Step.Equip(body.substringBefore('#'), seconds, it, true) }
            "&menu=" in body -> {
                // '+' is replaced before splitting. A ':' inside either field changes the count
                // and rejects the spec.
                val fields = body.substringAfter("&menu=").replace('+', ' ').split(':')
                if (fields.size != 2) {
                    null
                } else {
                    val moveIds = body.substringBefore('&').substringAfter(':', "-").split('+').map { it.trim().uppercase() }.filter { it.isNotEmpty() && it != "-" }
                    Step.Menu(body.substringBefore('&').substringBefore(':'), seconds, moveIds.toSet(), fields[0], fields[1])
                }
            }
            "&click=" in body -> {
                val coords = body.substringAfter("&click=").replace('+', ' ').split(':')
                if (coords.size == 2) Step.Click(body.substringBefore('&'), seconds, coords[0], coords[1]) else null
            }
            "?scan=" in body -> body.substringAfter("?scan=").toIntOrNull()?.let {
                Step.Scan(body.substringBefore('?'), seconds, it)
            }
            "?models=" in body -> body.substringAfter("?models=").toIntOrNull()?.let {
                Step.Models(body.substringBefore('?'), seconds, it)
            }
            "?footprints=" in body -> body.substringAfter("?footprints=").toIntOrNull()?.let {
                Step.Footprints(body.substringBefore('?'), seconds, it)
            }
            // This must be the final token. Trailing text makes the spec fall through to later
            // forms.
            body.endsWith("?marks") -> Step.Marks(body.substringBefore("?marks"), seconds)
            body.endsWith("?stamina") -> Step.StaminaRead(body.substringBefore("?stamina"), seconds)
            "~yaw=" in body -> body.substringAfter("~yaw=").toDoubleOrNull()?.let {
                Step.Yaw(body.substringBefore('~'), seconds, it)
            }
            else -> {
                // This is the catch-all, so unrecognised text becomes a hold rather than null. For
                // example, `walk:w+jump` holds {W} with jump set.
                val keys = body.substringAfter(':', "-").split('+').map { it.trim().uppercase() }.filter { it.isNotEmpty() && it != "-" }
                Step.Hold(
                    body.substringBefore(':'),
                    seconds,
                    keys.filter { it !in ACTION_KEYS }.toSet(),
                    "JUMP" in keys,
                    "ATTACK" in keys,
                    "ROLL" in keys,
                )
            }
        }
    }

    companion object {
        /**
         * The pattern is anchored at both ends, so only a whole spec of this shape counts as a
         * trigger.
         */
        private val TRIGGER = Regex("""^idle@bank:(\d+),(\d+)(?:x(\d+))?(?:\^cam=([\d,]+)(?:!((?:\d+,\d+)|stamina|ge|idle))?(?:@([\d.]+))?)?$""")

        /** Slot names accepted by `#unequip=`. */
        private val UNEQUIP_SLOTS =
            mapOf(
                "head" to 8,
                "back" to 6,
                "shield" to 9,
                "amulet" to 10,
                "cape" to 11,
                "hands" to 12,
                "top" to 13,
                "legs" to 14,
                "ring" to 18,
            )

        // Tokens kept out of a hold's held-key set.
        private val ACTION_KEYS = setOf("JUMP", "ATTACK", "ROLL")
    }
}
