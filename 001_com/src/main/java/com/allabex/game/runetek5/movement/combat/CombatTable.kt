/*
 * Loads and answers queries about the free-combat animation table, built from a versioned JSON
 * file of weapon families and a text file of weapon rows. The public lookups all go through
 * loaded(), which parses both files once, caches the resulting Table and, after a failure, keeps
 * returning null until reload() clears the cache. parse() turns JSON into immutable Step, Roll,
 * Stance, Family and routing objects, filling defaults and rejecting required values that are
 * missing. Steps marked with a sequence carry placeholder timings that Step.withLength fills in
 * once the clip length is known. Dragonwilds routing and jumps are consulted only while
 * WeaponFamily.dragonwilds() reports that mode on.
 */
package com.allabex.game.runetek5.movement.combat

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The free-combat table: attack chains, rolls, stances and weapon bindings, loaded from
 * `families.json` and `weapons.txt`.
 */
object CombatTable {
    /** The version families.json carries; a mismatch is refused. */
    const val VERSION = 2

    // Timing fractions and offsets for steps re-timed on a measured clip by [Step.withLength].
    const val RS_ROLL_FROM_MAX = 0.35

    /**
     * LOCK_BEFORE, LATE_AFTER_BRANCH and RESTART_AFTER are offsets in seconds that step() also
     * uses as defaults for JSON-timed steps, not only withLength.
     */
    const val LOCK_BEFORE = 0.05
    const val LATE_AFTER_BRANCH = 0.15
    const val RESTART_AFTER = 0.25
    const val RS_ACTIVE_END = 0.55
    const val RS_BLEND = 0.1

    /**
     * The RS_ACTIVE_ and RS_IMPACT values are fractions of the clip length, while RS_BRANCH_AFTER
     * is added in seconds after the active window ends.
     */
    const val RS_ACTIVE_START = 0.35
    const val RS_IMPACT = 0.45
    const val RS_BRANCH_AFTER = 0.05

    // default blend between ordinary chain steps
    const val LINK_BLEND = 0.08

    /**
     * One attack in a chain: its clip or sequence and its timing marks in seconds. JSON-timed
     * steps get their marks in step(); steps with rsTimed set hold zero and NaN placeholders until
     * withLength replaces them. A NaN branch means the step cannot branch onward (the last step),
     * and a NaN restart means there is no restart mark. NaN in maxTravel, warpMin or minRestart
     * stands for an absent limit.
     */
    class Step(
        @JvmField val clip: String?,

        @JvmField val sequence: Int,

        @JvmField val rsTimed: Boolean,
        @JvmField val aStart: Double,
        @JvmField val aEnd: Double,

        @JvmField val impacts: DoubleArray,

        @JvmField val lock: Double,
        @JvmField val branch: Double,
        @JvmField val late: Double,
        @JvmField val rollFrom: Double,
        @JvmField val recover: Double,
        @JvmField val restart: Double,
        @JvmField val end: Double,

        @JvmField val blend: Double,
        @JvmField val restartBlend: Double,
        @JvmField val nextEntry: Double,

        @JvmField val maxTravel: Double = Double.NaN,

        @JvmField val warpMin: Double = Double.NaN,

        @JvmField val minRestart: Double = Double.NaN,

        @JvmField val windup: Windup? = null) {
        /** The same step re-timed for a clip lasting [seconds]. */
        fun withLength(seconds: Double, last: Boolean): Step {
            // For a 2.0 s clip: actionStart 0.7, actionEnd 1.1, branch 1.15, late 1.30, impact
            // 0.9, lock 0.65, rollFrom capped at 0.35, and, if this is the last step, restart
            // min(1.35, 2.0) = 1.35. minRestart and windup are not passed, so the new step takes
            // their defaults.
            val actionStart = seconds * RS_ACTIVE_START
            val actionEnd = seconds * RS_ACTIVE_END
            val branch = actionEnd + RS_BRANCH_AFTER
            val late = branch + LATE_AFTER_BRANCH
            return Step(clip,
                    sequence,
                    rsTimed,
                    actionStart,
                    aEnd = actionEnd,
                    doubleArrayOf(seconds * RS_IMPACT),
                    lock = actionStart - LOCK_BEFORE,
                    branch = if (last) Double.NaN else branch,
                    late = late,
                    rollFrom = Math.min(actionEnd, RS_ROLL_FROM_MAX),
                    recover = late,
                    restart = if (last) min(actionEnd + RESTART_AFTER, seconds) else Double.NaN,
                    end = seconds,
                    blend = RS_BLEND,
                    restartBlend = RS_BLEND,
                    nextEntry = 0.0,
                    maxTravel = this.maxTravel,
                    warpMin = this.warpMin)
        }

        /**
         * Sequence-only steps have no clip name, so they print by sequence number.
         */
        override fun toString(): String = clip ?: "seq $sequence"
    }

    /** The windup timing of a hit clip: skip, release, the strike mark and where to rejoin. */
    class Windup(
        @JvmField val skip: Double,

        @JvmField val release: Double,

        @JvmField val mark: Double,

        @JvmField val rejoin: Double)

    /** A roll clip with its timings. */
    class Roll(
        @JvmField val clip: String,
        @JvmField val rate: Double,
        @JvmField val blend: Double,
        @JvmField val hold: Double,

        @JvmField val takeoff: Double,
        @JvmField val landing: Double,
        @JvmField val iFrom: Double,
        @JvmField val iTo: Double,
        @JvmField val attackFrom: Double,
        @JvmField val moveFrom: Double,

        @JvmField val recoverEnd: Double,
        @JvmField val end: Double,
        @JvmField val keepsFacing: Boolean,

        @JvmField val grip: String? = null,
        @JvmField val gripClasses: IntArray = IntArray(0),

        @JvmField val travel: Double = Double.NaN,

        @JvmField val shieldless: Boolean = false,

        @JvmField val step: Boolean = false)

    /** The roll and arm settings used when no shield is held. */
    class NoShield(
        @JvmField val roll: Roll,
        @JvmField val armWeight: Double,
        @JvmField val armFromStand: IntArray,
        @JvmField val armToRest: IntArray)

    /** An enter or exit stance clip. */
    class Stance(
        @JvmField val clip: String,
        @JvmField val rate: Double,
        @JvmField val branch: Double,
        @JvmField val blend: Double)

    /**
     * A weapon family: its idle, its attack chains, its rolls and stances, and the settings that
     * go with them. Only chain, roll and the scalars are always present; the other blocks are null
     * or empty when the JSON leaves them out. The raw JSON object is kept so keys that are not
     * parsed here stay readable.
     */
    class Family(
        @JvmField val id: String,
        @JvmField val mapping: String,
        @JvmField val idle: String?,
        @JvmField val idleBlendIn: Double,
        @JvmField val idleBlendOut: Double,
        @JvmField val rateBase: Double,

        @JvmField val chain: List<Step>,
        @JvmField val fromWeapon: Boolean,

        @JvmField val roll: Roll,
        @JvmField val rollNeutral: Roll?,
        @JvmField val rollBack: Roll?,

        @JvmField val enter: Stance?,
        @JvmField val exit: Stance?,

        @JvmField val starts: Map<String, String>,
        @JvmField val stops: Map<String, String>,

        @JvmField val rollShield: Roll? = null,
        @JvmField val noShield: NoShield? = null,
        @JvmField val castChain: List<Step> = emptyList(),
        @JvmField val lungeOpener: Lunge? = null,
        // the raw family object
        @JvmField val raw: JsonObject? = null,
        @JvmField val repeatFrom: Int = 0,
        @JvmField val rollLeft: Roll? = null,
        @JvmField val rollRight: Roll? = null,
        @JvmField val sprintAttack: SprintAttack? = null,
        @JvmField val castChainByElement: Map<String, List<Step>> = emptyMap(),
        @JvmField val castIdle: String? = null,
        // clip -> "bas:<n>" or "class:<n>" -> track; [gripTrack] tries the bas key first
        @JvmField val gripTracks: Map<String, Map<String, String>> = emptyMap(),
        @JvmField val rollBackShield: Roll? = null,
        @JvmField val plantsRsSteps: Boolean = false) {
        // An undeclared combination returns null.
        fun gripTrack(clip: String, bas: Int, weaponClass: Int): String? {
            // Example: for bas 12 and weapon class 3 the lookup tries "bas:12" first, then
            // "class:3"; a clip with no gripTracks entry returns null before either key is tried.
            val byClass = this.gripTracks[clip] ?: return null
            return byClass["bas:$bas"] ?: byClass["class:$weaponClass"]
        }
    }

    /** An attack made while moving: its step, excluded items and minimum speed. */
    class SprintAttack(
        @JvmField val step: Step,

        @JvmField val exclude: Set<Int>,
        @JvmField val noShield: Boolean,
        @JvmField val minSpeed: Double)

    /**
     * Dragonwilds weapon-form routing: by item (with or without a shield) or by classic family to a
     * families.json key, plus its own jumps.
     */
    class Dragonwilds(
        @JvmField val families: Map<String, String>,
        @JvmField val byId: Map<Int, String>,
        @JvmField val byIdNoShield: Map<Int, String>,
        @JvmField val keepClassic: Set<Int>,

        @JvmField val jumps: Map<String, GaitJump> = emptyMap(),

        @JvmField val jumpArms: Map<String, String> = emptyMap(),

        @JvmField val byIdShield: Map<Int, String> = emptyMap())

    /** A lunge opener: its steps and the chain index it joins at. */
    class Lunge(
        @JvmField val ship: Boolean,

        @JvmField val joinsChainAt: Int,
        @JvmField val entryBlend: Double,

        @JvmField val steps: List<Step>)

    /** A jump for one gait: left and right clips, their timings and exit phases. */
    class GaitJump(
        @JvmField val left: String,
        @JvmField val right: String,
        @JvmField val takeoff: Double,
        @JvmField val landing: Double,
        @JvmField val end: Double,
        @JvmField val exitLeft: Double,
        @JvmField val exitRight: Double)

    /** A `weapons.txt` row: item, attack delay and sequences. */
    class Weapon(@JvmField val item: Int, @JvmField val attackDelay: Int, @JvmField val sequences: IntArray)

    /**
     * The parsed result of both files. families keeps the order of the JSON object, weapons comes
     * from weapons.txt, and the maps keyed by Int come from JSON object keys converted with toInt.
     */
    class Table(
        @JvmField val families: Map<String, Family>,
        @JvmField val weapons: Map<Int, Weapon>,
        @JvmField val shared: Map<String, String>,
        @JvmField val jumps: Map<String, GaitJump> = emptyMap(),
        @JvmField val jumpArms: Map<String, String> = emptyMap(),
        @JvmField val classById: Map<Int, Int> = emptyMap(),
        @JvmField val familyById: Map<Int, String> = emptyMap(),
        @JvmField val unarmedStand: Set<Int> = emptySet(),
        @JvmField val attackDelayById: Map<Int, Int> = emptyMap(),
        @JvmField val dragonwilds: Dragonwilds? = null,
        // per hit clip windup; the first family declaring a clip wins
        @JvmField val windups: Map<String, Windup> = emptyMap())

    /**
     * Each lookup below triggers the lazy load on first use and returns null (or an empty or false
     * result) while the table could not be loaded.
     */
    fun family(id: String): Family? = loaded()?.families?.get(id)

    fun weapon(item: Int): Weapon? = loaded()?.weapons?.get(item)

    fun shared(key: String): String? = loaded()?.shared?.get(key)

    // Dragonwilds jumps take precedence while that mode is on
    fun gaitJump(kind: String): GaitJump? {
        val table = loaded() ?: return null
        val wilds = table.dragonwilds
        // A kind is taken from Dragonwilds only when its jumps map declares it, so undeclared
        // kinds still fall back to the classic jumps.
        if (WeaponFamily.dragonwilds() && wilds != null && wilds.jumps[kind] != null) return wilds.jumps[kind]
        return table.jumps[kind]
    }

    fun jumpArms(family: String): String? {
        val table = loaded() ?: return null
        val wilds = table.dragonwilds
        // Unlike gaitJump, this switches over as a whole: once the Dragonwilds block has any jumps
        // at all, a family missing from its jumpArms returns null and does not fall back to the
        // classic map.
        val live = if (wilds != null && WeaponFamily.dragonwilds() && wilds.jumps.isNotEmpty()) wilds else null
        return if (live != null) live.jumpArms[family] else table.jumpArms[family]
    }

    fun weaponClass(item: Int): Int? = loaded()?.classById?.get(item)

    fun familyFor(item: Int): String? = loaded()?.familyById?.get(item)

    /**
     * The Dragonwilds family for [item], or null to keep its classic mapping. Items in
     * `keepClassic` stay classic; otherwise the item's own row wins, then the shield or no-shield
     * row for the current [shield] state, then the row for the [classic] family. A routed family
     * missing from the table also returns null.
     */
    fun dragonwildsFamily(item: Int, shield: Boolean, classic: String): String? {
        // The static overload takes a Table directly, so parse() output can be routed without
        // going through the cached load.
        val table = loaded() ?: return null
        return dragonwildsFamily(table, item, shield, classic)
    }

    @JvmStatic
    fun dragonwildsFamily(table: Table, item: Int, shield: Boolean, classic: String): String? {
        val wilds = table.dragonwilds ?: return null
        if (item in wilds.keepClassic) return null
        // Example with shield held: byId[item] wins if present; otherwise byIdShield[item]; the
        // no-shield row is only tried when shield is false; the classic family row comes last. The
        // elvis chain stops at the first non-null row.
        val form = wilds.byId[item]
                ?: (if (shield) wilds.byIdShield[item] else null) ?: (if (!shield) wilds.byIdNoShield[item] else null) ?: wilds.families[classic] ?: return null
        // The routed name must exist in families, so a row naming an unknown family yields null
        // instead of a dangling key.
        return form.takeIf { it in table.families }
    }

    fun windup(clip: String): Windup? = loaded()?.windups?.get(clip)

    fun unarmedStand(item: Int): Boolean = item in (loaded()?.unarmedStand ?: emptySet())

    // a non-positive delay counts as none
    fun attackDelay(item: Int): Int? {
        // Example: a weapons.txt row with delay 0 and an attackDelayById entry of 4 gives 4. If
        // both are missing or non-positive the result is null.
        val table = loaded() ?: return null
        return table.weapons[item]?.attackDelay?.takeIf { it > 0 }
            ?: table.attackDelayById[item]?.takeIf { it > 0 }
    }

    /** Families in file order. */
    val families: Collection<Family> get() = loaded()?.families?.values ?: emptyList()

    // A failed load is logged once and not retried until [reload].
    // obnoria.combat.table, a directory, replaces the bundled files.
    private val OVERRIDE: String? = System.getProperty("obnoria.combat.table")

    @Volatile private var table: Table? = null
    /**
     * Set once a load throws; it stops loaded() from re-reading the files on every call.
     */
    @Volatile private var failed = false
    /**
     * Returns the new family count, or -1 when the fresh load fails. Clearing both fields first
     * forces loaded() to read the files again.
     */
    @Synchronized
    fun reload(): Int {
        table = null
        failed = false
        return loaded()?.families?.size ?: -1
    }

    @Synchronized
    private fun loaded(): Table? {
        // Fast path: once cached, the table is returned without touching the files again.
        table?.let {
            return it
        }
        if (failed) return null
        try {
            // Any exception here, from a missing resource to a failed require in parse, lands in
            // the catch below and sets failed, so one bad file disables the whole table.
            val families = read(FAMILIES)
            val weapons = read(WEAPONS)
            return parse(families, weapons).also {
                table = it
                System.err.println("[Combat] free-combat table: ${it.families.size} families, ${it.weapons.size} weapons")
            }
        } catch (e: Exception) {
            failed = true
            System.err.println("[Combat] could not load the free-combat table: $e")
            return null
        }
    }

    private fun read(resource: String): String {
        val override = OVERRIDE
        // With the override directory set, only the file name after the last '/' is used, so the
        // files are read as families.json and weapons.txt directly inside that directory.
        if (override != null) return File(override, resource.substringAfterLast('/')).readText()

        // A missing bundled resource throws IllegalStateException through error(), which loaded()
        // catches like any other failure.
        return CombatTable::class.java.getResourceAsStream(resource)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: error("no $resource in the client")
    }

    /** Parses and validates both files. */
    @JvmStatic
    fun parse(familiesJson: String, weaponsText: String): Table {
        // A root that is not a JSON object fails the cast, and the whole load fails with it.
        val root = Json.parseToJsonElement(familiesJson) as JsonObject
        val version = int(root, "version")
        // int() returns null for a missing or non-integer version, which also fails this check.
        require(version == VERSION) { "families.json version ${root["version"]}, expected $VERSION" }

        // obj() throws when "families" is absent. Each family is parsed eagerly, so an error in a
        // required block of any one family fails the whole table; associate keeps the JSON order
        // that the families property exposes.
        val families = obj(root, "families").entries.associate { (id, v) -> id to family(id, v as JsonObject) }
        // Every shared value must be a JSON primitive; an object or array there fails the cast and
        // the load.
        val shared = (root["shared"] as? JsonObject)?.mapValues { (it.value as JsonPrimitive).content } ?: emptyMap()

        val weapons = HashMap<Int, Weapon>()
        // Each non-blank, non-comment line has three whitespace-separated fields: item, delay and
        // comma-separated sequences, e.g. "1277 4 390,386" gives item 1277, delay 4 and sequences
        // [390, 386]. A repeated item keeps the later line, and a non-numeric field throws
        // NumberFormatException.
        for (raw in weaponsText.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"))
            require(parts.size == 3) { "weapons.txt: bad line '$line'" }
            val item = parts[0].toInt()
            val delay = parts[1].toInt()
            val seqs = parts[2].split(',').map { it.toInt() }.toIntArray()
            weapons[item] = Weapon(item, delay, seqs)
        }
        val dragonwildsJson = root["dragonwilds"] as? JsonObject
        val dragonwilds = dragonwildsJson?.let { o ->
            Dragonwilds(
                    families = strings(o, "families"),
                    byId = strings(o, "byId")
                        .mapKeys { it.key.toInt() },
                    byIdNoShield = strings(o, "byIdNoShield")
                        .mapKeys { it.key.toInt() },
                    keepClassic = ints(o, "keepClassic")
                        .toSet(),
                    jumps = gaitJumps(o["jumps"] as? JsonObject),
                    jumpArms = strings(o, "jumpArms"),
                    byIdShield = strings(o, "byIdShield").mapKeys { it.key.toInt() })
        }
        // Gathers each step's windup under its clip name so windup(clip) can answer without
        // knowing the family. Within one family, chain steps are checked before castChain, then
        // the per-element cast chains.
        val windups = HashMap<String, Windup>()
        for (family in families.values) {
            for (step in family.chain + family.castChain + family.castChainByElement.values.flatten()) {
                val w = step.windup ?: continue
                val clip = step.clip ?: continue
                windups.putIfAbsent(clip, w) // keep the first
            }
        }
        return Table(families,
                weapons,
                shared,
                gaitJumps(root["jumps"] as? JsonObject),
                strings(root, "jumpArms"),
                (root["classById"] as? JsonObject)?.let { o -> o.entries.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.intOrNull?.let { k.toInt() to it } }.toMap() } ?: emptyMap(),
                strings(root, "familyById").mapKeys { it.key.toInt() },
                ints(root, "unarmedStand").toSet(),
                (root["attackDelayById"] as? JsonObject)?.let { o -> o.entries.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.intOrNull?.let { k.toInt() to it } }.toMap() } ?: emptyMap(),
                dragonwilds,
                windups)
    }

    /**
     * Every jump entry must be an object with string L and R clips and an exitPhase object;
     * anything else throws and fails the load, while missing timings default to 0.0.
     */
    private fun gaitJumps(o: JsonObject?): Map<String, GaitJump> {
        if (o == null) return emptyMap()
        return o.mapValues { (_, v) ->
            val j = v as JsonObject
            val exit = j["exitPhase"] as JsonObject
            GaitJump(left = str(j, "L")!!,
                    right = str(j, "R")!!,
                    takeoff = num(j, "takeoff", 0.0),
                    landing = num(j, "landing", 0.0),
                    end = num(j, "end", 0.0),
                    exitLeft = num(exit, "L", 0.0),
                    exitRight = num(exit, "R", 0.0))
        }
    }

    private fun family(id: String, o: JsonObject): Family {
        // arr() returns an empty array when "chain" is absent, so a family may have no chain
        // steps. The index check below marks only the final step as last.
        val chain = arr(o, "chain")
        return Family(id = id,
                mapping = str(o, "mapping") ?: id,
                idle = str(o, "idle"),
                idleBlendIn = num(o, "idleBlendIn", 0.25),
                idleBlendOut = num(o, "idleBlendOut", 0.5),
                rateBase = num(o, "rateBase", 1.0),
                chain = chain.mapIndexed { i, s -> step(s as JsonObject, i == chain.size - 1) },
                fromWeapon = bool(o, "fromWeapon"),
                roll = roll(o["roll"] as JsonObject),
                rollNeutral = (o["rollNeutral"] as? JsonObject)?.let(::roll),
                rollBack = (o["rollBack"] as? JsonObject)?.let(::roll),
                enter = (o["enter"] as? JsonObject)?.let(::stance),
                exit = (o["exit"] as? JsonObject)?.let(::stance),
                starts = strings(o, "starts"),
                stops = strings(o, "stops"),
                rollShield = (o["rollShield"] as? JsonObject)?.let(::roll),
                noShield = (o["noShield"] as? JsonObject)?.let {
                    NoShield(roll(it["roll"] as JsonObject),
                            num(it, "armWeight", 0.5),
                            ints(it, "armFromStand"),
                            ints(it, "armToRest"))
                },
                castChain = optional(id, "castChain") { steps(arr(o, "castChain")) } ?: emptyList(),
                lungeOpener = (o["lungeOpener"] as? JsonObject)?.let { lunge ->
                    optional(id, "lungeOpener") {
                        Lunge(bool(lunge, "ship"),
                                int(lunge, "joinsChainAt") ?: -1,
                                num(lunge, "entryBlend", 0.15),
                                steps(arr(lunge, "steps")))
                    }
                },
                raw = o,
                repeatFrom = int(o, "repeatFrom") ?: 0,
                rollLeft = (o["rollLeft"] as? JsonObject)?.let(::roll),
                rollRight = (o["rollRight"] as? JsonObject)?.let(::roll),
                sprintAttack = (o["sprintAttack"] as? JsonObject)?.let {
                    // The sprint step is parsed as a last step, so it needs no branch and gets a
                    // restart mark instead.
                    SprintAttack(step(it["step"] as JsonObject, true),
                            ints(it, "exclude").toSet(),
                            bool(it, "noShield"),
                            num(it, "minSpeed", 1600.0))
                },
                castChainByElement = (o["castChainByElement"] as? JsonObject)?.let { o ->
                    optional(id, "castChainByElement") {
                        o.mapValues { (_, v) -> steps(v as JsonArray) }
                    }
                } ?: emptyMap(),
                castIdle = str(o, "castIdle"),
                gripTracks = (o["gripTracks"] as? JsonObject)?.mapValues { (_, v) ->
                    (v as JsonObject).mapValues { (_, sid) -> (sid as JsonPrimitive).content }
                } ?: emptyMap(),
                rollBackShield = (o["rollBackShield"] as? JsonObject)?.let(::roll),
                plantsRsSteps = bool(o, "plantsRsSteps"))
    }

    // A malformed optional block is logged and dropped instead of failing the whole table.
    private fun <T> optional(family: String, key: String, read: () -> T?): T? =
            try {
                read()
            } catch (error: Exception) {
                // The family id and key are printed so the dropped block can be found in the JSON.
                System.err.println("[Combat] free-combat table: $family $key dropped: $error")
                null
            }

    /**
     * Shares the last-step rule with family's chain: only the final element may omit branch.
     */
    private fun steps(array: JsonArray): List<Step> = array.mapIndexed { i, s -> step(s as JsonObject, i == array.size - 1) }

    private fun step(o: JsonObject, last: Boolean): Step {
        val clip = str(o, "clip")
        // A seq that is not an integer counts as absent (-1).
        val sequence = o["seq"]?.let { (it as JsonPrimitive).intOrNull } ?: -1
        val rsTimed = sequence >= 0 || bool(o, "rsStep")
        if (rsTimed) {
            // Placeholder timings: every mark is 0.0 or NaN until withLength re-times the step on
            // the measured clip; the clip name, if given, is kept.
            return Step(clip, sequence, true, 0.0, 0.0, DoubleArray(0), 0.0, Double.NaN, 0.0, 0.0, 0.0, Double.NaN, 0.0, RS_BLEND, RS_BLEND, 0.0)
        }
        require(clip != null) { "a chain step with neither clip nor seq" }
        val aStart = num(o, "aStart", Double.NaN)
        val aEnd = num(o, "aEnd", Double.NaN)
        val end = num(o, "end", Double.NaN)
        require(!aStart.isNaN() && !aEnd.isNaN() && !end.isNaN()) { "$clip: no aStart/aEnd/end" }
        // Without an impact array the strike sits mid-window, e.g. aStart 0.3 and aEnd 0.5 give
        // [0.4]. Non-numeric entries become 0.0.
        val impacts = (o["impact"] as? JsonArray)?.map { (it as JsonPrimitive).doubleOrNull ?: 0.0 }?.toDoubleArray() ?: doubleArrayOf((aStart + aEnd) / 2)
        // the last step has no branch; its missing restart falls back to the raw branch
        val rawBranch = num(o, "branch", Double.NaN)
        val restart = num(o, "restart", Double.NaN)
        val branch = if (last) Double.NaN else rawBranch
        // For a last step with no restart and no branch, e.g. aEnd 0.6 and end 0.8, restart is
        // min(0.85, 0.8) = 0.8. A non-last step keeps its restart as given, possibly NaN.
        val restartAt = if (last && restart.isNaN()) (if (!rawBranch.isNaN()) rawBranch else min(aEnd + RESTART_AFTER, end)) else restart
        require(last || !branch.isNaN()) { "$clip: no branch" }

        // Default late: 0.15 s after branch, or the restart mark when the step has no branch.
        val late = num(o, "late", if (branch.isNaN()) restartAt else branch + LATE_AFTER_BRANCH)
        val blend = num(o, "blend", LINK_BLEND)
        val windupJson = o["windup"] as? JsonObject
        val windup =
                windupJson?.let {
                    // The strike mark is the first impact time.
                    val strike = impacts.first()

                    // rejoin at the earliest later timing point, or at the end
                    val rejoin = listOf(branch, restartAt, late, end).filter { !it.isNaN() && it > strike }.minOrNull() ?: end
                    // A windup block without a positive release is discarded, so the step has no
                    // windup.
                    Windup(num(it, "skip", 0.0), num(it, "release", Double.NaN), strike, rejoin).takeIf { !it.release.isNaN() && it.release > 0 }
                }
        // Defaults: lock 0.05 s before aStart, rollFrom at aEnd, recover at late, and restartBlend
        // equal to blend.
        return Step(clip, -1, false, aStart, aEnd, impacts, num(o, "lock", aStart - LOCK_BEFORE), branch, late, num(o, "rollFrom", aEnd), num(o, "recover", late), restartAt, end, blend, num(o, "restartBlend", blend), num(o, "nextEntry", 0.0), num(o, "maxTravel", Double.NaN), num(o, "warpMin", Double.NaN), num(o, "minRestart", Double.NaN), windup)
    }

    private fun roll(o: JsonObject): Roll {
        // clip and landing are the only required roll keys; their absence throws and fails the
        // load unless the roll sits inside an optional() block.
        val clip = str(o, "clip") ?: throw IllegalArgumentException("a roll with no clip")
        val landing = num(o, "landing", Double.NaN)
        val takeoff = num(o, "takeoff", 0.0)
        require(!landing.isNaN()) { "$clip: no landing" }
        val iFrames = o["iFrames"] as? JsonArray
        val recoverEnd = num(o, "recoverEnd", Double.NaN)
        // end and recoverEnd default to each other, so one of them fills both; with neither
        // present both stay NaN.
        val endAt = num(o, "end", if (recoverEnd.isNaN()) Double.NaN else recoverEnd)
        return Roll(clip = clip,
                rate = num(o, "rate", 1.25),
                blend = num(o, "blend", 0.15),
                hold = num(o, "hold", 0.0),
                takeoff = takeoff,
                landing = landing,
                iFrom = (iFrames?.getOrNull(0) as? JsonPrimitive)?.doubleOrNull ?: takeoff,
                iTo = (iFrames?.getOrNull(1) as? JsonPrimitive)?.doubleOrNull ?: landing,
                attackFrom = num(o, "attackFrom", landing + 0.10),
                moveFrom = num(o, "moveFrom", landing + 0.25),
                recoverEnd = if (recoverEnd.isNaN()) endAt else recoverEnd,
                end = endAt,
                keepsFacing = bool(o, "keepsFacing"),
                grip = str(o, "grip"),
                gripClasses = ints(o, "gripClasses"),
                travel = num(o, "travel", Double.NaN),
                shieldless = bool(o, "shieldless"))
    }

    private fun stance(o: JsonObject): Stance {
        val clip = str(o, "clip") ?: throw IllegalArgumentException("a stance with no clip")
        // A missing branch stays NaN.
        return Stance(clip, num(o, "rate", 1.0), num(o, "branch", Double.NaN), num(o, "blend", 0.20))
    }

    // obj throws when the key is missing; the other accessors fall back
    private fun obj(o: JsonObject, key: String): JsonObject = o[key] as? JsonObject ?: throw IllegalArgumentException("no '$key'")

    /**
     * A missing or non-array key reads as an empty array instead of throwing.
     */
    private fun arr(o: JsonObject, key: String): JsonArray = (o[key] as? JsonArray) ?: JsonArray(emptyList())

    /**
     * Number and boolean primitives are not treated as strings and give null.
     */
    private fun str(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Returns null for missing keys and for values that are not integers.
     */
    private fun int(o: JsonObject, key: String): Int? = (o[key] as? JsonPrimitive)?.intOrNull

    /**
     * Anything other than a JSON boolean reads as false.
     */
    private fun bool(o: JsonObject, key: String): Boolean = (o[key] as? JsonPrimitive)?.booleanOrNull ?: false

    /**
     * Missing keys, JSON null and non-numeric values all return the default d.
     */
    private fun num(o: JsonObject, key: String, d: Double): Double {
        val v = o[key] ?: return d
        if (v is JsonNull) return d
        return (v as? JsonPrimitive)?.doubleOrNull ?: d
    }

    /**
     * Entries that are not integers are dropped, so the array may be shorter than the JSON array.
     */
    private fun ints(o: JsonObject, key: String): IntArray = (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.toIntArray() ?: IntArray(0)

    /**
     * Entries whose value is not a string are dropped instead of failing.
     */
    private fun strings(o: JsonObject, key: String): Map<String, String> = (o[key] as? JsonObject)?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it } }?.toMap() ?: emptyMap()

    /** A NaN [b] is no bound, so [a] is returned. */
    private fun min(a: Double, b: Double): Double = if (b.isNaN()) a else Math.min(a, b)

    /**
     * Resource paths inside the client jar; when the override directory is set, read() uses only
     * their file names.
     */
    const val FAMILIES = "/motion/combat/families.json"

    const val WEAPONS = "/motion/combat/weapons.txt"
}
