package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.frameset.AnimBase
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.powers.PowerConsole
import com.allabex.game.runetek5.movement.motion.PlayerMotion
import com.allabex.game.runetek5.movement.motion.Pose
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Debug console for combat clips (the `combat` command), so clips can
 * be browsed and tried in game:
 *
 *  * `combat clips [filter]` - list the loaded combat clips.
 *  * `combat clip NAME [rate] [loop] [root] [@player]` - play a clip
 *    on your player or on another player you can see.
 *  * `combat stop [@player]` - fade the clip out.
 *  * `combat reload` - read the clip pack and the free-combat table again.
 *
 * Also the home of the combat developer toggles:
 *
 *  * `combat jumps on|off` - the controller's gait jumps.
 *  * `combat starts on|off` - the controller's start ramps.
 *  * `combat stops on|off` - the controller's stops.
 *  * `combat moveattack on|off` - developer allowance to swing
 *    while walking; always off on the live server below rights 2.
 *  * `combat relay on|off` - free-combat relay.
 *  * `combat shake on|off` - the impact camera shake.
 *  * `combat coveremotes on|off` - the emote cover.
 *  * `combat hitstop on|off` - the hit stop on impacts.
 *  * `combat wield ITEM [SHIELD]` - try a weapon in game: the item id
 *    goes on worn slot 3 and the shield (0 or -1 for none) on slot 5,
 *    with the stance taken from the item's cs2 param 644 (1426 when
 *    the item has none); wielding nothing restores your own stance.
 *    The change is client-side only, so appearance updates from the
 *    server replace it.
 *
 * And the runtime property configuration:
 *
 *  * `combat set NAME VALUE` / `get NAME` / `unset NAME` - set, read
 *    or clear a `obnoria.combat.NAME` system property (the prefix may
 *    be omitted). `combat props [filter]` lists the `obnoria.combat.*`
 *    properties.
 *
 * And a lever for auto-playing a clip at startup:
 *
 *  * `-Ddarkan.combat.clip=SPEC` - SPEC is `NAME:RATE:loop:root:who=NAME`
 *    with the trailing fields optional.
 *  * `-Ddarkan.combat.clip.player=NAME` - who the clip plays on
 *    instead of yourself.
 *
 * `combat marks` logs the timing marks of the wielded family:
 *
 *  * `[CombatMarks] family=X step=i/N clip=... <every Step mark>` -
 *    one line per chain step, plus a `step=sprint` line for the
 *    sprint attack.
 *  * `[CombatMarks] family=X roll=dir|neutral|back|left|right|shield|noshield
 *    <every Roll mark> keepsFacing=.. travel=..` - one line per
 *    non-null roll.
 *
 * And a trace lever:
 *
 *  * `-Ddarkan.combattrace=true` - once per traced pose, log the
 *    current clip, its time, rate, weight and a hash of the pose,
 *    as `[CombatTrace]` lines.
 *  * `-Ddarkan.combattrace.player=NAME` - only that player's trace.
 *
 * Playing or stopping a clip cancels an in-flight custom driver.
 */
object CombatDebug {

    /** The initial settings, decided once at startup. */
    private val AUTO_CLIP: String? = System.getProperty("obnoria.combat.clip")
    private val AUTO_PLAYER: String? = System.getProperty("obnoria.combat.clip.player")
    /**
     * Read once when the object loads, so changing the property later has no effect.
     */
    private val TRACE: Boolean = System.getProperty("obnoria.combattrace") == "true"

    /**
     * Counted in calls to autoPlay for the wanted player.
     */
    private const val AUTO_DELAY_CYCLES = 150
    private var autoPlayed = false
    private var autoReadyCycles = 0

    /** Every runtime-configurable combat property starts with this. */
    const val PROPERTY_PREFIX = "obnoria.combat."

    /** The player's own stance, restored when wielding nothing; -1 until the first wield. */
    private var ownBas = -1

    /** The appearance equipment slot weapons are worn in. */
    private const val WEAPON_SLOT = 3

    /** The appearance equipment slot shields are worn in. */
    private const val SHIELD_SLOT = 5

    /** The appearance flag for an item id (as opposed to a kit). */
    private const val ITEM_BIT = 1 shl 30

    /** The item param key carrying the weapon's stance (anim base). */
    private const val BAS_PARAM = 644

    /** The stance used when the item has no such param. */
    private const val DEFAULT_BAS = 1426

    /** Handle a combat command line (everything after "combat"). */
    fun console(args: String) {
        // Splitting the trimmed line on runs of whitespace and dropping empty pieces means an
        // empty line gives no words, and so reaches help.
        val words = args.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        when (words.firstOrNull()?.lowercase()) {
            "clips" -> {
                val filter = words.getOrNull(1)
                // The filter matches anywhere in the name, ignoring case.
                val names = CombatClips.names.filter { filter == null || it.contains(filter, true) }
                Console.writeLine("${names.size} combat clips (pack v${CombatClips.version}):")
                // Names print six to a line to keep the console readable.
                names.chunked(6).forEach { Console.writeLine(it.joinToString("  ")) }
            }
            "clip", "play" -> {
                val request = parseWords(words.drop(1))
                if (request == null) Console.writeLine("Usage: combat clip NAME [RATE] [loop] [root] [@PLAYER]")
                else Console.writeLine(play(request))
            }
            "stop" -> {
                val who = words.getOrNull(1)?.takeIf { it.startsWith("@") }?.substring(1)
                val player = find(who)
                if (player == null) {
                    Console.writeLine("No player ${who ?: "(you)"} in view")
                } else {
                    // The driver is cleared before stop so it cannot restart or override the
                    // fade-out.
                    player.motion.action.driver = null
                    player.motion.action.stop()
                    Console.writeLine("Stopping ${player.motion.action.clip?.name ?: "nothing"} on ${player.displayName}")
                }
            }
            "on", "off" -> {
                // The first word may be in any case, since the when matched it lowercased.
                val on = words[0].lowercase() == "on"
                CombatController.enabled = on
                Console.writeLine("Free combat ${if (on) "on" else "off"}")
            }
            "moveattack" -> {
                // Anything other than off, including no word at all, turns the toggle on.
                val on = words.getOrNull(1)?.lowercase() != "off"
                // The live server below rights 2 always forces the allowance off, whatever was
                // asked.
                if (moveAttackAllowed(ServerEnvironment.SERVER_ENVIRONMENT, Client.PLAYER_RIGHTS)) {
                    CombatController.moveAttack = on
                } else {
                    // Forced off explicitly so an allowance set earlier does not survive in an
                    // environment where it is refused.
                    CombatController.moveAttack = false
                    Console.writeLine("Swinging while walking is off for every player")
                    return
                }
                Console.writeLine("Combat moveattack ${if (on) "on" else "off"}")
            }
            "starts" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                CombatController.starts = on
                Console.writeLine("Combat starts ${if (on) "on" else "off"}")
            }
            "jumps" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                CombatController.gaitJumps = on
                Console.writeLine("Combat jumps ${if (on) "on" else "off"}")
            }
            "stops" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                CombatController.stops = on
                Console.writeLine("Combat stops ${if (on) "on" else "off"}")
            }
            "coveremotes" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                CombatEmoteCover.enabled = on
                Console.writeLine("Combat coveremotes ${if (on) "on" else "off"}")
            }
            "relay" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                FreeCombatNet.enabled = on
                Console.writeLine("Combat relay ${if (on) "on" else "off"}")
            }
            "shake" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                CombatImpact.shake = on
                Console.writeLine("Combat shake ${if (on) "on" else "off"}")
            }
            "hitstop" -> {
                val on = words.getOrNull(1)?.lowercase() != "off"
                CombatImpact.hitStop = on
                Console.writeLine("Combat hitstop ${if (on) "on" else "off"}")
            }
            "class5" -> {
                // Only the word daggers picks the dual-dagger chain; any other word or none picks
                // sword-and-shield.
                WeaponFamily.class5Daggers = words.getOrNull(1)?.lowercase() == "daggers"
                Console.writeLine("Single daggers and rapiers use the ${if (WeaponFamily.class5Daggers) "dual-dagger" else "sword-and-shield"} chain")
            }
            "status" -> {
                val family = CombatController.family
                val enabled = if (CombatController.enabled) "on" else "off"
                val blocked = if (CombatController.offline) " (offline)" else ""
                val state = CombatController.state
                val familyId = family?.id ?: "-"
                val mapping = family?.mapping ?: "-"
                val rate = "%.3f".format(CombatController.attackRate)
                val dragonwilds = if (WeaponFamily.dragonwilds()) "on" else "off"
                val cast = if (CombatController.castChain) ", cast chain" else ""
                Console.writeLine("free combat $enabled$blocked, state $state, family $familyId ($mapping), rate $rate, dragonwilds $dragonwilds$cast")
                if (family != null) {
                    val chain = family.chain.joinToString(" > ")
                    val roll = family.roll.clip
                    val idle = family.idle ?: "RS stand"
                    Console.writeLine("chain $chain, roll $roll, idle $idle")
                }
                Console.writeLine(
                    "move attack ${if (CombatController.moveAttack) "on" else "off"}, relay ${when {
                        FreeCombatNet.acknowledged() -> "acknowledged"
                        FreeCombatNet.enabled -> "waiting"
                        else -> "off"
                    }}, R alone ${rAlone(family)}"
                )
            }
            "wield" -> {
                val item = words.getOrNull(1)?.toIntOrNull()
                if (item == null) {
                    Console.writeLine("Usage: combat wield ITEM [SHIELD] (0 or -1 for none)")
                } else {
                    // A missing or non-numeric shield becomes -1, which wield treats as no shield,
                    // like 0.
                    val shield = words.getOrNull(2)?.toIntOrNull() ?: -1
                    Console.writeLine(wield(item, shield))
                }
            }
            "power" -> PowerConsole.run(words)
            "reload" -> {
                val count = CombatClips.reload()
                // A negative count means the pack could not be read.
                Console.writeLine(if (count < 0) "Could not read the combat clip pack" else "Read $count combat clips")
                val families = CombatTable.reload()
                Console.writeLine(if (families < 0) "Could not read the free-combat table" else "Read $families combat families")
            }
            "set" -> {
                val name = words.getOrNull(1)
                // Words after the name are joined back with single spaces, so values may hold
                // spaces but not runs of whitespace.
                if (name == null || words.size < 3)
                    Console.writeLine("Usage: combat set NAME VALUE (sets ${PROPERTY_PREFIX}NAME)")
                else
                    Console.writeLine(setProperty(name, words.drop(2).joinToString(" ")))
            }
            "unset" -> {
                val name = words.getOrNull(1)
                Console.writeLine(if (name == null) "Usage: combat unset NAME" else unsetProperty(name))
            }
            "get" -> {
                val name = words.getOrNull(1)
                Console.writeLine(
                    if (name == null) "Usage: combat get NAME"
                    else "${propertyName(name)} = ${System.getProperty(propertyName(name)) ?: "(unset)"}"
                )
            }
            "props" -> {
                val filter = words.getOrNull(1)
                val matching = properties(filter)
                Console.writeLine("${matching.size} obnoria.combat properties${filter?.let { " matching '$it'" } ?: ""}:")
                matching.forEach { (name, value) -> Console.writeLine("$name = $value") }
            }
            "marks" -> marks().forEach {
                // Stderr as well as the console, so the lines also land in the log.
                System.err.println(it)
                Console.writeLine(it.removePrefix("[CombatMarks] "))
            }
            "help", null -> {
                Console.writeLine("combat clips [filter] - list the combat clips")
                Console.writeLine("combat clip NAME [RATE] [loop] [root] [@PLAYER] - play a clip on yourself or a player you see")
                Console.writeLine("combat stop [@PLAYER] - fade the clip out")
                Console.writeLine("combat reload - read the clip pack and the free-combat table again")
                Console.writeLine("combat status - your weapon's family, chain, rate and the controller state")
                Console.writeLine("combat on|off - free combat (LMB attacks and Space dodges in WASD mode; jumping is disabled)")
                Console.writeLine("combat class5 daggers|sword - which chain a single dagger or rapier uses")
                Console.writeLine("combat jumps|starts|stops on|off - animation settings (local jumping remains disabled)")
                Console.writeLine("combat wield ITEM [SHIELD] - try a weapon on (only this client sees it, until the server's next appearance update)")
                Console.writeLine("combat set NAME VALUE | get NAME | unset NAME | props [filter] - runtime toggles (system property ${PROPERTY_PREFIX}NAME)")
                Console.writeLine("combat power <1-3> [hold] | show <id> | status - god powers (combat power help)")
                Console.writeLine("combat marks - log the wielded family's chain and roll timing marks ([CombatMarks])")
                Console.writeLine("combat set dragonwilds off|on - the Dragonwilds families (DW_*) or the classic Dragon Age / RS routing")
                Console.writeLine("combat set cast on|off, combat set element air|fire|water - staves and sceptres swing their cast chain")
            }
            else -> Console.writeLine("Unknown: combat ${words[0]} (try 'combat help')")
        }
    }

    /**
     * A null environment counts as not live, so the allowance is granted there.
     */
    internal fun moveAttackAllowed(environment: ServerEnvironment?, rights: Int): Boolean =
        environment != ServerEnvironment.LIVE || rights >= 2

    /** A bare property name gets the prefix; a full name is taken as it is. */
    @JvmStatic
    fun propertyName(name: String): String =
        if (name.startsWith(PROPERTY_PREFIX)) name else PROPERTY_PREFIX + name

    /** Set a property, [propertyName]-ised, and return what changed. */
    @JvmStatic
    fun setProperty(name: String, value: String): String {
        val key = propertyName(name)
        System.setProperty(key, value)
        System.err.println("[CombatProp] set $key=$value")
        return "$key = $value"
    }

    /** Clear a property back to no-property, returning what was there. */
    @JvmStatic
    fun unsetProperty(name: String): String {
        val key = propertyName(name)
        // clearProperty hands back the old value, or null when none was set.
        val old = System.clearProperty(key)
        System.err.println("[CombatProp] unset $key (was ${old ?: "unset"})")
        return "$key unset (was ${old ?: "unset"})"
    }

    /** Every set `obnoria.combat.*` property (optionally filtered), sorted by name. */
    @JvmStatic
    fun properties(filter: String? = null): List<Pair<String, String>> =
        System.getProperties().stringPropertyNames()
            .filter { it.startsWith(PROPERTY_PREFIX) && (filter == null || it.contains(filter, true)) }
            .sorted()
            .map { it to (System.getProperty(it) ?: "") }

    /**
     * The diagnostic marks for the family [CombatController] is
     * driving: one line per chain step, one for the sprint attack,
     * then one per roll.
     */
    @JvmStatic
    fun marks(): List<String> {
        val family = CombatController.family ?: return listOf(
            "[CombatMarks] family=- (no free-combat family yet: WASD mode, in game, a weapon seen)"
        )
        // The controller's live chain wins when it has steps, since it may differ from the table's
        // chain for the family, for example under the cast chain.
        val chain = CombatController.chain.takeIf { it.isNotEmpty() } ?: family.chain
        val lines = ArrayList<String>()
        chain.forEachIndexed { i, step ->
            // The step's length: sequences by cycles, rs-timed clips by the clip's length.
            val seconds = when {
                // The sequence cycle count times 0.02 gives seconds; for example 30 cycles gives
                // 0.6 s.
                step.sequence >= 0 -> SequenceFrames.of(step.sequence)?.let { it.cycles * 0.02 }
                step.rsTimed -> step.clip?.let { CombatClips.get(it)?.seconds }
                else -> null
            }
            // Only the last chain step is told it is last, so withLength can treat the chain's end
            // differently from the steps that lead on.
            val resolved = if (seconds != null) step.withLength(seconds, i == chain.size - 1) else step
            val rate = if (seconds != null)
                CombatController.rsRate(seconds) else CombatController.attackRate
            lines.add(stepMarks(family.id, i, chain.size, resolved, rate))
        }
        family.sprintAttack?.let {
            // Index -1 with count 0 prints step=0/0, which the replace turns into step=sprint; a
            // change to the step=n/count format in stepMarks would break this.
            lines.add(stepMarks(family.id, -1, 0, it.step, CombatController.attackRate).replace("step=0/0", "step=sprint"))
        }
        listOf(
            "dir" to family.roll,
            "neutral" to family.rollNeutral,
            "back" to family.rollBack,
            "left" to family.rollLeft,
            "right" to family.rollRight,
            "shield" to family.rollShield,
            "noshield" to family.noShield?.roll
        ).forEach { (kind, roll) ->
            if (roll != null) lines.add(rollMarks(family.id, kind, roll))
        }
        return lines
    }

    /** One `[CombatMarks]` line for [step] at [rate]. */
    @JvmStatic
    fun stepMarks(family: String, index: Int, count: Int, step: CombatTable.Step, rate: Double): String {
        val n = index + 1
        // Steps without a clip name are shown by their sequence id.
        val clip = step.clip ?: ("seq" + step.sequence)
        // A step with no impacts prints a dash instead of an empty field.
        val impact = step.impacts.joinToString(",") { mark(it) }.ifEmpty { "-" }
        return "[CombatMarks] family=$family step=$n/$count clip=$clip rate=${mark(rate)}" +
            " aStart=${mark(step.aStart)} branch=${mark(step.branch)}" +
            " late=${mark(step.late)} rollFrom=${mark(step.rollFrom)}" +
            " recover=${mark(step.recover)} restart=${mark(step.restart)}" +
            " end=${mark(step.end)} aEnd=${mark(step.aEnd)} lock=${mark(step.lock)}" +
            " impact=$impact blend=${mark(step.blend)} nextEntry=${mark(step.nextEntry)}" +
            " rs=${step.rsTimed}"
    }

    /** One `[CombatMarks]` line for [roll]. */
    @JvmStatic
    fun rollMarks(family: String, kind: String, roll: CombatTable.Roll): String {
        val clip = roll.clip
        val keepsFacing = roll.keepsFacing
        // A roll without a travel target prints a dash, by way of NaN.
        val travel = rollTravelTarget(roll)
        return "[CombatMarks] family=$family roll=$kind clip=$clip rate=${mark(roll.rate)}" +
            " hold=${mark(roll.hold)} takeoff=${mark(roll.takeoff)} landing=${mark(roll.landing)}" +
            " attackFrom=${mark(roll.attackFrom)} moveFrom=${mark(roll.moveFrom)}" +
            " recoverEnd=${mark(roll.recoverEnd)} end=${mark(roll.end)} keepsFacing=$keepsFacing" +
            " travel=${mark(travel ?: Double.NaN)}"
    }

    /**
     * A NaN mark prints as a dash; ROOT keeps the decimal point a dot in every locale, so logs
     * parse the same everywhere.
     */
    private fun mark(value: Double): String = if (value.isNaN()) "-" else "%.3f".format(Locale.ROOT, value)

    /** A parsed clip request. */
    class Request(val clip: String, val rate: Double, val loop: Boolean?, val root: Boolean, val player: String?)

    /** Parse `NAME [RATE] [loop|once] [root] [@player]` words. */
    @JvmStatic
    fun parseWords(words: List<String>): Request? {
        // An empty word list gives null, since there is no clip name.
        val clip = words.firstOrNull() ?: return null
        var rate = 1.0
        var loop: Boolean? = null
        var root = false
        var player: String? = null
        // One unknown word makes the whole request null, so the caller prints the usage line.
        for (word in words.drop(1)) when {
            // Underscores stand for spaces, so player names with spaces fit in one word.
            word.startsWith("@") -> player = word.substring(1).replace('_', ' ')
            word.equals("loop", true) -> loop = true
            word.equals("once", true) -> loop = false
            word.equals("root", true) -> root = true
            // Any number is taken as the rate, with no range check, so 0 or a negative value is
            // passed on to play as it stands.
            word.toDoubleOrNull() != null -> rate = word.toDouble()
            else -> return null
        }
        return Request(clip, rate, loop, root, player)
    }

    /** Parse a -Ddarkan.combat.clip spec (`NAME:RATE:loop:root:who=NAME`). */
    @JvmStatic
    fun parseSpec(spec: String): Request? {
        val parts = spec.split(':')
        val words = buildList {
            add(parts[0])
            // Only who= fields, in any case, become @ words; every other field goes through as a
            // word, so an empty field from a doubled colon is rejected by parseWords.
            for (part in parts.drop(1)) add(if (part.startsWith("who=", true)) "@" + part.substring(4) else part)
        }
        return parseWords(words)
    }

    /** Find a named player among the players on screen, null for yourself. */
    @JvmStatic
    fun find(name: String?): PlayerEntity? {
        // A null name means yourself, which may still be null before the player is loaded.
        if (name == null) return PlayerUpdate.MY_PLAYER
        // Entries in the player list may be null; names match ignoring case and the first match
        // wins.
        return PlayerUpdate.players.firstOrNull { it != null && it.displayName.equals(name, true) }
    }

    /** Play a request, returning the line to echo. */
    @JvmStatic
    fun play(request: Request): String {
        val clip = CombatClips.get(request.clip)
            ?: return "No combat clip '${request.clip}' (try 'combat clips')"
        val player = find(request.player)
            ?: return "No player ${request.player ?: "(you)"} in view"
        // Clearing the driver first keeps an in-flight custom driver from taking the action back
        // after the new clip starts.
        player.motion.action.driver = null
        // With neither loop nor once given, the clip's own looping setting is used.
        player.motion.action.play(clip, request.rate, request.loop ?: clip.loops, request.root)
        return "Playing $clip at ${request.rate}x on ${player.displayName}"
    }

    /**
     * Give your player a different weapon, client-side only. The
     * displayed model follows the appearance's item, and the stance
     * follows the item's cs2 param 644. Returns the line to echo,
     * like every other console handler.
     */
    @JvmStatic
    fun wield(item: Int, shield: Int): String {
        val player = PlayerUpdate.MY_PLAYER ?: return "Not in game"
        val appearance = player.playerAppearance ?: return "No appearance yet"
        val slots = appearance.appearance ?: return "No appearance yet"
        val objects = TypeLists.OBJ ?: return "Items not loaded"

        // The first wield remembers the player's own stance for wielding nothing.
        if (ownBas < 0) ownBas = player.renderEmote

        // Item ids carry ITEM_BIT so the appearance reads them as items rather than kits; 0 or a
        // negative id clears the slot.
        slots[WEAPON_SLOT] = if (item > 0) item or ITEM_BIT else 0
        slots[SHIELD_SLOT] = if (shield > 0) shield or ITEM_BIT else 0

        // Wielding nothing restores ownBas, which the lines above have always set by this point.
        val bas = if (item > 0) objects.list(item).getCs2Integer(BAS_PARAM, DEFAULT_BAS) else ownBas
        player.renderEmote = bas
        // Keep the appearance's stance in step with the player's.
        appearance.basId = bas
        // The hash is recomputed after both slots and basId change, so anything keyed on it sees
        // the new look.
        appearance.calculateAppearanceHash()

        val name = if (item > 0) objects.list(item).name else "nothing"
        System.err.println("[Combat] wield $item ($name) shield $shield bas $bas")
        return "Wielding $name (stance $bas)" +
            (if (shield > 0) " with ${objects.list(shield).name}" else "") +
            ", client-side only"
    }

    /**
     * Read once when the object loads, like TRACE.
     */
    private val TRACE_PLAYER: String? = System.getProperty("obnoria.combattrace.player")

    /** Log the current clip and pose signature of a traced player, when tracing is on. */
    @JvmStatic
    fun trace(player: PlayerEntity, motion: PlayerMotion, pose: Pose, base: AnimBase) {
        if (!TRACE) return
        val own = player === PlayerUpdate.MY_PLAYER
        // With no trace player named, only your own player is traced; once one is named, only that
        // player is traced, and that includes you only if the name is yours.
        if (!(own && TRACE_PLAYER == null || TRACE_PLAYER != null && TRACE_PLAYER.equals(player.displayName, true))) return
        val action = motion.action
        val clip = action.clip ?: return
        System.err.println(
            "[CombatTrace] ${if (own) "" else "who=${player.displayName} "}c=${Client.cycles} clip=${clip.name}" +
                " t=${"%.4f".format(action.time)} rate=${"%.2f".format(action.rate)}" +
                " w=${"%.2f".format(action.weight)} sig=${signature(pose, base)}"
        )
    }

    /**
     * A hash of the present transform groups' rounded x, y and z values
     * (rotations masked to 14 bits), over at most 256 groups.
     */
    @JvmStatic
    fun signature(pose: Pose, base: AnimBase): String {
        val types = base.transformationType
        var hash = 1125899906842597L
        // Groups past 256 or past the base's count are skipped, and groups not present add
        // nothing, so two poses differing only there hash the same.
        for (group in 0 until minOf(base.numTransformation, 256)) if (pose.present[group]) {
            // Type 2 groups are rotations; masking the rounded value to 14 bits makes angles that
            // differ by a whole turn of 16384 hash the same, and negative angles wrap into
            // 0..16383.
            val rotation = types[group] == 2
            for (value in floatArrayOf(pose.x[group], pose.y[group], pose.z[group])) {
                val rounded = Math.round(value)
                // Mixing in the group index keeps equal values in different groups from cancelling
                // out; for example a single present group 0 at 0,0,0 only folds the index and zero
                // three times.
                hash = 31 * hash + group
                hash = 31 * hash + (if (rotation) rounded and 0x3FFF else rounded)
            }
        }
        return java.lang.Long.toHexString(hash)
    }

    /** Play -Ddarkan.combat.clip on the chosen player once it is loaded. */
    @JvmStatic
    fun autoPlay(player: PlayerEntity, motion: PlayerMotion) {
        val spec = AUTO_CLIP ?: return
        if (autoPlayed) return
        val wanted = if (AUTO_PLAYER == null) PlayerUpdate.MY_PLAYER else find(AUTO_PLAYER)
        // Called for every player, so any player other than the wanted one returns here without
        // touching the delay count; while the wanted player is not in view, find gives null and
        // nothing counts.
        if (player !== wanted) return
        // Wait a number of cycles after the player first shows up before playing.
        if (++autoReadyCycles < AUTO_DELAY_CYCLES) return
        // Set before the spec is parsed, so a bad spec or unknown clip is reported once and never
        // retried.
        autoPlayed = true
        val request = parseSpec(spec)
        val clip = request?.let { CombatClips.get(it.clip) }
        if (request == null || clip == null) {
            System.err.println("[Combat] -Ddarkan.combat.clip=$spec: no such clip")
            return
        }
        motion.action.play(clip, request.rate, request.loop ?: clip.loops, request.root)
        System.err.println("[Combat] auto-play $clip at ${request.rate}x on ${player.displayName}")
    }

}

// Describes what a neutral roll does for [family]: roll forward, move back, backflip
// with its own or the shared roll, or step back.
internal fun rAlone(family: CombatTable.Family?): String {
    val own: CombatTable.Roll? = family?.let { ownBackRoll(it) }
    return when {
        // The forward roll is checked first, so no family lookup is made when neutral rolls do not
        // go back.
        !neutralRollsBack() -> "rolls forward"
        family == null -> "moves back"
        own != null -> "backflips (${own.clip})"
        // A family's own back roll wins over the back step; the shared backflip is the last
        // fallback and may have no clip.
        backStepsOn() -> "steps back (${backStep(family).clip})"
        else -> {
            val roll = sharedBackflip()
            val clip = roll?.clip ?: "-"
            "backflips (shared $clip)"
        }
    }
}
