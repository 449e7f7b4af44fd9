/*
 * Builds a player's body pose each client cycle from the distance the player actually travelled
 * and the sequence the game is playing. The pose is then handed to the renderer as a sequence
 * blended between frames. update runs step, which measures travel, picks a gait mode from the bas
 * and sequence id, and eases speed, fast and runWeight. step then advances jumps, leap tails,
 * sprint stops, bursts, the gait phase and reactions in a fixed order. compose builds the body
 * pose, and the action clip, reaction and additive layer are overlaid on it. The single phase
 * cursor is written by whichever of leap, burst, stop hand-off or gait owns it that cycle. The
 * companion holds pose-matching helpers and caches that every instance shares.
 */
package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.cinematic.player.CinematicPlayerClips
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.frameset.AnimBase
import com.allabex.game.runetek5.enemy.HitReact
import com.allabex.game.runetek5.enemy.HitReactGate
import com.allabex.game.runetek5.enemy.ReactionSteps
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.ClipPlayback
import com.allabex.game.runetek5.movement.combat.CombatClip
import com.allabex.game.runetek5.movement.combat.CombatClips
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.movement.combat.CombatDebug
import com.allabex.game.runetek5.movement.combat.CombatStartDrive
import com.allabex.game.runetek5.movement.combat.CombatTable
import com.allabex.game.runetek5.movement.combat.RemoteCombat
import com.allabex.game.runetek5.movement.combat.WeaponFamily

import java.util.IdentityHashMap

import kotlin.math.*

/**
 * Procedural body motion for a player: the walk, jog and sprint loops are
 * sampled at one shared gait phase, transitions (bursts, sprint stops),
 * jumps, combat clips and reactions are layered over them, and the blended
 * pose is emitted as a sequence for the renderer.
 */
class PlayerMotion {

    /** The sequence the blended pose is shown through. */
    private val poseSequence = PoseSequence()

    /** True once a procedural pose has been composed for the current cycle. */
    private var drawn = false

    /** Bumped on every freshly composed pose. */
    private var version = 0

    /** The sub-frame step the shown pose was blended at; -1 is none. */
    private var shownStep = -1

    /** The compose version the shown pose was blended from. */
    private var shownVersion = -1

    /** The skeleton base the composed poses are emitted against. */
    private var base: AnimBase? = null

    // Set by step once the bas yields a human base, both gait clips exist and the travel measure
    // passes; reset clears it. It gates jumps, sprint stops, legs and the start hand-off.
    private var ready = false

    // Set after step throws; from then on update returns at once, so the body keeps its reset
    // state, drawn stays false and sequence returns null.
    private var failed = false

    /** The client cycle the last [update] ran for. */
    private var lastCycle = NEVER

    /** Per-cycle travel distance and the speed smoothed from it. */
    private val meter = StepMeter()
    // Units per second, eased in measure toward this cycle's distance divided by the elapsed
    // seconds, with time constant SPEED_SECONDS.
    private var speed = 0.0

    /** The gait the current moving sequence maps to. */
    private var mode = Mode.STAND

    /** Shared gait cursor in [0, 1). */
    private var phase = 0.0

    /** 0 plays the walk loop, 1 the run. */
    private var runWeight = 1.0

    /** 0 is the jog, 1 the sprint. */
    private var fast = 0.0

    /** Seconds one gait loop takes at the current speed. */
    private var loopSeconds = 1.0

    /** The player's run sequence is not the unarmed one. */
    private var armed = false

    // The bas's walk sequence when it uses the human base, refreshed each step. When null, stride
    // and footfalls fall back to the run, and gaitPose copies the run pose.
    private var walkFrames: SequenceFrames? = null

    // When set, this clip's stride and footfalls replace the ones derived from the walk sequence,
    // and its pose is overlaid on that sequence.
    private var walkClip: GaitClip? = null

    // Dedicated strafe loops. When present, layStrafe overlays them instead of blending the bas's
    // direction sequences, and modeOf also treats direction slots as gaits.
    private var strafes: MotionClips.Strafes? = null

    /** Strides of the sequence walk/run per shared phase. */
    private var loopStrides = 2.0

    /** The moving sequence is one of the bas's directional slots. */
    private var directional = false

    /** Winding the gait down to the next plant after the body stopped. */
    private var stopping = false
    // Seconds since the wind-down began; advanceGait ends stopping once this reaches STOP_SECONDS.
    private var stopElapsed = 0.0
    // The phase the wind-down started from; stopPhase adds elapsed loops to it.
    private var stopStart = 0.0
    // Phase left to the next plant when the wind-down began; stopPhase never moves past it.
    private var stopAdvance = 0.0

    /** The loop the stop winds down, held frozen while it plays. */
    private var stopLoopSeconds = 1.0
    // Run weight and fast frozen at the start of the wind-down, so the settling pose ignores the
    // eases while speed falls.
    private var stopRunWeight = 1.0
    private var stopFast = 0.0

    /** Blend from [fadeFrom] into the composed pose over [fadeTotal] seconds. */
    private var fadeLeft = 0.0
    // Divisor for fadeLeft in compose: the weight toward fadeFrom is smoothstep(fadeLeft /
    // fadeTotal), which runs from 1 down to 0.
    private var fadeTotal = FADE_SECONDS

    /** Slerp rather than lerp across the fade. */
    private var fadeSlerp = false

    /** The burst clip playing, and where along it the body is. */
    private var burst: TransitionClip? = null
    // Current frame along the burst clip, driven by distance rather than time.
    private var burstFrame = 0.0
    // Added to the clip's phase at burstFrame, so the gait phase carries on continuously from
    // where the burst was entered.
    private var burstOffset = 0.0

    /** The current stretch of steady running, arming a burst. */
    private var steadyJog = 0.0

    /** The sprint stop clip playing; its frame clamps at the settle frame. */
    private var sprintStop: TransitionClip? = null
    // Frame along the stop clip; it follows distance until settle, then advances by time.
    private var sprintStopFrame = 0.0
    // Frame the stop began at; sprintStopPace divides by the clip speed at this frame.
    private var sprintStopEntry = 0
    // Lowest speed seen since the stop began. Rising PICKUP_SPEED above it cancels the stop.
    private var sprintStopFloor = 0.0
    // Seconds spent past the settle frame. It drives both the frame advance and the overlay's
    // fade-out.
    private var settleElapsed = 0.0

    /** A chosen stop waiting for the gait to reach its entry frame. */
    private var pendingStop: TransitionClip? = null
    // Entry frame the pending stop will begin at.
    private var pendingFrame = 0
    // Gait loops still to travel before the pending stop begins, counted down by travelled /
    // stride.
    private var pendingTravel = 0.0
    // Braking distance already covered per a reported stop. When the stop begins, the frame is
    // moved forward by this much.
    private var pendingAdvance = 0.0

    /** A reported burst start, consumed on the next cycle. */
    private var burstRequested = false

    // Seconds since fast last reached SPRINTING with no action clip; MAX_VALUE before any sprint.
    // A recent sprint plus low speed starts an unreported stop.
    private var sinceSprint = Double.MAX_VALUE

    /** Distance travelled in the last measured cycle. */
    private var travelled = 0.0
    // Seconds already past a leap's landing when it is detected. advanceGait advances the phase
    // only by this much on the first gait cycle, then resets it.
    private var landedFor = Double.MAX_VALUE
    // Seconds since the last leap landing; changeMode lands into the standing jump while this is
    // under LANDING_WINDOW.
    private var sinceLeapLanding = Double.MAX_VALUE

    /** A current jump's kind, progress and settle timing. */
    private var jumpKind = JumpKind.NONE
    // Seconds since the jump began; compared with 0.55 for a leap or the clip's landing time for a
    // standing jump.
    private var jumpElapsed = 0.0
    // The planned leap, giving phase, rise and swell against jumpElapsed. It is null outside a
    // leap.
    private var leap: Leap? = null
    // jumpElapsed at which the standing jump begins to blend out over JUMP_BLEND_OUT.
    private var blendOutAt = 0.0

    /** A leap's combat clip and the play head along it. */
    private var gaitJump: CombatTable.GaitJump? = null
    // The combat clip laid over a leap; null when the family gives no usable jump arms.
    private var gaitJumpClip: CombatClip? = null
    // Seconds along the leap clip. While airborne it maps 0 to 0.55 s onto 0 to the spec's
    // landing; during the tail it advances by distance.
    private var gaitJumpTime = 0.0
    // True after landing while the clip's tail still plays on the gait.
    private var gaitJumpTail = false
    // Gait phase the body resumes at when the tail ends.
    private var gaitJumpExit = 0.0

    /** The leap's arms come from the run sequence rather than the clip. */
    private var gaitJumpRunArms = false
    // Weapon family, weapon class and bas id of the equipment, re-read only when the appearance
    // key changes.
    private var jumpFamily: String? = null
    // Key the jump arms were last read for; MIN_VALUE forces a re-read on the next step.
    private var jumpArmsFor = Long.MIN_VALUE
    // Scratch pose the leap clip is sampled into.
    private val gaitJumpPose = Pose()
    private var jumpBas = -1
    private var jumpWeaponClass = -1
    // The bas of this cycle, whose stand pose supplies the jump's grip groups.
    private var jumpBasType: BasType? = null
    // Optional grip track laid over GRIP_TRACK_GROUP when the jump uses the clip's own arms.
    private var gaitJumpGrip: CombatClip? = null
    private val gaitJumpGripPose = Pose()

    /** Counts clip starts, so a restart of the same clip reads as new. */
    private var clipPlays = 0
    // The action clip and its time at the last step. A different clip, or time running backwards,
    // counts as a new play.
    private var lastActionClip: CombatClip? = null
    private var lastActionTime = 0.0

    /** Caps [fast] while ramping up after a sprint hand-off; NaN is none. */
    private var fastRamp = Double.NaN

    /** This motion belongs to the local player. */
    private var own = false
    // Largest leg rotation between the last two drawn cycles, filled only while tracing the local
    // player.
    private var legStep = 0.0f
    // Leg groups from the previous drawn cycle; hasLastLegs is false after a cycle with nothing
    // drawn.
    private val lastLegs = Pose()
    private var hasLastLegs = false

    /** Scratch for matching a clip pose against the gait. */
    private val matchPose = Pose()
    // Second scratch for pose matching, holding the gait sample compared with matchPose.
    private val matchGait = Pose()

    /** Root position scratch for the clip pace reads. */
    private val paceA = DoubleArray(2)
    // Root positions at two times, so clipPace can measure horizontal root speed.
    private val paceB = DoubleArray(2)

    /** The last sequence frame shown, the fade source while nothing is drawn. */
    private var shownId = NO_SEQUENCE
    // Frame, next frame and frame duration of the sequence last shown; beginFade samples them when
    // no procedural pose exists.
    private var shownFrame = 0
    private var shownNext = NO_SEQUENCE
    private var shownDuration = 0

    // Set from outside. While 0, bursts and sprint stops are detected from speed alone. While
    // non-zero, a burst starts only on request and a stop only via the report methods.
    var reportedMotion = 0

    /** The composed pose of this cycle. */
    private val output = Pose()

    /** The composed pose of the previous cycle. */
    private val previous = Pose()

    /** Sub-frame blend buffer. */
    private val blended = Pose()

    // Scratch pose for burst and sprint stop clip samples.
    private val transitionPose = Pose()

    // Pose the current fade starts from: the last output, or the sequence frame on screen.
    private val fadeFrom = Pose()

    // Working pose built by compose and copied into output at its end.
    private val body = Pose()

    // Scratch poses for gait sampling; walk and run keep the sequence loop with its clip overlaid
    // before they are mixed.
    private val walk = Pose()
    private val run = Pose()
    private val clip = Pose()
    private val sprintClip = Pose()
    private val settling = Pose()
    private val jumpPose = Pose()
    // Gait mean pose that swing widens the legs and arms about.
    private val means = Pose()
    // Scratch for the gait clips' mean poses.
    private val meanClip = Pose()

    /**
     * Strafe weights: the sideways loop eases in past 30° off-forward (full
     * at 70°), the backward one past 110° (full at 150°).
     */
    private var sideWeight = 0.0
    // Back weight is 0 to 1; side weight is signed, positive using the first direction slot and
    // right loop, negative the second and left.
    private var backWeight = 0.0
    // This cycle's displacement from the step meter; its angle against the facing picks the strafe
    // weights.
    private var moveX = 0.0
    private var moveZ = 0.0

    // Walk direction sequences of the bas, only when they use the human base.
    private var sideFrames1: SequenceFrames? = null
    private var sideFrames2: SequenceFrames? = null
    private var backFrames: SequenceFrames? = null
    // Run direction sequences; null when the slot is unset or equals the plain run sequence.
    private var sideRunFrames1: SequenceFrames? = null
    private var sideRunFrames2: SequenceFrames? = null
    private var backRunFrames: SequenceFrames? = null
    // Scratch poses for strafe sampling and the strafe stride mean.
    private val strafePose = Pose()
    private val strafeRun = Pose()
    private val walkMean = Pose()

    /** The player's current combat clip. */
    val action = ClipPlayback()

    /** The movement pose under the action clip, this cycle and the last. */
    private val actionBase = Pose()
    // actionBase from the previous step, so sequence can blend the base under the action clip
    // between cycles.
    private val previousActionBase = Pose()
    // Scratch for the bas's stand pose at time 0.
    private val standPose = Pose()
    // True when this step's output carried the action overlay; sequence then rebuilds the blend
    // from actionBase.
    private var actionDrawn = false

    /** A transient body reaction. */
    val reaction = ClipPlayback()
    // Kind of the running reaction: 2 or 3 for a sequence reaction, 1 or 4 for a recoil;
    // NO_REACTION when none.
    private var reactionKind = NO_REACTION
    // Seconds until the reaction is stopped with reactionFadeOut; counted down only while it is
    // not already stopping.
    private var reactionLeft = 0.0
    private var reactionElapsed = 0.0
    // Playback rate for recoils; 1 for sequence reactions.
    private var reactionRate = 1.0
    // Loop wraps the reaction time at its length; hold pins it at 0.
    private var reactionLoop = false
    private var reactionHoldFrame = false
    // Leg steps reported by legs while a reaction plays.
    private var reactionSteps: CombatClip? = null

    /** A reaction to start on the next cycle. */
    private var pendingReaction = NO_REACTION
    // Duration passed with the queued sequence reaction.
    private var pendingReactionMs = 0
    private var reactionDrawn = false
    private var reactionFadeOut = REACTION_FADE_OUT

    // Stand sequence of the current bas, sampled when a reaction or additive plays while no
    // sequence is shown.
    private var standId = -1

    /** Additive hit reactions layered over everything. */
    val additive = AdditiveLayer(FLINCH_KEPT)
    // True when this step's output had the additive layer applied.
    private var additiveDrawn = false

    /** Hit-reaction pacing. */
    private val hitGate = HitReactGate()
    // Seconds summed from each step's dt; the gate judges hit timing against it.
    private var reactClock = 0.0
    // A full hit to start as a recoil on the next advanceReaction, with its reaction kind.
    private var pendingHit: HitReact.Play? = null
    private var pendingHitKind = 1
    // A hit the gate deferred, retried each cycle until the gate releases it.
    private var waitingHit: HitReact.Play? = null

    /** The action clip time of the last emitted blend. */
    var shownActionTime = Double.NaN
        // NaN while no action overlay is drawn.
        private set

    // Last measured step distance and teleport count, reported only by traceState.
    private var traceStep = 0.0
    private var traceTeleports = 0

    /** The blended pose for this render frame; null while nothing is drawn. */
    fun sequence(): Sequence? {
        // Interpolates between the last two composed poses at the render pulse, quantised to
        // RENDER_STEPS. With smoothing off, or when update did not run this cycle, alpha is 1 and
        // the current pose shows fully.
        val base = this.base
        if (!drawn || base == null) return null
        val alpha = if (Client.smoothEntityMovement && lastCycle == Client.cycles) {
            GameShell.renderPulseAlpha.coerceIn(0.0f, 1.0f)
        } else 1.0f
        // Example: alpha 0.44 gives 3.52, which rounds to step 4, a weight of 4/8 = 0.5 toward the
        // current pose.
        val step = (alpha * RENDER_STEPS).roundToInt()
        // Re-emits only when the step or the composed pose changed, so repeated calls in one
        // render step return the same sequence.
        if (step != shownStep || version != shownVersion) {
            shownActionTime = if (actionDrawn) {
                action.previousTime + (action.time - action.previousTime) * step / RENDER_STEPS
            } else Double.NaN
            // The action overlay is re-applied on the interpolated base rather than blended as a
            // finished pose. The reaction and additive layers are re-applied after it at the same
            // fraction.
            if (actionDrawn) {
                blended.copyFrom(previousActionBase)
                blended.blendToward(actionBase, step.toFloat() / RENDER_STEPS, base.transformationType)
                action.overlayAt(blended, step.toDouble() / RENDER_STEPS, base.transformationType)
                if (reactionDrawn) reaction.overlayAt(blended, step.toDouble() / RENDER_STEPS, base.transformationType)
                if (additiveDrawn) additive.applyAt(blended, step.toDouble() / RENDER_STEPS, base.transformationType)
            } else {
                // Without an action, output already contains any reaction and additive layers from
                // step, so a plain blend covers them.
                blended.copyFrom(previous)
                blended.blendToward(output, step.toFloat() / RENDER_STEPS, base.transformationType)
            }
            poseSequence.show(blended.emit(base))
            shownStep = step
            shownVersion = version
        }
        return poseSequence
    }

    // Combines the compose version with the shown step. Once a pose has been shown the step is 0
    // to RENDER_STEPS, nine values, so it changes whenever a different blend is emitted.
    fun poseKey(): Int = version * 9 + shownStep

    // Jumping needs a ready body that is not still airborne; a jump in its landing or blend-out
    // may be restarted.
    fun canJump(): Boolean = ready && !airborne()

    // A leap is airborne for a fixed 0.55 s. A standing jump stays airborne until its clip's
    // landing time, or not at all when the clip is missing.
    fun airborne(): Boolean = when (jumpKind) {
        JumpKind.LEAP -> jumpElapsed < 0.55
        JumpKind.STANDING -> jumpElapsed < (MotionClips.standingJump?.landing ?: 0.0)
        JumpKind.NONE -> false
    }

    fun jump() {
        // When a jump or running transition already owns the pose, the fade starts from what is on
        // screen, so the restart does not pop.
        if (!canJump()) return
        if ((jumpKind != JumpKind.NONE || burst != null || sprintStop != null) && drawn) {
            beginFade(null, slerp = sprintStop?.sampler != null || gaitJumpClip != null)
        }
        burst = null
        sprintStop = null
        pendingStop = null
        jumpElapsed = 0.0
        val jog = MotionClips.jog
        val sprint = MotionClips.sprint
        // Drops a leap clip still playing its tail, without a fade of its own since one may
        // already be running.
        endGaitJump(fade = false)
        // Leaping needs a gait, at least LEAP_MIN_SPEED and both gait clips; otherwise a standing
        // jump plays. The leap is planned from the current phase and footfalls.
        if (mode.gait && speed >= LEAP_MIN_SPEED && jog != null && sprint != null) {
            jumpKind = JumpKind.LEAP
            leap = Leap.plan(phase, footfalls(runWeight, fast, jog, sprint, walkFrames), loopSeconds)
            startGaitJump()
        } else {
            standing()
        }
    }

    fun requestSprintStop(): Boolean {
        // Picks the stop clip and entry frame the gait reaches soonest, measured forward in phase.
        // It returns whether a stop is now pending or playing.
        if (ready && sprintStop == null && pendingStop == null && jumpKind != JumpKind.LEAP) {
            val stops = localSprintStops()
            var best: TransitionClip? = null
            var bestFrame = 0
            var bestWait = Double.MAX_VALUE
            for (stop in stops) {
                // Sequence-phased stops match either leg, so the wait is taken modulo the leg
                // period. Example: with 2 strides the period is 0.5; entry phase 0.1 against phase
                // 0.9 waits wrap(0.2) % 0.5 = 0.2.
                val period = if (stop.sampler != null) 1.0 else legPeriod()
                for (frame in stop.entryFrom..stop.entryTo) {
                    val wait = wrap(stop.phaseAt(frame.toDouble()) - phase) % period
                    if (wait < bestWait) {
                        best = stop
                        bestFrame = frame
                        bestWait = wait
                    }
                }
            }
            // No candidate when the list is empty or every entry range is empty.
            if (best == null) return false
            // Rather than wait more than MAX_STOP_WAIT of phase, the stop starts at once at the
            // first frame no faster than the body.
            if (bestWait > MAX_STOP_WAIT) {
                startSprintStop(fromSpeed = false, stops = stops)
                return sprintStop != null
            }
            pendingStop = best
            pendingFrame = bestFrame
            pendingTravel = bestWait
            pendingAdvance = 0.0
            // A burst would keep writing the phase, so it ends once a stop is pending.
            burst = null
            return true
        }
        return sprintStop != null || pendingStop != null
    }

    // True while a stop is pending or before its settle frame; false during settle.
    fun sprintStopping(): Boolean {
        val stop = sprintStop
        return pendingStop != null ||
            (stop != null && sprintStopFrame < stop.settle)
    }

    // Clip speed at the current frame relative to the entry frame: 1 while pending, 0 with no stop
    // or once settling. Example: entry speed 1200 and current 600 give 0.5; the divisor is at
    // least 1.
    fun sprintStopPace(): Double {
        if (pendingStop != null) return 1.0
        val stop = sprintStop ?: return 0.0
        if (sprintStopFrame >= stop.settle) return 0.0
        return stop.speedAt(sprintStopFrame) /
            max(stop.speedAt(sprintStopEntry.toDouble()), 1.0)
    }

    // Finds the footfall whose plant lies the shortest wrapped distance behind the phase. Null
    // without both clips, when not ready, or outside a gait.
    fun lastPlantedLeft(): Boolean? {
        val jog = MotionClips.jog ?: return null
        val sprint = MotionClips.sprint ?: return null
        if (!ready || !mode.gait) return null
        var best: GaitClip.Footfall? = null
        var bestAgo = Double.MAX_VALUE
        for (footfall in footfalls(runWeight, fast, jog, sprint, walkFrames)) {
            val ago = wrap(phase - footfall.plant)
            if (ago < bestAgo) {
                best = footfall
                bestAgo = ago
            }
        }
        return best?.left
    }

    fun bursting(): Boolean = burst != null

    /**
     * Re-phase the jog to match [clip]'s pose at [at], so the gait can take
     * over where the clip leaves off. Returns the matched phase, or NaN.
     */
    fun handOffStart(clip: CombatClip, at: Double, sprint: Boolean): Double {
        // Returns NaN without a jog clip, a base or a ready body, leaving the phase unchanged.
        val jog = MotionClips.jog ?: return Double.NaN
        val types = base?.transformationType ?: return Double.NaN
        if (!ready) return Double.NaN
        matchPose.clear()
        clip.sample(at, types, matchPose)
        // The clip's last non-lift plant at or before at, in frames (at × fps). Its foot restricts
        // the match to jog phases whose last plant was the same foot.
        val lastFoot = clip.plants.lastOrNull {
            !it.lift && it.frame <= at * clip.fps + TIME_EPSILON
        }?.left
        val matched = bestPhase(
            matchPose, jog, types, matchGait, if (lastFoot == null) null else jog.footfalls, lastFoot
        )
        val before = phase
        // A short slerp fade hides the jump to the matched phase.
        if (drawn) beginFade(null, START_HANDOFF_FADE, slerp = true)
        phase = matched
        steadyJog = 0.0
        burst = null
        burstRequested = false
        // A sprint hand-off drops fast to 0 and starts the ramp, so step lets fast grow back only
        // over FAST_RAMP_SECONDS.
        if (sprint) {
            fastRamp = 0.0
            fast = 0.0
        }
        // Re-sampled only to report the leg gap in the trace event.
        matchGait.clear()
        jog.sample(matched, types, matchGait)
        event(
            "start handoff ${clip.name} t=${"%.3f".format(at)} " +
                "sprint=$sprint ph=${"%.3f".format(before)}->${"%.3f".format(matched)} " +
                "legsGap=${legsGap(matchPose, matchGait, types).roundToInt()} spd=${speed.roundToInt()}"
        )
        return matched
    }

    fun sprintRamp(): Double = fastRamp

    val bodySpeed: Double get() = speed

    /**
     * The legs as drawn this cycle. [withPlants] also fills in the planned
     * footfalls.
     */
    fun legs(into: Legs, withPlants: Boolean): Legs {
        // Reports what drives the legs, checked in order: reaction steps, an action clip, a leap
        // tail, time to landing, a sampled stop, a sequence stop, then the gait or its wind-down.
        // It returns the cleared value when not ready, not drawn or missing a gait clip.
        into.clear()
        val jog = MotionClips.jog
        val sprint = MotionClips.sprint
        if (!ready || !drawn || jog == null || sprint == null) return into
        val steps = reactionSteps
        if (steps != null && reacting()) {
            into.valid = true
            into.loopSeconds = loopSeconds
            into.clip = steps
            into.clipFrame = steps.position(reactionElapsed)
            into.clipPlay = clipPlays
            into.runWeight = runWeight
            into.fast = fast
            return into
        }
        // A stopping action, or one whose legs come from the base, leaves the legs to the movement
        // below.
        val acting = action.active && !action.stopping && !action.legsFromBase
        val shownClip = CombatStartDrive.unturned(action.clip)
        // An in-place clip (flag 8) carries no leg travel to report.
        if (acting && (shownClip == null || (shownClip.flags and 8) != 0)) return into
        into.valid = true
        into.loopSeconds = loopSeconds
        if (acting && shownClip != null) {
            into.clip = shownClip
            into.clipFrame = shownClip.position(action.time)
            into.clipPlay = clipPlays
            into.runWeight = runWeight
            into.fast = fast
            return into
        }
        // During a leap's tail the clip, not the gait, places the feet.
        val tailClip = gaitJumpClip
        if (gaitJumpTail && tailClip != null) {
            into.clip = tailClip
            into.clipFrame = tailClip.position(gaitJumpTime)
            into.clipPlay = clipPlays
            into.runWeight = runWeight
            into.fast = fast
            return into
        }
        // While airborne only the time to landing is reported; valid stays true with no phase.
        val toLanding = when (jumpKind) {
            JumpKind.LEAP -> 0.55 - jumpElapsed
            JumpKind.STANDING -> (MotionClips.standingJump?.landing ?: 0.0) - jumpElapsed
            JumpKind.NONE -> 0.0
        }
        if (toLanding > 0.0) {
            into.landingIn = toLanding
            return into
        }
        // A stop clip with its own sampler is reported as a clip at full run and sprint.
        val stop = sprintStop
        val daiStop = stop?.sampler
        if (stop != null && daiStop != null) {
            into.clip = daiStop
            into.clipFrame = sprintStopFrame
            into.clipPlay = clipPlays
            into.runWeight = 1.0
            into.fast = 1.0
            return into
        }
        // A sequence stop is reported by its index in the shared stop list, its frame and fps.
        if (stop != null) {
            into.stopIndex = MotionClips.sprintStops.indexOf(stop)
            into.stopFrame = sprintStopFrame
            into.stopFps = stop.fps
            return into
        }
        // Settling applies only once the mode has left the gait; the frozen wind-down values stand
        // in for the live ones.
        val settling = stopping && !mode.gait
        into.stopping = settling
        into.phase = if (settling) stopPhase() else phase
        into.runWeight = if (settling) stopRunWeight else runWeight
        into.fast = if (settling) stopFast else fast
        into.loopSeconds = if (settling) stopLoopSeconds else loopSeconds
        if (settling) {
            // The phase the wind-down still has to cover.
            into.stopRemaining = max(0.0, stopAdvance - stopElapsed / max(stopLoopSeconds, MIN_SPAN))
        }

        // Footfalls are reused through the Legs cache, keyed by run flag, fast, both clips and the
        // walk source, and rebuilt only on a miss.
        if (withPlants) {
            val run = into.runWeight >= HALF_RUN || walkFrames == null
            val walkKey: Any? = walkClip ?: walkFrames
            into.plants = into.keptPlants(run, into.fast, jog, sprint, walkKey)
                ?: into.keepPlants(
                    footfalls(into.runWeight, into.fast, jog, sprint, walkFrames),
                    run, into.fast, jog, sprint, walkKey
                )
        }
        return into
    }

    // NO_ENTRY when no stop is pending or playing.
    fun sprintStopEntry(): Int =
        if (pendingStop != null) pendingFrame else if (sprintStop != null) sprintStopEntry else NO_ENTRY

    // Ground left before the body stands. While pending it is the loops still to travel times the
    // full-run stride, plus braking from the entry frame. Example: 0.2 loops × 1000 units gives
    // 200 plus the braking distance.
    fun sprintStopGroundLeft(): Double {
        val pending = pendingStop
        if (pending != null) {
            val jog = MotionClips.jog ?: return 0.0
            val sprint = MotionClips.sprint ?: return 0.0
            val wait = max(pendingTravel, 0.0) *
                stride(1.0, fast, jog, sprint, walkFrames)
            return wait + pending.brakingDistance(pendingFrame.toDouble())
        }
        return sprintStop?.brakingDistance(sprintStopFrame) ?: 0.0
    }

    fun startReportedBurst() {
        // Consumed by advanceBurst on the next step; a burst starts only if running is calm and no
        // stop is pending.
        burstRequested = true
    }

    fun beginReportedSprintStop(entryFrame: Int, covered: Double) {
        // Ignored when not ready or during a leap; a stop whose settle frame comes before the
        // reported frame is skipped.
        if (!ready || jumpKind == JumpKind.LEAP) return

        var best: TransitionClip? = null
        var bestDelta = Double.MAX_VALUE
        for (stop in MotionClips.sprintStops) {
            if (entryFrame > stop.settle) continue
            val period = legPeriod()
            // Either leg may match the reported frame; pick the stop nearest in leg phase.
            val delta = abs(wrap(stop.phaseAt(entryFrame.toDouble()) - phase + period / 2) % period - period / 2)
            if (delta < bestDelta) {
                best = stop
                bestDelta = delta
            }
        }
        if (best == null) return

        // Clears the burst, its request and any wind-down. The stop goes pending with no travel,
        // so advanceSprintStop begins it next step and moves it forward by the covered distance.
        burst = null
        burstRequested = false
        stopping = false
        pendingStop = best
        pendingFrame = entryFrame
        pendingTravel = 0.0
        pendingAdvance = covered
    }

    /**
     * Start a body reaction: 0 a light hit, 1 and 4 a recoil (4 sped up to
     * fit [durationMs]), 5 releases the current one, anything else is queued
     * as a sequence reaction.
     */
    fun react(kind: Int, durationMs: Int) {
        when (kind) {
            0 -> hitReact(HitReact.Hit(false, 7), HitReact.Side.FRONT, 0)
            1, 4 -> {
                // The duration is floored at MIN_REACTION_SECONDS. For kind 4 the rate is 0.78 /
                // seconds clamped to 1..2.5; 500 ms gives 1.56, and anything from 312 ms down
                // gives 2.5.
                val seconds = max(durationMs / MILLIS, MIN_REACTION_SECONDS)
                val rate = if (kind == 4) {
                    (0.78 / seconds).coerceIn(1.0, MAX_REACTION_RATE)
                } else 1.0
                // A recoil replaces any queued sequence reaction.
                pendingReaction = NO_REACTION
                pendingHit = HitReact.recoil(HitReact.Side.FRONT, seconds, rate)
                pendingHitKind = kind
            }
            5 -> releaseReaction()
            else -> {
                pendingReaction = kind
                pendingReactionMs = durationMs
            }
        }
    }

    fun releaseReaction() {
        // Also drops a queued reaction; an active one is stopped with the standard fade unless it
        // is already stopping.
        pendingReaction = NO_REACTION
        if (!reaction.active || reaction.stopping) return
        reactionLeft = 0.0
        reaction.stop(REACTION_FADE_OUT)
    }

    fun hold(seconds: Double) {
        // A running kind 2 or 3 reaction is only extended: 0.4 s left and hold(1.5) leave 1.5 s.
        // Otherwise a kind 2 hold starts only when nothing is queued or playing.
        if (reacting() && (reactionKind == 2 || reactionKind == 3)) {
            reactionLeft = max(reactionLeft, seconds)
        } else if (pendingReaction == NO_REACTION && !reacting()) {
            react(2, (seconds * MILLIS).roundToInt())
        }
    }

    fun hitReact(hit: HitReact.Hit, side: HitReact.Side, holdMs: Int) {
        // The gate decides from whether the chosen play is a full reaction and the reaction clock.
        // A deferred play replaces any earlier waiting one.
        val play = HitReact.pick(hit, side, holdMs / MILLIS)
        when (hitGate.offer(play.mode == HitReact.Mode.FULL, reactClock)) {
            HitReactGate.Decision.START -> beginHit(play)
            HitReactGate.Decision.DEFER -> waitingHit = play
            HitReactGate.Decision.DROP -> Unit
        }
        event("hitreact heavy=${hit.heavy} side=$side clip=${play.clip} mode=${play.mode}")
    }

    private fun beginHit(play: HitReact.Play) {
        // Additive plays start at once and count as a new clip play. Full plays go through
        // pendingHit and start as a kind 1 recoil on the next advanceReaction.
        if (play.mode == HitReact.Mode.ADDITIVE) {
            val clip = CombatClips.get(play.clip) ?: return
            additive.play(
                clip, play.weight, play.rate,
                play.until, play.fadeIn, play.fadeOut
            )
            clipPlays++
        } else {
            pendingReaction = NO_REACTION
            pendingHit = play
            pendingHitKind = 1
        }
    }

    fun reacting(): Boolean = reaction.active && !reaction.stopping

    private fun startReaction(kind: Int, durationMs: Int, bas: BasType) {
        // Only kinds 2 and 3 have a sequence. Any other kind, or a sequence without the human
        // base, returns without changing the reaction.
        val frames = when (kind) {
            2 -> human(SequenceFrames.of(bas.standSequenceId))
            3 -> human(SequenceFrames.of(3636))
            else -> null
        } ?: return
        val seconds = max(durationMs / MILLIS, MIN_REACTION_SECONDS)
        reactionKind = kind
        reactionElapsed = 0.0
        // Kind 2 holds frame 0 of the stand sequence and kind 3 loops its sequence, both at rate
        // 1.
        reactionHoldFrame = kind == 2
        reactionLoop = kind == 3
        reactionRate = 1.0
        reactionLeft = seconds
        reactionFadeOut = REACTION_FADE_OUT
        // Linking over an active reaction uses REACTION_LINK; a fresh one starts with a link of 0.
        reaction.playSequence(
            frames,
            1.0,
            REACTION_FADE_IN,
            if (reaction.active) REACTION_LINK else 0.0,
            false,
        )
        reaction.driver = this
        reaction.keepFromBase(null)
        reactionSteps = ReactionSteps.of(kind, (seconds * MILLIS).roundToInt())
        clipPlays++
        event("reaction kind=$kind ms=$durationMs seq=${frames.base.id}")
    }

    private fun startRecoil(play: HitReact.Play, kind: Int) {
        // Does nothing when the clip is not loaded.
        val clip = CombatClips.get(play.clip) ?: return
        reactionKind = kind
        reactionElapsed = 0.0
        reactionHoldFrame = false
        reactionLoop = false
        reactionRate = play.rate
        // Remaining time is the clip span divided by the rate: until 0.6 at rate 1.5 lasts 0.4 s.
        reactionLeft = play.until / play.rate
        reactionFadeOut = play.fadeOut
        reaction.play(
            clip, 1.0, false,
            fadeIn = play.fadeIn,
            link = if (reaction.active) REACTION_LINK else 0.0,
        )
        reaction.driver = this
        reaction.keepFromBase(null)
        reactionSteps = ReactionSteps.of(kind, (reactionLeft * MILLIS).roundToInt())
        clipPlays++
        event(
            "hitclip ${play.clip} kind=$kind rate=${"%.2f".format(play.rate)} " +
                "until=${"%.2f".format(play.until)}"
        )
    }

    private fun advanceReaction(dt: Double, bas: BasType) {
        // Order matters: a released deferred hit queues its recoil, which starts here. A sequence
        // reaction queued in the same cycle then starts after it and replaces it.
        reactClock += dt
        val waiting = waitingHit
        if (waiting != null && hitGate.release(reactClock)) {
            waitingHit = null
            beginHit(waiting)
        }
        val hit = pendingHit
        if (hit != null) {
            pendingHit = null
            startRecoil(hit, pendingHitKind)
        }
        val kind = pendingReaction
        if (kind != NO_REACTION) {
            pendingReaction = NO_REACTION
            startReaction(kind, pendingReactionMs, bas)
        }
        // Once the reaction has fully faded, its kind and leg steps are cleared.
        if (!reaction.active) {
            reactionKind = NO_REACTION
            reactionSteps = null
            return
        }
        reactionElapsed += dt
        val cycle = reaction.length()
        // Held reactions stay at 0, looping ones wrap at their length, and the rest clamp at the
        // end and hold there until reactionLeft runs out.
        val nextTime = when {
            reactionHoldFrame -> 0.0
            reactionLoop && cycle > 0.0 -> (reaction.time + dt * reactionRate) % cycle
            else -> min(reaction.time + dt * reactionRate, cycle)
        }
        reaction.advanceTo(nextTime, dt)
        // Once stopping, the fade-out is left to run and the remaining time is no longer counted.
        if (reaction.stopping) return
        reactionLeft -= dt
        if (reactionLeft <= 0.0) {
            reaction.stop(reactionFadeOut)
        }
    }

    private fun standing() {
        // Blend-out begins at the clip's settle time, or at 0 without the clip, in which case
        // advanceJump ends the jump on the next step.
        jumpKind = JumpKind.STANDING
        leap = null
        blendOutAt = MotionClips.standingJump?.settle ?: 0.0
    }

    fun update(player: PlayerEntity) {
        // After one failure the body is never updated again.
        if (failed) return

        try {
            step(player)
            if (RunAnimTrace.ON) RunAnimTrace.cycle(player, this)
        } catch (exception: RuntimeException) {
            // A failure costs this body its procedural pose for good, never the player.
            failed = true
            reset()
            // failureReported is shared by every instance, so the message is printed once per
            // process whichever player failed.
            if (!failureReported) {
                failureReported = true
                System.err.println(
                    "[Motion] pose update failed, ${player.displayName} falls back " +
                        "to RuneScape's own animations"
                )
                exception.printStackTrace()
            }
        }
    }

    private fun step(player: PlayerEntity) {
        val now = Client.cycles
        // The first step counts one cycle, and catch-up is capped at MAX_CATCH_UP_CYCLES. A zero
        // or negative count, from the same cycle or a counter that went back, changes nothing.
        val cycles = if (lastCycle == NEVER) 1 else min(now - lastCycle, MAX_CATCH_UP_CYCLES)
        if (cycles <= 0) return

        lastCycle = now
        // Example: 3 cycles since the last step give dt = 0.06 s.
        val dt = cycles * CYCLE_SECONDS

        if (player === PlayerUpdate.MY_PLAYER) CinematicPlayerClips.cycle(player, this, dt)

        val current = player.movingSequence

        val fastClip = MotionClips.jog
        val runClip = MotionClips.sprint

        val appearance = player.playerAppearance
        val itBas = player.bastype
        // A bas with no stand, walk or run sequence falls back to the unarmed bas when the bas
        // list is loaded.
        val bas = if (missingBas(itBas)) unarmedBas() ?: itBas else itBas
        val base = humanBase(bas)
        // A missing gait clip, a morphed appearance, a non-human base or a teleport clears all
        // procedural state. The shown sequence frame is still remembered, so a later fade can
        // start from it.
        if (fastClip == null || runClip == null || appearance == null || appearance.morphism != NOT_MORPHED || base == null || !measure(player, dt)) {
            reset()
            remember(current)
            return
        }

        ready = true
        this.base = base
        val types = base.transformationType
        // The bas sequences are used only when they share the human base; others become null and
        // are left to the game.
        val run = human(SequenceFrames.of(bas.runningSequence))
        val walkFrames = human(SequenceFrames.of(bas.walkSequence))
        this.walkFrames = walkFrames
        walkClip = MotionClips.drawnWalk
        strafes = MotionClips.strafes
        // The jog clip's stride count decides how many strides of the sequence loops fit in one
        // shared phase.
        loopStrides = fastClip.strides.toDouble()
        sideFrames1 = human(SequenceFrames.of(bas.walkDir1))
        sideFrames2 = human(SequenceFrames.of(bas.walkDir2))
        backFrames = human(SequenceFrames.of(bas.walkDir3))
        sideRunFrames1 = runStep(bas.runDir1, bas.runningSequence)
        sideRunFrames2 = runStep(bas.runDir2, bas.runningSequence)
        backRunFrames = runStep(bas.runDir3, bas.runningSequence)
        armed = bas.runningSequence != UNARMED_RUN
        // The jump arms depend on the equipment; re-read them only when it changes.
        val armsKey = appearance.playerAppearanceHash xor (if (WeaponFamily.dragonwilds()) DRAGONWILDS_KEY else 0L)
        if (armsKey != jumpArmsFor) {
            jumpArmsFor = armsKey
            val equipment = WeaponFamily.equipment(appearance)
            jumpFamily = WeaponFamily.familyOf(equipment)
            jumpWeaponClass = equipment.weaponClass
            jumpBas = appearance.basId
        }
        jumpBasType = bas
        own = player === PlayerUpdate.MY_PLAYER
        var next = modeOf(bas, current.id)
        directional = strafes != null && isDirection(bas, current.id)
        // A gait the player's sequences cannot draw is left to the sequence.
        if ((next == Mode.RUN && run == null) || (next == Mode.WALK && walkFrames == null)) {
            next = Mode.OTHER
        }
        // Fast aims at where speed sits between the jog and sprint clip speeds, smoothed. Example:
        // jog 1000, sprint 2000 and speed 1500 give smoothstep(0.5) = 0.5.
        fast = ease(fast, smoothstep((speed - fastClip.speed) / (runClip.speed - fastClip.speed)), dt, FAST_SECONDS)
        val ramp = fastRamp
        // The ramp grows by dt / FAST_RAMP_SECONDS only while in a gait and caps fast at its value
        // from before this step. It turns NaN once it has reached 1 or the gait ends.
        if (!ramp.isNaN()) {
            fastRamp = if (ramp < 1.0 && mode.gait) min(ramp + dt / FAST_RAMP_SECONDS, 1.0)
                else Double.NaN
            fast = min(fast, ramp)
        }
        sinceSprint = if (fast >= SPRINTING && !action.active) 0.0 else sinceSprint + dt
        sinceLeapLanding += dt
        // The mode changes before the run weight eases, so entering a gait snaps the weight first.
        changeMode(next, types, fastClip, runClip, walkFrames)
        if (mode.gait) runWeight = ease(runWeight, if (mode == Mode.RUN) 1.0 else 0.0, dt, RUN_BLEND_SECONDS)

        // Fixed order: the jump may land and set the phase before the gait uses landedFor, and a
        // burst or stop writes the phase before advanceGait, which skips while a burst plays.
        advanceJump(dt, fastClip, runClip, walkFrames)
        advanceGaitJumpTail()
        advanceSprintStop(dt)
        advanceBurst(dt)
        advanceGait(dt, fastClip, runClip, walkFrames)
        standId = bas.standSequenceId
        advanceReaction(dt, bas)
        additive.advance(dt)
        CombatDebug.autoPlay(player, this)
        // An action with a driver is advanced by that driver; only undriven ones advance here.
        if (action.driver == null) action.advance(dt)
        if (!own) RemoteCombat.cycle(player, this, dt)
        val actionClip = CombatStartDrive.unturned(action.clip)
        // clipPlays lets legs readers tell a restarted clip from a continuing one.
        if (actionClip !== lastActionClip || action.time < lastActionTime - TIME_EPSILON) {
            if (actionClip != null) clipPlays++
            lastActionClip = actionClip
        }
        lastActionTime = action.time
        val hadPose = drawn
        val hadAction = actionDrawn
        // Snapshots are taken before compose overwrites output, so sequence has both ends of the
        // blend.
        if (hadPose) previous.copyFrom(output)
        if (hadAction) previousActionBase.copyFrom(actionBase)
        updateStrafe(player, dt)
        compose(current, types, fastClip, runClip, run, walkFrames, dt)
        actionDrawn = drawn && action.active
        // actionBase keeps the movement pose under the action for the sub-frame rebuild. On the
        // first action cycle the previous base is set equal to it, so the blend does not start
        // from a stale pose.
        if (actionDrawn) {
            actionBase.copyFrom(output)
            action.prepare(stand(bas, types), actionBase)
            action.overlayAt(output, 1.0, types)
            if (!hadAction) previousActionBase.copyFrom(actionBase)
            CombatDebug.trace(player, this, output, base)
        }
        reactionDrawn = drawn && reaction.active
        if (reactionDrawn) {
            reaction.prepare(stand(bas, types), output)
            reaction.overlayAt(output, 1.0, types)
        }
        additiveDrawn = drawn && additive.active
        if (additiveDrawn) additive.applyAt(output, 1.0, types)
        // The version moves only on drawn cycles. A first drawn cycle copies output to previous so
        // the sub-frame blend does not start from an old pose.
        if (drawn) {
            if (!hadPose) previous.copyFrom(output)
            version++
        }
        if (TRACE && own) {
            measureLegStep(types)
        }
        // Recorded every step, so a fade can start from the sequence frame even after procedural
        // drawing stops.
        remember(current)
        // Traces the local player, or the one named by the trace property.
        if (TRACE && (own || (TRACE_PLAYER != null && TRACE_PLAYER.equals(player.displayName, ignoreCase = true)))) {
            val who = if (own) "" else "who=${player.displayName} "
            System.err.println(
                "[MotionTrace] $who" +
                    "c=${Client.cycles} mode=$mode spd=${speed.roundToInt()} trav=${travelled.roundToInt()} " +
                    "fast=${"%.2f".format(fast)} ph=${"%.3f".format(phase)} " +
                    "burst=${if (burst != null) "%.1f".format(burstFrame) else "-"} " +
                    "stop=${if (sprintStop != null) "%.1f".format(sprintStopFrame) else if (pendingStop != null) "wait" else "-"} " +
                    "fade=${"%.2f".format(fadeLeft)} jump=$jumpKind ${"%.2f".format(jumpElapsed)} " +
                    "drawn=$drawn rep=$reportedMotion " +
                    "gj=${gaitJumpClip?.let { "${it.name}@${"%.3f".format(gaitJumpTime)}${if (gaitJumpTail) "T" else ""}" } ?: "-"} " +
                    "legd=${legStep.roundToInt()}" +
                    (if (sprintStop?.sampler != null) " ss=dai" else "") +
                    (if (sideWeight != 0.0 || backWeight != 0.0) " st=${"%.2f".format(sideWeight)}/${"%.2f".format(backWeight)}" else "") +
                    (if (!fastRamp.isNaN()) " ramp=${"%.2f".format(fastRamp)}" else "") +
                    (if (MotionClips.dragonwilds) " set=dw" else " set=be") +
                    (if (directional) " dir" else "")
            )
        }
    }

    /**
     * Switch the gait the eases aim at, and hide the seam between the pose
     * on screen and what the new gait produces: stopping from a gait winds
     * down to the next plant (or lands into a standing jump right after a
     * leap), other changes in or out of a gait fade.
     */
    private fun changeMode(next: Mode, types: IntArray, fastClip: GaitClip, runClip: GaitClip, walkFrames: SequenceFrames?) {
        // Walk to run and back inside a gait need no seam handling; the run-weight ease covers
        // them.
        if (next == mode) return

        // A leap or a running transition owns the pose and the phase cursor.
        val leapActive = jumpKind == JumpKind.LEAP
        val transitioning = sprintStop != null || pendingStop != null || burst != null
        // Only a change into or out of a gait fades or winds down, and only when no leap or
        // running transition owns the pose.
        if ((!mode.gait || !next.gait) && !leapActive && !transitioning) {
            if (mode.gait && next == Mode.STAND) {
                // Within LANDING_WINDOW of a leap landing, the body lands into the standing jump
                // if that clip allows; otherwise it winds down to the next plant.
                if (!(sinceLeapLanding < LANDING_WINDOW && landStanding())) {
                    beginStop(fastClip, runClip, walkFrames)
                }
            } else {
                beginFade(types)
            }
        }
        if (next.gait && !mode.gait) {
            // Resuming a gait mid wind-down continues from where the wind-down reached, so the
            // legs do not jump back.
            if (stopping) {
                phase = stopPhase()
                stopping = false
            }

            // Entering a gait snaps the run weight, since the previous mode drew no gait to ease
            // from.
            runWeight = if (next == Mode.RUN) 1.0 else 0.0
        }
        mode = next
    }

    private fun beginStop(fastClip: GaitClip, runClip: GaitClip, walkFrames: SequenceFrames?) {
        // Freezes the loop length, run weight and fast, so the settling pose stays put while speed
        // falls to zero.
        val plants = footfalls(runWeight, fast, fastClip, runClip, walkFrames)
        stopping = true
        stopElapsed = 0.0
        stopStart = phase
        stopLoopSeconds = loopSeconds
        stopRunWeight = runWeight
        stopFast = fast
        stopAdvance = nextPlantAdvance(phase, plants)
    }

    private fun beginFade(
        types: IntArray?,
        seconds: Double = FADE_SECONDS,
        slerp: Boolean = false,
    ) {
        // Without a procedural pose, the fade starts from the remembered sequence frame. If that
        // sequence id has no frames, no fade starts.
        if (drawn) fadeFrom.copyFrom(output)
        else {
            // Nothing procedural was shown: fade from the sequence frame on screen.
            val frames = SequenceFrames.of(shownId) ?: return
            fadeFrom.clear()
            frames.sampleState(shownFrame, shownNext, shownDuration, types ?: frames.base.transformationType, fadeFrom)
        }
        fadeLeft = seconds
        fadeTotal = seconds
        fadeSlerp = slerp
    }

    private fun advanceJump(dt: Double, fastClip: GaitClip, runClip: GaitClip, walkFrames: SequenceFrames?) {
        // The leap clip's time maps airborne progress onto its landing time; e.g. 0.275 s into a
        // leap whose clip lands at 0.5 s gives a clip time of 0.25.
        if (jumpKind == JumpKind.NONE) return
        jumpElapsed += dt
        val jump = leap
        if (jumpKind == JumpKind.LEAP && jump != null) {
            // A leap is airborne for 0.55 s.
            val gait = gaitJump
            if (gait != null) {
                gaitJumpTime = min(jumpElapsed / 0.55, 1.0) * gait.landing
            }
            if (jumpElapsed >= 0.55) {
                // On landing the phase snaps to the planned landing phase. landedFor is the
                // overshoot, so the first gait advance covers only the time since landing.
                phase = wrap(jump.landingPhase)
                landedFor = jumpElapsed - 0.55
                sinceLeapLanding = landedFor
                if (gait != null) {
                    event(
                        "jump land air=${"%.3f".format(jumpElapsed)} leapAir=0.55 " +
                            "clipT=${"%.3f".format(gaitJumpTime)} clipLand=${gait.landing} " +
                            "ph=${"%.3f".format(phase)}"
                    )
                }
                jumpKind = JumpKind.NONE
                leap = null
                // The clip's tail plays on after landing.
                if (gait != null) gaitJumpTail = true
                // Landing outside a gait ends the clip with a fade, then lands standing or winds
                // down to the next plant.
                if (!mode.gait) {
                    endGaitJump(fade = true)
                    if (!landStanding()) beginStop(fastClip, runClip, walkFrames)
                }
            }
            return
        }

        val standingJump = MotionClips.standingJump
        // Without the standing jump clip the jump ends at once.
        if (standingJump == null) {
            jumpKind = JumpKind.NONE
            return
        }
        // Moving again after landing starts the blend-out at once.
        if (jumpElapsed > standingJump.landing && mode.gait && blendOutAt > jumpElapsed) {
            blendOutAt = jumpElapsed
        }
        // The jump ends once the blend-out has fully run.
        if (jumpElapsed >= blendOutAt + JUMP_BLEND_OUT) jumpKind = JumpKind.NONE
    }

    private fun advanceBurst(dt: Double) {
        // With no burst, one can start in two ways. Unreported, at least STEADY_JOG_SECONDS of
        // calm running below BURST_SPEED followed by a cycle at BURST_SPEED or more starts it.
        // Otherwise it starts only from a request.
        val held = burst
        if (held == null) {
            // Calm means running with no jump, sprint stop, action or fast ramp.
            val calm = mode == Mode.RUN && jumpKind == JumpKind.NONE &&
                sprintStop == null && !action.active && fastRamp.isNaN()
            if (reportedMotion == 0 && !burstRequested) {
                // No report: a burst follows a steady run that suddenly speeds up.
                if (!calm) {
                    steadyJog = 0.0
                } else if (speed < BURST_SPEED) {
                    steadyJog += dt
                } else {
                    if (steadyJog >= STEADY_JOG_SECONDS) startBurst()
                    steadyJog = 0.0
                }
                return
            }
            steadyJog = 0.0
            if (burstRequested && calm && pendingStop == null) startBurst()
            burstRequested = false
            return
        }

        // Leaving the run, or dropping under BURST_ABORT_SPEED, ends the burst with a fade.
        if (mode != Mode.RUN || speed < BURST_ABORT_SPEED) {
            endTransition()
        } else {
            // The clip advances by the distance actually travelled.
            val remaining = held.distanceAt(burstFrame)
            // Example: a frame whose clip distance is 300, plus 40 travelled, moves to the frame
            // at distance 340.
            burstFrame = held.frameAt(remaining + travelled)
            phase = wrap(held.phaseAt(burstFrame) + burstOffset)
            // Reaching the clip's exit frame hands the phase back to the gait.
            if (burstFrame >= held.exit) endTransition()
        }
    }

    private fun startBurst() {
        // Takes the entry nearest the current leg phase; does nothing when no burst clips are
        // loaded.
        val entry = nearestEntry(MotionClips.bursts, false) ?: return
        burst = entry.clip
        burstFrame = entry.frame.toDouble()
        burstOffset = phase - entry.clip.phaseAt(burstFrame)
        beginFade(null, slerp = true)
    }

    private fun startSprintStop(fromSpeed: Boolean, stops: List<TransitionClip> = MotionClips.sprintStops) {
        // Any burst and wind-down end first; a fade starts only when a procedural pose is on
        // screen.
        val entry = nearestEntry(stops, fromSpeed) ?: return
        burst = null
        stopping = false
        if (drawn) beginFade(null, slerp = entry.clip.sampler != null || gaitJumpClip != null)
        begin(entry.clip, entry.frame)
    }

    private fun begin(clip: TransitionClip, frame: Int) {
        // Counts a play only for sampler clips. The floor starts at the current speed, so only a
        // later rise can cancel the stop.
        pendingStop = null
        val dai = clip.sampler
        if (dai != null) {
            clipPlays++
            event(
                "sprintstop dai ${dai.name} entry=$frame ph=${"%.3f".format(phase)} " +
                    "clipPh=${"%.3f".format(wrap(clip.phaseAt(frame.toDouble())))}"
            )
        }
        sprintStop = clip
        sprintStopFrame = frame.toDouble()
        sprintStopEntry = frame
        sprintStopFloor = speed
        settleElapsed = 0.0
    }

    private fun advanceSprintStop(dt: Double) {
        val pending = pendingStop
        // A pending stop starts once its travel is used up, speed has dropped under STOPPED_SPEED,
        // or a jump has started.
        if (pending != null) {
            val fastClip = MotionClips.jog ?: return
            val runClip = MotionClips.sprint ?: return
            val stridePerLoop = stride(1.0, fast, fastClip, runClip, walkFrames)
            // Example: 25 units travelled against a 1000-unit loop take 0.025 off the loops left.
            pendingTravel -= travelled / max(stridePerLoop, MIN_SPAN)
            if (pendingTravel <= 0.0 || speed < STOPPED_SPEED || jumpKind != JumpKind.NONE) {
                begin(pending, pendingFrame)
                // A reported covered distance moves the frame forward by that much along the clip.
                if (pendingAdvance > 0.0) {
                    sprintStopFrame = pending.frameAt(
                        pending.distanceAt(pendingFrame.toDouble()) + pendingAdvance
                    )
                    pendingAdvance = 0.0
                }
                if (drawn) beginFade(
                    null,
                    STEP_FADE_SECONDS,
                    slerp = pending.sampler != null || gaitJumpClip != null
                )
            }
            return
        }

        val stop = sprintStop
        if (stop == null) {
            // No report: a sprint that slowed down sharply starts a stop.
            if (reportedMotion == 0 && sinceSprint < RECENT_SPRINT_SECONDS &&
                speed < SPRINT_STOP_SPEED && jumpKind == JumpKind.NONE && burst == null
            ) {
                // Only the local player can use the clips chosen by the system property.
                val stops = if (own) localSprintStops() else MotionClips.sprintStops
                startSprintStop(fromSpeed = true, stops = stops)
            }
            return
        }
        if (sprintStopFrame < stop.settle) {
            // Picking up speed again cancels the stop.
            sprintStopFloor = min(sprintStopFloor, speed)
            if (speed > sprintStopFloor + PICKUP_SPEED) {
                endTransition()
            } else {
                // Near standstill the frame jumps straight to settle; otherwise it follows
                // distance travelled.
                sprintStopFrame = if (speed > STOPPED_SPEED) {
                    stop.frameAt(stop.distanceAt(sprintStopFrame) + travelled)
                } else {
                    stop.settle.toDouble()
                }
            }
            return
        }
        // Past settle the frame advances at the clip's fps up to its last frame, and the stop ends
        // after STOP_SETTLE_SECONDS.
        settleElapsed += dt
        sprintStopFrame = min(
            stop.settle + settleElapsed * stop.fps,
            stop.lastFrame.toDouble()
        )
        if (settleElapsed >= STOP_SETTLE_SECONDS) sprintStop = null
    }

    private fun endTransition() {
        // A fade starts only when a burst or stop was actually playing; a stop that was only
        // pending ends silently.
        if (burst != null || sprintStop != null) {
            beginFade(null, slerp = sprintStop?.sampler != null)
        }
        burst = null
        sprintStop = null
        pendingStop = null
    }

    /**
     * The transition entry nearest the gait's leg phase: among the clip's
     * entry frames, or with [bySpeed] the first frame no faster than the
     * body is moving.
     */
    private fun nearestEntry(clips: List<TransitionClip>, bySpeed: Boolean): Entry? {
        // Returns null when the list is empty. delta is signed and centred, within half a period
        // either way.
        var best: Entry? = null
        for (stop in clips) {
            val frames = if (bySpeed) {
                // By speed, the entry is the first frame up to settle whose clip speed is no
                // faster than the body, else the settle frame.
                val frame = (0..stop.settle).firstOrNull { stop.speedAt(it.toDouble()) <= speed } ?: stop.settle
                frame..frame
            } else {
                stop.entryFrom..stop.entryTo
            }
            // A clip with its own sampler is matched over the whole loop.
            val period = if (stop.sampler != null) 1.0 else legPeriod()
            for (frame in frames) {
                // Example: period 0.5, clip phase 0.05 and phase 0.4 give wrap(-0.1) = 0.9; 0.9 %
                // 0.5 = 0.4, minus 0.25 gives 0.15.
                val delta = wrap(stop.phaseAt(frame.toDouble()) - phase + period / 2) % period - period / 2
                if (best == null || abs(delta) < abs(best.delta)) best = Entry(stop, frame, delta)
            }
        }
        return best
    }

    private fun advanceGait(dt: Double, fastClip: GaitClip, runClip: GaitClip, walkFrames: SequenceFrames?) {
        // A burst drives the phase itself, so the gait leaves it alone.
        val jump = leap
        if (burst != null) return
        if (jumpKind == JumpKind.LEAP && jump != null) {
            phase = wrap(jump.phase(jumpElapsed))
        } else if (mode.gait) {
            // Example: a 1200-unit stride at speed 600 takes 2 s per loop, and 0.02 s adds 0.01 to
            // the phase.
            val stride = strafeStride(stride(runWeight, fast, fastClip, runClip, walkFrames))
            loopSeconds = stride / max(speed, MIN_SPEED)
            // Right after a landing, landedFor limits the advance to the time since landing; it is
            // then cleared for later cycles.
            phase = wrap(phase + speed * min(dt, landedFor) / stride)
            landedFor = Double.MAX_VALUE
        } else if (stopping) {
            stopElapsed += dt
            // The wind-down counter runs only outside a gait, since changeMode clears stopping on
            // re-entry.
            if (stopElapsed >= STOP_SECONDS) stopping = false
        }
    }

    private fun compose(
        moving: Sequence,
        types: IntArray,
        fastClip: GaitClip,
        runClip: GaitClip,
        run: SequenceFrames?,
        walkFrames: SequenceFrames?,
        dt: Double,
    ) {
        // The body pose starts as the burst over the gait, or the game's sequence outside a gait,
        // or the gait with strafe. Sprint stop, jump, standing jump and fade layers are then
        // applied in that order.
        val jump = leap
        val leaping = jumpKind == JumpKind.LEAP && jump != null
        val fading = fadeLeft > 0.0
        val burst = this.burst
        val sprintStop = this.sprintStop
        // Drawn while any procedural source or overlay is live; otherwise the game's own sequence
        // shows.
        drawn = mode.gait || leaping || stopping || fading || jumpKind == JumpKind.STANDING || burst != null ||
            sprintStop != null || action.active || reaction.active || additive.active
        if (!drawn) return

        body.clear()
        if (burst != null) {
            // The burst's own fast value decides the jog to sprint mix under it.
            gaitPose(body, phase, 1.0, burst.fastAt(burstFrame), types, fastClip, runClip, run, walkFrames)
            transitionPose.clear()
            burst.sample(burstFrame, types, transitionPose)
            body.overlayToward(transitionPose, 1.0f, types)
        } else if (!mode.gait && !leaping) {
            val shown = SequenceFrames.of(moving.id)
            // A reaction with no sequence shown plays over the stand pose.
            val source = shown ?: if (reaction.active || additive.active) SequenceFrames.of(standId) else null
            // With no shown sequence and nothing to overlay, drawing stops this cycle.
            if (source == null) {
                drawn = false
                return
            }
            // A shown sequence is sampled at its own frame state; the stand fallback is taken at
            // time 0.
            if (shown != null) source.sampleState(moving, types, body)
            else source.sampleTime(0.0, types, body)
            if (stopping) {
                settling.clear()
                gaitPose(settling, stopPhase(), stopRunWeight, stopFast, types, fastClip, runClip, run, walkFrames)
                // The frozen gait fades out over STOP_SECONDS, fully there at the start of the
                // wind-down.
                body.blendToward(settling, (1 - smoothstep(stopElapsed / STOP_SECONDS)).toFloat(), types)
            }
        } else {
            gaitPose(body, phase, runWeight, fast, types, fastClip, runClip, run, walkFrames)
            if (!leaping) layStrafe(body, types)
        }
        if (sprintStop != null) {
            transitionPose.clear()
            sprintStop.sample(sprintStopFrame, types, transitionPose)
            // An armed player keeps the arms of the pose beneath the stop clip.
            if (armed) for (group in ARM_GROUPS) transitionPose.present[group] = false
            // The stop is laid fully until settle, then fades out over STOP_SETTLE_SECONDS as
            // settleElapsed grows.
            val weight = 1 - smoothstep(settleElapsed / STOP_SETTLE_SECONDS)
            if (sprintStop.sampler != null) ClipPlayback.slerpOverlay(body, transitionPose, weight, types)
            else body.overlayToward(transitionPose, weight.toFloat(), types)
        }
        val jumpClip = gaitJumpClip
        // A leap clip replaces the procedural swing, and it stays through the tail after landing.
        if (jumpClip != null && (leaping || gaitJumpTail)) layGaitJump(body, jumpClip, types)
        else if (leaping && jump != null) swing(body, jump, types, fastClip, runClip, run, walkFrames)
        if (jumpKind == JumpKind.STANDING) layStandingJump(body, types)

        if (fading) {
            // The weight toward the fade source starts at 1 and falls with smoothstep; fadeLeft
            // may pass below 0, which ends fading on the next compose.
            if (fadeSlerp) ClipPlayback.slerpToward(body, fadeFrom, smoothstep(fadeLeft / fadeTotal), types)
            else body.blendToward(fadeFrom, smoothstep(fadeLeft / fadeTotal).toFloat(), types)
            fadeLeft -= dt
        }
        output.copyFrom(body)
    }

    private fun updateStrafe(player: PlayerEntity, dt: Double) {
        // Strafing weights rise only while swinging an action that keeps the base, or while facing
        // is held with strafe loops. The body must also be in a gait and have moved at least
        // STRAFE_MIN_STEP this cycle.
        var side = 0.0
        var back = 0.0
        val distance = hypot(moveX, moveZ)
        val swinging = action.active && !action.stopping && action.baseKept > 0.0
        val facingHeld = strafes != null && (directional || player.faceEntity != -1)
        if ((swinging || facingHeld) && mode.gait && distance >= STRAFE_MIN_STEP) {
            // The travel direction against the body's facing picks the quarter.
            val moveYaw = atan2(-moveX, -moveZ) * YAW_UNITS / (2 * PI)
            // The difference is wrapped into plus or minus half a turn, so its sign gives the
            // side.
            var relative = (moveYaw - player.yaw.rotation) % YAW_UNITS
            if (relative > YAW_UNITS / 2) relative -= YAW_UNITS
            if (relative < -YAW_UNITS / 2) relative += YAW_UNITS
            // Example: 90° gives back 0 and side ±1; 130° gives back smoothstep(0.5) = 0.5 and
            // side ±0.5.
            val degrees = abs(relative) * 360.0 / YAW_UNITS
            back = smoothstep((degrees - BACK_FROM) / (BACK_FULL - BACK_FROM))
            side = sign(relative) * smoothstep((degrees - SIDE_FROM) / (SIDE_FULL - SIDE_FROM)) * (1 - back)
        }
        sideWeight = ease(sideWeight, side, dt, STRAFE_EASE_SECONDS)
        backWeight = ease(backWeight, back, dt, STRAFE_EASE_SECONDS)
        // Easing never reaches zero: snap the tails shut.
        if (abs(sideWeight) < STRAFE_EPSILON && side == 0.0) sideWeight = 0.0
        if (backWeight < STRAFE_EPSILON && back == 0.0) backWeight = 0.0
    }

    /** A run direction slot distinct from the plain run, else null. */
    private fun runStep(id: Int, run: Int): SequenceFrames? = if (id >= 0 && id != run) human(SequenceFrames.of(id)) else null

    private fun layStrafe(body: Pose, types: IntArray) {
        // Strafe loops are overlaid when present. Otherwise the bas's direction sequences are
        // blended in at the sequence stride phase.
        val loops = strafes
        if (loops != null) {
            layStrafeLoops(body, types, loops)
            return
        }
        val stridePhase = wrap(phase * loopStrides)
        val side = sideWeight
        // At least half run picks the run direction slot, falling back to the walk slot when the
        // run slot is null.
        val running = runWeight >= HALF_RUN
        val draw = if (side > 0.0) {
            if (running) sideRunFrames1 ?: sideFrames1 else sideFrames1
        } else {
            if (running) sideRunFrames2 ?: sideFrames2 else sideFrames2
        }
        if (abs(side) > STRAFE_EPSILON && draw != null) {
            strafePose.clear()
            draw.samplePhase(stridePhase, types, strafePose)
            body.blendToward(strafePose, abs(side).toFloat(), types)
        }

        val back = if (running) backRunFrames ?: backFrames else backFrames
        if (backWeight > STRAFE_EPSILON && back != null) {
            strafePose.clear()
            back.samplePhase(stridePhase, types, strafePose)
            body.blendToward(strafePose, backWeight.toFloat(), types)
        }
    }

    private fun layStrafeLoops(body: Pose, types: IntArray, loops: MotionClips.Strafes) {
        // Each side and back loop is overlaid by its weight; positive side uses the right loop and
        // the first walk slot.
        val side = sideWeight
        if (abs(side) > STRAFE_EPSILON) {
            val loop = if (side > 0.0) loops.walkRight else loops.walkLeft
            val survey = if (side > 0.0) sideFrames1 else sideFrames2
            val run = if (side > 0.0) loops.runRight else loops.runLeft
            sampleStrafe(loop, survey, run, types)
            body.overlayToward(strafePose, abs(side).toFloat(), types)
        }
        if (backWeight > STRAFE_EPSILON) {
            sampleStrafe(loops.walkBack, backFrames, loops.runBack, types)
            body.overlayToward(strafePose, backWeight.toFloat(), types)
        }
    }

    private fun sampleStrafe(walkLoop: GaitClip, rsWalk: SequenceFrames?, runLoop: GaitClip, types: IntArray) {
        strafePose.clear()
        // Without a drawn walk clip, the walk direction sequence is sampled at the stride phase in
        // place of the walk loop.
        if (walkClip == null && rsWalk != null) {
            rsWalk.samplePhase(wrap(phase * loopStrides), types, strafePose)
        } else {
            walkLoop.sample(phase, types, strafePose)
        }
        // The run loop blends in by the run weight on the same shared phase.
        if (runWeight > 0.0) {
            strafeRun.clear()
            runLoop.sample(phase, types, strafeRun)
            strafePose.blendToward(strafeRun, runWeight.toFloat(), types)
        }
        // An armed player keeps the arms the sequence gives them.
        if (armed) {
            for (group in ARM_GROUPS) strafePose.present[group] = false
        }
    }

    /** The stride while strafing, blended toward the strafe loops' own strides. */
    private fun strafeStride(forward: Double): Double {
        val loops = strafes ?: return forward
        val side = abs(sideWeight)
        if (side <= 0.0 && backWeight <= 0.0) return forward
        // Without a drawn walk clip, the walk stride comes from the sequence length. Example: side
        // 0.5, forward 1000 and a side loop of 800 give 900, then blended toward the back loop by
        // backWeight.
        val rsWalk = if (walkClip == null) {
            walkFrames?.let { loopStrides * it.cycles * CYCLE_SECONDS * WALK_UNITS_PER_SECOND }
        } else null
        val sideLoop = if (sideWeight > 0.0) {
            lerp(rsWalk ?: loops.walkRight.stride, loops.runRight.stride, runWeight)
        } else {
            lerp(rsWalk ?: loops.walkLeft.stride, loops.runLeft.stride, runWeight)
        }
        val backLoop = lerp(rsWalk ?: loops.walkBack.stride, loops.runBack.stride, runWeight)
        val sided = lerp(forward, sideLoop, side)
        return lerp(sided, backLoop, backWeight)
    }

    // Side weight, signed, and back weight as last eased.
    val strafe: Pair<Double, Double> get() = Pair(sideWeight, backWeight)

    /**
     * The gait pose at [loopPhase]: the sequence walk and run, each overlaid
     * with its gait clip (jog blended toward sprint by [fast]), mixed by
     * [runWeight].
     */
    private fun gaitPose(into: Pose, loopPhase: Double, runWeight: Double, fast: Double, types: IntArray, fastClip: GaitClip, runClip: GaitClip, run: SequenceFrames?, walkFrames: SequenceFrames?) {
        // The sequence loops repeat loopStrides times per shared phase: 2 strides at phase 0.7
        // sample the sequence at 0.4.
        val stridePhase = wrap(loopPhase * loopStrides)

        // The walk is built only when it contributes; an armed player keeps the sequence's arms
        // under the walk clip.
        if (runWeight < 1.0 && walkFrames != null) {
            walk.clear()
            walkFrames.samplePhase(stridePhase, types, walk)
            walkClip?.let { loop ->
                clip.clear()
                loop.sample(loopPhase, types, clip)
                if (armed) for (group in ARM_GROUPS) clip.present[group] = false
                walk.overlayToward(clip, 1.0f, types)
            }
        }

        if (runWeight > 0.0 && run != null) {
            this.run.clear()
            run.samplePhase(stridePhase, types, this.run)
            clip.clear()
            fastClip.sample(loopPhase, types, clip)
            // Sprint blends into the jog clip only when fast is above 0.
            if (fast > 0.0) {
                sprintClip.clear()
                runClip.sample(loopPhase, types, sprintClip)
                clip.blendToward(sprintClip, fast.toFloat(), types)
            }
            if (armed) for (group in ARM_GROUPS) clip.present[group] = false
            this.run.overlayToward(clip, 1.0f, types)
        }

        // Full run, or no walk sequence, takes the run pose alone; zero run weight, or no run,
        // takes the walk.
        if (runWeight >= 1.0 || walkFrames == null) into.copyFrom(this.run)
        else if (runWeight <= 0.0 || run == null) into.copyFrom(walk)
        else {
            into.copyFrom(walk)
            into.blendToward(this.run, runWeight.toFloat(), types)
        }
    }

    /** The gait's mean pose, built the same way as [gaitPose]. */
    private fun gaitMeans(
        into: Pose,
        types: IntArray,
        fastClip: GaitClip,
        runClip: GaitClip,
        run: SequenceFrames?,
        walkFrames: SequenceFrames?,
    ) {
        // Each part is built only when the sequence has means. The run mean gets the jog mean
        // blended toward the sprint mean by fast, as in gaitPose.
        val runMean = run?.means(types)
        if (runMean != null) {
            this.run.copyFrom(runMean)
            meanClip.copyFrom(clipMean(fastClip, types))
            meanClip.blendToward(clipMean(runClip, types), fast.toFloat(), types)
            if (armed) for (group in ARM_GROUPS) meanClip.present[group] = false
            this.run.overlayToward(meanClip, 1.0f, types)
        }
        val walkAverage = walkFrames?.means(types)?.let { rsMean ->
            val walkLoop = walkClip ?: return@let rsMean
            this.walkMean.copyFrom(rsMean)
            meanClip.copyFrom(clipMean(walkLoop, types))
            if (armed) for (group in ARM_GROUPS) meanClip.present[group] = false
            this.walkMean.overlayToward(meanClip, 1.0f, types)
            this.walkMean
        }

        // Mixed by run weight like gaitPose; without a walk mean the run mean is used.
        if (walkAverage == null || runWeight >= 1.0) into.copyFrom(this.run)
        else if (runMean == null || runWeight <= 0.0) into.copyFrom(walkAverage)
        else {
            into.copyFrom(walkAverage)
            into.blendToward(this.run, runWeight.toFloat(), types)
        }
    }

    /**
     * Exaggerate the stride for a leap: legs and arms swing wider about their
     * gait means, the trailing knee tucks, and the root rises.
     */
    private fun swing(pose: Pose, leap: Leap, types: IntArray, fastClip: GaitClip, runClip: GaitClip, run: SequenceFrames?, walkFrames: SequenceFrames?) {
        // Legs and arms swing wider about their gait means as the leap swells; the trailing knee
        // also bends by TUCK scaled by the swell.
        val swell = leap.swell(jumpElapsed).toFloat()
        gaitMeans(means, types, fastClip, runClip, run, walkFrames)
        val trailingKnee = if (leap.leftLeads) RIGHT_KNEE else LEFT_KNEE
        for (group in LEG_GROUPS) widen(pose, group, 1 + LEG_SWING * swell, if (group == trailingKnee) TUCK * swell else 0.0f)
        for (group in ARM_GROUPS) widen(pose, group, 1 + ARM_SWING * swell, 0.0f)
        val rise = leap.rise(jumpElapsed).toFloat()
        // The root's y is lowered by the rise; a pose without a root gets one set to just that
        // offset.
        if (pose.present[ROOT]) pose.y[ROOT] -= rise else pose.set(ROOT, 0.0f, -rise, 0.0f)
    }

    /** Stretch one group's swing about its mean. */
    private fun widen(pose: Pose, group: Int, gain: Float, extra: Float) {
        // Groups missing from the pose or the means are left alone. Example: mean 100, pose 300
        // and gain 1.35 give 100 + 270, plus the extra, wrapped.
        if (!pose.present[group] || !means.present[group]) return
        val centre = means.x[group]
        pose.x[group] = Pose.wrapAngle(centre + Pose.angleDelta(centre, pose.x[group]) * gain + extra)
    }

    /**
     * Give a running leap the combat table's jump clip for the weapon family,
     * when the family's jump arms allow it.
     */
    private fun startGaitJump() {
        // Needs a planned leap, a known family, gait jumps enabled and at least half run weight;
        // sprint clips are chosen from fast at or above one half.
        val jump = leap ?: return
        val family = jumpFamily ?: return
        if (!CombatController.gaitJumps || runWeight < HALF_RUN) return
        val kind = if (fast >= HALF) SPRINT_JUMP else JOG_JUMP
        val arms = jumpArmsOf(family, kind) ?: return
        // Only the two known arm modes take the clip; any other leaves the procedural swing.
        if (arms != RUN_ARMS && arms != CLIP_ARMS) return
        val spec = CombatTable.gaitJump(kind) ?: return
        val clip = CombatClips.get(if (jump.leftLeads) spec.left else spec.right) ?: return
        gaitJump = spec
        gaitJumpClip = clip
        gaitJumpTime = 0.0
        gaitJumpTail = false
        val types = base?.transformationType
        val gait = if (kind == SPRINT_JUMP) MotionClips.sprint else MotionClips.jog
        // The exit phase is matched once per clip and gait pair and cached; without a base or gait
        // clip the table's exit for the leading side is used.
        gaitJumpExit = if (types != null && gait != null) {
            matchedExit(clip, min(spec.end, clip.seconds), gait, types)
        } else if (jump.leftLeads) spec.exitLeft else spec.exitRight
        gaitJumpRunArms = arms == RUN_ARMS
        // Only clip-driven arms take a grip track, looked up by clip name, bas and weapon class.
        gaitJumpGrip = if (arms == CLIP_ARMS) {
            CombatTable.family(family)?.gripTrack(clip.name, jumpBas, jumpWeaponClass)
                ?.let { CombatClips.get(it) }
        } else null
        clipPlays++
        val planted = lastPlantedLeft()
        event(
            "jump start ${clip.name} family=$family arms=$arms " +
                "ph=${"%.3f".format(phase)} landPh=${"%.3f".format(wrap(jump.landingPhase))} " +
                "push=${if (jump.leftLeads) "R" else "L"} " +
                "lastPlanted=${planted?.let { if (it) "L" else "R" } ?: "-"} " +
                "spd=${speed.roundToInt()} fast=${"%.2f".format(fast)}"
        )
    }

    /** The jump arms for a family and jump kind, else the family's own. */
    private fun jumpArmsOf(family: String, kind: String): String? =
        CombatTable.jumpArms("$family.$kind")
            ?: CombatTable.jumpArms(family)

    /**
     * Play the leap clip's tail after landing, paced by the distance
     * travelled against the clip's own root pace, then hand back to the gait
     * at the matched exit phase.
     */
    private fun advanceGaitJumpTail() {
        val clip = gaitJumpClip ?: return
        val spec = gaitJump ?: return
        if (!gaitJumpTail) return
        // Anything taking over the pose, or leaving the gait, ends the tail with a fade.
        if (!mode.gait || burst != null || sprintStop != null ||
            pendingStop != null || jumpKind != JumpKind.NONE
        ) {
            endGaitJump(fade = true)
            return
        }
        // Clip time moves by distance over the clip's own root pace, floored at MIN_TAIL_PACE: 20
        // units at a pace of 400 add 0.05 s.
        gaitJumpTime += travelled / max(clipPace(clip, gaitJumpTime), MIN_TAIL_PACE)
        // At the clip's end the phase snaps to the matched exit, so the gait resumes in step.
        if (gaitJumpTime >= min(spec.end, clip.seconds) - MIN_SPAN) {
            phase = wrap(gaitJumpExit)
            traceJumpExit(clip, spec)
            endGaitJump(fade = true)
        }
    }

    private fun traceJumpExit(clip: CombatClip, spec: CombatTable.GaitJump) {
        val types = base?.transformationType ?: return
        val gait = (if (fast >= HALF) MotionClips.sprint else MotionClips.jog) ?: return
        // Checked only while tracing the local player.
        if (TRACE && own) {
            val check = exitCheck(
                clip, min(spec.end, clip.seconds),
                gaitJumpExit, gait, types, matchPose, matchGait
            )
            event(
                "jump exit ${clip.name} exitPh=${"%.3f".format(gaitJumpExit)} " +
                    "matchedPh=${"%.3f".format(check.matched)} " +
                    "err=${"%.3f".format(check.error)} " +
                    "stride=${"%.3f".format(check.stride)} inTurn=${check.inTurn}"
            )
        }
    }

    private fun endGaitJump(fade: Boolean) {
        // Clears the clip and tail state; the fade runs only when a clip was playing and a pose is
        // drawn.
        if (fade && gaitJumpClip != null && drawn) beginFade(null, GAIT_JUMP_FADE, slerp = true)
        gaitJump = null
        gaitJumpClip = null
        gaitJumpGrip = null
        gaitJumpTail = false
    }

    /** The clip's own horizontal root pace at [at]. */
    private fun clipPace(clip: CombatClip, at: Double): Double {
        // Horizontal root distance over the next PACE_STEP, per second; 0 at the clip's end.
        val to = min(at + PACE_STEP, clip.seconds)
        if (to <= at) return 0.0
        clip.rootAt(at, paceA)
        clip.rootAt(to, paceB)
        return hypot(paceB[0] - paceA[0], paceB[1] - paceA[1]) / (to - at)
    }

    /** Lay the leap clip over the locomotion. */
    private fun layGaitJump(pose: Pose, clip: CombatClip, types: IntArray) {
        gaitJumpPose.clear()
        clip.sample(gaitJumpTime, types, gaitJumpPose)
        // With sequence arms the clip's arms are dropped. Otherwise the grip groups take the stand
        // pose, then the grip track where it has that group.
        if (gaitJumpRunArms) {
            for (group in ARM_GROUPS) gaitJumpPose.present[group] = false
        } else {
            // The grip groups hold the stand pose, or the family's grip track.
            val stand = jumpBasType?.let { stand(it, types) }
            for (group in JUMP_GRIP_GROUPS) {
                if (stand != null && stand.present[group]) gaitJumpPose.take(stand, group)
            }
            val grip = gaitJumpGrip
            if (grip != null) {
                gaitJumpGripPose.clear()
                grip.sample(min(gaitJumpTime, grip.seconds), types, gaitJumpGripPose)
                if (gaitJumpGripPose.present[GRIP_TRACK_GROUP])
                    gaitJumpPose.take(gaitJumpGripPose, GRIP_TRACK_GROUP)
            }
        }
        // The clip eases in over GAIT_JUMP_BLEND_IN while airborne and is full during the tail.
        val weight = if (gaitJumpTail) 1.0 else smoothstep(jumpElapsed / GAIT_JUMP_BLEND_IN)
        ClipPlayback.slerpOverlay(pose, gaitJumpPose, weight, types)
    }

    /** Lay the standing jump over the locomotion, blended in and back out. */
    private fun layStandingJump(pose: Pose, types: IntArray) {
        val standing = MotionClips.standingJump ?: return
        jumpPose.clear()
        // Clip time stops at its end; an armed player keeps the sequence's arms.
        standing.sample(min(jumpElapsed, standing.seconds), types, jumpPose)
        if (armed) for (group in ARM_GROUPS) jumpPose.present[group] = false
        // Eases in over JUMP_FADE_IN and out over JUMP_BLEND_OUT from blendOutAt. Example: 0.04 s
        // in gives smoothstep(0.5) = 0.5.
        val weight = smoothstep(jumpElapsed / JUMP_FADE_IN) * (1 - smoothstep((jumpElapsed - blendOutAt) / JUMP_BLEND_OUT))
        pose.overlayToward(jumpPose, weight.toFloat(), types)
    }

    /**
     * Land a leap that ends standing into the standing jump's landing.
     * True when taken.
     */
    private fun landStanding(): Boolean {
        val standing = MotionClips.standingJump ?: return false
        // Taken only with the dragonwilds set and a clip whose landing time is above 0.
        if (!MotionClips.dragonwilds || standing.landing <= 0.0) return false
        if (drawn) beginFade(null, LANDING_FADE, slerp = true)
        endGaitJump(fade = false)
        jumpKind = JumpKind.STANDING
        // The clip resumes at its landing plus the time since the leap landed, capped at
        // LANDING_CATCH_UP.
        jumpElapsed = standing.landing + min(max(sinceLeapLanding, 0.0), LANDING_CATCH_UP)
        blendOutAt = standing.settle
        sinceLeapLanding = Double.MAX_VALUE
        stopping = false
        event("jump land standing at=${"%.3f".format(standing.landing)}")
        return true
    }

    // Phase covered by one stride: 2 strides per loop give 0.5.
    private fun legPeriod(): Double = 1.0 / loopStrides

    /** The local player's sprint stops: the dai clips when selected and available. */
    private fun localSprintStops(): List<TransitionClip> {
        // Without the property set, or with no base, the shared stops are used; empty dai stops
        // fall back too.
        if (System.getProperty(SPRINT_STOP_PROPERTY) != DAI_STOP) return MotionClips.sprintStops
        val types = base?.transformationType ?: return MotionClips.sprintStops
        return daiSprintStops(types).ifEmpty { MotionClips.sprintStops }
    }

    /** The largest leg rotation since the last cycle, for the trace. */
    private fun measureLegStep(types: IntArray) {
        // A cycle with nothing drawn resets the comparison, so the next step reports 0.
        if (!drawn) {
            hasLastLegs = false
            legStep = 0.0f
            return
        }
        var most = 0.0f
        for (group in LEG_GROUPS) {
            if (output.present[group]) {
                // Only rotation-type groups present in both cycles are compared.
                if (hasLastLegs && lastLegs.present[group] && types[group] == 2) {
                    most = max(most, turnBetween(lastLegs, output, group).toFloat())
                }
                lastLegs.take(output, group)
            }
        }
        legStep = most
        hasLastLegs = true
    }

    private fun event(text: String) {
        // Only printed while tracing the local player.
        if (TRACE && own) System.err.println("[MotionEvent] c=${Client.cycles} $text")
    }

    // Example: start 0.9, advance 0.15, elapsed 0.1 s and a 0.5 s loop give min(0.2, 0.15) = 0.15,
    // so wrap(1.05) = 0.05.
    private fun stopPhase(): Double =
        wrap(stopStart + min(stopElapsed / max(stopLoopSeconds, MIN_SPAN), stopAdvance))

    /** Distance covered by one gait loop. */
    private fun stride(runWeight: Double, fast: Double, jog: GaitClip, sprint: GaitClip, walkFrames: SequenceFrames?): Double {
        // Example: jog 1000 and sprint 1400 at fast 0.5 give 1200; a walk of 800 at run weight
        // 0.25 then gives 900.
        val runStride = jog.stride + (sprint.stride - jog.stride) * fast
        val walkStride = walkClip?.stride
            ?: walkFrames?.let { loopStrides * it.cycles * CYCLE_SECONDS * WALK_UNITS_PER_SECOND }
            ?: runStride
        return walkStride + (runStride - walkStride) * runWeight
    }

    /** The footfalls of the gait currently played. */
    private fun footfalls(runWeight: Double, fast: Double, jog: GaitClip, sprint: GaitClip, walkFrames: SequenceFrames?): List<GaitClip.Footfall> {
        // Below half run with a walk, the drawn walk's footfalls are used, or they are built from
        // the sequence's per-side splits for each stride.
        if (runWeight < HALF_RUN && walkFrames != null) {
            walkClip?.let { return it.footfalls }
            val splits = walkFrames.splits
            val out = ArrayList<GaitClip.Footfall>()
            for (stride in 0 until loopStrides.toInt()) {
                for (side in splits.indices) {
                    val split = (splits[side] + stride) / loopStrides
                    // Each plant lands WALK_PLANT_AFTER_SPLIT after its split. Example: 2 strides
                    // and split 0.3 give splits 0.15 and 0.65 in the shared phase.
                    out.add(GaitClip.Footfall(wrap(split + WALK_PLANT_AFTER_SPLIT), wrap(split), side == LEFT))
                }
            }
            return out.sortedBy { it.plant }
        }
        // The run footfalls blend jog to sprint by fast, the short way round; different footfall
        // counts fall back to the jog's.
        if (jog.footfalls.size != sprint.footfalls.size) return jog.footfalls
        return jog.footfalls.indices.map { index ->
            val a = jog.footfalls[index]
            val b = sprint.footfalls[index]
            GaitClip.Footfall(phaseLerp(a.plant, b.plant, fast), phaseLerp(a.split, b.split, fast), a.left)
        }
    }

    /** Phase left to the next plant; 0 when a foot has only just planted. */
    private fun nextPlantAdvance(phase: Double, footfalls: List<GaitClip.Footfall>): Double {
        // Example: footfalls at 0.2 and 0.7 with phase 0.5 return 0.2; a plant within
        // SETTLED_PLANT behind returns 0, and none returns 1.
        var nearest = 1.0
        for (footfall in footfalls) {
            if (wrap(phase - footfall.plant) < SETTLED_PLANT) return 0.0
            nearest = min(nearest, wrap(footfall.plant - phase))
        }
        return nearest
    }

    /** Measure this cycle's travel; false on a teleport. */
    private fun measure(player: PlayerEntity, seconds: Double): Boolean {
        val coords = player.absolutePosition.coords
        // The meter also takes the base coordinates, so its distance and direction are measured
        // against them.
        val distance = meter.step(coords.x, coords.z, SwapContinuity.baseX(), SwapContinuity.baseY())
        // NaN, such as before any previous position, counts as measured but leaves speed, travel
        // and direction as they were.
        if (distance.isNaN()) return true
        moveX = meter.moveX
        moveZ = meter.moveZ
        traceStep = distance
        // More than TELEPORT_UNITS in one step fails the measure, which makes step reset.
        if (distance > TELEPORT_UNITS) {
            traceTeleports++
            return false
        }
        travelled = distance
        speed = ease(speed, distance / seconds, seconds, SPEED_SECONDS)
        return true
    }

    // One-line trace of the main state; a sinceSprint above a million prints as inf.
    internal fun traceState(): String {
        val step = traceStep.roundToInt()
        val tp = traceTeleports
        return "step=$step tp=$tp ready=$ready drawn=$drawn mode=$mode " +
            "spd=${speed.roundToInt()} ph=${"%.3f".format(phase)} " +
            "fast=${"%.2f".format(fast)} rw=${"%.2f".format(runWeight)} " +
            "fade=${"%.2f".format(fadeLeft)} stopping=$stopping " +
            "burst=${if (burst != null) "%.1f".format(burstFrame) else "-"} " +
            "ss=${if (sprintStop != null) "%.1f/%.2f".format(sprintStopFrame, settleElapsed) else if (pendingStop != null) "wait" else "-"} " +
            "since=${if (sinceSprint > 1_000_000.0) "inf" else "%.2f".format(sinceSprint)} " +
            "act=${action.active}"
    }

    private fun remember(moving: Sequence) {
        // Stored so beginFade can sample this frame when no procedural pose exists.
        shownId = moving.id
        shownFrame = moving.currentFrameId
        shownNext = moving.nextFrameId
        shownDuration = moving.currentFrameDuration
    }

    private fun reset() {
        // fast survives unless SwapContinuity is on. Clearing jumpArmsFor makes the next ready
        // step re-read the equipment.
        ready = false
        drawn = false
        meter.clear()
        speed = 0.0
        if (SwapContinuity.ON) fast = 0.0
        sideWeight = 0.0
        backWeight = 0.0
        mode = Mode.STAND
        stopping = false
        fadeLeft = 0.0
        jumpKind = JumpKind.NONE
        leap = null
        burst = null
        sprintStop = null
        pendingStop = null
        pendingAdvance = 0.0
        burstRequested = false
        steadyJog = 0.0
        sinceSprint = Double.MAX_VALUE
        action.clear()
        actionDrawn = false
        reaction.clear()
        reactionDrawn = false
        reactionKind = NO_REACTION
        reactionSteps = null
        pendingReaction = NO_REACTION
        additive.clear()
        additiveDrawn = false
        hitGate.clear()
        pendingHit = null
        waitingHit = null
        gaitJump = null
        gaitJumpClip = null
        gaitJumpTail = false
        jumpArmsFor = Long.MIN_VALUE
    }

    private fun stand(bas: BasType, types: IntArray): Pose? {
        // Null for a stand sequence without the human base. The returned pose is shared scratch
        // and is overwritten by the next call.
        val frames = SequenceFrames.of(bas.standSequenceId) ?: return null
        if (frames.base.id != HUMAN_BASE) return null
        standPose.clear()
        frames.sampleTime(0.0, types, standPose)
        return standPose
    }

    // Order matters: plain run and walk ids and stand animations are tested before the direction
    // slots, which count only with strafe loops.
    private fun modeOf(bas: BasType, id: Int): Mode = when {
        id == NO_SEQUENCE -> Mode.STAND
        id == bas.runningSequence || id == bas.runTurnCwSequence || id == bas.runTurnCcwSequence -> Mode.RUN
        id == bas.walkSequence || id == bas.walkTurnCwSequence || id == bas.walkTurnCcwSequence -> Mode.WALK
        bas.isStandAnimation(id) -> Mode.STAND
        strafes != null && isRunDirection(bas, id) -> Mode.RUN
        strafes != null && isDirection(bas, id) -> Mode.WALK
        else -> Mode.OTHER
    }

    // NO_SEQUENCE never matches, even when a slot is unset.
    private fun isRunDirection(bas: BasType, id: Int) = id != NO_SEQUENCE && (id == bas.runDir1 || id == bas.runDir2 || id == bas.runDir3)

    private fun isDirection(bas: BasType, id: Int) = isRunDirection(bas, id) || id != NO_SEQUENCE && (id == bas.walkDir1 || id == bas.walkDir2 || id == bas.walkDir3)

    /** A bas with no stand, walk or run sequence at all. */
    private fun missingBas(bas: BasType) =
        bas.standSequenceId == NO_SEQUENCE && bas.walkSequence == NO_SEQUENCE && bas.runningSequence == NO_SEQUENCE

    /** The unarmed player bas, or null when the bas list is not loaded. */
    private fun unarmedBas(): BasType? = TypeLists.BAS?.list(UNARMED_BAS)

    /** The human base of the run, else walk, else stand sequence. */
    private fun humanBase(bas: BasType): AnimBase? = (human(SequenceFrames.of(bas.runningSequence)) ?: human(SequenceFrames.of(bas.walkSequence)) ?: human(SequenceFrames.of(bas.standSequenceId)))?.base

    // Keeps only frames on the human base, the one the composed poses are emitted against.
    private fun human(frames: SequenceFrames?): SequenceFrames? = frames?.takeIf { it.base.id == HUMAN_BASE }

    /** One candidate transition entry. */
    private class Entry(val clip: TransitionClip, val frame: Int, val delta: Double)

    private enum class JumpKind { NONE, STANDING, LEAP }

    // gait marks the modes whose pose comes from the shared phase.
    private enum class Mode(val gait: Boolean) {
        STAND(false),
        WALK(true),
        RUN(true),

        /** Any other sequence, shown as the game plays it. */
        OTHER(false)
    }

    // Shared constants, caches and matching helpers, used by every instance.
    companion object {
        const val NEVER = Int.MIN_VALUE
        const val NO_SEQUENCE = -1
        const val NO_ENTRY = -1
        const val NOT_MORPHED = -1
        const val NO_REACTION = -1
        const val REACTION_FADE_IN = 0.06
        const val REACTION_FADE_OUT = 0.2
        const val REACTION_LINK = 0.1
        const val MIN_REACTION_SECONDS = 0.1
        const val MAX_REACTION_RATE = 2.5
        const val MILLIS = 1_000.0

        /** Groups an additive flinch keeps: legs, spine, head and root. */
        val FLINCH_KEPT = intArrayOf(164, 162, 159, 173, 171, 168, 225, 226, 227)

        const val HUMAN_BASE = 0
        const val UNARMED_RUN = 824
        const val UNARMED_BAS = 1426
        /**
         * Length of one client cycle in seconds; step multiplies cycle counts by it.
         */
        const val CYCLE_SECONDS = 0.02
        const val MAX_CATCH_UP_CYCLES = 10
        const val SPEED_SECONDS = 0.12
        const val FAST_SECONDS = 0.1
        const val RUN_BLEND_SECONDS = 0.15
        const val FADE_SECONDS = 0.15
        const val STOP_SECONDS = 0.45
        const val SETTLED_PLANT = 0.04

        /** More travel than this in one cycle is a teleport. */
        const val TELEPORT_UNITS = 1024.0
        const val WALK_UNITS_PER_SECOND = 853.3333333333334
        const val LEAP_MIN_SPEED = 426.6666666666667
        const val MIN_SPEED = 1.0
        const val MIN_SPAN = 0.001
        const val LANDING_FADE = 0.08
        const val LANDING_WINDOW = 0.35
        const val LANDING_CATCH_UP = 0.1
        const val SIDE_FROM = 30.0
        const val SIDE_FULL = 70.0
        const val BACK_FROM = 110.0
        const val BACK_FULL = 150.0
        const val STRAFE_EASE_SECONDS = 0.06
        const val STRAFE_EPSILON = 0.01
        const val HALF_RUN = 0.5
        const val STRAFE_MIN_STEP = 2.0

        /** One full turn in yaw units. */
        const val YAW_UNITS = 16384.0
        const val WALK_PLANT_AFTER_SPLIT = 0.02
        const val LEG_SWING = 0.35f
        const val ARM_SWING = 0.2f
        const val TUCK = 1100.0f

        /**
         * Read once at class load; changing the property later has no effect.
         */
        val TRACE: Boolean = System.getProperty("obnoria.motiontrace") == "true"
        val TRACE_PLAYER: String? = System.getProperty("obnoria.motiontrace.player")

        const val MAX_STOP_WAIT = 0.3
        const val STEP_FADE_SECONDS = 0.1
        const val STOP_SETTLE_SECONDS = 0.4

        /** Sub-frame blend steps per cycle. */
        const val RENDER_STEPS = 8
        const val SPRINTING = 0.8
        const val RECENT_SPRINT_SECONDS = 0.4
        const val BURST_SPEED = 2133.3333333333335
        const val STEADY_JOG_SECONDS = 0.3
        const val BURST_ABORT_SPEED = 1365.3333333333335
        const val SPRINT_STOP_SPEED = 1280.0
        const val PICKUP_SPEED = 400.0
        const val STOPPED_SPEED = 100.0
        const val QUARTER_LOOP = 0.25
        const val JUMP_FADE_IN = 0.08
        const val JOG_JUMP = "jog"
        const val SPRINT_JUMP = "sprint"
        const val RUN_ARMS = "rs"
        const val CLIP_ARMS = "dai"
        /**
         * Mixed into the arms key, so switching the dragonwilds set re-reads the jump arms.
         */
        const val DRAGONWILDS_KEY = 4611686018427387904L

        val JUMP_GRIP_GROUPS = intArrayOf(83, 129)

        const val GRIP_TRACK_GROUP = 129
        const val SPRINT_STOP_PROPERTY = "obnoria.combat.sprintstop"
        const val DAI_STOP = "dai"
        const val DAI_STOP_CLIP = "stop.sprint.dai"
        const val FAST_RAMP_SECONDS = 0.4
        const val START_HANDOFF_FADE = 0.12
        const val MATCH_SAMPLES = 200
        const val TIME_EPSILON = 1e-6

        /** Groups compared when matching a pose against the gait. */
        val MATCH_GROUPS = intArrayOf(225, 226, 164, 162, 159, 173, 171, 168)

        /**
         * Cached only once non-empty, so a build that found no clips is retried.
         */
        private var daiStops: List<TransitionClip>? = null
        /**
         * Room for two quaternions of four values each, one array per thread.
         */
        private val TURN_SCRATCH: ThreadLocal<DoubleArray> = ThreadLocal.withInitial { DoubleArray(8) }

        const val GAIT_JUMP_BLEND_IN = 0.06
        const val GAIT_JUMP_FADE = 0.1
        const val PACE_STEP = 0.02
        const val MIN_TAIL_PACE = 300.0
        const val JUMP_BLEND_OUT = 0.3
        const val HALF = 0.5
        const val LEFT = 0
        const val ROOT = 227
        const val LEFT_KNEE = 162
        const val RIGHT_KNEE = 171

        val LEG_GROUPS = intArrayOf(164, 162, 159, 173, 171, 168)
        val ARM_GROUPS = intArrayOf(109, 105, 103, 154, 150, 148)

        /**
         * Caches shared by all instances, guarded by the synchronized accessors.
         */
        private val clipMeans = IdentityHashMap<GaitClip, Pose>()
        private val exits = HashMap<Pair<CombatClip, GaitClip>, Double>()
        private var failureReported = false

        /** The dai sprint stop clips as transitions, built once per run. */
        @Synchronized
        fun daiSprintStops(types: IntArray): List<TransitionClip> {
            // Builds the L and R clips, each matched to the sprint phase that best fits its first
            // frame.
            daiStops?.let { return it }
            val sprint = MotionClips.sprint ?: return emptyList()
            val pose = Pose()
            val scratch = Pose()
            val built = listOf("L", "R").mapNotNull { side ->
                CombatClips.get("stop.sprint.dai.$side")?.let { clip ->
                    pose.clear()
                    clip.sample(0.0, types, pose)
                    MotionClips.transitionOf(clip, bestPhase(pose, sprint, types, scratch), sprint.stride)
                }
            }
            if (built.isNotEmpty()) daiStops = built
            return built
        }

        /**
         * The gait phase whose legs best match [target], optionally only
         * among phases whose last plant was the [lastLeft] foot.
         */
        fun bestPhase(
            target: Pose,
            gait: GaitClip,
            types: IntArray,
            scratch: Pose,
            footfalls: List<GaitClip.Footfall>? = null,
            lastLeft: Boolean? = null,
        ): Double {
            // Tries MATCH_SAMPLES evenly spaced phases; ties keep the earlier one, and 0 is
            // returned when no phase passes the foot filter.
            var best = 0.0
            var bestCost = Double.MAX_VALUE
            for (index in 0 until MATCH_SAMPLES) {
                val at = index.toDouble() / MATCH_SAMPLES
                if (footfalls == null || lastLeft == null || lastPlantAt(footfalls, at) == lastLeft) {
                    scratch.clear()
                    gait.sample(at, types, scratch)
                    val cost = legsGap(target, scratch, types)
                    if (cost < bestCost) {
                        bestCost = cost
                        best = at
                    }
                }
            }
            return best
        }

        /** How far a clip's exit phase is from the best matching gait phase. */
        fun exitCheck(
            clip: CombatClip,
            at: Double,
            exit: Double,
            gait: GaitClip,
            types: IntArray,
            pose: Pose,
            scratch: Pose,
        ): ExitCheck {
            // Matches the clip at at against the gait, limited to the same last foot.
            val lastLeft = lastClipPlant(clip, at)
            pose.clear()
            clip.sample(at, types, pose)
            val matched = bestPhase(pose, gait, types, scratch, if (lastLeft == null) null else gait.footfalls, lastLeft)
            // One stride is one over the number of left plants; the error is the shorter way round
            // within it. Example: stride 0.5, matched 0.1 and exit 0.55 give 0.05.
            val stride = 1.0 / max(1, gait.footfalls.count { it.left })
            val gap = wrap(matched - exit) % stride
            // inTurn tells whether the planned exit follows a plant by the same foot as the clip's
            // last.
            val inTurn = lastLeft == null || lastPlantAt(gait.footfalls, exit) == lastLeft
            return ExitCheck(matched, min(gap, stride - gap), stride, inTurn)
        }

        /** Whether the clip's last plant up to [seconds] was the left foot. */
        fun lastClipPlant(clip: CombatClip, seconds: Double): Boolean? {
            // Takes the latest non-lift plant up to seconds; on equal frames the later one in the
            // list wins. Null when none.
            var last: CombatClip.Plant? = null
            for (plant in clip.plants) {
                if (!plant.lift && plant.frame <= seconds * clip.fps + TIME_EPSILON &&
                    (last == null || plant.frame >= last.frame)
                ) {
                    last = plant
                }
            }
            return last?.left
        }

        /** Whether the last plant before [phase] was the left foot. */
        fun lastPlantAt(footfalls: List<GaitClip.Footfall>, phase: Double): Boolean? {
            // The footfall with the least wrapped distance behind the phase; null for an empty
            // list.
            var best: GaitClip.Footfall? = null
            var bestAgo = Double.MAX_VALUE
            for (footfall in footfalls) {
                val ago = wrap(phase - footfall.plant)
                if (ago < bestAgo) {
                    best = footfall
                    bestAgo = ago
                }
            }
            return best?.left
        }

        /** Summed rotation between two poses over the matched groups. */
        fun legsGap(a: Pose, b: Pose, types: IntArray): Double {
            // Sums only groups present in both poses whose type is 2.
            var sum = 0.0
            for (group in MATCH_GROUPS) {
                if (a.present[group] && b.present[group] && types[group] == 2) {
                    sum += turnBetween(a, b, group)
                }
            }
            return sum
        }

        /** The rotation between one group's orientations, in yaw units. */
        fun turnBetween(a: Pose, b: Pose, group: Int): Double {
            // The absolute dot ignores the sign of either quaternion, so the angle is the short
            // one. Example: a dot of 0.7071 gives π/2, which is 4096 in yaw units.
            val q = TURN_SCRATCH.get()!!
            CombatClip.quaternion(a.x[group].toDouble(), a.y[group].toDouble(), a.z[group].toDouble(), q, 0)
            CombatClip.quaternion(b.x[group].toDouble(), b.y[group].toDouble(), b.z[group].toDouble(), q, 4)
            val dot = abs(q[0] * q[4] + q[1] * q[5] + q[2] * q[6] + q[3] * q[7]).coerceAtMost(1.0)
            return 2 * acos(dot) * 16384.0f / (2 * PI)
        }

        /** The matched gait phase for a clip's exit, and its distance from the planned one. */
        class ExitCheck(
            @JvmField val matched: Double,
            @JvmField val error: Double,
            @JvmField val stride: Double,
            @JvmField val inTurn: Boolean,
        )

        /** A gait clip's mean pose, cached per clip. */
        @Synchronized
        fun clipMean(gait: GaitClip, types: IntArray): Pose =
            clipMeans.getOrPut(gait) { Pose().also { gait.clip.mean(types, it) } }

        /** The gait phase matching [clip] at [at], cached per clip and gait. */
        @Synchronized
        fun matchedExit(clip: CombatClip, at: Double, gait: GaitClip, types: IntArray): Double =
            exits.getOrPut(clip to gait) {
                // Computed once per clip and gait pair under the lock, then served from the cache.
                val pose = Pose()
                val scratch = Pose()
                val lastLeft = lastClipPlant(clip, at)
                pose.clear()
                clip.sample(at, types, pose)
                bestPhase(pose, gait, types, scratch, if (lastLeft == null) null else gait.footfalls, lastLeft)
            }

        /**
         * Unclamped: t outside 0..1 extrapolates.
         */
        fun lerp(a: Double, b: Double, t: Double): Double = a + (b - a) * t

        fun smoothstep(x: Double): Double {
            // Clamped first. Example: 0.25 gives 0.15625, and 0.5 gives 0.5.
            val t = x.coerceIn(0.0, 1.0)
            return t * t * (3 - 2 * t)
        }

        /** Exponential approach of [value] toward [target]. */
        fun ease(value: Double, target: Double, seconds: Double, timeConstant: Double): Double =
            value + (target - value) * (1 - exp(-seconds / timeConstant))

        /**
         * Maps any phase into [0, 1): -0.25 gives 0.75, and 1.3 gives 0.3.
         */
        fun wrap(phase: Double): Double = (phase % 1.0 + 1.0) % 1.0

        /** Interpolate two phases the short way round. */
        fun phaseLerp(a: Double, b: Double, t: Double): Double = wrap(a + (wrap(b - a + 0.5) - 0.5) * t)
    }
}
