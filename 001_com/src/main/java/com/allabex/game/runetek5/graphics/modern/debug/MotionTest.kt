package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.graphics.modern.debug.MotionTest.Step
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import java.io.File
import com.obnoria.bot.Bot
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import java.awt.event.KeyEvent
import java.io.IOException
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import kotlin.math.roundToInt
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.CombatDebug
import java.awt.event.MouseEvent
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.graphics.modern.grass.Foliage
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.movement.collision.BandRasterizer
import com.allabex.game.runetek5.movement.collision.GroundHeight
import com.allabex.game.runetek5.movement.collision.LocFootprints
import com.allabex.game.runetek5.movement.collision.ModelSampler
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.ground.Ground
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders
import java.awt.event.InputEvent
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import kotlin.math.max

/**
 * A single object holds all step state in plain vars, so the whole process shares one script run.
 */
object MotionTest {

    /** Pre-roll before anything is sent. */
    private const val START_DELAY_NANOS = 20_000_000_000L
    /**
     * A Double, so whole nanos divide into fractional seconds, e.g. 1_500_000_000 / this = 1.5.
     */
    private const val NANOS_PER_SECOND = 1_000_000_000.0

    /** Gap left between releasing one mouse button and pressing the next. */
    private const val LMB_DELAY_NANOS = 100_000_000L
    /** One full drag = this many frames, spread across the whole drag duration. */
    private const val DRAG_FRAMES = 10
    /**
     * Ten frames at this step span 500 ms, e.g. 10 × 50_000_000 = 500_000_000 ns.
     */
    private const val DRAG_STEP_NANOS = 50_000_000L
    /** Dwell after pressing, before the first drag frame. */
    private const val DRAG_HOLD_NANOS = 150_000_000L
    /** Gap between a canvas click and picking the menu row. */
    private const val MENU_PICK_NANOS = 350_000_000L
    /** How long an action key stays held. */
    private const val KEY_HOLD_NANOS = 150_000_000L

    // ── look ──────────────────────────────────────────────────────────────
    /** Yaw units per full turn. */
    private const val YAW_UNITS = 16384
    /**
     * With YAW_UNITS one degree is about 45.5 yaw units, e.g. 90 degrees = 16384 / 4 = 4096.
     */
    private const val DEGREES_PER_TURN = 360.0

    // ── keys ──────────────────────────────────────────────────────────────
    private const val JUMP_KEY = "JUMP"
    private const val ATTACK_KEY = "ATTACK"
    private const val ROLL_KEY = "ROLL"
    /** Action keys a step may tap. */
    private val ACTION_KEYS = setOf(JUMP_KEY, ATTACK_KEY, ROLL_KEY)
    /** Key spec that holds no keys. */
    private const val NO_KEYS = "-"

    // ── navigation ────────────────────────────────────────────────────────
    /** Scene units per tile. */
    private const val TILE_UNITS = 512.0
    internal val MOVE_KEYS = setOf("W", "A", "S", "D")
    /** Within this distance of the goal, no keys are pressed. */
    private const val STILL_UNITS = 128.0
    /** Grid cells per tile and per character. */
    private const val CELLS_PER_TILE = 64
    /**
     * One tile spans 64 / 2 = 32 characters.
     */
    private const val CELLS_PER_CHAR = 2
    /** Reach of a click, in tiles. */
    private const val CLICK_REACH = 8
    /** First NPC interaction op number. */
    private const val NPC_OP_FIRST = 9
    /** Profile reach: three tiles, in scene units. */
    private const val PROFILE_REACH = TILE_UNITS * 3

    /** Profile tops to sweep. */
    private val PROFILE_TOPS = intArrayOf(200, 250, 300, 350, 400, 450)

    /**
     * Integer.getInteger gives the -1 default when the property is missing or not a decimal
     * integer, so this is never null here.
     */
    private val DUMP_LOC: Int? = Integer.getInteger("obnoria.modelsdump", -1)

    private const val TRACE_INTERVAL_NANOS = 20_000_000L

    // ── equipment ─────────────────────────────────────────────────────────
    private const val UNEQUIP_DEFAULT = "all"

    /** Unequip targets by name, mapped to worn slots. */
    internal val UNEQUIP_SLOTS = mapOf(
        "weapon" to 3,
        "shield" to 5,
        "head" to 8,
        "back" to 6,
        "amulet" to 10,
        "cape" to 11,
        "hands" to 12,
        "top" to 13,
        "legs" to 14,
        "ring" to 18,
    )

    /** Worn slot to its component in the worn interface. */
    internal val WORN_COMPONENTS = mapOf(
        3 to 15, // worn interface 387, weapon slot
        5 to 21, // worn interface 387, shield slot
    )

    private const val WORN_INTERFACE = 387
    private const val WORN_CONTAINER = 94
    private const val REMOVE_OP = 1 // "Remove" op on a worn slot

    private const val INVENTORY_SIZE = 28

    /** Default wait limit for a tell trigger, in seconds. */
    const val TELL_TIMEOUT_SECONDS = 30.0

    /** Step-out duration, in seconds. */
    private const val STEPOUT_SECONDS = 0.8

    /** Kite target: how close the NPC gets before we back off, in tiles. */
    private const val KITE_NEAR_TILES = 2.0

    /** Extra tiles added when kiting back. */
    private const val KITE_MARGIN_TILES = 2.0

    /**
     * For example, 100 ms × this = 100_000_000 ns, the same as LMB_DELAY_NANOS.
     */
    private const val NANOS_PER_MILLI = 1_000_000L

    /** Step-out tactics. */
    private val TACTICS = setOf("STEPOUT", "STRAFE", "KITE")

    /**
     * Wait trigger: `@tell+N` or `@anim+N`, with optional `ms` and an `xM`
     * repeat. Group 1 is the kind, group 2 the amount, group 3 the repeat count.
     */
    private val TRIGGER = Regex("@(tell|anim)\\+(\\d+)(?:ms)?(?:x(\\d+))?", RegexOption.IGNORE_CASE)

    /** Trailing `R<number>` radius override. */
    private val RADIUS = Regex("R(\\d+(?:\\.\\d+)?)")

    private val startupSteps: List<Step> by lazy {
        // A missing property gives no steps; parts that fail to parse are reported on stderr and
        // dropped, and the rest keep their order.
        System.getProperty("autologin.motion")?.split('|')?.mapNotNull { part ->
            parse(part).also { if (it == null) System.err.println("[MotionTest] bad step: $part") }
        } ?: emptyList()
    }

    /** Steps read from the motion file; when null the startup steps are used. */
    private var fileSteps: List<Step>? = null

    /** The motion script file named by `autologin.motionfile`, if set. */
    private val motionFile: File? by lazy {
        // A blank path counts as unset, so no File is built from an empty name.
        System.getProperty("autologin.motionfile")?.takeIf { it.isNotBlank() }?.let(::File)
    }

    /** Nanos of the last file check, and the stamp and length it found. */
    private var motionFileCheckNs = 0L
    /**
     * File.lastModified never returns Long.MIN_VALUE, so a first check can never match this stamp.
     */
    private var motionFileStamp = Long.MIN_VALUE
    /**
     * File.length never returns a negative value, so a first check can never match this length
     * either.
     */
    private var motionFileLength = -1L

    /** Wrap the steps as one loop instead of running them once. */
    private val looping: Boolean by lazy {
        // Only the exact value "1" turns looping on; "true" or "yes" leave it off.
        System.getProperty("autologin.motionloop") == "1"
    }

    /** The file's steps if loaded, the property's otherwise. */
    private val steps: List<Step>
        get() = fileSteps ?: startupSteps

    var index = -1

    /** Nanos when the current step began. */
    private var stepStartNs = 0L

    /** Whether the current rep's set-up has run. */
    internal var equipped = false

    /**
     * Only the exact, case-sensitive string "true" enables tracing; any other value leaves it off.
     */
    private val remoteTrace = System.getProperty("obnoria.remotetrace") == "true"
    private val npcTrace = System.getProperty("obnoria.npctrace") == "true"
    private var lastTraceNs = 0L
    private var lastSpamNs = 0L

    private var inputClicks = 0

    /** Latest known cursor position. */
    var pointerX = 0
    var pointerY = 0

    private var marksFamily: Any? = null
    private var marksChain: Any? = null
    var stepStartAt: DoubleArray? = null
    var target: NpcEntity? = null
    var stepOuts = 0
    internal var tellBaseline = 0
    internal var seenNs = 0L
    internal var triggerNs = 0L
    internal var holdUntilNs = 0L
    internal var waitSinceNs = 0L
    var radius = 0.0
    var backing = false
    var targetMissing = false
    internal var heldBefore = 0

    /** Parses a `|`-separated script and describes each valid step as text. */
    internal fun parseScript(script: String): List<String> =
        script.split('|').mapNotNull { part ->
            parse(part)?.let { step ->
                "${step::class.simpleName}:${step.label}@${step.seconds}" +
                    (if (step is Step.Input) ":${step.kind}=${step.spec}" else if (step is Step.Unequip) ":${step.target}" else "")
            }
        }

    // ---- from MotionTest.2.kt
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

    // ---- from MotionTest.3.kt
    // synthetic clicks issued so far in the current input step
    // inventory count of the item before the equip/drop step acted on it

    /**
     * Parses a "LABEL:MOVE+KEY+...+R<n>" body. Returns null when the body holds
     * any of ! # & ?, has no label, or names no known tactic move.
     */
    private fun tactic(body: String, seconds: Double): Step.Tactic? {
        // Bodies with any of ! # & ? are refused, as are bodies with no ':' to end the label.
        if (body.any { it in "!#&?" } || ':' !in body) return null
        val tokens = body.substringAfter(':').split('+')
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() && it != "-" }
        // The first token found in TACTICS is the move. Any later tactic token is kept as a key.
        val move = tokens.firstOrNull { it in TACTICS } ?: return null
        var radiusTiles = 0.0
        val keys = HashSet<String>()
        for (token in tokens) {
            val match = RADIUS.matchEntire(token)
            // The move token and LEFT never become keys. An R<n> token sets the radius, and the
            // last one wins. "A:STEPOUT+W+R3" gives move STEPOUT, keys {W} and radius 3.0.
            if (token != move && token != "LEFT") {
                if (match != null) {
                    radiusTiles = match.groupValues[1].toDouble()
                    continue
                }
                keys.add(token)
            }
        }
        return Step.Tactic(body.substringBefore(':'), seconds, move, keys, null, 0, 1, "LEFT" in tokens, radiusTiles)
    }

    fun tick(readyNs: Long) {
        NpcTrace.frame()
        // position tracing only runs once the client is ready
        if ((remoteTrace || npcTrace) && readyNs != 0L) tracePositions()
        if (readyNs == 0L) return
        val now = System.nanoTime()
        pollMotionFile(now)
        if (steps.isEmpty()) return
        if (index < 0) {
            // The first step starts 20 s after the client became ready.
            if (now - readyNs >= 20_000_000_000L) begin(0, now)
            return
        }
        if (index >= steps.size) return
        val step = steps[index]
        FrameHitches.frame(now, step.label)
        logMarksOnChange()
        // aimed RMB: queue a right-click at the stored pointer on the client's
        // own mouse recorder, or log when no recorder is available
        if (step is Step.Input && step.kind == "aimedrmb" && inputClicks == 0 && now - stepStartNs >= 100_000_000L) {
            inputClicks = 1
            val mgr = MouseRecord.recorder as? MouseManager
            if (mgr != null) {
                synchronized(mgr) { mgr.queueAction(2, pointerX, pointerY, 1, true) }
                System.err.println("[MotionTest] SIMULATED aimed RMB $pointerX,$pointerY capture=${MouseLook.capturing} c=${Client.cycles} top=${topEntry()}")
            } else {
                System.err.println("[MotionTest] SIMULATED aimed RMB unavailable: no client mouse recorder")
            }
        }
        // scripted mouse: open the context menu, then pick the row named by the
        // third spec field ("Attack" when none is given)
        if (step is Step.Input && step.kind == "rmb") {
            val elapsed = now - stepStartNs
            if (inputClicks == 0 && elapsed >= 100_000_000L) {
                inputClicks = 1; rightClick()
            } else if (inputClicks == 1 && elapsed >= 450_000_000L) {
                // The pick comes 350 ms after the right-click, which leaves time for the menu to
                // open.
                inputClicks = 2
                // A '+' stands for a space because ',' separates fields, so "x,y,Walk+here" picks
                // "Walk here".
                val action = step.spec.split(',').getOrNull(2)?.trim()?.replace('+', ' ')?.takeIf { it.isNotEmpty() } ?: "Attack"
                System.err.println("[MotionTest] RMB pick $action -> ${pickMenu(action)} c=${Client.cycles}")
            }
        }
        // press step: release the held key after the press offset
        if (step is Step.Input && step.kind == "press" && inputClicks == 0 &&
            now - stepStartNs >= 150_000_000L) {
            // Marking the click stops pollMotionFile from releasing the key a second time.
            inputClicks = 1
            pressKey(step.spec, KeyEvent.KEY_RELEASED)
        }
        // pick step: pick the menu row named by the third spec field
        if (step is Step.Input && step.kind == "pick" && inputClicks == 0 &&
            now - stepStartNs >= 350_000_000L) {
            inputClicks = 1
            // A missing third field picks "", not "Attack".
            val token = step.spec.split(',').getOrNull(2)?.trim()?.replace('+', ' ') ?: ""
            System.err.println("[MotionTest] PICK $token -> ${pickMenu(token, false)} c=${Client.cycles}")
        }
        // drag step: driven by the time elapsed in the step
        if (step is Step.Input && step.kind == "drag") drag(step, now - stepStartNs)
        // left-click once, or repeatedly at the rate (Hz) in the third spec field
        if (step is Step.Input && step.kind == "lmb") {
            // A missing or unparseable rate gives a single click. At 4 Hz the clicks come 250 ms
            // apart.
            val hz = step.spec.split(',').getOrNull(2)?.toDoubleOrNull() ?: 0.0
            val due = inputClicks == 0 ||
                (hz > 0.0 && now - lastSpamNs >= 1_000_000_000.0 / hz)
            if (now - stepStartNs >= 100_000_000L && due) {
                lastSpamNs = now; inputClicks++
                leftClick()
            }
        }
        if (step is Step.Spam && step.hz > 0.0) {
            if (now - lastSpamNs >= 1_000_000_000.0 / step.hz) { lastSpamNs = now; CombatController.attack() }
        }
        // equip or drop the item once it is found in the inventory
        if (step is Step.Equip && !equipped) {
            val slot = Bot.inventory.container.itemIds?.indexOf(step.item) ?: -1
            if (slot >= 0) {
                equipped = true; heldBefore = inventoryCount(step.item)
                if (step.drop) Bot.dropItem(step.item, slot) else Bot.equipItem(step.item, slot)
                System.err.println("[MotionTest] ${if (step.drop) "DROP" else "EQUIP"} ${step.item} slot $slot")
            }
        }
        // STEPOUT decides its own completion; other steps run for their duration
        val done = if (step is Step.Tactic && step.move == "STEPOUT") {
            stepOut(step, now)
        } else {
            if (step is Step.Tactic) steer(step)
            // 2.5 seconds ends after 2.5e9 ns.
            now - stepStartNs >= step.seconds * 1_000_000_000L
        }
        if (done) {
            check(step)
            val next = index + 1
            if (next < steps.size) begin(next, now)
            else if (looping) begin(0, now)
            else { index = steps.size; KeyboardMovement.holdScripted(emptySet()); NpcTrace.listening = false; System.err.println(FrameHitches.summary()); System.err.println("[MotionTest] DONE") }
        }
    }

    private fun pollMotionFile(now: Long) {
        val source = motionFile ?: return
        // The file is checked at most once per second.
        if (now - motionFileCheckNs < 1_000_000_000L) return
        motionFileCheckNs = now
        try {
            if (!source.isFile) return
            val stamp = source.lastModified()
            val length = source.length()
            // Rereads only when the modification time or length differs from the last successful
            // read.
            if (stamp == motionFileStamp && length == motionFileLength) return
            // The UTF-8 byte order mark is stripped so the first step still parses.
            val text = source.readText().removePrefix("\uFEFF")
            // The stamp is stored before parsing, so a rejected file is not reparsed every second
            // until it changes again. If readText throws, the stamp is not stored and the read is
            // retried at the next poll.
            motionFileStamp = stamp
            motionFileLength = length
            // Steps are separated by newlines or ';'.
            val parsed = text.lineSequence()
                .flatMap { it.split(';').asSequence() }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toList()
                .map(::parse)
            // All or nothing: one bad step keeps the whole current script running.
            if (parsed.any { it == null }) {
                System.err.println("[MotionTest] FILE rejected: malformed step; current script kept")
                return
            }
            // release a key still held by the press step being replaced
            val abortedPress = steps.getOrNull(index) as? Step.Input
            // inputClicks still 0 means the press step has not yet sent its KEY_RELEASED.
            if (abortedPress?.kind == "press" && inputClicks == 0) {
                pressKey(abortedPress.spec, KeyEvent.KEY_RELEASED)
            }
            KeyboardMovement.holdScripted(emptySet())
            NpcTrace.listening = false
            fileSteps = parsed.filterNotNull()
            // Parks the runner past the end, so an empty file leaves it idle instead of
            // restarting.
            index = steps.size
            System.err.println("[MotionTest] FILE replay steps=${steps.size}")
            if (steps.isNotEmpty()) begin(0, now)
        } catch (error: IOException) {
            System.err.println("[MotionTest] FILE read failed: ${error.javaClass.simpleName}")
        }
    }

    // ---- from MotionTest.5.kt


















    /** Body position in world units (x, z), or null when not in game. */
    internal fun bodyAt(): DoubleArray? {
        val p = PlayerUpdate.MY_PLAYER ?: return null
        val mapRegion = Resource.mapRegion ?: return null
        val base = mapRegion.getBaseCoordinates() ?: return null
        val coords = p.absolutePosition.coords
        // Each region base tile spans 512 world units. For example, base.x = 10 and coords.x = 256
        // give 10 * 512 + 256 = 5376.
        return doubleArrayOf(base.x * 512.0 + coords.x, base.y * 512.0 + coords.z)
    }

    private fun tracePositions() {
        val now = System.nanoTime()
        val map = Resource.mapRegion ?: return
        // At most one trace every 20 ms.
        if (now - lastTraceNs < 20_000_000L) return
        // The throttle stamp is taken before either trace runs, so a 20 ms window is spent even
        // when both traces are off.
        lastTraceNs = now
        val base = map.baseCoordinates
        val t = System.currentTimeMillis()
        if (remoteTrace) {
            val self = PlayerUpdate.MY_PLAYER
            val all = ArrayList<PlayerEntity>()
            for (i in 0 until PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
                all.add(PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[i]] ?: continue)
            }
            if (self != null) all.add(self)
            // A player listed both in the outside indices and as self is printed only once.
            for (p in all.distinct()) {
                val coords = p.absolutePosition.coords
                val x = base.x * 512.0 + coords.x
                val z = base.y * 512.0 + coords.z
                // The tile is index 0 of the movement arrays plus the region base, so it is in
                // whole tiles, not world units.
                System.err.println("[RemoteTrace] t=" + t +
                    " name=" + p.displayName +
                    " self=" + (p === self) +
                    " x=" + String.format("%.1f", x) +
                    " z=" + String.format("%.1f", z) +
                    " tile=" + (base.x + p.movementBaseX[0]) + "," + (base.y + p.movementBaseY[0]))
            }
        }
        if (npcTrace) {
            for (i in 0 until Client.npcCount) {
                val n = Client.NPC_ARRAY[i]?.value ?: continue
                if (n is NpcEntity) {
                    val coords = n.absolutePosition.coords
                    System.err.println("[NpcTrace] t=" + t +
                        " npc=" + n.playerIndex +
                        " name=" + n.definitions?.name +
                        " x=" + String.format("%.1f", base.x * 512.0 + coords.x) +
                        " z=" + String.format("%.1f", base.y * 512.0 + coords.z) +
                        " tile=" + (base.x + n.movementBaseX[0]) + "," + (base.y + n.movementBaseY[0]))
                }
            }
        }
    }

    private fun begin(i: Int, now: Long) {
        index = i
        stepStartNs = now
        // This stays null when not in game, so anything reading stepStartAt must handle null.
        stepStartAt = bodyAt()
        // This is cleared on every step change, not only for Equip steps.
        equipped = false
        val step = steps[i]
        // Stamina model state at step start, when predicting.
        val sp = if (Stamina.predicting()) {
            " sp=" + String.format("%.1f", Stamina.model.sp) +
                "/" + String.format("%.0f", Stamina.model.pool) +
                if (Stamina.model.winded) " winded" else ""
        } else ""
        System.err.println("[MotionTest] STEP " + (i + 1) + "/" + steps.size +
            " " + step.label + " at=" + System.currentTimeMillis() + " c=" + Client.cycles + sp)
        // Only a Tactic step with a trigger listens to the NPC trace.
        NpcTrace.listening = step is Step.Tactic && step.trigger != null
        // Every branch except StaminaRead sets the scripted keys. A StaminaRead step therefore
        // leaves the previous step's keys held.
        when (step) {
            is Step.Tactic -> {
                // A Tactic step starts with no keys held and clears all per-step targeting state
                // from the previous step.
                KeyboardMovement.holdScripted(emptySet<Int>())
                target = null
                stepOuts = 0
                triggerNs = 0L
                holdUntilNs = 0L
                waitSinceNs = now
                radius = 0.0
                backing = false
                targetMissing = false
                // This captures the trigger's count at step start, and only when a trigger is set.
                if (step.trigger != null) tellBaseline = tellCount(step.trigger)
            }
            is Step.Hold -> {
                KeyboardMovement.holdScripted(step.keys)
                // Jump, roll and attack fire once at step start.
                if (step.jump) KeyboardMovement.scriptedJump()
                if (step.roll) KeyboardMovement.scriptedRoll()
                if (step.attack) CombatController.attack()
            }
            is Step.Spam -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // First swing immediately.
                lastSpamNs = now
                CombatController.attack()
            }
            is Step.Input -> {
                KeyboardMovement.holdScripted(step.keys)
                // The click counter is reset before input runs, so it counts only this step's
                // clicks.
                inputClicks = 0
                try {
                    val result = input(step)
                    System.err.println("[MotionTest] INPUT " + step.kind + "=" + step.spec + " -> " + result + " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] input failed: " + t)
                }
            }
            is Step.Camera -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // The spec is only stored as a system property here; nothing in begin applies it.
                System.setProperty("autologin.camera", step.spec)
            }
            is Step.Wield -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                val result = CombatDebug.wield(step.item, step.shield)
                System.err.println("[MotionTest] WIELD " + step.item + ":" + step.shield + " -> " + result)
            }
            is Step.Command -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    Bot.command(step.command)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] command failed: " + t)
                }
            }
            is Step.Equip -> {
                // Equip releases the keys here and does nothing else at step start.
                KeyboardMovement.holdScripted(emptySet<Int>())
            }
            is Step.Unequip -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    val result = unequip(step)
                    System.err.println("[MotionTest] UNEQUIP " + step.target + " -> " + result + " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] unequip failed: " + t)
                }
            }
            is Step.Button -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    Bot.clickButton(step.interfaceId, step.component, step.slot, -1, step.op)
                    System.err.println("[MotionTest] BUTTON " + step.interfaceId + ":" + step.component +
                        " op " + step.op + " slot " + step.slot + " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] button failed: " + t)
                }
            }
            is Step.Click -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try {
                    val result = click(step.loc, step.action)
                    System.err.println("[MotionTest] CLICK " + step.loc + ":" + step.action + " -> " + result)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] click failed: " + t)
                }
            }
            is Step.Menu -> {
                // Keys are held from step onset.
                KeyboardMovement.holdScripted(step.keys)
                try {
                    System.err.println("[MotionTest] MENU " + step.npc + ":" + step.action + " -> " + menuClick(step.npc, step.action) +
                        " c=" + Client.cycles)
                } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] menu failed: " + t)
                }
            }
            is Step.Scan -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                scan(step.radius)
            }
            is Step.Footprints -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                System.err.println("[MotionTest] FOOTPRINTS " + FootprintDump.write(step.label, step.radius))
            }
            is Step.Clip -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // CombatDebug.parseSpec has the field order of the spec.
                val req = CombatDebug.parseSpec(step.spec)
                System.err.println("[MotionTest] CLIP " + step.spec + " -> " +
                    (if (req == null) "bad spec" else CombatDebug.play(req)))
            }
            is Step.Models -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                try { models(step.radius) } catch (t: RuntimeException) {
                    System.err.println("[MotionTest] models failed: " + t)
                }
            }
            is Step.Marks -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                logMarks()
            }
            is Step.StaminaRead -> {
                // The cached stamina model, stated.
                System.err.println(
                    Stamina.describe() +
                    " c=" + Client.cycles + " step=" + step.label
                )
            }
            is Step.Yaw -> {
                KeyboardMovement.holdScripted(emptySet<Int>())
                // Turn the body to the given bearing in degrees, mapped onto 16384
                // rotation units. Local only.
                val me = PlayerUpdate.MY_PLAYER
                // Degrees map onto 16384 units per turn, and floorMod keeps the result in
                // 0..16383. For example, 90 becomes 4096, -90 becomes -4096 and then 12288, and
                // 360 becomes 16384 and then 0.
                val rsf = Math.floorMod((step.degrees / 360.0 * 16384).roundToInt(), 16384)
                me?.turn(rsf, true)
                System.err.println("[MotionTest] YAW " + step.degrees + " -> " + (if (me == null) "not in game" else "body " + rsf) + " c=" + Client.cycles)
            }
        }
    }

    /** Print the live combat marks and remember the family and chain they
        were taken from. */
    private fun logMarks() {
        try {
            for (m in CombatDebug.marks()) System.err.println(m)
        } catch (t: RuntimeException) {
            System.err.println("[MotionTest] marks failed: " + t)
        }
        // Family and chain are recorded even when marks() throws. Otherwise logMarksOnChange would
        // retry on every call until the dump succeeded.
        marksFamily = CombatController.family
        marksChain = CombatController.chain
    }

    /** Re-log the animation marks when the controller's family or chain
        changes identity. */
    private fun logMarksOnChange() {
        val fam = CombatController.family ?: return
        // This compares identity, not equality, so a new but equal family or chain object still
        // triggers a re-log. A null family never logs and leaves the remembered values unchanged.
        if (fam === marksFamily && CombatController.chain === marksChain) return
        logMarks()
    }

    /** Right-click the game canvas at the pointer position. */
    private fun rightClick() {
        val canvas = GameShell.gameCanvas ?: return
        val now = System.currentTimeMillis()
        // The press carries the button-3 down mask and is flagged as a popup trigger. The release
        // has no modifiers and no popup flag. pointerX and pointerY are canvas coordinates.
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON3_DOWN_MASK, pointerX, pointerY, 1, true, MouseEvent.BUTTON3))
        // Both events use the same timestamp and are delivered synchronously through
        // dispatchEvent.
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0, pointerX, pointerY, 1, false, MouseEvent.BUTTON3))
        System.err.println("[MotionTest] RMB " + pointerX + "," + pointerY + " c=" + Client.cycles)
    }


    /** Family identity last re-logged. */
    /** Chain identity last re-logged. */

    // ---- from MotionTest.6.kt

    /**
     * Picks a menu entry by text off the live menu, exactly as a click would,
     * then closes the menu if it is still open.
     * Aiming RMB does not open the menu (mouse-look), so require it open.
     */
    private fun pickMenu(action: String, requireOpen: Boolean = true): String {
        // Checked before reading entries, since a click on a closed menu would act on stale
        // entries.
        if (requireOpen && !MiniMenu.isOpen) return "no menu open (aimed RMB keeps mouse-look)"
        val entries = mutableListOf<MiniMenuEntry>()
        var node: Node<*>? = MiniMenu.entryList.first
        // The walk ends at the first node that is not an entry, which covers the end of the list.
        while (node is MiniMenuEntry) {
            entries.add(node)
            node = MiniMenu.entryList.next()
        }
        val names = entries.map { stripTags(it.action) }
        val match = entries.firstOrNull { stripTags(it.action).equals(action, ignoreCase = true) }
        val result = if (match == null) {
            "no '$action' among ${names.joinToString("/")} (open=${MiniMenu.isOpen})"
        } else {
            MenuInteraction.processMenuclick(match, pointerX, pointerY)
            "picked '${stripTags(match.action)} ${stripTags(match.targetName ?: "")}'" +
                " of ${names.size} (open=${MiniMenu.isOpen})"
        }
        // Closed after the report is built, so the report shows the state right after the click.
        if (MiniMenu.isOpen) MiniMenu.close()
        return result
    }

    /**
     * Drops markup such as colour tags so that action text compares as plain words.
     */
    private fun stripTags(text: String): String = text.replace(Regex("<[^>]*>"), "").trim()

    /**
     * Dumps, for each nearby blocking object, the collision faces inside the
     * band grouped by material with their height and reach ranges, followed by
     * a footprint profile over the sampled band tops.
     */
    private fun models(radius: Int) {
        val player = PlayerUpdate.MY_PLAYER ?: return
        val region = Resource.mapRegion ?: return
        val scene = region.scene ?: return
        val surface = scene.surfaceTiles.getOrNull(player.plane.toInt()) ?: return
        val ground = scene.surfaceHeightmap.getOrNull(player.plane.toInt()) ?: return
        val toolkit = Renderers.activeToolkit ?: return
        val types = region.getLoctypeList()
        val base = region.getBaseCoordinates()
        val ppos = player.getAbsolutePosition().coords
        // Floor, not truncation, so a negative coordinate lands on the tile below it: 1300 gives
        // tile 2 and -100 gives tile -1.
        val pcx = floor(ppos.x / 512.0).toInt()
        val pcz = floor(ppos.z / 512.0).toInt()
        // Highest fine-unit coordinate the heightmap accepts. Every height lookup is clamped to
        // 0..maxX, so corners off the map read the edge height. For example, width 4 and tileScale
        // 2 give 15.
        val maxX = (ground.width shl ground.tileScale) - 1
        val maxZ = (ground.length shl ground.tileScale) - 1
        for (x in pcx - radius..pcx + radius) {
            for (z in pcz - radius..pcz + radius) {
                val tile = surface.getOrNull(x)?.getOrNull(z) ?: continue
                for (loc in locsOn(tile)) {
                    val type = types.list(loc.id) ?: continue
                    val instance = loc as? SceneGraphEntity ?: continue
                    // Ground decorations block only when the flag is exactly 1. Every other shape
                    // blocks on any nonzero value.
                    val blocks = if (loc.shape == ObjectShapes.GROUND_DECORATION.shape) {
                        type.wasdBlocksMovement == 1
                    } else {
                        type.wasdBlocksMovement != 0
                    }
                    // A successful sample leaves this model's arrays in ModelSampler. Every read
                    // below, including topLabel, depends on that.
                    if (!blocks || !ModelSampler.sample(instance, toolkit)) continue
                    val o = instance.getAbsolutePosition().coords
                    val grid = GroundHeight { gx, gz ->
                        ground.getAverageHeight(gx.coerceIn(0, maxX), gz.coerceIn(0, maxZ))
                    }
                    val tree = LocFootprints.isTree(type, loc.shape)
                    // Rasterize the model once for its floor, then walk the faces
                    // by hand to report each one.
                    val grid2 = BandRasterizer().apply {
                        model(
                            ModelSampler.positionsX, ModelSampler.positionsY,
                            ModelSampler.positionsZ, ModelSampler.positionCount,
                            ModelSampler.faces, ModelSampler.faceCount,
                            o.x.toDouble(), o.y.toDouble(), o.z.toDouble(), grid, o.x - 3 * 512.0, o.z - 3 * 512.0,
                            o.x + 3 * 512.0, o.z + 3 * 512.0, tree,
                        )
                    }
                    // The rasterizer's bottom is negated so it shares the sign of the per-corner
                    // "top" values below.
                    val floor = -grid2.modelBottom
                    var counted = 0
                    // Sorted so materials print in ascending id order.
                    val byMaterial = sortedMapOf<Int, DoubleArray>()
                    for (face in 0 until ModelSampler.faceCount) {
                        var fLower = Double.POSITIVE_INFINITY
                        var fUpper = Double.NEGATIVE_INFINITY
                        var fNear = Double.POSITIVE_INFINITY
                        // hypot is never negative, so 0 is a valid starting maximum.
                        var fFar = 0.0
                        for (corner in 0..2) {
                            val vertexIndex = ModelSampler.faces[face * 3 + corner]
                            val lx = ModelSampler.positionsX[vertexIndex]
                            val lz = ModelSampler.positionsZ[vertexIndex]
                            val worldX = (o.x + lx).toInt().coerceIn(0, maxX)
                            val worldZ = (o.z + lz).toInt().coerceIn(0, maxZ)
                            // Positive when the vertex's y is smaller than the ground height
                            // beneath that corner.
                            val top = ground.getAverageHeight(worldX, worldZ).toDouble() -
                                (o.y + ModelSampler.positionsY[vertexIndex])
                            fLower = minOf(fLower, top)
                            fUpper = maxOf(fUpper, top)
                            val from = hypot(
                                ModelSampler.positionsX[vertexIndex].toDouble(),
                                ModelSampler.positionsZ[vertexIndex].toDouble(),
                            )
                            fNear = minOf(fNear, from)
                            fFar = maxOf(fFar, from)
                        }
                        // A face counts when any part of its top range overlaps floor..450.
                        if (fUpper < floor || fLower > 450.0) continue // outside band
                        // A null DUMP_LOC turns off the per-face dump.
                        if (DUMP_LOC != null && loc.id == DUMP_LOC) {
                            val corners = (0..2).joinToString(" ") {
                                cornerLabel(face, o, ground, maxX, maxZ, it)
                            }
                            System.err.println("[ModelFace] face=$face mat=${ModelSampler.faceMaterials[face]} $corners")
                        }
                        counted++
                        val s = byMaterial.getOrPut(ModelSampler.faceMaterials[face]) {
                            // Slots are face count, min and max top, then min and max reach.
                            doubleArrayOf(0.0, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                                Double.POSITIVE_INFINITY, 0.0,)
                        }
                        s[0]++
                        s[1] = minOf(s[1], fLower)
                        s[2] = maxOf(s[2], fUpper)
                        s[3] = minOf(s[3], fNear)
                        s[4] = maxOf(s[4], fFar)
                    }
                    System.err.println(
                        "[Models] ${type.name}(${loc.id}) tile=${x + base.x},${z + base.y} s${loc.shape} faces=${ModelSampler.faceCount} tree=$tree floor=${floor.toInt()} inBand=$counted"
                    )
                    for ((m, s) in byMaterial) {
                        System.err.println(
                            "[Models]   mat=$m leaf=${Foliage.isFoliage(m)} faces=${s[0].toInt()} " +
                                "up=${s[1].toInt()}..${s[2].toInt()} " +
                                "reach=${s[3].toInt()}..${s[4].toInt()}",
                        )
                    }
                    // Footprint profile at each sampled band top.
                    val profile = PROFILE_TOPS.joinToString(" ") {
                        topLabel(o, grid, tree, it)
                    }

                    System.err.println("[Models]   band top: cells/farthest reach  $profile")
                }
            }
        }
    }

    /**
     * Clicks the nearest loc within 8 tiles named [name] that offers [action],
     * through [Bot.clickObject]; falls back to [clickNpc] when there is none.
     * Returns a short report, or null without a player or scene.
     */
    private fun click(name: String, action: String): String? {
        val player = PlayerUpdate.MY_PLAYER ?: return null
        val region = Resource.mapRegion ?: return null
        val scene = region.scene ?: return null
        val surface = scene.surfaceTiles?.getOrNull(player.plane.toInt()) ?: return null
        val types = region.getLoctypeList()
        val ppos = player.getAbsolutePosition().coords
        val pcx = floor(ppos.x / 512.0).toInt()
        val pcz = floor(ppos.z / 512.0).toInt()
        var bestTile: Triple<GameObject, Int, Int>? = null
        var bestDistance = Int.MAX_VALUE
        for (x in pcx - 8..pcx + 8) {
            for (z in pcz - 8..pcz + 8) {
                val tile = surface.getOrNull(x)?.getOrNull(z) ?: continue
                for (loc in locsOn(tile)) {
                    val type = types.list(loc.id) ?: continue
                    val resolved = resolvedLoc(type)
                    if (!resolved.name.equals(name, ignoreCase = true)) continue
                    if (resolved.actions?.any { it.equals(action, ignoreCase = true) } != true) continue
                    // Chebyshev distance in tiles. The strict comparison keeps the first loc found
                    // on a tie.
                    val d = maxOf(abs(x - pcx), abs(z - pcz))
                    if (d < bestDistance) {
                        bestDistance = d
                        bestTile = Triple(loc, x, z)
                    }
                }
            }
        }
        // With no matching loc in range, the same name and action are tried on NPCs.
        val (loc, lx, lz) = bestTile ?: return clickNpc(name, action)
        // The type and its actions were non-null when this loc was chosen in the scan.
        val type = checkNotNull(types.list(loc.id))
        val actions = checkNotNull(resolvedLoc(type).actions)
        // Menu options are 1-based. The action matched during the scan, so this is at least 1.
        val option = actions.indexOfFirst { it.equals(action, ignoreCase = true) } + 1
        val base = region.getBaseCoordinates()
        // Tile indices are local to the region, so the base is added to get absolute coordinates.
        Bot.clickObject(loc.id, com.obnoria.bot.utils.Tile(base.x + lx, base.y + lz), option)
        return "${loc.id} at ${base.x + lx},${base.y + lz} op$option"
    }


    /**
     * Band tops sampled for the footprint profile.
     */

    /**
     * Profile entry for one band top: the farthest blocked cell at that top
     * and the reach it is compared with, flagged FLARE or GAP.
     */
    private fun topLabel(o: Vector3, grid: GroundHeight, tree: Boolean, top: Int): CharSequence {
        // A fresh rasterizer per top (the band top, negated, is its constructor argument), built with the same arguments as in models().
        val b = BandRasterizer(-top.toDouble())
        val mask = b.model(
            ModelSampler.positionsX, ModelSampler.positionsY,
            ModelSampler.positionsZ, ModelSampler.positionCount,
            ModelSampler.faces, ModelSampler.faceCount,
            o.x.toDouble(), o.y.toDouble(), o.z.toDouble(), grid, o.x - 3 * 512.0, o.z - 3 * 512.0,
            o.x + 3 * 512.0, o.z + 3 * 512.0, tree,
        )
        // -1 means no cell is set at this top.
        var max = -1
        for (px in 0 until mask.width) {
            for (pz in 0 until mask.height) if (mask.get(mask.originX + px, mask.originZ + pz)) max = maxOf(max, maxOf(px, pz))
        }
        // For example, top 600 with max 5 gives d = 4 + 2 = 6. FLARE would then need max >=
        // 4.
        val d = (abs(top) / 128 + 2)
        val flare = max >= 0 && max >= d - 2
        // Tops of 1400 and above never report GAP, so 1500 and 1800 show only counts.
        val gap = max < 0 && abs(top) < 1400
        val note = when {
            flare -> "FLARE"
            gap -> "GAP"
            else -> ""
        }
        // For example, top 200 with max 5 reads "200:5cells/3FLARE".
        return "$top:${max}cells/$d$note"
    }

    /**
     * Ground height under one face corner, with its offset from the model origin.
     */
    private fun cornerLabel(face: Int, o: Vector3, ground: Ground, maxX: Int, maxZ: Int, corner: Int): CharSequence {
        val v = ModelSampler.faces[face * 3 + corner]
        // Truncated toward zero and clamped only at the lookup, matching the per-face loop in
        // models().
        val wx = (o.x + ModelSampler.positionsX[v]).toInt()
        val wz = (o.z + ModelSampler.positionsZ[v]).toInt()
        val at = ground.getAverageHeight(wx.coerceIn(0, maxX), wz.coerceIn(0, maxZ)).toDouble()
        // "rel" is the ground height minus the model origin's y.
        return "${at.toInt()}(${(at - o.y).toInt()} rel)"
    }

    // ---- from MotionTest.7.kt
    /**
     * The last pointer position is kept between steps.
     */

    // Distance on the x/z plane from the local player to an NPC's position;
    // Double.MAX_VALUE when the local player's position is unknown.
    private fun drawnDistance(npc: NpcEntity): Double {
        // With no local position every NPC ties at this value, so minByOrNull keeps the first
        // candidate in list order.
        val me = PlayerUpdate.MY_PLAYER?.absolutePosition?.coords ?: return Double.MAX_VALUE
        val t = npc.absolutePosition.coords
        return hypot((t.x - me.x).toDouble(), (t.z - me.z).toDouble())
    }

    // Picks <action> on an NPC named <name> through a mini-menu entry.
    // Of all matching NPCs, the nearest one drawn in the last frame is used;
    // if none was drawn, the nearest one overall. Returns null when no NPC
    // named <name> offers <action>.
    private fun menuClick(name: String, action: String?): String? {
        val candidates = Bot.NPCs
            .filter { it.definitions?.name.equals(name, ignoreCase = true) }
            .filter { it.definitions?.actions?.any { a -> a.equals(action, ignoreCase = true) } == true }
        // This is null only when no candidate exists. The in-view pick below falls back to it.
        val nearest = candidates.minByOrNull { drawnDistance(it) } ?: return null
        val npc = candidates
            .filter { (Client.timesSceneRendered - it.drawCycle) <= 1 }
            .minByOrNull { drawnDistance(it) } ?: nearest
        if (npc !== nearest) {
            System.err.println("[MotionTest] MENU-PICK npc ${npc.playerIndex} in view (nearest npc ${nearest.playerIndex} off screen)")
        }
        val type = npc.definitions!!
        // The filter above guarantees a matching action, so opSlot is at least 1.
        val opSlot = type.actions!!.indexOfFirst { it.equals(action, ignoreCase = true) } + 1
        // The opcode is 9 for option slot 1, rising to 13 for slot 5.
        val entry = MiniMenuEntry(
            action,                          // action: "Talk-to" / "Attack" / ...
            name,                            // target name
            -1,
            9 + opSlot - 1,                  // NPC option opcode for this slot
            -1,
            npc.playerIndex.toLong(),        // which NPC
            0,
            0,
            true,
            false,
            npc.playerIndex.toLong(),
            false
        )
        // Process the entry as if clicked at the centre of the canvas.
        val canvas = GameShell.gameCanvas
        // Without a canvas the click is processed at 0,0.
        MenuInteraction.processMenuclick(entry, (canvas?.width ?: 0) / 2, (canvas?.height ?: 0) / 2)
        return "npc ${npc.playerIndex} (${npc.definitions?.type}) op$opSlot"
    }

    // Sends <action> on the nearest NPC named <name> directly as an NPC option.
    // Returns null when no NPC named <name> offers <action>.
    private fun clickNpc(name: String, action: String?): String? {
        val candidates = Bot.NPCs
            .filter { it.definitions?.name.equals(name, ignoreCase = true) }
            .filter { it.definitions?.actions?.any { a -> a.equals(action, ignoreCase = true) } == true }
        val npc = candidates.minByOrNull { drawnDistance(it) } ?: return null
        val type = npc.definitions!!
        // The filter above guarantees a matching action, so opSlot is at least 1.
        val opSlot = type.actions!!.indexOfFirst { it.equals(action, ignoreCase = true) } + 1
        Bot.npcOption(npc.playerIndex, opSlot)
        return "npc ${npc.playerIndex} (${npc.definitions?.type}) op$opSlot"
    }

    // Resolves a multi-loc to its current variant using the player's vars,
    // falling back to the base type.
    private fun resolvedLoc(observer: ObjectType): ObjectType {
        if (observer.alternativeIds == null) {
            return observer
        }
        return observer.getMultiLoc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain) ?: observer
    }

    /**
     * Walls and ground decoration come first, then every interactive along the tile's child chain.
     * Entries that aren't GameObject are skipped.
     */
    private fun locsOn(tile: Tile): List<GameObject> = buildList {
        (tile.primaryWall as? GameObject)?.let { add(it) }
        (tile.secondaryWall as? GameObject)?.let { add(it) }
        (tile.groundDecoration as? GameObject)?.let { add(it) }
        var node = tile.interactives
        while (node != null) {
            (node.interactiveObject as? GameObject)?.let { add(it) }
            node = node.child
        }
    }

    /**
     * Runs one input step and returns a status line for the log. Mouse steps update the stored
     * pointer position.
     */
    private fun input(step: Step.Input): String {
        val canvas = GameShell.gameCanvas ?: return "no canvas"
        // Every event dispatched by one step shares this timestamp.
        val when_ = System.currentTimeMillis()
        return when (step.kind) {
            // con: run a console command; '+' in the spec stands for a space.
            "con" -> {
                CommandExecutor.executeCommand(step.spec.replace('+', ' '), true, false)
                "ran"
            }
            // aimedrmb: park the pointer on the mouse-look reticle; capture state
            // is left as it is.
            "aimedrmb" -> {
                pointerX = MouseLook.centreX; pointerY = MouseLook.centreY
                canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_MOVED, when_, 0, pointerX, pointerY, 0, false))
                "SIMULATED reticle input prepared at $pointerX,$pointerY; capture=${MouseLook.capturing} unchanged"
            }
            "look" -> {
                // Any spec other than "off" turns mouse-look on.
                val on = !step.spec.equals("off", ignoreCase = true)
                // The state is toggled only when it differs, so repeating a step leaves it
                // unchanged.
                if (MouseLook.enabled != on) MouseLook.toggle()
                "mouse-look ${if (MouseLook.enabled) "on" else "off"} (capturing ${MouseLook.capturing})"
            }
            "mode" -> {
                val mode = when (step.spec.lowercase()) {
                    "fixed" -> 1
                    "resizable" -> 2
                    else -> return "bad spec"
                }
                // An unknown mode name returns before this line, so no request is made for it.
                WindowMode.requestWindowMode(mode, -1, -1, false)
                "window mode $mode requested"
            }
            "key" -> {
                val (code, ch) = parseInputKey(step.spec) ?: return "bad spec"
                canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_PRESSED, when_, 0, code, ch))
                // Printable characters also get a typed event between press and release.
                if (ch != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(ch)) {
                    // A typed event carries key code 0 and only the character.
                    canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_TYPED, when_, 0, 0, ch))
                }
                canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_RELEASED, when_, 0, code, ch))
                "tapped ${step.spec}"
            }
            "press" -> pressKey(step.spec, KeyEvent.KEY_PRESSED)
            // canvas coordinates - a value <= 1 is read as that fraction of the canvas
            // size, so a spec survives the window being resized; anything > 1 is taken
            // as literal pixels.
            "lmb", "rmb", "drag", "move", "pick" -> {
                // Parts that don't parse as numbers are dropped, so "x,0.5,0.5" still yields two
                // numbers. Anything after the second number is ignored.
                val xy = step.spec.split(',').mapNotNull { it.trim().toDoubleOrNull() }
                if (xy.size < 2) return "bad spec"
                // Any value up to 1, including 0, is scaled, so 1 means the full width rather than
                // pixel 1. For example, "0.5,0.25" on a 765x503 canvas gives 383,126 once rounded.
                pointerX = if (xy[0] <= 1) (xy[0] * canvas.width).roundToInt() else xy[0].roundToInt()
                pointerY = if (xy[1] <= 1) (xy[1] * canvas.height).roundToInt() else xy[1].roundToInt()
                canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_MOVED, when_, 0, pointerX, pointerY, 0, false))
                "pointer at $pointerX,$pointerY of ${canvas.width}x${canvas.height}"
            }
            else -> "unknown input ${step.kind}"
        }
    }

    // ---- from MotionTest.8.kt
    /** The simulated pointer position, as last moved by [drag]. */

    /** Phase counter for multi-event input steps such as [drag]. */

    /** Dispatch [keyId] with the virtual key for [spec] on the game canvas. */
    private fun pressKey(spec: String, keyId: Int): String {
        val canvas = GameShell.gameCanvas ?: return "no canvas"
        val (code, char) = parseInputKey(spec) ?: return "bad spec"
        val now = System.currentTimeMillis()
        canvas.dispatchEvent(KeyEvent(canvas, keyId, now, 0, code, char))
        // A press of a printable character is followed by a KEY_TYPED, as real keyboard input
        // does; releases don't type.
        if (keyId == KeyEvent.KEY_PRESSED && char != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(char)) {
            canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, char))
        }
        if (keyId == KeyEvent.KEY_RELEASED) {
            System.err.println("[MotionTest] released $spec c=${Client.cycles}")
        }
        return "pressed $spec"
    }

    /**
     * Resolve a key-spec word to an AWT (virtual-key, unicode-char) pair, or null if unknown.
     * Named keys, `F1`..`F12` and single characters are accepted. Char keys (`w`) get their
     * extended virtual-key code; function keys carry [KeyEvent.CHAR_UNDEFINED] so a press of
     * one does not synthesise a KEY_TYPED.
     */
    internal fun parseInputKey(spec: String): Pair<Int, Char>? {
        val s = spec.trim().uppercase()
        // Function keys F1..F12 -> VK_F1..VK_F12.
        s.removePrefix("F").toIntOrNull()?.takeIf { s.startsWith("F") && it in 1..12 }?.let { n ->
            return Pair(KeyEvent.VK_F1 + n - 1, KeyEvent.CHAR_UNDEFINED)
        }
        return when (s) {
            "SPACE", "SPACEBAR" -> Pair(KeyEvent.VK_SPACE, ' ')
            "TAB" -> Pair(KeyEvent.VK_TAB, '\t')
            "ESC", "ESCAPE" -> Pair(KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE.toChar())
            "ENTER", "RETURN" -> Pair(KeyEvent.VK_ENTER, '\n')
            "BACKSPACE" -> Pair(KeyEvent.VK_BACK_SPACE, '\b')
            else -> {
                // This reads the untrimmed spec, so a lone character with surrounding spaces is
                // rejected. Upper case maps to the same unshifted key as lower case.
                val c = spec.singleOrNull() ?: return null
                val ch = Character.toLowerCase(c)
                val vk = KeyEvent.getExtendedKeyCodeForChar(ch.code)
                if (vk == KeyEvent.VK_UNDEFINED) null else Pair(vk, ch)
            }
        }
    }

    /**
     * Simulate a left-button drag from (x1,y1) to (x2,y2), given as "x1,y1,x2,y2" in the step's
     * spec. Each call dispatches at most one phase, so it never blocks (see [Step.Input]).
     */
    private fun drag(step: Step.Input, elapsed: Long) {
        val canvas = GameShell.gameCanvas ?: return
        // Fields that don't parse are dropped rather than kept as gaps, so later numbers shift
        // into earlier slots. Decimals are rounded to whole pixels. With fewer than four numbers,
        // nothing is dispatched and the phase stays unchanged.
        val nums = step.spec.split(',').mapNotNull { it.trim().toDoubleOrNull()?.roundToInt() }
        if (nums.size < 4) return
        val now = System.currentTimeMillis()
        val x1 = nums[0]; val y1 = nums[1]; val x2 = nums[2]; val y2 = nums[3]

        // Press at (x1,y1) after the initial delay.
        if (inputClicks == 0 && elapsed >= 100_000_000L) {
            inputClicks = 1
            canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
                x1, y1, 1, false, MouseEvent.BUTTON1))
            System.err.println("[MotionTest] DRAG down $x1,$y1 c=${Client.cycles}")
            return
        }
        // Move the held button toward (x2,y2) in ten evenly timed steps.
        val dragStartEase = 250_000_000L
        // Move n (1..10) is due at 250_000_000 + (n-1)*50_000_000, so the last is due at
        // 700_000_000. It lands at fraction n/10 of the way, so move 10 reaches (x2,y2) exactly.
        // For example, with x1=0 and x2=100, move 3 puts the pointer at x 30.
        if (inputClicks in 1..10 && elapsed >= dragStartEase + (inputClicks - 1) * 50_000_000L) {
            val t = inputClicks.toDouble() / 10
            pointerX = (x1 + (x2 - x1) * t).roundToInt()
            pointerY = (y1 + (y2 - y1) * t).roundToInt()
            canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK,
                pointerX, pointerY, 0, false))
            inputClicks++
            return
        }
        // Release at (x2,y2).
        if (inputClicks == 11 && elapsed >= dragStartEase + 500_000_000L + 150_000_000L) {
            inputClicks++
            canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0, x2, y2, 1, false,
                MouseEvent.BUTTON1))
            System.err.println("[MotionTest] DRAG up $x2,$y2 c=${Client.cycles}")
        }
    }

    /** Left-click (press and release) at the current pointer and log the top menu entry. */
    private fun leftClick() {
        val canvas = GameShell.gameCanvas ?: return
        val now = System.currentTimeMillis()
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
            pointerX, pointerY, 1, false, MouseEvent.BUTTON1))
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0,
            pointerX, pointerY, 1, false, MouseEvent.BUTTON1))
        System.err.println("[MotionTest] LMB $pointerX,$pointerY c=${Client.cycles} top=${topEntry()}")
    }

    // The action + target of the active (or else first) menu entry, tag-stripped and '+'-joined.
    // "-" when there is none, "?" on failure.
    private fun topEntry(): String = try {
        val top = MiniMenu.activeEntry ?: (MiniMenu.entryList.first as? MiniMenuEntry)
        // Spaces become '+' so the entry logs as a single whitespace-free token.
        if (top == null) "-" else "${stripTags(top.action)} ${stripTags(top.targetName ?: "")}".trim().replace(' ', '+')
    } catch (exception: RuntimeException) { "?" }

    /**
     * Log the player's position, every tile within [radius] that has locs or collision flags,
     * then an ASCII map of the footprint grid around the player.
     */
    private fun scan(radius: Int) {
        val me = PlayerUpdate.MY_PLAYER ?: return
        val region = Resource.mapRegion ?: return
        val sc = region.scene ?: return
        val tiles = sc.surfaceTiles ?: return
        val plane = tiles.getOrNull(me.plane.toInt()) ?: return

        val grid = LocFootprints.grid
        val types = region.loctypeList
        val base = region.baseCoordinates
        val ap = me.absolutePosition.coords
        // A tile is 512 units, and a footprint cell is 8 units, giving 64 cells per tile. For
        // example, x 1300 is tile 2, cell 162. floor keeps negative offsets in the lower tile.
        val tileX = floor(ap.x / 512.0).toInt()
        val tileZ = floor(ap.z / 512.0).toInt()

        System.err.println(
            "[Scan] player at ${"%.1f".format(base.x * 512.0 + ap.x)}," +
                    "${"%.1f".format(base.y * 512.0 + ap.z)} plane=${me.plane}"
        )
        for (dx in -radius..radius) {
            for (dz in -radius..radius) {
                val t = plane.getOrNull(tileX + dx)?.getOrNull(tileZ + dz)
                val locs = t?.let { describeLocs(it) { id -> types.list(id) } } ?: emptyList()
                val flags = LocFootprints.flagsAt(tileX + dx, tileZ + dz)
                if (locs.isEmpty() && flags == 0) continue
                // The count of set bits across the tile's 64 row words gives the occupied cells,
                // or -1 without a grid.
                val cells = if (grid == null) -1 else (0 until 64).sumOf { dz2 ->
                    java.lang.Long.bitCount(grid.rowWord(tileX + dx, tileZ + dz, dz2))
                }
                val state = when {
                    grid == null -> "none"
                    grid.isFinal(tileX + dx, tileZ + dz) -> "final"
                    grid.isBuilt(tileX + dx, tileZ + dz) -> "stand-in"
                    else -> "unbuilt"
                }
                System.err.println(
                    "[Scan] tile=${tileX + dx + base.x},${tileZ + dz + base.y} flags=0x${Integer.toHexString(flags)} " +
                        "footprint=$state cells=$cells locs=$locs"
                )
            }
        }

        // ASCII map, +Z at the top: each character covers 2x2 footprint cells ('#' if any is
        // occupied, '@' at the player's cell), and '|' ends each tile.
        if (grid == null) return
        val pcx = floor(ap.x / 8.0).toInt()
        val pcz = floor(ap.z / 8.0).toInt()
        for (tz in (tileZ + radius) downTo (tileZ - radius)) {
            // Rows are printed from high z to low so +Z ends up at the top.
            for (sub in 62 downTo 0 step 2) {
                val line = StringBuilder("[ScanMap] ")
                for (tx in (tileX - radius)..(tileX + radius)) {
                    for (dx in 0 until 64 step 2) {
                        val cx = tx * 64 + dx
                        val cz = tz * 64 + sub
                        val mark = (0..1).any { ox -> (0..1).any { oz -> grid.occupied(cx + ox, cz + oz) } }
                        // This marks the 2x2 block that contains the player's cell.
                        val isPlayer = pcx - cx in 0..1 && pcz - cz in 0..1
                        line.append(if (isPlayer) '@' else if (mark) '#' else '.')
                    }
                    line.append('|')
                }
                System.err.println(line)
            }
        }
    }

    // ---- from MotionTest.9.kt
    /**
     * One line per object on [tile]: type name, id, shape, rotation and the type's
     * WASD blocking flag.
     */
    private fun describeLocs(tile: Tile, typeOf: (Int) -> ObjectType?): List<String> {
        return locsOn(tile).map { loc ->
            val type = typeOf(loc.id)
            buildString {
                // With no type, the name and the wasd flag both print as "null".
                append(type?.name)
                append("(").append(loc.id).append(") ")
                append("s").append(loc.shape).append(" r").append(loc.getRotation()).append(" ")
                append("wasd=").append(type?.wasdBlocksMovement)
            }
        }
    }



    sealed class Step(val label: String, val seconds: Double) {
        class Scan(label: String, seconds: Double, val radius: Int) : Step(label, seconds)
        class Models(label: String, seconds: Double, val radius: Int) : Step(label, seconds)
        class Marks(label: String, seconds: Double) : Step(label, seconds)
        class Footprints(label: String, seconds: Double, val radius: Int) : Step(label, seconds)
        /**
         * attack and roll default to off, so a plain Hold only presses keys and optionally jumps.
         */
        class Hold(label: String, seconds: Double, val keys: Set<String>, val jump: Boolean, val attack: Boolean = false, val roll: Boolean = false) : Step(label, seconds)
        class Click(label: String, seconds: Double, val loc: String, val action: String) : Step(label, seconds)
        class Equip(label: String, seconds: Double, val item: Int, val drop: Boolean = false) : Step(label, seconds)
        class Unequip(label: String, seconds: Double, val target: String) : Step(label, seconds)
        class Wield(label: String, seconds: Double, val item: Int, val shield: Int) : Step(label, seconds)
        /**
         * slot defaults to -1 when the button targets no slot.
         */
        class Button(label: String, seconds: Double, val interfaceId: Int, val component: Int, val op: Int, val slot: Int = -1) : Step(label, seconds)
        class Menu(label: String, seconds: Double, val keys: Set<String>, val npc: String, val action: String) : Step(label, seconds)
        class Yaw(label: String, seconds: Double, val degrees: Double) : Step(label, seconds)
        class Command(label: String, seconds: Double, val command: String) : Step(label, seconds)
        class StaminaRead(label: String, seconds: Double) : Step(label, seconds)
        class Camera(label: String, seconds: Double, val spec: String) : Step(label, seconds)
        /**
         * trigger may be null.
         */
        class Tactic(label: String, seconds: Double, val move: String, val keys: Set<String>, val trigger: String?, val delayMs: Int, val times: Int, val left: Boolean, val radiusTiles: Double) : Step(label, seconds)
        class Spam(label: String, seconds: Double, val hz: Double) : Step(label, seconds)
        class Clip(label: String, seconds: Double, val spec: String) : Step(label, seconds)
        class Input(label: String, seconds: Double, val keys: Set<String>, val kind: String, val spec: String) : Step(label, seconds)
    }


        /**
         * Fields are separated by '|'; empty fields between adjacent bars are kept.
         */
        private fun String.splitFields(): Sequence<String> = split('|').asSequence()
        private fun String.trimmed() = trim()
        private fun String.hasText() = isNotEmpty()

        /** Item id for display, or "-" when the slot is empty (negative id). */
        internal fun accountStateName(item: Int): String = if (item < 0) "-" else item.toString()

        private fun faceCornerInfo(
            face: Int,
            origin: Vector3,
            ground: Ground,
            lastX: Int,
            lastZ: Int,
            c: Int,
        ): String {
            // Each face holds three vertex indices, so c selects corner 0, 1 or 2 of the face.
            // Vertex positions are relative to origin.
            val v = ModelSampler.faces[face * 3 + c]
            val cx = origin.x + ModelSampler.positionsX[v]
            val cz = origin.z + ModelSampler.positionsZ[v]
            // Ground is sampled at the corner's world position, clamped to 0..lastX and 0..lastZ,
            // so a corner hanging off the map reads the edge height.
            val g = ground.getAverageHeight(cx.toInt().coerceIn(0, lastX), cz.toInt().coerceIn(0, lastZ))
            // up is ground height minus corner height; its sign follows the engine's y axis.
            val up = g - (origin.y + ModelSampler.positionsY[v])
            // Horizontal distance from origin only; the vertex y plays no part.
            val dist = hypot(ModelSampler.positionsX[v].toDouble(), ModelSampler.positionsZ[v].toDouble())
            return "(${up.toInt()}up,${dist.toInt()}r,y${ModelSampler.positionsY[v]},g${g - origin.y.toInt()})"
        }

        /**
         * Number of cells the sampled model covers in the band [band] around [origin], and
         * the distance from [origin] to the farthest covered cell centre.
         */
        private fun cellReach(origin: Vector3, heightAt: GroundHeight, isObject: Boolean, band: Int): String {
            // Rasterises within a 3072-unit square centred on origin, 1536 each way. The band is
            // passed negated.
            val mask = BandRasterizer(-band.toDouble()).model(
                ModelSampler.positionsX, ModelSampler.positionsY, ModelSampler.positionsZ, ModelSampler.positionCount,
                ModelSampler.faces, ModelSampler.faceCount, origin.x.toDouble(), origin.y.toDouble(), origin.z.toDouble(), heightAt,
                origin.x - 1536.0, origin.z - 1536.0,
                origin.x + 1536.0, origin.z + 1536.0, isObject,
            )
            var widest = 0.0
            for (lz in mask.originZ until mask.endZ) for (lx in mask.originX until mask.endX) {
                // Cells are 8 units wide, so cell lx = 3 has its centre at x = 28 before origin is
                // subtracted.
                if (mask.get(lx, lz)) widest = max(widest, hypot(lx * 8.0 + 4 - origin.x, lz * 8.0 + 4 - origin.z))
            }
            return "$band:${mask.cellCount}c/${widest.toInt()}r"
        }

        private fun lookupType(types: ObjectTypeList, id: Int): ObjectType? = types.list(id)
    
}

// ---- from MotionTest.4.kt
// Answers a tell or an attack with a timed step away from the npc, or with a roll
internal fun MotionTest.stepOut(step: Step.Tactic, now: Long): Boolean {
    val trigger = step.trigger
    // A nonzero holdUntilNs means keys are being held from an earlier step-out; zero means no hold
    // is running.
    if (holdUntilNs != 0L) {
        if (now < holdUntilNs) return false
        holdUntilNs = 0
        stepOuts++
        KeyboardMovement.holdScripted(emptySet())
        System.err.println("[MotionTest] STEPOUT release n=$stepOuts at=${System.currentTimeMillis()}")
        // Returning true finishes the step: with no trigger there is a single step-out, otherwise
        // the step ends after step.times waves.
        if (trigger == null || stepOuts >= step.times) return true
        tellBaseline = tellCount(trigger) // the next wave counts from here
        waitSinceNs = now
    }
    // Zero means no step-out is armed yet, so this call either arms one or keeps waiting for a
    // wave.
    if (triggerNs == 0L) {
        if (trigger == null) {
            target = NpcTrace.foe() // no trigger: step out now from the current foe
            seenNs = now
            triggerNs = now
        } else {
            val count = tellCount(trigger)
            if (count == tellBaseline) {
                // 30_000_000_000 ns is 30 s with no new tell or attack since the baseline, after
                // which the step gives up.
                if (now - waitSinceNs >= 30_000_000_000L) {
                    System.err.println("[MotionTest] STEPOUT timeout after $stepOuts of ${step.times}")
                    return true
                }
                return false // no fresh wave yet
            }
            tellBaseline = count
            val tell = trigger == "tell"
            target = if (tell) NpcTrace.lastTellNpc else NpcTrace.lastAttackNpc
            seenNs = if (tell) NpcTrace.lastTellNs else NpcTrace.lastAttackNs
            // The delay counts from when the trace saw the wave, not from this poll. With delayMs
            // 250 the step-out fires 250,000,000 ns after seenNs.
            triggerNs = seenNs + step.delayMs * 1_000_000L
            // The timestamp is moved back by the lag between the trace and this poll.
            System.err.println("[MotionTest] TELL npc=${target?.playerIndex} kind=${if (tell) NpcTrace.lastTellKind else "anim"} at=${System.currentTimeMillis() - (now - seenNs) / 1_000_000L}")
        }
    }
    if (now < triggerNs) return false
    // Disarming here sends the next call into the hold branch, or back to waiting if no hold was
    // started.
    triggerNs = 0
    if ("ROLL" in step.keys) {
        // Directional keys are released first so the roll is not combined with a held heading.
        KeyboardMovement.holdScripted(emptySet())
        KeyboardMovement.scriptedRoll()
        // seconds is converted to ns: 1.5 s gives 1,500,000,000 ns of hold before release.
        holdUntilNs = now + (step.seconds * 1_000_000_000).toLong()
        System.err.println("[MotionTest] STEPOUT roll n=${stepOuts + 1} npc=${target?.playerIndex} lagMs=${(now - seenNs) / 1_000_000} at=${System.currentTimeMillis()}")
        return false
    }
    val heading = target?.let { headingAway(it) }
    if (heading == null) { // no model to flee from, credit the wave anyway
        System.err.println("[MotionTest] STEPOUT no target")
        stepOuts++
        if (trigger == null || stepOuts >= step.times) return true
        waitSinceNs = now
        return false
    }
    KeyboardMovement.steerScripted(heading.east, heading.north, step.keys)
    holdUntilNs = now + (step.seconds * 1_000_000_000).toLong()
    System.err.println("[MotionTest] STEPOUT n=${stepOuts + 1} npc=${target?.playerIndex} dir=${"%.2f".format(heading.east)},${"%.2f".format(heading.north)} lagMs=${(now - seenNs) / 1_000_000} at=${System.currentTimeMillis()}")
    return false
}

internal fun MotionTest.tellCount(trigger: String): Int {
    return if (trigger == "tell") NpcTrace.tells else NpcTrace.attacks
}

internal fun MotionTest.steer(step: Step.Tactic) {
    val target = NpcTrace.foe()
    val me = PlayerUpdate.MY_PLAYER
    if (target == null || me == null) {
        // The miss is logged once per loss of target, not on every poll.
        if (!targetMissing) {
            targetMissing = true
            System.err.println("[MotionTest] ${step.move} no target")
        }
        // Releasing the keys stops the player from walking on with no foe.
        KeyboardMovement.holdScripted(emptySet())
        return
    }
    targetMissing = false

    val selfPos = me.absolutePosition.coords
    val targetPos = target.absolutePosition.coords
    val dx = (selfPos.x - targetPos.x).toDouble()
    val dz = (selfPos.z - targetPos.z).toDouble()
    val distance = Math.hypot(dx, dz)

    if (step.move == "STRAFE") {
        if (radius == 0.0) {
            // Orbit radius fixed from the first reading
            radius = CombatSteering.strafeRadius(step.radiusTiles, distance)
            System.err.println("[MotionTest] STRAFE npc=${target.playerIndex} radius=${radius.toInt()} left=${step.left}")
        }
        val heading = CombatSteering.strafe(selfPos.x.toDouble(), selfPos.z.toDouble(), targetPos.x.toDouble(), targetPos.z.toDouble(), radius, step.left)
        if (heading == null) KeyboardMovement.holdScripted(emptySet())
        else KeyboardMovement.steerScripted(heading.east, heading.north, step.keys)
        return
    }

    // KITE: back away while the gap is under the keep-off distance
    val keepOff = (if (step.radiusTiles > 0) step.radiusTiles else 2.0) * 512.0
    // At distance 1536 with size 2, the gap is 1536 - 512 = 1024.
    val gap = distance - target.size.toDouble() * 512 / 2 // minus half its footprint
    val wasBacking = backing
    backing = CombatSteering.backOff(gap, backing, keepOff, keepOff + 1024) // hysteresis between the two distances
    if (backing != wasBacking) System.err.println("[MotionTest] KITE ${if (backing) "back" else "hold"} npc=${target.playerIndex} gap=${gap.toInt()} at=${System.currentTimeMillis()}")
    val heading = if (backing) CombatSteering.away(selfPos.x.toDouble(), selfPos.z.toDouble(), targetPos.x.toDouble(), targetPos.z.toDouble()) else null
    if (heading == null) KeyboardMovement.holdScripted(emptySet())
    else KeyboardMovement.steerScripted(heading.east, heading.north, step.keys)
}

/** Heading away from [npc]; null without the player's position */
internal fun MotionTest.headingAway(npc: NpcEntity): CombatSteering.Heading? {
    val selfPos = PlayerUpdate.MY_PLAYER?.absolutePosition?.coords ?: return null
    val targetPos = npc.absolutePosition.coords
    return CombatSteering.away(selfPos.x.toDouble(), selfPos.z.toDouble(), targetPos.x.toDouble(), targetPos.z.toDouble())
}

internal fun MotionTest.inventoryCount(item: Int): Int = Bot.inventory.container.itemIds?.count { it == item } ?: 0

/** Id in [slot] of the worn list (container 94), or -1 */
internal fun MotionTest.worn(slot: Int): Int = ItemContainer.getContainer(94, false)?.itemIds?.getOrNull(slot)?.takeIf { it >= 0 } ?: -1

internal fun MotionTest.wornAnywhere(item: Int): Boolean {
    return ItemContainer.getContainer(94, false)?.itemIds?.contains(item) ?: false
}

internal fun MotionTest.accountState(): String {
    // A slot counts as used only for an id of 0 or more, out of 28 inventory slots.
    val freeSlots = 28 - (Bot.inventory.container.itemIds?.count { it >= 0 } ?: 0)
    return "worn weapon ${accountStateName(worn(UNEQUIP_SLOTS.getValue("weapon")))}" +
        ", shield ${accountStateName(worn(UNEQUIP_SLOTS.getValue("shield")))}" +
        ", inventory ${freeSlots.coerceAtLeast(0)} free"
}

/** Worn slots a `::unequip target` covers: "all", a slot name, or the worn item's id */
internal fun MotionTest.unequipSlots(target: String): List<Int> {
    return when {
        target == "all" -> UNEQUIP_SLOTS.values.toList()
        target in UNEQUIP_SLOTS -> listOf(UNEQUIP_SLOTS.getValue(target))
        else -> target.toIntOrNull()?.let { item ->
            UNEQUIP_SLOTS.values.filter { worn(it) == item }
        } ?: emptyList()
    }
}

/** Clicks [step]'s worn slots; returns what will come off */
internal fun MotionTest.unequip(step: Step.Unequip): String {
    val who = unequipSlots(step.target).mapNotNull { slot ->
        val item = worn(slot)
        // A slot without a listed component takes the worn tab's component that shows its item.
        val component = WORN_COMPONENTS[slot] ?: Interface.peekComponents(387)?.indexOfFirst { it?.containerItemId == item } ?: -1
        // Empty slots, and items the worn tab shows nowhere, get no click, so an all-empty target
        // reports "nothing worn there".
        if (item < 0 || component < 0) null
        else {
            Bot.clickButton(387, component, slot, item, 1) // 387 = worn tab
            "$item (slot $slot)"
        }
    }
    return if (who.isEmpty()) "nothing worn there" else "removing ${who.joinToString(", ")}"
}

internal fun MotionTest.check(step: Step) {
    try {
        // Hold steps report movement instead of a CHECK line.
        if (step is Step.Hold) return reportMove(step)
        val line = when (step) {
            is Step.Equip -> {
                val ok = when {
                    !equipped -> false             // ids never arrived: the item never reached the inventory
                    // heldBefore is the count taken before the step ran.
                    step.drop -> inventoryCount(step.item) < heldBefore // dropped: fewer held than before
                    else -> wornAnywhere(step.item)
                }
                val why = when {
                    ok -> if (step.drop) "dropped" else "worn"
                    !equipped -> "item never in the inventory (a full inventory refuses ::item; '!empty' first)"
                    step.drop -> "still in the inventory"
                    else -> "not worn (no room for what it replaced, or the server refused it)"
                }
                "${if (step.drop) "drop" else "equip"} ${step.item} ${if (ok) "ok" else "FAIL"} $why; ${accountState()}"
            }

            is Step.Unequip -> {
                // The step passes only when every covered slot reads empty.
                val stillWorn = unequipSlots(step.target).filter { worn(it) >= 0 }
                val ok = stillWorn.isEmpty()
                "unequip ${step.target} ${if (ok) "ok" else "FAIL still worn in slot ${stillWorn.joinToString(",")}"}; ${accountState()}"
            }

            else -> return
        }
        System.err.println("[MotionTest] CHECK $line")
    } catch (e: RuntimeException) { // the check is diagnostics, never a reason to stop the script
        System.err.println("[MotionTest] CHECK failed: $e")
    }
}

// Logs moved after keys held, still when a wall, the server holding the player, or a cinematic cancelled them
internal fun MotionTest.reportMove(step: Step.Hold) {
    // Without a start position or a current body position there is nothing to compare, so no line
    // is logged.
    val before = stepStartAt ?: return
    if (step.keys.none { it in MOVE_KEYS }) return // no movement key held
    val after = bodyAt() ?: return
    val moved = Math.hypot(after[0] - before[0], after[1] - before[1])
    val still = moved < 128 // under a quarter tile counts as standing still
    // A move of 1024 u over a 2 s hold logs 512 u/s.
    System.err.println("[MotionTest] ${if (still) "STILL" else "MOVED"} ${step.label} ${step.keys.sorted().joinToString("+")}"
            + " ${moved.roundToInt()} u (${(moved / step.seconds).roundToInt()} u/s)"
            + if (still) ": keys held, body stayed (a wall, the server holding the player, or a cinematic)" else "")
}
