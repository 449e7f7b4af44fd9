/*
 * Runs click-driven attack chains and rolls for the local player in free mode, as one object whose
 * fields hold all combat state. Input entry points (primaryClick, menuAttack, attack, rollPressed)
 * decide whether an input belongs to combat, then start a chain through startChain and startStep
 * or buffer the click. cycle advances the player's action playback by CYCLE_SECONDS per call and
 * dispatches on State to the per-state cycle methods. Each step records its timing points, aim,
 * impact time and root-travel warp when it starts, and attackCycle compares the playback clock
 * with them to branch, restart, recover or settle. end and reset return to NONE, and the playback
 * counts as combat's only while its driver is this object.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.Jump
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.powers.PowerInput
import com.allabex.game.runetek5.movement.combat.powers.PowerPlayer
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Free-mode combat for the local player: drives attack chains, rolls and facing through the player's action
 * [ClipPlayback], and hands the body back to locomotion when a step recovers or settles.
 */
object CombatController {
    /**
     * Click types at or above this value are shifted down by it before the op sets below are
     * tested, so 2009 and 9 both count as an NPC op.
     */
    const val LOW_PRIORITY = 2000
    const val DIALOGUE_SLOT = 49283085L
    /**
     * Appearance morphism value for an untransformed player; freeMode requires it.
     */
    const val NOT_MORPHED = -1
    /**
     * Seconds added per cycle() call to sinceAction and actionWall and passed to action.advance;
     * also the timestep that turns per-cycle velocity into units per second.
     */
    const val CYCLE_SECONDS = 0.02
    /**
     * Yaw units in a full turn; HALF_TURN is 180 degrees, and DEGREES_PER_UNIT is 360 / 16384.
     */
    const val TURN = 16384.0
    const val HALF_TURN = 8192.0
    const val DEGREES_PER_UNIT = 0.02197265625
    const val DEFAULT_ATTACK_DELAY = 4
    /**
     * Used by rate(): with the default delay of 4, a delay of 2 gives base times 2^0.35, about
     * 1.27, before clamping between MIN_RATE and MAX_RATE.
     */
    const val RATE_EXPONENT = 0.35
    const val MIN_RATE = 0.85
    const val MAX_RATE = 1.4
    /**
     * A click within this many wall seconds of an action's start is always buffered rather than
     * linked (see clickAction).
     */
    const val STARTUP_SECONDS = 0.1
    /**
     * Blend durations in seconds, passed as link and fade-in times: LATE_LINK_BLEND when a click
     * links to the next step, RECOVERY_RESTART_BLEND when a click past the late point restarts the
     * chain.
     */
    const val LATE_LINK_BLEND = 0.1
    const val RECOVERY_RESTART_BLEND = 0.15
    const val IDLE_TO_ATTACK_BLEND = 0.12
    const val PROJECTILE_FIRST_BLEND = 0.06
    const val MOVE_CANCEL_BLEND = 0.15
    const val LEG_BLEND_SECONDS = 0.15
    const val LEAVE_BLEND = 0.15
    /**
     * combatLock stays true this long after an attack or roll ends, because end() zeroes
     * sinceAction.
     */
    const val COMBAT_LOCK_SECONDS = 1.0
    const val MOMENTUM_SECONDS = 0.2
    /**
     * Per-cycle turn cap: 655.36 units is about 14.4 degrees per cycle, roughly 720 degrees per
     * second.
     */
    const val MAX_TURN_PER_CYCLE = 655.36
    /**
     * sceneHovered still counts a ground hover from up to this many cycles ago.
     */
    const val HOVER_CYCLES = 2
    /**
     * Default limit for the one-time turn in faceAim; snapLimit converts it to yaw units, so 45
     * degrees becomes 2048.
     */
    const val SNAP_DEGREES = 45.0
    /**
     * Default cap on root travel within one step; maxStepTravel lets a system property replace it.
     */
    const val MAX_STEP_TRAVEL = 640.0
    const val MOVE_ATTACK_SPEED = 0.85
    /**
     * targetYaw ignores a target nearer than MIN_TARGET_DISTANCE and forgets one farther than
     * MAX_TARGET_DISTANCE.
     */
    const val MIN_TARGET_DISTANCE = 32.0
    const val MAX_TARGET_DISTANCE = 8192.0
    /**
     * Threshold on legShare above which a layered step counts as a gait step.
     */
    const val HALF = 0.5

    /**
     * Switches read from system properties when the object initialises; freeMode needs both
     * enabled and offline.
     */
    @JvmField
    var enabled = System.getProperty("obnoria.combat.free", "true").toBoolean()
    /**
     * Null means no override, so startsOn and stopsOn fall back to the inverse of the WeaponFamily
     * check.
     */
    @JvmField
    var starts: Boolean? = System.getProperty("obnoria.combat.starts")?.toBoolean()
    @JvmField
    var stops: Boolean? = System.getProperty("obnoria.combat.stops")?.toBoolean()
    @JvmField
    var gaitJumps = System.getProperty("obnoria.combat.gaitjumps", "true").toBoolean()
    @JvmField
    var offline = System.getProperty("obnoria.combat.offline", "true").toBoolean()
    @JvmField
    var serverAttack = System.getProperty("obnoria.combat.serverattack", "true").toBoolean()
    /**
     * When set, steps may layer over the walking gait (see layered and overGaitStep), and
     * moveSpeedScale slows keyboard movement during them.
     */
    @JvmField
    var moveAttack: Boolean = false

    /**
     * keysHeld mirrors the moving flag of the last cycle() call; keysDown is set only through
     * noteKeys.
     */
    internal var keysHeld = false
    internal var keysDown = false
    internal val TRACE = System.getProperty("obnoria.combattrace") == "true"

    var state: State = State.NONE
        internal set
    var family: CombatTable.Family? = null
        internal set
    internal var equipmentKey = Long.MIN_VALUE
    internal var weapon = -1
    internal var weaponClass = -1
    internal var shieldWorn = false
    internal var armRule: ClipPlayback.ArmRule? = null
    internal var attackDelay = 4
    /**
     * Steps of the current family; startStep does nothing while this is empty, and ready()
     * requires it to be non-empty.
     */
    internal var chain: List<CombatTable.Step> = emptyList()
    internal var castChain = false
    internal var castingFamily: CombatTable.Family? = null
    /**
     * Index the chain restarts from after its last step (restartIndex), except after a sprint
     * attack, which restarts from 0.
     */
    internal var repeatFrom = 0
    internal var sprintAttacking = false
    /**
     * Playback rate for steps whose rsTimed flag is false; rsTimed steps use rsRate of their clip
     * length.
     */
    var attackRate = 1.0
        internal set
    var stepIndex = -1
        internal set
    internal var step: CombatTable.Step? = null
    internal var stepRate = 1.0
    /**
     * Wall seconds since the current action started; startStep and startChain reset it to 0, and
     * it is compared with STARTUP_SECONDS.
     */
    internal var actionWall = 0.0
    internal var clickBuffered = false
    /**
     * A click made while airborne; cycle replays it as attack() once the player is on the ground.
     */
    internal var airClick = false
    internal var rollBuffered = false
    internal var bufferedDirection = false
    internal var bufferedX = 0.0
    internal var bufferedZ = 0.0
    internal var roll: CombatTable.Roll? = null
    /**
     * Starts at Double.MAX_VALUE so combatLock is false before any action; adding CYCLE_SECONDS
     * leaves it at MAX_VALUE.
     */
    internal var sinceAction = Double.MAX_VALUE
    /**
     * Body yaw owned by combat, in yaw units and kept unwrapped; wrapYaw folds it into 0..16383
     * when it is applied to the player.
     */
    internal var yaw = 0.0
    /**
     * Clip root position at the playback time; previousRoot holds the last cycle's value so
     * rootTravel can take the difference.
     */
    internal val root = DoubleArray(2)
    internal val previousRoot = DoubleArray(2)
    /**
     * Locomotion velocity carried into a step, which rootTravel fades out over momentumLeft
     * seconds.
     */
    internal var momentumX = 0.0
    internal var momentumZ = 0.0
    internal var momentumLeft = 0.0
    /**
     * Per-cycle drive offset exposed for reading; cycle() clears it first, and only rootTravel
     * sets it, and only when travel is nonzero.
     */
    var driveX = 0.0
        internal set
    var driveZ = 0.0
        internal set
    var driving = false
        internal set

    /**
     * Op sets tested after LOW_PRIORITY is removed; WORLD_OPS also contains the NPC and player
     * ranges, so those ops pass worldOp too.
     */
    internal val NPC_OPS: IntRange = 9..13
    internal val PLAYER_OPS: IntRange = 44..53
    internal val PASSIVE_OPS: Set<Int> = setOf(23, 60, 1002, 1003, 1004, 1005, 1006)
    internal val WORLD_OPS: Set<Int> = (3..6).toSet() + 1001 + (9..13) + (18..22) + (44..53)

    /**
     * Combat-clock time from StepSettle.at at which the current step settles; NaN while there is
     * no step.
     */
    internal var settleAt = Double.NaN
    internal var gaitStep = false
    internal var stepOverGait = false
    /**
     * Clip time of the pending impact; set back to NaN once impact() fires, so it fires once per
     * step.
     */
    internal var impactAt = Double.NaN
    /**
     * Seconds of frozen playback left; cycle spends this before it advances the clip again.
     */
    internal var hitStopLeft = 0.0
    internal var heavyStep = false
    internal val strikeTravel = DoubleArray(2)
    internal var keysMovedBody = false
    internal var wasMoving = false
    /**
     * Weight from 0 to 1 of the base gait kept on LOWER_GROUPS during a layered step; at HALF or
     * above the step is a gait step.
     */
    internal var legShare = 0.0
    internal var lastInputX = 0.0
    internal var lastInputZ = 0.0
    internal var aimYaw = 0.0
    internal var lastVelocityX = 0.0
    internal var lastVelocityZ = 0.0
    /**
     * Position of a clicked NPC waiting for the next step, NaN when the click had none; startStep
     * moves it into stepAim and clears it.
     */
    internal var clickAimX = Double.NaN
    internal var clickAimZ = Double.NaN
    internal var stepAimX = Double.NaN
    internal var stepAimZ = Double.NaN
    internal var stepWarp = Double.NaN
    /**
     * Root distance already travelled in the current step, compared with the travel cap.
     */
    internal var stepTravel = 0.0

    // Frame groups kept from the base (gait) pose while a step layers over it.
    internal val LOWER_GROUPS = intArrayOf(164, 162, 159, 173, 171, 168, 225, 226, 227)

    /**
     * NONE is idle, ENTER plays the raise, ATTACK a chain step and ROLL a roll; START and STOP run
     * through startCycle and stopCycle, and busy() is true in every state but NONE.
     */
    enum class State { NONE, ENTER, ATTACK, ROLL, START, STOP }

    fun startsOn() = starts ?: !WeaponFamily.dragonwilds()
    fun stopsOn() = stops ?: !WeaponFamily.dragonwilds()

    @JvmStatic
    fun noteKeys(down: Boolean) { keysDown = down }

    /**
     * True for a cast chain, or when the weapon class is in MouseLook's ranged or magic sets.
     */
    internal fun firesProjectiles(): Boolean =
        castChain || weaponClass in MouseLook.RANGED_CLASSES || weaponClass in MouseLook.MAGIC_CLASSES

    /**
     * Free combat needs enabled, offline and the wasd flag, plus a player with an appearance that
     * is not morphed and a size of 1.
     */
    @JvmStatic
    fun freeMode(player: PlayerEntity?, wasd: Boolean): Boolean {
        if (!enabled || !offline || !wasd || player == null) return false
        val appearance = player.playerAppearance ?: return false
        return appearance.morphism == NOT_MORPHED && player.size == 1
    }

    /**
     * Also holds for COMBAT_LOCK_SECONDS after an attack or roll ends.
     */
    @JvmStatic
    fun combatLock(): Boolean =
        state == State.ENTER || state == State.ATTACK || state == State.ROLL || sinceAction < COMBAT_LOCK_SECONDS

    /**
     * Keyboard movement is held during a locked power and the whole ENTER raise, in ATTACK per
     * attackHoldsKeys, and in ROLL per rollHoldsMovement; with no owned playback nothing is held.
     */
    @JvmStatic
    fun holdsMovement(): Boolean {
        if (PowerPlayer.locked()) return true
        val action = playback() ?: return false
        return when (state) {
            State.NONE -> false
            State.ENTER -> true
            State.ATTACK -> {
                val current = step
                current != null && attackHoldsKeys(current, action.clock)
            }
            State.ROLL -> rollHoldsMovement(action)
            State.START,
            State.STOP -> false
        }
    }

    /**
     * Keys are held only for a step that is not layered, is not an rs step over the gait, and has
     * not reached its recover point on the combat clock.
     */
    internal fun attackHoldsKeys(step: CombatTable.Step, clock: Double): Boolean =
        !layered() && !rsOverGait(step) && clock < step.recover
    internal fun plantsRs(): Boolean = !castChain && family?.plantsRsSteps == true
    /**
     * An rsTimed step plays over the gait during a sprint attack, or whenever rs steps are not
     * planted; a cast chain never plants them.
     */
    internal fun rsOverGait(step: CombatTable.Step): Boolean = step.rsTimed && (sprintAttacking || !plantsRs())
    internal fun overGaitStep(step: CombatTable.Step): Boolean =
        rsOverGait(step) || (moveAttack && !sprintAttacking)

    /**
     * True only in ATTACK, with moveAttack on, keys held and no sprint attack running.
     */
    @JvmStatic
    fun layered(): Boolean = moveAttack && keysHeld && state == State.ATTACK && !sprintAttacking

    /**
     * 1.0 when not layered; otherwise the property value clamped to 0.1..1.0, or 0.85 when it is
     * unset or not a number.
     */
    @JvmStatic
    fun moveSpeedScale(): Double {
        if (!layered()) return 1.0
        return System.getProperty("obnoria.combat.attack.movespeed")
            ?.toDoubleOrNull()?.coerceIn(0.1, 1.0) ?: 0.85
    }

    /**
     * While layered, movement takes the slower of key and jog speed and scales it: key 3.0, jog
     * 2.0 and scale 0.85 give 1.7.
     */
    @JvmStatic
    fun attackMoveSpeed(keySpeed: Double, jogSpeed: Double): Double =
        if (!layered()) keySpeed else minOf(keySpeed, jogSpeed) * moveSpeedScale()

    @JvmStatic
    fun ownsFacing(): Boolean = state == State.ATTACK || state == State.ROLL || state == State.ENTER

    /**
     * In ATTACK a jump is blocked until the combat clock reaches the step's recover point, even
     * when layered; with no step the limit is 0, so nothing is blocked. Other states defer to
     * holdsMovement.
     */
    @JvmStatic
    fun blocksJump(): Boolean {
        if (state == State.ATTACK) {
            val action = playback() ?: return false
            return action.clock < (step?.recover ?: 0.0)
        }
        return holdsMovement()
    }

    @JvmStatic
    fun busy(): Boolean = state != State.NONE

    /**
     * Ends combat with LEAVE_BLEND, but only for the local player.
     */
    @JvmStatic
    fun leaveForJump(player: PlayerEntity) {
        if (state != State.NONE && player === PlayerUpdate.MY_PLAYER) end(player, LEAVE_BLEND)
    }

    /**
     * Drops queued projectiles, any combat action, buffered and airborne clicks, the click aim and
     * the drive offset, so that an interaction starts from idle.
     */
    @JvmStatic
    fun leaveForInteraction() {
        FreeProjectiles.cancelQueued()
        val player = PlayerUpdate.MY_PLAYER
        if (player != null && state != State.NONE) end(player, LEAVE_BLEND)
        airClick = false
        clickBuffered = false
        clickAimX = Double.NaN
        clickAimZ = Double.NaN
        driving = false
        driveX = 0.0
        driveZ = 0.0
    }

    /**
     * Returns true when combat takes the left click. The target is an Attack NPC entry or, with a
     * spell selected, the NPC of a click type 8 entry. takesClick decides, and a click on an NPC
     * is declined when server attack is on and the server does not judge strikes.
     */
    @JvmStatic
    fun primaryClick(entry: MiniMenuEntry?, wasd: Boolean): Boolean {
        val player = PlayerUpdate.MY_PLAYER ?: return false
        if (!freeMode(player, wasd) || !clickOnScene()) return false
        val selectedSpell = CombatSpellSelection.selected()
        val npcTarget = attackTarget(entry) ?: if (entry != null && selectedSpell && entry.clickType == 8) {
            (Client.NPC_MAP[entry.entityUid.toInt()] as ObjectNode?)?.value as? NpcEntity
        } else {
            null
        }
        // Interface selection blocks the click only when no combat spell is selected.
        val take = takesClick(
            entry, npcTarget != null, combatLock(),
            Client.interfaceSelectionActive && !selectedSpell, typingOrTalking(),
            keysDown, serviceNpc(entry)
        )
        if (TRACE) {
            System.err.println(
                "[CombatClick] c=${Client.cycles} take=$take entry=${entry?.let { "${it.clickType}:${stripTags(it.action)}" } ?: "-"} " +
                    "lock=${combatLock()} hovered=${sceneHovered()} blocker=${MouseLook.cursorBlocker() ?: "-"}"
            )
        }
        if (!take) return false
        // This is checked after takesClick, so the click is declined before any spell, aim or
        // combat state changes.
        if (npcTarget != null && serverAttack && !FreeCombatNet.serverJudgesStrikes()) return false
        if (selectedSpell) CombatSpellSelection.activate()
        aimClickAt(npcTarget)
        attack()
        return true
    }

    /**
     * Example: with no menu entry the click is taken, but a world op on a service NPC, while
     * moving and outside the lock, is not.
     */
    internal fun takesClick(
        target: MiniMenuEntry?, attackOp: Boolean, lock: Boolean, selecting: Boolean,
        talking: Boolean, moving: Boolean = false, service: Boolean = false
    ): Boolean = when {
        selecting || talking -> false
        target == null || attackOp || passive(target) || playerOp(target) -> true
        // World ops are taken only under the combat lock, or while moving and not clicking a service NPC.
        (lock || (moving && !service)) && worldOp(target) -> true
        else -> false
    }

    /**
     * Resolves multi-NPC definitions through the player's var provider before the actions are
     * checked; a missing NPC or definition counts as not a service NPC.
     */
    internal fun serviceNpc(target: MiniMenuEntry?): Boolean {
        target ?: return false
        val op = if (target.clickType >= LOW_PRIORITY) target.clickType - LOW_PRIORITY else target.clickType
        if (op !in NPC_OPS) return false
        val npc = ((Client.NPC_MAP[target.entityUid.toInt()] as ObjectNode?)?.value as? NpcEntity) ?: return false
        val definition = npc.definitions ?: return false
        val resolved = if (definition.alternativeIds != null) {
            definition.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)
        } else {
            definition
        }
        // Null resolved definitions or null actions make isService false.
        return isService(resolved?.actions)
    }

    // A service NPC is one whose actions offer no Attack option.
    internal fun isService(actions: Array<out String?>?): Boolean = actions?.none {
        // Actions are compared after tag stripping and ignoring case, so a tagged ATTACK still
        // counts.
        it != null && stripTags(it).equals("Attack", ignoreCase = true)
    } == true

    /**
     * Handles a chosen Attack menu entry. Combat starts locally either way, but with server attack
     * on and strikes not judged by the server, keyboard driving is kept and false is returned.
     */
    @JvmStatic
    fun menuAttack(entry: MiniMenuEntry, wasd: Boolean): Boolean {
        val player = PlayerUpdate.MY_PLAYER ?: return false
        if (!freeMode(player, wasd)) return false
        val target = attackTarget(entry) ?: return false
        if (typingOrTalking()) return false
        aimClickAt(target)
        attack()
        if (serverAttack && !FreeCombatNet.serverJudgesStrikes()) {
            KeyboardMovement.keepDriving()
            return false
        }
        return true
    }

    /**
     * Typing means chat is open; talking means an interface is open under the DIALOGUE_SLOT key.
     */
    internal fun typingOrTalking(): Boolean =
        KeyboardMovement.chatOpen || (Client.OPEN_INTERFACES?.get(DIALOGUE_SLOT) as SubInterface?) != null

    /**
     * While the mouse is captured any click counts as on the scene; otherwise the ground must have
     * been hovered recently and nothing may block the cursor.
     */
    internal fun clickOnScene(): Boolean {
        if (MouseLook.capturing) return true
        return sceneHovered() && MouseLook.cursorBlocker() == null
    }

    /**
     * Only NPC ops whose action reads Attack after tag stripping qualify; the NPC is looked up in
     * Client.NPC_MAP by the entry's uid.
     */
    internal fun attackTarget(entry: MiniMenuEntry?): NpcEntity? {
        entry ?: return null
        val op = if (entry.clickType >= LOW_PRIORITY) entry.clickType - LOW_PRIORITY else entry.clickType
        if (op !in NPC_OPS || !stripTags(entry.action).equals("Attack", ignoreCase = true)) return null
        return ((Client.NPC_MAP[entry.entityUid.toInt()] as ObjectNode?)?.value as? NpcEntity)
    }

    internal fun passive(entry: MiniMenuEntry): Boolean {
        val op = if (entry.clickType >= LOW_PRIORITY) entry.clickType - LOW_PRIORITY else entry.clickType
        return op in PASSIVE_OPS
    }

    internal fun playerOp(entry: MiniMenuEntry): Boolean {
        val op = if (entry.clickType >= LOW_PRIORITY) entry.clickType - LOW_PRIORITY else entry.clickType
        return op in PLAYER_OPS
    }

    internal fun worldOp(entry: MiniMenuEntry): Boolean {
        val op = if (entry.clickType >= LOW_PRIORITY) entry.clickType - LOW_PRIORITY else entry.clickType
        return op in WORLD_OPS
    }

    /**
     * Removes every <...> tag and then trims, so "<col=ff0000>Attack</col> " becomes "Attack".
     */
    internal fun stripTags(action: String): String = action.replace(Regex("<[^>]*>"), "").trim()

    // Cycle of the last ground hover; the scene counts as hovered for HOVER_CYCLES after it.
    internal var groundCycle = Int.MIN_VALUE

    /**
     * Records the cycle of a ground hover and forwards its coordinates to power aiming.
     */
    @JvmStatic
    fun groundHovered(x: Int, z: Int) {
        groundCycle = Client.cycles
        PowerInput.hovered(x, z)
    }

    /**
     * Widening to Long keeps the subtraction from overflowing against Int.MIN_VALUE, so before any
     * hover the gap is huge and the result false.
     */
    @JvmStatic
    fun sceneHovered(): Boolean = Client.cycles.toLong() - groundCycle <= HOVER_CYCLES

    /**
     * Entry point for an attack input. It refreshes the family (ready) and defers airborne clicks.
     * From NONE, START or STOP it opens a chain, in ENTER it buffers the click for step 1, in
     * ATTACK it applies clickAction to the current step, and in ROLL it hands off to
     * clickDuringRoll.
     */
    @JvmStatic
    fun attack() {
        if (PowerPlayer.locked()) return
        val player = PlayerUpdate.MY_PLAYER ?: return
        if (!ready(player)) return
        if (Jump.airborne(player)) { airClick = true; return }
        val action = player.motion.action
        when (state) {
            State.START -> startChain(player, firstStepBlend())
            State.STOP -> startChain(player, firstStepBlend())
            State.NONE -> startChain(player, firstStepBlend())
            State.ENTER -> clickBuffered = true
            State.ATTACK -> {
                val current = step ?: return
                // Example: for a step that is not last, with branch 0.3 and late 0.6, a click at
                // clock 0.45 after startup links to the next step, and one at 0.7 restarts from
                // step 0.
                when (clickAction(current, isLast(), actionWall, action.clock)) {
                    ClickAction.BUFFER -> { clickBuffered = true; trace("click"); return }
                    ClickAction.NEXT -> { startStep(player, stepIndex + 1, LATE_LINK_BLEND, 0.0); trace("click"); return }
                    ClickAction.RESTART_LAST -> { startStep(player, restartIndex(), current.restartBlend, 0.0); trace("click"); return }
                    ClickAction.RESTART -> { startStep(player, 0, RECOVERY_RESTART_BLEND, 0.0); trace("click"); return }
                }
            }
            State.ROLL -> clickDuringRoll(player, action)
        }
        // ATTACK branches trace and return on their own, so this line serves the other states.
        trace("click")
    }

    internal enum class ClickAction { BUFFER, NEXT, RESTART_LAST, RESTART }

    // Clicks right after an action starts, or before the step's branch point, are buffered. The last step restarts
    // the chain once its restart point is reached; a click past the late point starts over from the first step.
    internal fun clickAction(
        step: CombatTable.Step, last: Boolean, wall: Double, clock: Double
    ): ClickAction = when {
        // The startup check comes before the last-step test, so even the last step buffers a click
        // in its first 0.1 wall seconds.
        wall < STARTUP_SECONDS -> ClickAction.BUFFER
        last -> if (clock >= step.restart) ClickAction.RESTART_LAST else ClickAction.BUFFER
        clock < step.branch -> ClickAction.BUFFER
        clock <= step.late -> ClickAction.NEXT
        else -> ClickAction.RESTART
    }

    /**
     * Rolls are refused when PowerInput.cancelAim() returns true, while a power locks the player,
     * and when stamina allows no evade, which is reported through Stamina.refuse.
     */
    @JvmStatic
    fun rollPressed(hasDirection: Boolean, x: Double, z: Double) {
        if (PowerInput.cancelAim() || PowerPlayer.locked()) return
        if (!Stamina.allowsAnyEvade()) { Stamina.refuse("roll key"); return }
        pressRoll(hasDirection, x, z)
    }

    /**
     * Order per call: clear the drive, record input and sinceAction, leave combat outside free
     * mode, refresh the family, replay an air click after landing, and drop state if another
     * driver owns the playback. Then run resting logic in NONE, advance the clip or spend
     * hit-stop, dispatch on state, and apply the combat yaw to the body.
     */
    @JvmStatic
    fun cycle(player: PlayerEntity, wasd: Boolean, moving: Boolean, inputX: Double, inputZ: Double) {
        // Root drive is recomputed every cycle.
        driving = false
        driveX = 0.0
        driveZ = 0.0
        keysHeld = moving
        if (moving) { lastInputX = inputX; lastInputZ = inputZ }
        sinceAction += CYCLE_SECONDS
        // Leaving free mode ends any action with a blend; sinceAction has already counted up.
        if (!freeMode(player, wasd)) { if (state != State.NONE) end(player, LEAVE_BLEND); return }
        refreshFamily(player)
        if (airClick && !Jump.airborne(player)) { airClick = false; attack() }
        val action = player.motion.action
        // Another driver took over the action playback: drop the combat state without stopping that playback.
        if (state != State.NONE && (!action.active || action.driver !== this)) {
            reset()
            return
        }
        // restingCycle may start an action, which is why state is checked again after it; in that
        // case this same call goes on to playback.
        if (state == State.NONE) {
            restingCycle(player, moving)
            wasMoving = moving
            if (state == State.NONE) return
        }
        wasMoving = moving
        // START runs its own cycle without the shared advance below, then returns.
        if (state == State.START) { actionWall += CYCLE_SECONDS; startCycle(player, action, moving); return }

        actionWall += CYCLE_SECONDS
        // previousRoot is saved before advancing, so rootTravel sees only this cycle's delta.
        previousRoot[0] = root[0]; previousRoot[1] = root[1]
        // Hit-stop freezes the playback while it lasts.
        if (hitStopLeft > 0.0) hitStopLeft -= CYCLE_SECONDS else action.advance(CYCLE_SECONDS)
        when (state) {
            State.START -> Unit
            State.ENTER -> enterCycle(player, action)
            State.ATTACK -> attackCycle(player, action, moving, inputX, inputZ)
            State.ROLL -> rollCycle(player, action, moving)
            State.STOP -> stopCycle(player, action, moving)
            State.NONE -> Unit
        }
        // Facing is applied after the state cycle so this cycle's turnToward reaches the body.
        if (ownsFacing()) player.turn(wrapYaw(yaw), true)
        if (TRACE) traceCycle(player, action)
    }

    /**
     * Without an enter spec the family goes straight to step 0. Otherwise aim is taken without
     * movement input and turned at the per-cycle cap. Once the raise passes its branch point or
     * the clip ends, step 0 starts with the spec's blend.
     */
    internal fun enterCycle(player: PlayerEntity, action: ClipPlayback) {
        val spec = family?.enter
        if (spec == null) { startStep(player, 0, firstStepBlend(), 0.0); return }
        // The raise plays once and is not a window: a click during it is remembered and lands in step 1
        aim(player, moving = false, inputX = 0.0, inputZ = 0.0)
        turnToward(MAX_TURN_PER_CYCLE)
        if (action.time >= spec.branch || action.atEnd) {
            val remember = clickBuffered
            startStep(player, 0, spec.blend, 0.0)
            // startStep clears the buffer; restore the click made during the raise
            clickBuffered = remember && state == State.ATTACK
        }
    }

    /**
     * One ATTACK cycle: fire a due impact, aim, ease the legs on layered steps, start a due
     * buffered roll, then let stepTurn choose a branch, restart, recovery or settle, and otherwise
     * produce root travel.
     */
    internal fun attackCycle(player: PlayerEntity, action: ClipPlayback, moving: Boolean, inputX: Double, inputZ: Double) {
        val current = step ?: run { end(player, LEAVE_BLEND); return }
        // Impact, lock and root sampling use clip time, while stepTurn uses action.clock, the
        // combat clock.
        val clock = action.time
        val combat = action.clock
        if (!impactAt.isNaN() && clock >= impactAt) {
            impactAt = Double.NaN
            impact(player)
        }
        val layeredStep = overGaitStep(current)
        // A layered step layers only while keys are held; without keys it plays planted, but the
        // leg weight still eases.
        val layer = layeredStep && moving
        // Aim follows input until the step's lock point, or throughout while layered over the gait
        if (clock < current.lock || layer) {
            aim(player, moving, inputX, inputZ); turnToward(MAX_TURN_PER_CYCLE)
        }
        if (layeredStep) {
            // Ease the legs toward the base gait while keys are held.
            legShare = easeLegs(legShare, moving)
            action.keepFromBase(LOWER_GROUPS, legShare)
        }
        // A buffered roll starts as soon as it is due and replaces the step
        if (rollBuffered && bufferedRollDue(current, clock)) {
            rollBuffered = false
            startRoll(player, bufferedDirection, bufferedX, bufferedZ)
            return
        }
        // recovers is false for an rs step over the gait and, with moveAttack on, for projectile
        // chains, so those do not recover early because of movement.
        when (stepTurn(current, combat, action.atEnd, moving, clickBuffered, isLast(),
            !rsOverGait(current) && (!moveAttack || !projectileChain()), settleAt)) {
            StepTurn.BRANCH -> startStep(player, stepIndex + 1, current.blend, current.nextEntry)
            StepTurn.RESTART -> startStep(player, restartIndex(), current.restartBlend, 0.0)
            StepTurn.RECOVER -> {
                // Hand the clip off to locomotion unless the legs already follow the gait
                if (legShare < HALF) action.clip?.let { player.motion.handOffStart(it, clock, false) }
                end(player, LEAVE_BLEND)
            }
            StepTurn.END -> settle(player)
            StepTurn.PLAY -> when {
                // Keys move the body while layered, so momentum is dropped and the root is reset
                // each cycle to produce no clip travel.
                layer -> {
                    gaitStep = true; keysMovedBody = true; momentumLeft = 0.0; resetRoot(action)
                }
                // Keys released during a gait step: the last key velocity becomes momentum once,
                // and the clip root is skipped so only that momentum moves the body.
                gaitStep -> {
                    if (keysMovedBody) {
                        momentumX = lastVelocityX; momentumZ = lastVelocityZ; momentumLeft = MOMENTUM_SECONDS
                        keysMovedBody = false
                    }
                    resetRoot(action); rootTravel(player, action, attacking = true, clipRoot = false)
                }
                else -> rootTravel(player, action, attacking = true)
            }
        }
    }

    internal enum class StepTurn { BRANCH, RESTART, RECOVER, END, PLAY }

    /** A buffered click outranks recovery, and recovery outranks settling. */
    internal fun stepTurn(
        step: CombatTable.Step, clock: Double, atEnd: Boolean, moving: Boolean,
        clicked: Boolean, last: Boolean, recovers: Boolean, settle: Double = step.end
    ): StepTurn = when {
        clicked && !last && clock >= step.branch -> StepTurn.BRANCH
        clicked && last && clock >= step.restart -> StepTurn.RESTART
        moving && recovers && clock >= step.recover -> StepTurn.RECOVER
        // settle defaults to step.end; a NaN settleAt makes this comparison false, leaving end and
        // atEnd to decide. Example: no click, moving, recovers true, recover 0.5 and clock 0.6
        // give RECOVER even when settle 0.55 has passed.
        clock >= settle || clock >= step.end || atEnd -> StepTurn.END
        else -> StepTurn.PLAY
    }

    /**
     * Ends the step with a 0.35-second stop and playOut set on action.stop.
     */
    internal fun settle(player: PlayerEntity) {
        trace("settle")
        end(player, 0.35, playOut = true)
    }

    /** Bow and thrown families fire projectiles, as does a cast chain. */
    internal fun projectileChain(): Boolean =
        castChain || family?.id?.let { it.contains("BOW") || it.contains("THROWN") } == true

    /**
     * Projectile chains blend in over 0.06 seconds instead of 0.12.
     */
    internal fun firstStepBlend(): Double =
        if (projectileChain()) PROJECTILE_FIRST_BLEND else IDLE_TO_ATTACK_BLEND

    /**
     * Opens a chain from rest or a transition: the sprint attack if sprintRefusal finds nothing;
     * else the enter raise, when one exists with a loaded clip and raisesFirst allows; else step 0
     * directly.
     */
    internal fun startChain(player: PlayerEntity, link: Double) {
        val family = family ?: return
        // A permitted sprint attack replaces the opener and plays in the last slot of the chain
        val sprinted = sprintAttack(family)
        if (sprinted != null) {
            // The sprint step is passed explicitly, so startStep plays it instead of the chain
            // entry while the index points at the last slot.
            startStep(player, chain.size - 1, link, 0.0, sprinted.step)
            return
        }
        if (TRACE && family.sprintAttack != null) trace("no-sprint-attack ${sprintRefusal(family)}")
        // Cast chains skip the family's enter stance
        val enter = if (castChain) null else family.enter
        val enterClip = enter?.let { CombatClips.get(it.clip) }
        if (enter != null && enterClip != null && raisesFirst()) {
            begin(player)
            // The raise plays once at the spec rate, and ownership is taken at once so cycle()
            // does not reset the state.
            player.motion.action.play(
                clip = enterClip, rate = enter.rate, loop = false,
                link = link, fadeIn = link
            ); own(player.motion.action)
            state = State.ENTER
            actionWall = 0.0
            clickBuffered = false
            stepAimX = clickAimX; stepAimZ = clickAimZ
            faceAim(player)
            trace("enter")
            return
        }
        startStep(player, 0, link, 0.0)
    }

    /** Raise the weapon only from rest, and not while move-attacking with keys held. */
    internal fun raisesFirst(): Boolean = state == State.NONE && (!moveAttack || !keysHeld)

    /**
     * Starts chain step index, falling back to 0 when out of range, or the given sprint step, with
     * link seconds of blend and entry as the start time. It plays an RS sequence or a named clip,
     * takes ownership, sets leg layering and momentum, records timings, settle, warp, aim and
     * impact, and reports the start to FreeCombatNet. A missing clip or sequence returns before
     * state changes.
     */
    internal fun startStep(player: PlayerEntity, index: Int, link: Double, entry: Double, sprint: CombatTable.Step? = null) {
        if (chain.isEmpty()) return
        val index = if (index in chain.indices) index else 0
        val spec = sprint ?: chain[index]
        sprintAttacking = sprint != null
        val action = player.motion.action
        val wasIdle = state == State.NONE
        if (wasIdle) begin(player)
        val resolved = if (spec.sequence >= 0) {
            playRsSequence(action, spec, index == chain.size - 1, link) ?: return
        } else {
            val clipName = spec.clip ?: return
            val clip = CombatClips.get(clipName) ?: return
            // rsTimed clip steps take their timings from the clip's length and from whether they
            // are the last step.
            val resolvedSpec = if (spec.rsTimed) spec.withLength(clip.seconds, index == chain.size - 1) else spec
            // rsTimed steps play at rsRate of the clip length and with no windup; the others use
            // attackRate and a windup taken from the clip.
            stepRate = if (spec.rsTimed) rsRate(clip.seconds) else attackRate
            action.play(
                clip = clip, rate = stepRate, loop = false, link = link, startAt = entry,
                fadeIn = link, windup = if (spec.rsTimed) null else ClipPlayback.windupFor(clip, false),
                gripTrack = gripTrackFor(player, clip.name)
            )
            resolvedSpec
        }
        own(action)
        val overGaitStep = overGaitStep(resolved)
        // Linking from one layered step to another keeps the current leg weight
        val inherited = overGaitStep && state == State.ATTACK && stepOverGait
        if (overGaitStep) {
            // A new layered step starts with full leg weight if the player was moving last cycle,
            // and none otherwise.
            if (!inherited) legShare = if (wasMoving) 1.0 else 0.0
            action.keepFromBase(LOWER_GROUPS, legShare)
        } else legShare = 0.0
        stepOverGait = overGaitStep
        // Example: an inherited legShare of 0.4 gives a layered step that becomes a gait step only
        // once easeLegs lifts the share to 0.5.
        gaitStep = overGaitStep && legShare >= HALF
        keysMovedBody = gaitStep
        // Only steps opened from NONE, STOP or START take the locomotion velocity; linked steps
        // keep the momentum already running.
        if (wasIdle || state == State.STOP || state == State.START) {
            // Carry the locomotion velocity into a step started from rest or locomotion.
            momentumX = lastVelocityX; momentumZ = lastVelocityZ; momentumLeft = MOMENTUM_SECONDS
        }
        state = State.ATTACK
        stepIndex = index
        // ChainLoop.quicken may replace the step; step and settle use the replacement, while warp
        // and impact use resolved.
        val selected = ChainLoop.quicken(resolved, index, chain, sprintAttacking)
        step = selected
        settleAt = StepSettle.at(
            selected, index == chain.size - 1 || sprintAttacking,
            sprintAttacking, repeatFrom > 0 && !sprintAttacking
        )
        actionWall = 0.0
        clickBuffered = false
        rollBuffered = false
        sinceAction = 0.0
        stepTravel = 0.0
        resetRoot(action)
        // Read after play(), so these are the clip and time the new step actually starts at.
        val strikeStart = action.time
        val strikeClip = action.clip
        // Steps with a warp floor scale their root travel down to fit the travel cap; NaN means no warp.
        stepWarp = if (strikeClip != null && strikeClip.hasRoot && !resolved.warpMin.isNaN()) {
            val rootFrom = DoubleArray(2); val rootTo = DoubleArray(2)
            strikeClip.rootAt(strikeStart, rootFrom)
            strikeClip.rootAt(minOf(resolved.end, strikeClip.seconds), rootTo)
            warpFor(
                hypot(rootTo[0] - rootFrom[0], rootTo[1] - rootFrom[1]),
                resolved.maxTravel.takeIf { !it.isNaN() } ?: maxStepTravel(), resolved.warpMin
            )
        } else Double.NaN
        // The click aim is used up here, so later steps face by camera or input unless a new click
        // sets it again.
        stepAimX = clickAimX; stepAimZ = clickAimZ; clickAimX = Double.NaN; clickAimZ = Double.NaN
        faceAim(player)
        impactAt = impactOf(resolved, strikeStart)
        heavyStep = sprintAttacking || index == chain.size - 1
        // With a windup warp the playback maps impact time to wall time; otherwise wall time is
        // impact minus entry divided by the rate, so impact 0.4, entry 0 and rate 1.25 give 0.32
        // seconds.
        val impactWall = if (action.warp != null) action.wallUntil(impactAt)
            else max(0.0, (impactAt - entry) / stepRate)
        // The travel expected before impact is computed, then passed through
        // CombatImpact.stopTravel with the player's position before it is sent with the start.
        strikeTravel(action, strikeStart, impactAt, impactWall, strikeTravel)
        val start = player.absolutePosition.coords
        CombatImpact.stopTravel(start.x.toDouble(), start.z.toDouble(), strikeTravel)
        FreeCombatNet.attackStarted(
            player, spec, resolved, index, aimYaw, impactWall, strikeTravel[0], strikeTravel[1],
            sprintAttacking, heavyStep
        )
        if (TRACE) trace(
            "step ${index + 1}/${chain.size}${if (sprintAttacking) " sprint" else ""} $spec " +
                "br=${fmt(resolved.branch)} late=${fmt(resolved.late)} rst=${fmt(resolved.restart)} " +
                "rec=${fmt(resolved.recover)} settle=${fmt(settleAt)} lock=${fmt(resolved.lock)} rate=${fmt(stepRate)} " +
                "aim=${wrapYaw(aimYaw)} npc=${!stepAimX.isNaN()} " +
                "impact=${fmt(impactAt)} legs=${"%.2f".format(legShare)}" +
                action.warp?.let {
                    " windup skip=${fmt(it.skip)} speed=${"%.2f".format(it.speed)} " +
                        "releaseWall=${fmt(impactWall)} rejoin=${fmt(it.rejoin)}"
                }.orEmpty()
        )
    }

    /**
     * Stops the playback and clears its driver and arm rule only when this object drives it, so
     * another driver's clip keeps playing; reset runs in every case.
     */
    internal fun end(player: PlayerEntity, seconds: Double, playOut: Boolean = false) {
        // Ending the attack drops any projectile still queued for it
        FreeProjectiles.cancelQueued()
        val action = player.motion.action
        if (action.driver === this) {
            action.stop(seconds, playOut)
            action.driver = null
            action.armRule = null
        }
        // The COMBAT_LOCK_SECONDS window starts only after an attack or roll, not after ENTER or a
        // transition.
        if (state == State.ATTACK || state == State.ROLL) sinceAction = 0.0
        trace("end")
        reset()
    }

    /**
     * Returns to NONE without touching the playback; family, chain, yaw, legShare and the click
     * aim are left as they are.
     */
    internal fun reset() {
        state = State.NONE
        sprintAttacking = false; step = null; settleAt = Double.NaN; stepIndex = -1; roll = null
        clickBuffered = false; rollBuffered = false; momentumLeft = 0.0
        gaitStep = false; stepOverGait = false; keysMovedBody = false; stepAimX = Double.NaN
        stepAimZ = Double.NaN; impactAt = Double.NaN; hitStopLeft = 0.0
    }

    /**
     * Seeds the combat yaw from the body's heading before combat takes over facing.
     */
    internal fun begin(player: PlayerEntity) {
        yaw = yawOf(player)
    }

    /**
     * Marks the playback as driven by combat and applies the weapon's arm rule; cycle, end and
     * playback() test this driver.
     */
    internal fun own(action: ClipPlayback) {
        action.driver = this
        action.armRule = armRule
    }

    internal fun isLast(): Boolean = stepIndex == chain.size - 1
    /**
     * After a sprint attack the chain restarts from its first step; otherwise it restarts from
     * repeatFrom.
     */
    internal fun restartIndex(): Int =
        if (sprintAttacking) 0 else repeatFrom

    /** The family's sprint attack, when nothing refuses it. */
    internal fun sprintAttack(family: CombatTable.Family): CombatTable.SprintAttack? =
        if (sprintRefusal(family) == null) family.sprintAttack else null

    /** Why the sprint attack would not fire, or null when it would. */
    internal fun sprintRefusal(family: CombatTable.Family): String? {
        val sprint = family.sprintAttack ?: return "none"
        val clip = sprint.step.clip
        return sprintRefusal(
            sprint = sprint, casting = castChain, fromLocomotion = state == State.NONE || state == State.START,
            moving = wasMoving, shiftHeld = KeyboardMovement.sprintHeld(), item = weapon,
            shield = shieldWorn, clipLoaded = clip != null && CombatClips.get(clip) != null,
            speed = hypot(lastVelocityX, lastVelocityZ) / CYCLE_SECONDS
        )
    }

    /**
     * Checks run in order and the first failure names the refusal, so a stationary player holding
     * Shift reports "no movement key" before any item or speed test.
     */
    internal fun sprintRefusal(
        sprint: CombatTable.SprintAttack, casting: Boolean, fromLocomotion: Boolean, moving: Boolean,
        shiftHeld: Boolean, item: Int, shield: Boolean, clipLoaded: Boolean, speed: Double
    ): String? = when {
        casting -> "cast chain"
        !fromLocomotion -> "mid-action"
        !moving -> "no movement key"
        !shiftHeld -> "no Shift"
        item in sprint.exclude -> "item $item excluded"
        sprint.noShield && shield -> "shield worn"
        // Sequence-driven steps need no clip
        !clipLoaded && sprint.step.sequence < 0 -> "clip ${sprint.step.clip} not loaded"
        speed < sprint.minSpeed -> "speed ${speed.roundToInt()} < ${sprint.minSpeed.roundToInt()} u/s"
        else -> null
    }

    /**
     * A cast chain prefers the casting family's grip tracks and falls back to the current family;
     * no track is used when the family has none or no weapon is known.
     */
    internal fun gripTrackFor(player: PlayerEntity, clip: String): CombatClip? {
        val family = (if (castChain) castingFamily else null) ?: family ?: return null
        if (family.gripTracks.isEmpty() || weapon == -1) return null
        val bas = player.playerAppearance?.basId ?: -1
        return family.gripTrack(clip, bas, weaponClass)?.let { CombatClips.get(it) }
    }

    /**
     * Calls refreshFamily first, then requires a family and a non-empty chain.
     */
    internal fun ready(player: PlayerEntity): Boolean {
        refreshFamily(player)
        return family != null && chain.isNotEmpty()
    }

    /**
     * Scales base by (4 / delay)^0.35 and clamps to 0.85..1.4. With base 1, delay 6 gives about
     * 0.87, and a delay of 0 is treated as 1, giving 1.62, which clamps to 1.4.
     */
    @JvmStatic
    fun rate(base: Double, attackDelay: Int): Double {
        return (base * (DEFAULT_ATTACK_DELAY.toDouble() / attackDelay.coerceAtLeast(1)).pow(RATE_EXPONENT)).coerceIn(MIN_RATE, MAX_RATE)
    }

    /**
     * Latest per-cycle velocity; it feeds step momentum and the sprint speed check.
     */
    @JvmStatic
    fun noteVelocity(x: Double, z: Double) {
        lastVelocityX = x
        lastVelocityZ = z
    }

    /**
     * Priority: a step target in range, then the camera when looking, then the movement input;
     * otherwise the aim stays as it was.
     */
    internal fun aim(player: PlayerEntity, moving: Boolean, inputX: Double, inputZ: Double) {
        aimYaw = targetYaw(player)
            ?: if (looking()) cameraYaw() else if (moving) yawToward(inputX, inputZ) else aimYaw
    }

    /**
     * NaN coordinates mean no NPC target, which targetYaw treats as none.
     */
    internal fun aimClickAt(npc: NpcEntity?) {
        val position = npc?.absolutePosition?.coords
        clickAimX = position?.x?.toDouble() ?: Double.NaN
        clickAimZ = position?.z?.toDouble() ?: Double.NaN
    }

    /**
     * Returns null within 32 units so callers fall back to other aims; beyond 8192 the target is
     * also cleared for the rest of the step.
     */
    internal fun targetYaw(player: PlayerEntity): Double? {
        if (stepAimX.isNaN()) return null
        val from = player.absolutePosition.coords
        val dx = stepAimX - from.x
        val dz = stepAimZ - from.z
        val distance = hypot(dx, dz)
        // A target this far away is forgotten.
        if (distance > MAX_TARGET_DISTANCE) {
            stepAimX = Double.NaN
            stepAimZ = Double.NaN
            return null
        }
        return if (distance < MIN_TARGET_DISTANCE) null else yawToward(dx, dz)
    }

    /** Faces the clicked target, else the camera, else the last movement input, else the current heading, turning
     * at most [snapLimit] at once. */
    internal fun faceAim(player: PlayerEntity) {
        aimYaw = targetYaw(player)
            ?: if (looking()) cameraYaw()
            else if (wasMoving && (lastInputX != 0.0 || lastInputZ != 0.0)) yawToward(lastInputX, lastInputZ)
            else yawOf(player)
        // Turns at once by up to snapLimit instead of the per-cycle cap.
        turnToward(snapLimit())
    }

    /**
     * Property degrees are clamped to 0..180 and converted to yaw units, so 90 degrees gives 4096.
     */
    internal fun snapLimit(): Double {
        val degrees = System.getProperty("obnoria.combat.attack.snap")?.toDoubleOrNull() ?: SNAP_DEGREES
        return degrees.coerceIn(0.0, 180.0) / DEGREES_PER_UNIT
    }

    /**
     * Moves yaw the short way toward aimYaw, by at most limit per call; from 16000 toward 100 the
     * delta is +484 units.
     */
    internal fun turnToward(limit: Double) {
        val delta = angleDelta(yaw, aimYaw)
        yaw += delta.coerceIn(-limit, limit)
    }

    internal fun looking(): Boolean =
        MouseLook.capturing || System.getProperty("obnoria.combat.attack.cameraaim") == "true"

    /**
     * The angle is kept within one turn, converted to a direction vector and back through
     * yawToward, so the result lies in 0..16384.
     */
    internal fun cameraYaw(): Double {
        val angle = ((16384 - Camera.camAngleY.toInt()) and 0x3fff) * (PI / HALF_TURN)
        return yawToward(sin(angle), cos(angle))
    }

    /**
     * Sampling both root arrays at the current time makes the next rootTravel delta start from
     * zero.
     */
    internal fun resetRoot(action: ClipPlayback) {
        val clip = action.clip
        if (clip != null) clip.rootAt(action.time, root) else root.fill(0.0)
        previousRoot[0] = root[0]
        previousRoot[1] = root[1]
    }

    /** Turns this cycle's clip-root delta (when [clipRoot] is set) and any carried momentum into the drive offset,
     * rotated into the body's heading. */
    internal fun rootTravel(player: PlayerEntity, action: ClipPlayback, attacking: Boolean, clipRoot: Boolean = true) {
        val clip = action.clip
        var x = 0.0
        var z = 0.0
        if (clipRoot && clip != null && clip.hasRoot) {
            clip.rootAt(action.time, root)
            var dx = root[0] - previousRoot[0]
            var dz = root[1] - previousRoot[1]
            // Example: with cap 640, 600 already travelled and a 100-unit delta, travelShare
            // returns 0.4 and the body moves 40 units.
            if (attacking) {
                val cap = step?.maxTravel?.takeIf { !it.isNaN() } ?: maxStepTravel()
                // A step warp fixes the share; otherwise travel past the cap is clipped
                val share = if (!stepWarp.isNaN()) stepWarp else travelShare(stepTravel, hypot(dx, dz), cap)
                dx *= share; dz *= share
                stepTravel += hypot(dx, dz)
            }
            // Root deltas are in the clip's frame: rotate them into the body's heading
            val radians = wrapYaw(yaw) * 2 * PI / TURN
            x = dx * cos(radians) + dz * sin(radians)
            z = -dx * sin(radians) + dz * cos(radians)
        }
        // Carried locomotion velocity fades out over MOMENTUM_SECONDS
        if (attacking && momentumLeft > 0.0) {
            val scale = momentumLeft / MOMENTUM_SECONDS
            x += momentumX * scale
            z += momentumZ * scale
            // Example: the momentum scale runs 1.0, 0.9, 0.8 and so on over ten cycles of 0.02
            // seconds.
            momentumLeft = maxOf(0.0, momentumLeft - CYCLE_SECONDS)
        }
        // driving stays false when nothing moved, as cycle() left it.
        if (x != 0.0 || z != 0.0) {
            driving = true
            driveX = x
            driveZ = z
        }
    }

    /** Eases toward the target weight instead of jumping, so starting or breaking a step never snaps the legs. */
    internal fun easeLegs(share: Double, moving: Boolean): Double {
        // rise is 0.02 / 0.15, so going from 0 to 1 takes eight calls.
        val rise = CYCLE_SECONDS / LEG_BLEND_SECONDS
        return if (moving) minOf(1.0, share + rise) else maxOf(0.0, share - rise)
    }

    /** Share of a cycle's [projected] travel that still fits under [cap] after [travelled]. */
    internal fun travelShare(travelled: Double, projected: Double, cap: Double): Double =
        if (projected <= 0.0 || travelled + projected <= cap) 1.0
        else (cap - travelled).coerceAtLeast(0.0) / projected

    internal fun maxStepTravel(): Double =
        System.getProperty("obnoria.combat.attack.maxtravel")?.toDoubleOrNull() ?: MAX_STEP_TRAVEL

    /** Scale for a step's root travel: 1 when [travel] fits under [cap], else the capped ratio but never below [least]. */
    internal fun warpFor(travel: Double, cap: Double, least: Double): Double =
        if (travel <= cap || travel <= 0.0) 1.0
        else maxOf(cap / travel, least.coerceIn(0.0, 1.0))

    /**
     * Non-null only while combat is the driver of the local player's action playback.
     */
    internal fun playback(): ClipPlayback? = PlayerUpdate.MY_PLAYER?.motion?.action?.takeIf { it.driver === this }

    /**
     * Keeps yaw unwrapped by adding the short-way difference to the body heading, so yaw 16380
     * with body heading 4 becomes 16388.
     */
    internal fun yawOf(player: PlayerEntity): Double = yaw + angleDelta(yaw, player.yaw.rotation.toDouble())

    @JvmStatic
    fun yawToward(x: Double, z: Double): Double {
        val yaw = atan2(-x, -z) / (2 * PI) * TURN
        return if (yaw < 0.0) yaw + TURN else yaw
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so both folds are needed to land within
     * -8192..8192.
     */
    internal fun angleDelta(from: Double, to: Double): Double {
        var delta = (to - from) % TURN
        if (delta > HALF_TURN) delta -= TURN
        if (delta < -HALF_TURN) delta += TURN
        return delta
    }
    /**
     * floorMod keeps negative yaws in range, so -1 becomes 16383.
     */
    internal fun wrapYaw(value: Double): Int = Math.floorMod(value.roundToInt(), TURN.toInt())
    /**
     * Smoothstep on a value clamped to 0..1: 0.5 maps to 0.5, and 0.25 maps to 0.15625.
     */
    internal fun smooth(value: Double): Double {
        val x = value.coerceIn(0.0, 1.0)
        return x * x * (3 - 2 * x)
    }

    /**
     * Prints only under TRACE; the step is shown 1-based, and the clip falls back to seq or - when
     * there is no named clip.
     */
    internal fun trace(event: String) {
        if (!TRACE) return
        val action = playback()
        System.err.println(
            "[CombatTrace] c=${Client.cycles} event=$event state=$state step=${stepIndex + 1} " +
                "clip=${action?.clip?.name ?: if (action?.sequence != null) "seq" else "-"} " +
                "t=${fmt(action?.time ?: 0.0)} wall=${fmt(actionWall)} family=${family?.id}"
        )
    }

    /**
     * Called from cycle only under TRACE; buf shows C for a buffered click and R for a buffered
     * roll.
     */
    internal fun traceCycle(player: PlayerEntity, action: ClipPlayback) {
        System.err.println(
            "[CombatTrace] c=${Client.cycles} state=$state step=${stepIndex + 1} " +
                "clip=${action.clip?.name ?: if (action.sequence != null) "seq" else "-"} " +
                "t=${"%.4f".format(action.time)} rate=${fmt(action.rate)} w=${"%.2f".format(action.weight)} " +
                "yaw=${wrapYaw(yaw)} body=${player.yaw.rotation} aim=${wrapYaw(aimYaw)} " +
                "root=${"%.1f".format(driveX)},${"%.1f".format(driveZ)} buf=${if (clickBuffered) "C" else ""}${if (rollBuffered) "R" else ""} " +
                "dp=${"%.2f".format(action.poseDelta)}/${"%.1f".format(action.poseDeltaMax)}"
        )
    }

    /**
     * Three decimals, formatted in the default locale.
     */
    private fun fmt(value: Double): String = String.format("%.3f", value)
}
