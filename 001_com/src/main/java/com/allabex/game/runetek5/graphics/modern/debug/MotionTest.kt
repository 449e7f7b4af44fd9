package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import java.io.File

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
    private val MOVE_KEYS = setOf("W", "A", "S", "D")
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
    private val UNEQUIP_SLOTS = mapOf(
        "weapon" to 3,
        "shield" to 5,
    )

    /** Worn slot to its component in the worn interface. */
    private val WORN_COMPONENTS = mapOf(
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

    private var index = -1

    /** Nanos when the current step began. */
    private var stepStartNs = 0L

    /** Whether the current rep's set-up has run. */
    private var equipped = false

    /**
     * Only the exact, case-sensitive string "true" enables tracing; any other value leaves it off.
     */
    private val remoteTrace = System.getProperty("obnoria.remotetrace") == "true"
    private val npcTrace = System.getProperty("obnoria.npctrace") == "true"
    private var lastTraceNs = 0L
    private var lastSpamNs = 0L

    private var inputClicks = 0

    /** Latest known cursor position. */
    private var pointerX = 0
    private var pointerY = 0

    private var marksFamily: Any? = null
    private var marksChain: Any? = null
    private var stepStartAt: DoubleArray? = null
    private var target: NpcEntity? = null
    private var stepOuts = 0
    private var tellBaseline = 0
    private var seenNs = 0L
    private var triggerNs = 0L
    private var holdUntilNs = 0L
    private var waitSinceNs = 0L
    private var radius = 0.0
    private var backing = false
    private var targetMissing = false
    private var heldBefore = 0

    /** Parses a `|`-separated script and describes each valid step as text. */
    internal fun parseScript(script: String): List<String> =
        script.split('|').mapNotNull { part ->
            parse(part)?.let { step ->
                "${step::class.simpleName}:${step.label}@${step.seconds}" +
                    (if (step is Step.Input) ":${step.kind}=${step.spec}" else if (step is Step.Unequip) ":${step.target}" else "")
            }
        }
}
