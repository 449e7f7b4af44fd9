package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.movement.combat.CombatClip.Companion.euler
import com.allabex.game.runetek5.movement.combat.CombatClip.Companion.quaternion
import com.allabex.game.runetek5.movement.combat.CombatClip.Companion.slerpEuler
import com.allabex.game.runetek5.movement.motion.Pose
import com.allabex.game.runetek5.movement.motion.SequenceFrames

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Plays one combat clip or synthesised sequence onto a [Pose]. A clip is either a replay [clip] or a
 * synthesised [sequence]. It fades in and out, and a new clip can link in from the pose last shown,
 * optionally carrying the previous clip on while the link lasts.
 */
public class ClipPlayback {
    public var clip: CombatClip? = null
        private set
    public var sequence: SequenceFrames? = null
        private set
    public var rate: Double = 1.0
        private set
    public var loop: Boolean = false
        private set
    public var showRoot: Boolean = false
        private set
    /**
     * Owner tag set by the caller. While it is set, a finished non-looping clip holds its end instead of
     * fading out. It survives the clip fading out on its own; [clear] wipes it.
     */
    public var driver: Any? = null
    public var partial: Boolean = false
        private set
    /** Rows a partial clip leaves to the pose underneath. */
    private var dropped: IntArray? = null
    /** Rows the base pose keeps; see [keepFromBase]. */
    private var baseGroups: IntArray? = null
    /** How much of [baseGroups] the base keeps: 0 none, 1 all. */
    private var baseShare: Double = 0.0
    private var previousBaseShare: Double = 0.0
    /** The [baseGroups] and [baseShare] of the clip being carried out during a link. */
    private var fromBaseGroups: IntArray? = null
    private var fromBaseShare: Double = 0.0
    private val split: Pose = Pose()
    /** Optional clip whose grip rows are laid over this clip's. */
    public var gripTrack: CombatClip? = null
        private set
    /** Optional arm pull applied to whole-body clips. */
    public var armRule: ArmRule? = null
    /** Clip time sampled now. Under a [warp] this is the warped value, not `clock * rate`. */
    public var time: Double = 0.0
        private set
    /** Unwarped clock, advanced by wall time times [rate]; [warp] maps it to [time]. */
    public var clock: Double = 0.0
        private set
    /** Windup time remap, if any. */
    public var warp: WindupWarp? = null
        private set
    public var previousTime: Double = 0.0
        private set
    /** Fade weight, 0 to 1. */
    public var weight: Double = 0.0
        private set
    /** [weight] before the last [advance], for interpolation in [overlayAt]. */
    private var previousWeight: Double = 0.0
    /**
     * Set by [stop] or when a clip without a [driver] reaches its end: the clip is fading out, and its
     * clock stops unless [playOut] is set.
     */
    private var ending: Boolean = false
    private var playOut: Boolean = false
    private var cycles: Int = 0
    private var fadeIn: Double = FADE_IN_SECONDS
    private var fadeOut: Double = FADE_OUT_SECONDS
    private var holdLeft: Double = 0.0
    /** Last full pose written by [overlayAt]; a linked clip fades in from it. */
    private val shown: Pose = Pose()
    private var hasShown: Boolean = false
    private val from: Pose = Pose()
    private var fromLeft: Double = 0.0
    private var fromTotal: Double = 0.0
    private var previousFromLeft: Double = 0.0
    /** Whether the previous clip keeps playing during a link; otherwise the link fades from a snapshot. */
    private var carrying: Boolean = false
    private var smoothStart: Boolean = true
    private var fromClip: CombatClip? = null
    private var fromSequence: SequenceFrames? = null
    private var fromTime: Double = 0.0
    private var fromPreviousTime: Double = 0.0
    private var fromRate: Double = 0.0
    private var fromLoop: Boolean = false
    private var fromPartial: Boolean = false
    private var fromDropped: IntArray? = null
    private var fromGripTrack: CombatClip? = null
    private var fromWeight: Double = 1.0
    private val incoming: Pose = Pose()
    private val fromPose: Pose = Pose()
    private val fromLayer: Pose = Pose()
    /** Reused sample target. */
    private val layer: Pose = Pose()
    /** Grip and cape rows filled by [prepare]. */
    private val grips: Pose = Pose()
    /** Arm targets for [armRule], filled by [prepare]. */
    private val arms: Pose = Pose()
    private val track: Pose = Pose()
    private val root: DoubleArray = DoubleArray(2)

    /**
     * Rotation change in degrees between consecutive shown poses, RMS and peak. Updated only while
     * [TRACE] is on.
     */
    public var poseDelta: Double = 0.0
        private set
    public var poseDeltaMax: Double = 0.0
        private set
    /** Number of [advance] calls; [measure] compares at most once per advance. */
    private var advances: Long = 0
    private var measuredAdvance: Long = -1
    private val measured: Pose = Pose()
    private var hasMeasured: Boolean = false
    private val measureScratch: DoubleArray = DoubleArray(8)
    private val gripScratch: DoubleArray = DoubleArray(12)

    /** True when a non-looping clip has reached its end. */
    public val atEnd: Boolean
        get() {
            // SNAP tolerance lets a clamped time that is a hair short of the end still count as
            // finished; a looping clip never reports atEnd.
            return !loop && time >= length() - SNAP
        }

    public val active: Boolean get() = clip != null || sequence != null

    /** True while the clip is fading out; see [ending]. */
    public val stopping: Boolean get() = ending

    /** Whether the base keeps at least half of [baseGroups]. */
    public val legsFromBase: Boolean get() = baseGroups != null && baseShare >= 0.5

    public val baseKept: Double get() = if (baseGroups != null) baseShare else 0.0

    public fun length(): Double {
        val played = clip
        if (played != null) return played.seconds
        val sequenced = sequence
        // A sequence's length is its cycle count times CYCLE_SECONDS, for example 50 cycles give
        // 1.0 second; with no source the length is 0.
        return if (sequenced != null) sequenced.cycles * CYCLE_SECONDS else 0.0
    }

    /**
     * Start [clip]. [loop] defaults from the clip.
     *
     * [link] is how long the entering clip eases in from the pose last shown: 0 snaps. [hold] keeps the
     * clip on its entry pose for that long before its clock starts.
     */
    public fun play(
        clip: CombatClip,
        rate: Double = 1.0,
        loop: Boolean = clip.loops,
        showRoot: Boolean = false,
        fadeIn: Double = FADE_IN_SECONDS,
        startAt: Double = 0.0,
        link: Double = 0.0,
        hold: Double = 0.0,
        partial: Boolean = false,
        dropped: IntArray? = null,
        gripTrack: CombatClip? = null,
        windup: CombatTable.Windup? = windupFor(clip, loop),
    ) {
        // begin must run before the fields below are overwritten, because it snapshots the
        // outgoing clip, time, rate and weight for carrying.
        begin(link, fadeIn)
        this.partial = partial
        this.dropped = dropped
        this.gripTrack = gripTrack
        this.clip = clip
        this.sequence = null
        // The rate is clamped to 0.05..4.0, so a zero or negative rate still plays slowly forward.
        this.rate = rate.coerceIn(MIN_RATE, MAX_RATE)
        this.loop = loop
        this.showRoot = showRoot
        // The warp is built from the clamped rate, so it matches the speed the clock actually
        // advances at.
        this.warp = windup?.let { WindupWarp.of(it, this.rate, recovery()) }
        // startAt sets the unwarped clock; time is then derived through the warp and clamped back
        // into the clip's length.
        this.clock = startAt.coerceIn(0.0, clip.seconds)
        this.time = warp?.let { it.at(clock).coerceIn(0.0, clip.seconds) } ?: clock
        // previousTime equals time, so the first interpolated frame does not sweep from an old
        // position.
        this.previousTime = time
        this.holdLeft = hold
    }

    /** Wall seconds until [time] reaches [clipTime], counting any remaining hold. */
    public fun wallUntil(clipTime: Double): Double {
        if (!active || rate <= 0.0) return 0.0
        // With a warp, the target clip time is mapped back to clock space, since the clock is what
        // advances linearly with rate.
        val targetClock = warp?.clockAt(clipTime) ?: clipTime
        // A target already passed gives only the remaining hold, never a negative wait.
        return holdLeft + max(0.0, (targetClock - clock) / rate)
    }

    /** Start a synthesised [SequenceFrames]. */
    public fun playSequence(
        frames: SequenceFrames,
        rate: Double,
        fadeIn: Double = FADE_IN_SECONDS,
        link: Double = 0.0,
        partial: Boolean = false,
    ) {
        begin(link, fadeIn)
        this.partial = partial
        this.dropped = null
        this.gripTrack = null
        this.clip = null
        this.sequence = frames
        this.rate = rate.coerceIn(MIN_RATE, MAX_RATE)
        this.loop = false
        this.showRoot = false
        this.time = 0.0
        this.previousTime = 0.0
        this.clock = 0.0
        this.warp = null
        this.holdLeft = 0.0
    }

    /** Set up the link from what is showing now into a new source. */
    private fun begin(link: Double, fadeIn: Double) {
        // A link needs something actually on screen: an active source that has written a shown
        // pose and still has weight.
        val showing = active && hasShown && weight > 0.0
        if (showing && link > 0.0) {
            // If the previous link is still mostly unfinished, its smoothed share is above
            // CARRY_NESTED, and it is not carried again, so links never nest more than one deep.
            val clipFinished = fromLeft > 0.0 && fromTotal > 0.0 &&
                smooth(fromLeft / fromTotal) > CARRY_NESTED
            // The check reads clip and sequence before the caller replaces them, so it tests the
            // outgoing source.
            carrying = carryEnabled() && !clipFinished && (clip != null || sequence != null)
            if (carrying) {
                fromClip = clip
                fromSequence = sequence
                fromTime = time
                fromPreviousTime = previousTime
                // A clip that is frozen, either fading out without playOut or still holding, is
                // carried at rate 0 so it does not drift. Otherwise its effective rate includes
                // the warp slope at the current clock.
                fromRate = if (ending && !playOut || holdLeft > 0.0) 0.0 else rate * (warp?.slope(clock) ?: 1.0)
                fromLoop = loop
                fromPartial = partial
                fromDropped = dropped
                fromGripTrack = gripTrack
                fromWeight = weight
                fromBaseGroups = baseGroups
                fromBaseShare = baseShare
            }
        } else {
            carrying = false
        }
        // When carrying is disabled, overlayAt snaps to fraction 1 on the first advance instead of
        // interpolating.
        smoothStart = carryEnabled()
        ending = false
        playOut = false
        cycles = 0
        baseGroups = null
        baseShare = 0.0
        previousBaseShare = 0.0
        this.fadeIn = fadeIn.coerceAtLeast(MIN_FADE)
        this.fadeOut = FADE_OUT_SECONDS
        if (showing && link > 0.0) {
            // The link fades from a copy of the last shown pose, so later writes to shown do not
            // move it.
            from.copyFrom(shown)
            fromLeft = link
            fromTotal = link
            previousFromLeft = link
            // Weight starts at 1 during a link because the link itself supplies the ease-in;
            // fading in as well would dip through the base pose.
            weight = 1.0
            previousWeight = 1.0
        } else {
            fromLeft = 0.0
            previousFromLeft = 0.0
            // If a source is still active without a link, its weight is kept and the new clip
            // fades in from where the old one stood.
            if (!active) {
                weight = 0.0
                previousWeight = 0.0
            }
        }
    }

    /** Let the base pose keep [groups]; [share] is how much of them it keeps, 0 to 1. */
    public fun keepFromBase(groups: IntArray?, share: Double = 1.0) {
        this.baseGroups = groups
        this.baseShare = if (groups == null) 0.0 else share.coerceIn(0.0, 1.0)
        // Before the first advance, the interpolation start is set equal as well, so the share
        // does not sweep from zero on the first frame.
        if (cycles == 0) previousBaseShare = baseShare
    }

    /** Fade out over [seconds]; with [playOut] the clip keeps advancing while it fades. */
    public fun stop(seconds: Double = FADE_OUT_SECONDS, playOut: Boolean = false) {
        if (active) {
            ending = true
            this.playOut = playOut
            // The fade length is floored at MIN_FADE so the per-advance division never divides by
            // zero.
            fadeOut = seconds.coerceAtLeast(MIN_FADE)
        }
    }

    /** Drop the clip and all transition state now. */
    public fun clear() {
        clip = null
        sequence = null
        warp = null
        gripTrack = null
        weight = 0.0
        previousWeight = 0.0
        ending = false
        playOut = false
        hasShown = false
        fromLeft = 0.0
        previousFromLeft = 0.0
        carrying = false
        fromClip = null
        fromSequence = null
        fromGripTrack = null
        baseGroups = null
        baseShare = 0.0
        previousBaseShare = 0.0
        fromBaseGroups = null
        fromBaseShare = 0.0
        hasMeasured = false
        driver = null
    }

    /** Seek to [to]; fades still advance by [seconds] while the clip clock is held. */
    public fun advanceTo(to: Double, seconds: Double) {
        if (!active) return
        val keepRate = rate
        // The rate is zeroed so the advance below moves only the fades and link. The clip time is
        // then set directly from the seek target.
        rate = 0.0
        advance(seconds)
        rate = keepRate
        val span = length()
        if (loop && span > 0) {
            // This is a positive modulo. For example, with span 2, a target of -0.5 wraps to 1.5.
            val wrapped = ((to % span) + span) % span
            // A backward jump of more than half a span is treated as a forward wrap, so
            // interpolation runs forward through the loop point.
            if (wrapped < time - span / 2) previousTime = time - span
            time = wrapped
        } else {
            time = to.coerceIn(0.0, span)
        }
        // The clock is resynced from the new time so later warped advances continue from the seek.
        clock = warp?.clockAt(time) ?: time
    }

    /** Step the clip. Weight moves here, once, so repeated [overlayAt] calls see the same value. */
    public fun advance(seconds: Double) {
        if (!active) return
        previousTime = time
        previousWeight = weight
        previousFromLeft = fromLeft
        // These previous values are captured before anything moves; overlayAt interpolates between
        // them and the values set below.
        previousBaseShare = baseShare
        ++cycles
        ++advances
        fromLeft = max(0.0, fromLeft - seconds)
        if (carrying) {
            // Carrying stops only once both ends of the interpolation interval are zero, so the
            // last partial frame still blends the carried clip.
            if (fromLeft <= 0.0 && previousFromLeft <= 0.0) {
                carrying = false
            } else {
                fromPreviousTime = fromTime
                fromTime += seconds * fromRate
                val span = fromLength()
                if (fromLoop && span > 0.0) {
                    fromTime %= span
                    // When the carried time wraps, previousTime is shifted back one span so
                    // interpolation stays continuous, matching the main clip.
                    if (fromTime < fromPreviousTime) fromPreviousTime -= span
                } else {
                    fromTime = min(fromTime, span)
                }
            }
        }
        if (!ending || playOut) {
            var available = seconds
            // The hold consumes wall time first, and only the remainder advances the clock.
            if (holdLeft > 0.0) {
                val held = min(holdLeft, available)
                holdLeft -= held
                available -= held
            }
            val curve = warp
            if (curve != null) {
                clock += available * rate
                // Under a warp, time is recomputed from the clock rather than accumulated, so the
                // warp's error does not build up.
                time = curve.at(clock)
            } else {
                time += available * rate
            }
            val span = length()
            if (loop && span > 0) {
                time %= span
                // Keep previousTime behind time across the wrap so interpolation stays continuous.
                if (time < previousTime) previousTime -= span
            } else if (time >= span) {
                time = span
                // A driver keeps a finished clip holding its last pose instead of starting its
                // fade-out.
                if (driver == null) ending = true
            }
            // Without a warp, the clock tracks time, so wallUntil and seeks stay consistent.
            if (curve == null) clock = time
        }
        // Fades are linear in wall seconds and ignore rate. Values within SNAP of 0 or 1 snap to
        // the bound.
        weight = if (ending) {
            val faded = max(0.0, weight - seconds / fadeOut)
            if (faded < SNAP) 0.0 else faded
        } else {
            val faded = min(1.0, weight + seconds / fadeIn)
            if (faded > 1.0 - SNAP) 1.0 else faded
        }
        // Fully faded out: drop the clip but keep its driver.
        if (ending && weight <= 0.0 && previousWeight <= 0.0) {
            val keep = driver
            clear()
            driver = keep
        }
    }

    /**
     * Fill [grips] from [stand]'s grip rows (unless a sequence is playing) and [base]'s cape rows, and
     * fill the arm targets for [armRule].
     */
    public fun prepare(stand: Pose?, base: Pose) {
        grips.clear()
        // Sequences do not take grip rows from the stand.
        if (stand != null && sequence == null) {
            for (group in GRIP_GROUPS) {
                if (stand.present[group]) grips.take(stand, group)
            }
        }
        // Cape rows come from the base pose.
        for (group in CAPE_FIRST..CAPE_LAST) {
            if (base.present[group]) grips.take(base, group)
        }
        // Arm targets are only rebuilt when an arm rule is set; without one, the old contents of
        // arms are left untouched.
        val fit = armRule ?: return
        arms.clear()
        for (group in fit.fromStand) {
            // A row the stand lacks is pulled toward zero, the same as a toRest row.
            if (stand != null && stand.present[group]) arms.take(stand, group)
            else arms.set(group, 0f, 0f, 0f)
        }
        for (group in fit.toRest) arms.set(group, 0f, 0f, 0f)
    }

    /**
     * Blend this clip over [pose] and return the weight used. [fraction] is how far from the last
     * [advance] to the next, so time, weight and link interpolate between ticks. A [fraction] of 1
     * records the result as the shown pose.
     */
    public fun overlayAt(pose: Pose, fraction: Double, types: IntArray): Double {
        if (!active) return 0.0
        // With carrying disabled, the first frame shows the post-advance state at once instead of
        // interpolating from the pre-start state.
        val f = if (cycles <= 1 && !smoothStart) 1.0 else fraction.coerceIn(0.0, 1.0)
        val at = previousTime + (time - previousTime) * f
        val clipWeight = previousWeight + (weight - previousWeight) * f
        if (clipWeight <= 0.0) return 0.0
        val oldWeight = previousFromLeft + (fromLeft - previousFromLeft) * f
        // The link is active while any remaining link time is interpolated at this fraction.
        val entering = oldWeight > 0.0 && fromTotal > 0.0
        val source = entering && carrying
        // The pose is copied before it is modified, so the carried clip can be rebuilt over the
        // same underlying base.
        if (source) incoming.copyFrom(pose)
        buildLayer(layer, clip, sequence, loop, partial, dropped, gripTrack, showRoot, at, types)
        if (partial) {
            overlaySplit(
                pose,
                layer,
                clipWeight,
                baseGroups,
                previousBaseShare + (baseShare - previousBaseShare) * f,
                types,
            )
            if (source) {
                // For partial clips, the link is applied after the overlay, so the shown result
                // eases from the carried or snapshot pose.
                blendCarried(pose, f, smooth(oldWeight / fromTotal), types)
            } else if (entering) {
                slerpToward(pose, from, smooth(oldWeight / fromTotal), types)
            }
        } else if (source) {
            slerpTowardSplit(
                pose,
                layer,
                clipWeight,
                baseGroups,
                previousBaseShare + (baseShare - previousBaseShare) * f,
                types,
            )
            blendCarried(pose, f, smooth(oldWeight / fromTotal), types)
        } else {
            // For whole-body clips without carrying, the layer itself eases from the snapshot
            // before it is blended over the base.
            if (entering) slerpToward(layer, from, smooth(oldWeight / fromTotal), types)
            slerpTowardSplit(
                pose,
                layer,
                clipWeight,
                baseGroups,
                previousBaseShare + (baseShare - previousBaseShare) * f,
                types,
            )
        }
        // Only a full-fraction call records shown, so a linked clip fades in from a tick pose and
        // not from a sub-frame.
        if (fraction >= 1.0) {
            measure(pose, types)
            shown.copyFrom(pose)
            hasShown = true
        }
        return clipWeight
    }

    private fun blendCarried(pose: Pose, f: Double, share: Double, types: IntArray) {
        val at = fromPreviousTime + (fromTime - fromPreviousTime) * f
        fromPose.copyFrom(incoming)
        buildLayer(
            fromLayer,
            fromClip,
            fromSequence,
            fromLoop,
            fromPartial,
            fromDropped,
            fromGripTrack,
            showRoot = false,
            at,
            types,
        )
        if (fromPartial) {
            // The carried clip is rebuilt with its own partial flag, base groups and share, so it
            // looks as it did before the switch.
            overlaySplit(fromPose, fromLayer, fromWeight, fromBaseGroups, fromBaseShare, types)
        } else {
            slerpTowardSplit(fromPose, fromLayer, fromWeight, fromBaseGroups, fromBaseShare, types)
        }
        // Root motion is not added to the carried clip.
        slerpToward(pose, fromPose, share, types)
    }

    /** Like [slerpToward], but [groups] move only by the part the base does not keep. */
    private fun slerpTowardSplit(pose: Pose, layer: Pose, w: Double, groups: IntArray?, share: Double, types: IntArray) {
        if (groups == null || share <= 0.0) {
            slerpToward(pose, layer, w, types)
            return
        }
        // The base values of the kept rows are saved before the full blend overwrites them.
        split.clear()
        for (group in groups) {
            if (pose.present[group]) split.take(pose, group)
        }
        slerpToward(pose, layer, w, types)
        // Kept rows are redone from the saved base by w times (1 - share). For example, w 1 and
        // share 0.75 move them a quarter of the way to the layer.
        val legs = w * (1.0 - share.coerceIn(0.0, 1.0))
        val scratch = gripScratch
        for (group in groups) {
            val rule = if (group < types.size) types[group] else 1
            val rest = Pose.restValue(rule).toDouble()
            val ax = if (split.present[group]) split.x[group].toDouble() else rest
            val ay = if (split.present[group]) split.y[group].toDouble() else rest
            val az = if (split.present[group]) split.z[group].toDouble() else rest
            val bx = if (layer.present[group]) layer.x[group].toDouble() else rest
            val by = if (layer.present[group]) layer.y[group].toDouble() else rest
            val bz = if (layer.present[group]) layer.z[group].toDouble() else rest
            // Rows absent on both sides stay absent and are not set to rest.
            if (!split.present[group] && !layer.present[group]) continue
            if (rule == 2) {
                slerpEuler(ax, ay, az, bx, by, bz, legs, scratch)
                pose.set(group, scratch[0].toFloat(), scratch[1].toFloat(), scratch[2].toFloat())
            } else {
                pose.set(
                    group,
                    (ax + (bx - ax) * legs).toFloat(),
                    (ay + (by - ay) * legs).toFloat(),
                    (az + (bz - az) * legs).toFloat(),
                )
            }
        }
    }

    private fun overlaySplit(pose: Pose, layer: Pose, w: Double, groups: IntArray?, share: Double, types: IntArray) {
        if (groups == null || share <= 0.0) {
            slerpOverlay(pose, layer, w, types)
            return
        }
        split.clear()
        for (group in groups) {
            // Kept rows are removed from the layer, so the first overlay leaves them to the base.
            // This changes the caller's layer.
            if (!layer.present[group]) continue
            split.take(layer, group)
            layer.present[group] = false
        }
        slerpOverlay(pose, layer, w, types)
        // The kept rows are then laid on at reduced weight. When share is 1, they are left
        // entirely to the base.
        if (share < 1.0) slerpOverlay(pose, split, w * (1.0 - share), types)
    }

    private fun fromLength(): Double {
        val played = fromClip
        return played?.seconds ?: fromSequence?.cycles?.times(CYCLE_SECONDS) ?: 0.0
    }

    private fun buildLayer(
        target: Pose,
        clip: CombatClip?,
        sequence: SequenceFrames?,
        loop: Boolean,
        partial: Boolean,
        dropped: IntArray?,
        gripTrack: CombatClip?,
        showRoot: Boolean,
        at: Double,
        types: IntArray,
    ) {
        target.clear()
        if (clip != null) {
            clip.sample(if (loop) at else at.coerceIn(0.0, clip.seconds), types, target)
        } else if (sequence != null) {
            // Stay just short of the last cycle so sampling never runs past the end.
            val latest = sequence.cycles * CYCLE_SECONDS - SEQUENCE_END_MARGIN
            // The sample point is in cycles: time is divided by CYCLE_SECONDS. The upper bound is
            // floored at 0 for an empty sequence.
            sequence.sampleTime((at.coerceIn(0.0, max(0.0, latest)) / CYCLE_SECONDS), types, target)
        }
        if (partial) {
            // A partial sequence sets the grip rows it leaves out to rest.
            if (sequence != null) {
                for (group in GRIP_GROUPS) {
                    if (target.present[group] || group >= types.size) continue
                    val rest = Pose.restValue(types[group]).toFloat()
                    target.set(group, rest, rest, rest)
                }
            }
            // Dropped rows are left to the pose underneath.
            dropped?.forEach { group -> target.present[group] = false }
            return
        }
        // Grip rows come from [grips] unless the clip owns them (0x40); with 0x20 the clip's grip
        // rotation is composed onto the held grip instead of replaced by it.
        val gripDiff = clip != null && (clip.flags and 0x20) != 0
        val ownGrips = clip != null && (clip.flags and 0x40) != 0
        for (group in GRIP_GROUPS) {
            if (!grips.present[group] || ownGrips) continue
            // Composition applies only to rotation rows (type 2) that the clip actually sampled.
            // Any other grip row is taken as is.
            if (gripDiff && target.present[group] && group < types.size && types[group] == 2) {
                composeGrip(target, grips, group)
            } else {
                target.take(grips, group)
            }
        }
        // Cape rows always come from [grips].
        for (group in CAPE_FIRST..CAPE_LAST) {
            // Cape rows are taken even when the clip owns its grips, and the grip track below
            // overrides grips but not capes.
            if (grips.present[group]) target.take(grips, group)
        }
        if (gripTrack != null && clip != null) {
            track.clear()
            gripTrack.sample(at.coerceIn(0.0, gripTrack.seconds), types, track)
            for (group in GRIP_GROUPS) {
                if (track.present[group]) target.take(track, group)
            }
        }
        val fit = armRule
        if (fit != null && clip != null && fit.weight > 0.0) {
            for (group in fit.fromStand) pullArm(target, group, fit.weight, types)
            for (group in fit.toRest) pullArm(target, group, fit.weight, types)
        }
        if (showRoot && clip != null && target.present[ROOT]) {
            // Root offset is added to x and z only. Y stays as sampled.
            clip.rootAt(at, root)
            target.x[ROOT] += root[0].toFloat()
            target.z[ROOT] += root[1].toFloat()
        }
    }

    private fun measure(pose: Pose, types: IntArray) {
        // At most one measurement is taken per advance, so repeated full-fraction overlays in one
        // tick do not report a zero delta.
        if (!TRACE || advances == measuredAdvance) return
        measuredAdvance = advances
        if (hasMeasured) {
            val q = measureScratch
            var sum = 0.0
            var count = 0
            var top = 0.0
            val span = minOf(types.size, 256)
            for (group in 0 until span) {
                if (types[group] != 2 || !pose.present[group] || !measured.present[group]) continue
                quaternion(
                    pose.x[group].toDouble(),
                    pose.y[group].toDouble(),
                    pose.z[group].toDouble(),
                    q,
                    0,
                )
                quaternion(
                    measured.x[group].toDouble(),
                    measured.y[group].toDouble(),
                    measured.z[group].toDouble(),
                    q,
                    4,
                )
                // The absolute value treats q and -q as the same rotation. The clamp guards acos
                // against rounding above 1.
                val dot = kotlin.math.abs(
                    q[0] * q[4] + q[1] * q[5] + q[2] * q[6] + q[3] * q[7],
                ).coerceAtMost(1.0)
                // The angle between rotations is 2·acos(|dot|). For example, a dot of 0.9962 gives
                // about 10 degrees.
                val degrees = Math.toDegrees(2 * acos(dot))
                sum += degrees * degrees
                ++count
                top = max(top, degrees)
            }
            poseDelta = if (count > 0) sqrt(sum / count) else 0.0
            poseDeltaMax = top
        }
        measured.copyFrom(pose)
        hasMeasured = true
    }

    /** Slerp rotation row [group] toward its arm target by [weight]. */
    private fun pullArm(target: Pose, group: Int, weight: Double, types: IntArray) {
        // Rows missing from the target or arms, or outside the types table, are left unchanged.
        if (!target.present[group] || !arms.present[group] || group >= types.size) return
        if (types[group] != 2) return
        slerpEuler(
            target.x[group].toDouble(), target.y[group].toDouble(), target.z[group].toDouble(),
            arms.x[group].toDouble(), arms.y[group].toDouble(), arms.z[group].toDouble(),
            weight, gripScratch,
        )
        target.set(group, gripScratch[0].toFloat(), gripScratch[1].toFloat(), gripScratch[2].toFloat())
    }

    /** Compose the layer's grip rotation with the stand grip and write the result back as Euler angles. */
    private fun composeGrip(layer: Pose, stand: Pose, group: Int) {
        val q = gripScratch
        // The layer's quaternion lands at index 3 and the stand's at 7, leaving 0..2 for the Euler
        // result.
        quaternion(layer.x[group].toDouble(), layer.y[group].toDouble(), layer.z[group].toDouble(), q, 3)
        quaternion(stand.x[group].toDouble(), stand.y[group].toDouble(), stand.z[group].toDouble(), q, 7)
        // This is the Hamilton product of the layer quaternion and the stand quaternion, in that
        // order.
        val w = q[3] * q[7] - q[4] * q[8] - q[5] * q[9] - q[6] * q[10]
        val x = q[3] * q[8] + q[4] * q[7] + q[5] * q[10] - q[6] * q[9]
        val y = q[3] * q[9] - q[4] * q[10] + q[5] * q[7] + q[6] * q[8]
        val z = q[3] * q[10] + q[4] * q[9] - q[5] * q[8] + q[6] * q[7]
        // The stand's Euler angles are passed as a reference, presumably so the result stays on
        // the same branch as the held grip.
        euler(w, x, y, z, stand.x[group].toDouble(), stand.y[group].toDouble(), stand.z[group].toDouble(), q)
        layer.set(group, q[0].toFloat(), q[1].toFloat(), q[2].toFloat())
    }

    /**
     * Pulls the arm rows of whole-body clips by [weight] toward targets filled in [prepare]: the stand
     * pose for [fromStand] (zero where the stand lacks the row) and zero for [toRest].
     */
    class ArmRule(
        @JvmField val weight: Double,
        /** Rows pulled toward the stand pose. */
        @JvmField val fromStand: IntArray,
        /** Rows pulled toward zero. */
        @JvmField val toRest: IntArray,
    )

    companion object {
        /** Default fade-in. */
        const val FADE_IN_SECONDS: Double = 0.1
        /** Default fade-out. */
        const val FADE_OUT_SECONDS: Double = 0.25
        const val MIN_RATE: Double = 0.05
        const val MAX_RATE: Double = 4.0

        private const val MIN_FADE: Double = 0.001
        /** Link share above which an unfinished link is not carried into a new one. */
        private const val CARRY_NESTED: Double = 0.05
        private const val LEGS_FROM_BASE: Double = 0.5
        private val TRACE: Boolean = System.getProperty("obnoria.combattrace") == "true"
        private const val SNAP: Double = 1e-9
        /** Seconds per sequence cycle. */
        const val CYCLE_SECONDS: Double = 0.02
        private const val SEQUENCE_END_MARGIN: Double = 1e-4
        const val ROOT: Int = 227
        val GRIP_GROUPS: IntArray = intArrayOf(83, 128, 129, 130)
        const val CAPE_FIRST: Int = 175
        const val CAPE_LAST: Int = 189

        /**
         * This scratch is per thread because the companion blend functions are static and may be
         * called from several threads.
         */
        private val SCRATCH: ThreadLocal<DoubleArray> = ThreadLocal.withInitial { DoubleArray(12) }

        @JvmStatic
        fun carryEnabled(): Boolean = System.getProperty("obnoria.combat.attack.carry") != "false"

        @JvmStatic
        fun windupEnabled(): Boolean = System.getProperty("obnoria.combat.windup") != "false"

        @JvmStatic
        fun recovery(): WindupWarp.Recovery = when (System.getProperty("obnoria.combat.windup.recovery")) {
            "carry" -> WindupWarp.Recovery.CARRY
            else -> WindupWarp.Recovery.SETTLE
        }

        @JvmStatic
        fun windupFor(clip: CombatClip, loop: Boolean): CombatTable.Windup? =
            if (!loop && windupEnabled()) CombatTable.windup(clip.name) else null

        /** Smoothstep of [x] clamped to 0..1. */
        private fun smooth(x: Double): Double {
            val t = x.coerceIn(0.0, 1.0)
            // Smoothstep examples: 0.5 maps to 0.5, and 0.25 maps to 0.15625.
            return t * t * (3 - 2 * t)
        }

        /** Blend the rows present in [other] over [pose] by [weight]; missing rows in [pose] start at rest. */
        @JvmStatic
        fun slerpOverlay(pose: Pose, other: Pose, weight: Double, types: IntArray) {
            if (weight <= 0.0) return
            val scratch = SCRATCH.get()
            for (group in 0 until 256) {
                if (!other.present[group]) continue
                // At full weight, rows are copied outright and no slerp is done.
                if (weight >= 1.0) {
                    pose.take(other, group)
                    continue
                }
                val type = if (group < types.size) types[group] else 1
                val rest = Pose.restValue(type)
                // A row missing from the pose is seeded at rest, so a partial blend starts from
                // rest rather than from stale values.
                if (!pose.present[group]) pose.set(group, rest, rest, rest)
                val ax = pose.x[group].toDouble()
                val ay = pose.y[group].toDouble()
                val az = pose.z[group].toDouble()
                if (type == 2) {
                    slerpEuler(
                        ax, ay, az,
                        other.x[group].toDouble(), other.y[group].toDouble(), other.z[group].toDouble(),
                        weight, scratch,
                    )
                    pose.set(group, scratch[0].toFloat(), scratch[1].toFloat(), scratch[2].toFloat())
                } else {
                    pose.set(
                        group,
                        (ax + (other.x[group] - ax) * weight).toFloat(),
                        (ay + (other.y[group] - ay) * weight).toFloat(),
                        (az + (other.z[group] - az) * weight).toFloat(),
                    )
                }
            }
        }

        /** Blend every row of [pose] toward [other] by [weight]; a row missing on either side counts as rest. */
        @JvmStatic
        fun slerpToward(pose: Pose, other: Pose, weight: Double, types: IntArray) {
            if (weight <= 0.0) return
            if (weight >= 1.0) {
                // At full weight the whole pose is replaced, which also removes rows that other
                // lacks.
                pose.copyFrom(other)
                return
            }
            val scratch = SCRATCH.get()
            for (group in 0 until 256) {
                val mine = pose.present[group]
                val theirs = other.present[group]
                if (!mine && !theirs) continue
                val type = if (group < types.size) types[group] else 1
                val rest = Pose.restValue(type).toDouble()
                val ax = if (mine) pose.x[group].toDouble() else rest
                val ay = if (mine) pose.y[group].toDouble() else rest
                val az = if (mine) pose.z[group].toDouble() else rest
                val bx = if (theirs) other.x[group].toDouble() else rest
                val by = if (theirs) other.y[group].toDouble() else rest
                val bz = if (theirs) other.z[group].toDouble() else rest
                if (type == 2) {
                    slerpEuler(ax, ay, az, bx, by, bz, weight, scratch)
                    pose.set(group, scratch[0].toFloat(), scratch[1].toFloat(), scratch[2].toFloat())
                } else {
                    pose.set(
                        group,
                        (ax + (bx - ax) * weight).toFloat(),
                        (ay + (by - ay) * weight).toFloat(),
                        (az + (bz - az) * weight).toFloat(),
                    )
                }
            }
        }
    }
}
