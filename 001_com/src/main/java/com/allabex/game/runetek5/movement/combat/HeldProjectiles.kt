package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.Projectile
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Held shots for projectile weapons: a projectile is staged at the shooter's
 * hand, held there until its release cycle and then launched. Strike verdicts
 * arriving through [StrikeFeedback] steer shots that are still held or already
 * flying.
 */
object HeldProjectiles {
    /** Trace to stderr (`-Ddarkan.shottrace=true` or `-Ddarkan.combattrace=true`). */
    @JvmField
    val TRACE: Boolean = System.getProperty("obnoria.shottrace") == "true"
        || System.getProperty("obnoria.combattrace") == "true"

    /** Stage and hold shots at the hand before release. */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.combat.heldshots", "true").toBoolean()

    /** Play the spell's cast-spot effect at the casting hand. */
    @JvmField
    var cues: Boolean = System.getProperty("obnoria.combat.castcue", "true").toBoolean()

    private val shots = ArrayList<Shot>()

    /** A shot nocked from a buffered press, waiting to be adopted by [begin]. */
    private var pending: Shot? = null

    /** Reused muzzle sample. */
    private val anchor = ShotMuzzles.Anchor()

    /** Resolves the spec of what the player has equipped, for buffered presses. */
    @JvmField
    var currentSpec: (PlayerEntity) -> Spec? = HeldProjectilesCurrentSpecClosure

    /** Released shots still flying. */
    private val flying = ArrayDeque<Shot>()

    init {
        StrikeFeedback.register(object : StrikeFeedback.Listener {
            override fun verdict(e: StrikeEvent) {
                // Only the local player's strikes steer local shots.
                if (e.attacker != PlayerUpdate.myPlayerIndex) return
                // A verdict, or any ranged or magic strike, steers. A melee strike without a
                // verdict steers only when it whiffs on its first hit.
                if (e.verdict || e.ranged || e.magic) {
                    steer(e.seq, e.npc, whiff = e.whiff)
                } else if (e.whiff && e.index == 0) {
                    // Melee whiff on the first hit: steer as a miss, keeping an
                    // earlier verdict.
                    steer(e.seq, e.npc, whiff = true, keepVerdict = true)
                }
            }

            override fun revealed(e: StrikeEvent) {
                // A reveal never overrides a shot that has already been reconciled.
                if (e.attacker != PlayerUpdate.myPlayerIndex || e.index != 0) return
                steer(e.seq, e.npc, e.whiff, keepVerdict = true)
            }

            override fun refused(seq: Int) = refuse(seq)
        })
    }

    /**
     * Open a shot for a swing that spends ammo. Returns the shot, or null when
     * there is no scene to spawn it in. [onRelease] is invoked once with whether
     * the shot was launched.
     */
    @JvmStatic
    fun begin(
        player: PlayerEntity,
        spec: Spec,
        yaw: Double,
        due: Int,
        seq: Int,
        onRelease: (Boolean) -> Unit
    ): Shot? {
        ShotMuzzles.warm()
        // Adoption requires a still-live projectile of the same graphic. Any other pending shot is
        // dropped so that two projectiles are never staged for one swing.
        pending?.let { p ->
            // A pending nocked shot of the same graphic is adopted by this swing.
            if (p.spec.graphic == spec.graphic && p.projectile?.dropped == false) {
                pending = null
                p.spec = spec
                p.yaw = yaw
                p.due = due
                p.seq = seq
                p.onRelease = onRelease
                // The lifetime is reset from the new release cycle, because the nocked shot's
                // original deadline was counted from its press.
                p.projectile?.cyclesUntilDisappear = due + MAX_HOLD_CYCLES
                trace("adopt seq=$seq graphic=${spec.graphic} pressC=${p.pressCycle} " +
                    "heldC=${p.heldCycle} due=$due")
                return p
            }
            dropPending()
        }
        val shot = Shot(spec, yaw, due, seq, Client.cycles)
        shot.onRelease = onRelease
        // Spells are held for the last charge cycles before release, thrown
        // weapons for a short backswing, other shots from the press.
        val holdFrom = when {
            !enabled -> due
            spec.magic -> maxOf(Client.cycles, due - CHARGE_CYCLES)
            spec.kind == ShotFlight.Kind.THROWN ->
                maxOf(Client.cycles, due - THROWN_HOLD_CYCLES)
            else -> Client.cycles
        }
        if (!spawn(player, shot, holdFrom)) return null
        trace("begin seq=$seq graphic=${spec.graphic} kind=${spec.kind} " +
            "pressC=${Client.cycles} holdFrom=$holdFrom due=$due")
        if (spec.magic) cue({ PlayerUpdate.MY_PLAYER }, PlayerUpdate.myPlayerIndex,
            spec.graphic, Client.cycles, spec.startHeight)
        return shot
    }

    /**
     * Runs each client cycle. A pending nocked shot is dropped once it has gone
     * un-adopted for more than [ADOPT_CYCLES] cycles without a buffered click.
     * With no pending shot, a buffered click during an attack whose step has
     * passed its first impact nocks a new shot for the currently equipped spec.
     */
    @JvmStatic
    fun cycle() {
        if (TRACE) ShotTrace.cycle()
        ProjectileTrails.cycle()
        if (!enabled) return
        val player = PlayerUpdate.MY_PLAYER ?: return
        // While a shot is pending, the method returns early, so at most one buffered shot is ever
        // nocked.
        pending?.let { p ->
            val dropped = p.projectile?.dropped != false
            when {
                dropped -> pending = null
                !CombatController.clickBuffered -> {
                    // The count only grows on cycles with no buffered click. With ADOPT_CYCLES =
                    // 3, the fourth such cycle drops the shot.
                    p.unadopted++
                    if (p.unadopted > ADOPT_CYCLES) {
                        trace("pending dropped graphic=${p.spec.graphic} pressC=${p.pressCycle}")
                        dropPending()
                    }
                }
            }
            return
        }
        if (CombatController.state != CombatController.State.ATTACK ||
            !CombatController.clickBuffered || !CombatController.projectileChain()) return
        val step = CombatController.step ?: return
        val release = step.impacts.firstOrNull() ?: return
        // This nocks only after the current step's first impact time has passed, so the shot
        // cannot be mistaken for the swing in progress.
        if (player.motion.action.time <= release) return
        val spec = currentSpec(player) ?: return
        // Thrown weapons are never nocked from a buffered press.
        if (spec.kind == ShotFlight.Kind.THROWN) return
        // NaN yaw makes placement follow the body facing, and -1 due and seq mark the shot as
        // nocked with no release yet. Because seq is -1, steer and refuse cannot match it.
        val shot = Shot(spec, Double.NaN, -1, -1, Client.cycles)
        if (spawn(player, shot, Client.cycles)) {
            pending = shot
            trace("buffered press nocked graphic=${spec.graphic} pressC=${Client.cycles}")
            if (spec.magic) cue({ PlayerUpdate.MY_PLAYER }, PlayerUpdate.myPlayerIndex,
                spec.graphic, Client.cycles, spec.startHeight)
        }
    }

    /** Spawn the shot's projectile, register it and wire it to [holdLocal]. */
    private fun spawn(player: PlayerEntity, shot: Shot, holdFrom: Int): Boolean {
        val scene = Resource.mapRegion?.scene ?: return false
        val plane = player.plane
        val coords = player.absolutePosition.coords
        // The negative lock refers to the local player; the holder places the
        // shot every cycle until it is released or let go.
        val projectile = Projectile(
            scene, shot.spec.graphic, plane.toInt(),
            plane.toInt(),
            coords.x.toInt(), coords.z.toInt(), shot.spec.startHeight,
            holdFrom, holdFrom + MAX_HOLD_CYCLES,
            -1, 0, -(PlayerUpdate.myPlayerIndex + 1), 0, 0,
            false, -1
        )
        // The holder's boolean decides whether holding continues. Returning false hands the
        // projectile to its launched or dropped state.
        projectile.holder = Projectile.Holder { p, cycle -> holdLocal(p, shot, cycle) }
        shot.projectile = projectile
        shots += shot
        // The shot is registered in shots before the request is queued, so a verdict arriving
        // before the first hold tick still finds it.
        Client.PROJECTILES.addFirst(ProjectileSpawnRequest(projectile))
        return true
    }

    /**
     * One hold tick. Returns false once the shot is released or let go, true
     * while it is still held.
     */
    private fun holdLocal(p: Projectile, shot: Shot, cycle: Int): Boolean {
        val player = PlayerUpdate.MY_PLAYER
            ?: return letGo(shot, launched = false)
        // Swapping weapons mid-hold cancels the shot as not launched.
        if (WeaponFamily.equipment(player.playerAppearance).weapon != shot.spec.weapon) {
            trace("dropped seq=${shot.seq}: weapon changed")
            return letGo(shot, launched = false)
        }
        // Only nocked shots (due < 0) time out here. An adopted shot relies on its projectile
        // lifetime instead.
        if (shot.due < 0 && cycle - shot.pressCycle > MAX_HOLD_CYCLES) {
            // A nocked shot that was never given a release cycle times out.
            return letGo(shot, launched = false)
        }
        val action = player.motion.action
        val anchored = placeAt(p, player, shot, action.clip?.name, action.time,
            shot.spec.startHeight, shot.yaw, faceAim = shot.spec.magic)
        if (!anchored) return letGo(shot, launched = false)
        // Only the first successful placement is recorded, for tracing.
        if (shot.heldCycle < 0) {
            shot.heldCycle = cycle
            trace("held seq=${shot.seq} pressC=${shot.pressCycle} heldC=$cycle " +
                "clip=${action.clip?.name} t=${"%.3f".format(action.time)} " +
                "at=${pos(p)} anchored=${shot.anchored}")
        }
        // The release happens on the first hold tick at or after due, so a late tick still
        // launches, just later.
        if (shot.due >= 0 && cycle >= shot.due) {
            releaseLocal(p, player, shot, cycle)
            return false
        }
        return true
    }

    /** Stop tracking the shot and hand [launched] to its release callback once. */
    private fun letGo(shot: Shot, launched: Boolean): Boolean {
        // letGo is idempotent for the callback: onRelease is cleared after the first call, so a
        // second letGo reports nothing.
        shots.remove(shot)
        if (pending === shot) pending = null
        shot.onRelease?.invoke(launched)
        shot.onRelease = null
        return false
    }

    /** Drop an un-adopted nocked shot. */
    private fun dropPending() {
        val shot = pending ?: return
        pending = null
        // The projectile is dropped directly without calling letGo, because a nocked shot has no
        // onRelease yet.
        shot.projectile?.drop()
        shots.remove(shot)
    }

    /**
     * Place a projectile at the weapon muzzle for [clip] at [time]. When no
     * muzzle anchor is available the shot is placed in front of the body along
     * the facing, [height] above the ground.
     */
    private fun placeAt(
        p: Projectile,
        entity: PlayerEntity,
        shot: Shot?,
        clip: String?,
        time: Double,
        height: Int,
        yaw: Double,
        faceAim: Boolean = false
    ): Boolean {
        val bas = entity.playerAppearance?.basId ?: -1
        val appearance = WeaponFamily.equipment(entity.playerAppearance)
        val facing = if (yaw.isNaN()) entity.yaw.rotation.toDouble() else yaw
        // Rotation units map to radians at 16384 per turn. For example, 4096 becomes π/2, giving
        // fx = -1 and fz ≈ 0.
        val forward = facing * 2 * PI / TURN
        val fx = -sin(forward)
        val fz = -cos(forward)
        if (ShotMuzzles.anchor(entity, clip, time, bas, appearance.weapon, anchor)) {
            // Spells face along the aim; other shots take the anchor's direction.
            if (faceAim) p.place(anchor.x, anchor.y, anchor.z, fx, 0.0, fz)
            else p.place(anchor.x, anchor.y, anchor.z, anchor.dirX, anchor.dirY, anchor.dirZ)
            if (shot != null) shot.anchored = true
            return true
        }
        val x = entity.absolutePosition.coords.x + fx * FALLBACK_MUZZLE * entity.size
        val z = entity.absolutePosition.coords.z + fz * FALLBACK_MUZZLE * entity.size
        // Heights grow downward, so subtracting height puts the fallback muzzle that far above the
        // ground.
        val y = MapRegion.tileheightForAbsolutePosition(x.toInt(), z.toInt(), entity.plane.toInt()) -
            height.toDouble()
        p.place(x, y, z, fx, 0.0, fz)
        if (shot != null) shot.anchored = false
        return true
    }

    /** Launch a held local shot at its verdict target, aimed NPC or miss point. */
    private fun releaseLocal(p: Projectile, player: PlayerEntity, shot: Shot, cycle: Int) {
        val spec = shot.spec
        val origin = player.absolutePosition.coords
        val target = when {
            shot.verdictNpc >= 0 -> npc(shot.verdictNpc)
            shot.whiff -> null
            else -> FreeProjectiles.aimedNpc(player, shot.yaw, spec.assistUnits, spec.rangeUnits)
        }
        val at = p.absolutePosition.coords
        val plane = player.plane
        val forward = shot.yaw * 2 * PI / TURN
        val fx = -sin(forward)
        val fz = -cos(forward)
        val endX: Int
        val endZ: Int
        val endHeight: Int
        val lock: Int
        if (target != null) {
            val tc = target.absolutePosition.coords
            endX = tc.x.toInt()
            endZ = tc.z.toInt()
            // Subtracting the aim height from the ground height raises the end point onto the
            // target's body.
            endHeight = MapRegion.tileheightForAbsolutePosition(endX, endZ, plane.toInt()) -
                aimHeight(target)
            // Locks are stored as index + 1, so 0 always means no lock. The negative form -(index
            // + 1) used at spawn refers to a player.
            lock = target.playerIndex + 1
        } else {
            val miss = missEnd(player, shot, fx, fz)
            endX = miss.first
            endZ = miss.second
            // Keep the muzzle's height above the ground at the end point.
            val muzzleHeight = MapRegion.tileheightForAbsolutePosition(at.x.toInt(), at.z.toInt(), plane.toInt()) - at.y
            endHeight = (MapRegion.tileheightForAbsolutePosition(endX, endZ, plane.toInt()) - muzzleHeight).roundToInt()
            lock = 0
        }
        // Flight time is measured from the body, the launch slope from the muzzle.
        val bodyDistance = hypot(endX - origin.x.toDouble(), endZ - origin.z.toDouble())
        val muzzleDistance = hypot(endX - at.x.toDouble(), endZ - at.z.toDouble())
        val flight = ShotFlight.inAirCycles(bodyDistance, spec.kind)
        val slope = ShotFlight.launchSlope(muzzleDistance, spec.kind)
        p.launch(endX, endZ, endHeight, lock, cycle + flight, slope, cycle)
        // This is reapplied after launch because only a locked shot tracks the body height.
        // Unlocked ends already carry their height in endHeight.
        if (lock > 0) p.endHeight = aimHeight(target!!)
        shot.releaseCycle = cycle
        shot.landCycle = cycle + flight
        StrikeReveal.landing(shot.seq, shot.landCycle)
        shot.lockOn = lock
        shot.startX = at.x.toDouble()
        shot.startY = at.y.toDouble()
        shot.startZ = at.z.toDouble()
        shot.endX = endX
        shot.endY = endHeight
        shot.endZ = endZ
        // letGo is called after the shot's fields are filled, so onRelease observes a launched
        // shot. It also removes the shot from shots, so later verdicts find it only in flying.
        letGo(shot, launched = true)
        FreeCombatNet.trace("predict launched graphic=${spec.graphic} flight=$flight cycles")
        if (spec.magic) {
            ProjectileTrails.spell(p, spec.element, cycle + flight)
        } else {
            ProjectileTrails.arrow(p, spec.kind, cycle + flight)
        }
        // Keep at most MAX_FLYING shots, dropping those that have already landed.
        flying.addLast(shot)
        // Trimming happens only from the front. A landed shot behind a still-flying one stays
        // until it reaches the head or the size cap evicts it.
        while (flying.isNotEmpty() && (flying.size > MAX_FLYING ||
                flying.first().landCycle < cycle)) flying.removeFirst()
        val fromPos = pos(p)
        trace("release seq=${shot.seq} c=$cycle pressC=${shot.pressCycle} heldC=${shot.heldCycle} " +
            "from=$fromPos to=$endX,$endHeight,$endZ lock=$lock verdict=${shot.verdictNpc} " +
            "whiff=${shot.whiff} flight=$flight dist=${bodyDistance.roundToInt()} " +
            "slope=${"%.4f".format(slope)} apex=${"%.1f".format(
                ShotFlight.apex(muzzleDistance, slope))} anchored=${shot.anchored} kind=${spec.kind}")
        if (TRACE) {
            ShotTrace.follow(p, shot.seq, cycle + flight)
            ShotTrace.probe(player, shot.seq, spec.weapon)
        }
    }

    /**
     * Where a shot with no target flies: straight ahead to its range. A whiff
     * with an aimed NPC instead passes beside that NPC's body.
     */
    private fun missEnd(player: PlayerEntity, shot: Shot, fx: Double, fz: Double): Pair<Int, Int> {
        val o = player.absolutePosition.coords
        val range = shot.spec.rangeUnits
        var endX = o.x + fx * range
        var endZ = o.z + fz * range
        if (shot.whiff) {
            FreeProjectiles.aimedNpc(player, shot.yaw, shot.spec.assistUnits, shot.spec.rangeUnits)
                ?.let { n ->
                    val c = n.absolutePosition.coords
                    // Body half-extent less its inset, plus a clearance.
                    val radius = n.size * HALF_TILE - BODY_INSET + WHIFF_CLEARANCE
                    val end = passBeside(o.x.toDouble(), o.z.toDouble(), fx, fz, c.x.toDouble(),
                        c.z.toDouble(), radius, range)
                    endX = end.first
                    endZ = end.second
                    trace("whiff past npc=${n.playerIndex} radius=${radius.roundToInt()}")
                }
        }
        return endX.roundToInt() to endZ.roundToInt()
    }

    /**
     * The end point, at [range] from the shooter, of a line that passes [radius]
     * beside the body at ([cx], [cz]), on the side the body leans away from.
     */
    internal fun passBeside(
        fromX: Double,
        fromZ: Double,
        fx: Double,
        fz: Double,
        cx: Double,
        cz: Double,
        radius: Double,
        range: Double
    ): Pair<Double, Double> {
        // The sign of the cross product tells which side of the aim line the body centre lies on.
        // The pass point is offset by radius along the perpendicular (fz, -fx) scaled by side. For
        // example, from (0,0) facing (0,1) with the body at (10,100), cross is 10, side is -1, and
        // with radius 50 the pass point is (-40,100).
        val dx = cx - fromX
        val dz = cz - fromZ
        val cross = dx * fz - dz * fx
        val side = if (cross >= 0) -1.0 else 1.0
        val npx = cx + fz * side * radius
        val npz = cz - fx * side * radius
        var tx = npx - fromX
        var tz = npz - fromZ
        // The floor of 1.0 keeps the division finite when the pass point coincides with the
        // shooter. The end then lands at range along an arbitrary short vector rather than
        // producing NaN.
        val tail = hypot(tx, tz).coerceAtLeast(1.0)
        tx /= tail
        tz /= tail
        // The result is always range units from the shooter along the direction to the pass point,
        // so a whiff never flies shorter than a straight miss.
        return (fromX + tx * range) to (fromZ + tz * range)
    }

    /**
     * Height to aim at on a body: a share of its model height, clamped; 180 when
     * the model has no bounds yet.
     */
    @JvmStatic
    fun aimHeight(npc: PathingEntity): Int {
        // minY is the model's top, and it is negative because heights grow downward. Negating it
        // gives the body height.
        val baseline = -npc.getMinY()
        if (baseline <= 0) {
            return 180
        }
        // For example, minY = -200 gives 110. minY = -1000 gives 550. A tiny model with minY = -50
        // gives 27.5, which is raised to 60.
        return (baseline * AIM_BODY_SHARE).roundToInt()
            .coerceIn(MIN_AIM_HEIGHT, MAX_AIM_HEIGHT)
    }

    private fun npc(index: Int): NpcEntity? = (Client.NPC_MAP.get(index) as ObjectNode?)?.value as? NpcEntity

    /**
     * Apply a strike verdict to the shot carrying [seq]: a held shot records the
     * target for its release, a flying one is re-aimed. With [keepVerdict] a shot
     * that was already reconciled is left alone.
     */
    @JvmStatic
    @JvmOverloads
    fun steer(seq: Int, npcIndex: Int, whiff: Boolean, keepVerdict: Boolean = false) {
        // A negative seq belongs to a nocked shot, which has no strike to match.
        if (seq < 0) return
        shots.firstOrNull { it.seq == seq }?.let { shot ->
            if (keepVerdict && shot.reconciled) return
            reconcile(shot, npcIndex, whiff, launched = false)
            shot.verdictNpc = if (whiff) -1 else npcIndex
            shot.whiff = whiff
            trace("verdict seq=$seq npc=$npcIndex whiff=$whiff before release")
            return
        }
        // A shot that is not held is looked up among recent flyers. One already trimmed from
        // flying is ignored.
        val shot = flying.firstOrNull { it.seq == seq } ?: return
        if (keepVerdict && shot.reconciled) return
        reconcile(shot, npcIndex, whiff, launched = true)
        steerFlying(shot, npcIndex, whiff)
    }

    /** Book the prediction ledger's verdict for a shot, once. */
    private fun reconcile(shot: Shot, npcIndex: Int, whiff: Boolean, launched: Boolean) {
        if (shot.reconciled) return
        shot.reconciled = true
        FreeCombatNet.trace("predict reconciled graphic=${shot.spec.graphic} source=strike " +
            "seq=${shot.seq} npc=${if (whiff) -1 else npcIndex} " +
            "launched=$launched held=${!launched}")
    }

    /** The strike was refused: fizzle the shot carrying [seq], held or flying. */
    @JvmStatic
    fun refuse(seq: Int) {
        // The seq >= 0 check keeps a refusal for -1 from fizzling a nocked shot.
        val shot = shots.firstOrNull { it.seq == seq && it.seq >= 0 }
            ?: flying.firstOrNull { it.seq == seq } ?: return
        shot.projectile?.let { p ->
            fizzle(p)
            // A flying shot has already called its callback, so only a held one is let go.
            if (shot in shots) letGo(shot, launched = false)
            trace("refused seq=$seq fizzle")
        }
    }

    /**
     * Re-aim a shot already in flight. A hit locks onto the target unless the
     * shot has already passed it; a whiff drops any lock.
     */
    private fun steerFlying(shot: Shot, npcIndex: Int, whiff: Boolean) {
        val p = shot.projectile ?: return
        // Nothing is re-aimed once the shot is dropped or its land cycle has passed.
        if (p.dropped || Client.cycles >= shot.landCycle) return
        if (whiff) {
            if (p.entityLockOn > 0) {
                p.entityLockOn = 0
                trace("verdict seq=${shot.seq} whiff in flight: no lock")
            }
            return
        }
        val target = npc(npcIndex) ?: return
        // A shot already locked on this NPC is left alone, so its endHeight is not reset.
        if (p.entityLockOn == target.playerIndex + 1) return
        val at = p.absolutePosition.coords
        val tc = target.absolutePosition.coords
        // The shot is re-aimed only when the target lies within 60 degrees of its current step, so
        // a late hit never makes the shot turn back.
        if (!ahead(p.stepX, p.stepZ, (tc.x - at.x).toDouble(), (tc.z - at.z).toDouble())) {
            trace("verdict seq=${shot.seq} npc=$npcIndex late: shot already past its body, " +
                "flies on")
            return
        }
        p.entityLockOn = target.playerIndex + 1
        p.endHeight = aimHeight(target)
        trace("verdict seq=${shot.seq} re-aimed in flight to npc=$npcIndex")
    }

    /**
     * True when `(toX, toZ)` lies within the turn allowed by [REAIM_MAX_TURN_COS]
     * of the step direction `(stepX, stepZ)`, or when either vector is near zero.
     */
    internal fun ahead(stepX: Double, stepZ: Double, toX: Double, toZ: Double): Boolean {
        // Both lengths are needed because the dot product is compared against cos times the
        // product of the lengths.
        val step = hypot(stepX, stepZ)
        val to = hypot(toX, toZ)
        // With a zero step (not yet moving) or a target at the shot's own position there is no
        // meaningful direction, so the re-aim is allowed.
        if (step < 1e-06 || to < 1e-06) return true
        // This is a dot-product test. With a step of (1,0) and a target direction of (1,1), the
        // dot product is 1 against 0.5 × 1 × 1.414 = 0.707, so the target counts as ahead (45
        // degrees). A direction of (-1,1) gives -1 and fails.
        return stepX * toX + stepZ * toZ >= REAIM_MAX_TURN_COS * step * to
    }

    /** Remove a refused shot, with a puff where it was when a scene is loaded. */
    @JvmStatic
    fun fizzle(p: Projectile) {
        val scene = Resource.mapRegion?.scene
        if (scene != null) {
            val coords = p.absolutePosition.coords
            ShotTrace.puff(scene, SPLASH, coords.x.toInt(), coords.y.toInt(),
                coords.z.toInt(), p.plane.toInt())
            // The holder and lock are cleared before dropping so that nothing re-places or steers
            // the shot during its last frame.
            p.holder = null
            p.entityLockOn = 0
            p.drop()
            return
        }
        p.drop()
    }

    /**
     * Another player's shot. It is held at the shooter's muzzle until [release],
     * then launched towards the locked NPC or the given end point.
     */
    @JvmStatic
    fun remote(scene: Scene, graphic: Int, plane: Int, shooter: PlayerEntity, shooterIndex: Int, lockOn: Int,
               endX: Int, endZ: Int, endHeight: Int, startHeight: Int,
               holdFrom: Int, release: Int, land: Int, magic: Boolean): Boolean {
        if (!enabled) return false
        ShotMuzzles.warm()
        val appearance = WeaponFamily.equipment(shooter.playerAppearance)
        val kind = ShotFlight.kindOf(WeaponFamily.familyOf(appearance), magic)
        val effectiveHold = when {
            // The hold start is clamped to release, so a late packet never holds past the release
            // cycle. For example, a spell with holdFrom 10 and release 30 holds from 22.
            magic -> maxOf(holdFrom, release - CHARGE_CYCLES)
            kind == ShotFlight.Kind.THROWN -> maxOf(holdFrom, release - THROWN_HOLD_CYCLES)
            else -> holdFrom
        }.coerceAtMost(release)
        val spawn = shooter.absolutePosition.coords
        val projectile = Projectile(
            scene, graphic, plane, plane, spawn.x.toInt(), spawn.z.toInt(), startHeight,
            effectiveHold, release + MAX_HOLD_CYCLES, -1, 0, -(shooterIndex + 1), 0, endHeight, false, -1
        )
        var heldAt = -1
        projectile.holder = Projectile.Holder { p, cycle ->
            // Shooter no longer drawn: launch at once from where the shot is.
            val reference = PlayerUpdate.players.getOrNull(shooterIndex)
            if (reference == null) {
                launchRemote(p, null, cycle, lockOn, endX, endZ, endHeight, land, kind, plane)
                false
            } else {
                val action = reference.motion.action
                // NaN yaw places the shot along the shooter's current facing.
                placeAt(p, reference, null, action.clip?.name, action.time, startHeight, Double.NaN, magic)
                if (heldAt < 0) {
                    heldAt = cycle
                    trace("remote held player=$shooterIndex graphic=$graphic heldC=$cycle " +
                        "release=$release clip=${reference.motion.action.clip?.name} at=${pos(p)}")
                }
                if (cycle >= release) {
                    launchRemote(p, reference, cycle, lockOn, endX, endZ, endHeight, land, kind, plane)
                    false
                } else true
            }
        }
        Client.PROJECTILES.addFirst(ProjectileSpawnRequest(projectile))
        trace("remote begin player=$shooterIndex graphic=$graphic holdFrom=$effectiveHold " +
            "release=$release land=$land lock=$lockOn")
        if (magic) cue({ PlayerUpdate.players.getOrNull(shooterIndex) }, shooterIndex, graphic,
            holdFrom.coerceAtMost(release), startHeight)
        return true
    }

    /** Launch a remote shot, locked onto its NPC if it is present, else to the given end. */
    private fun launchRemote(p: Projectile, shooter: PlayerEntity?, cycle: Int, lockOn: Int, endX: Int,
                             endZ: Int, endHeight: Int, land: Int, kind: ShotFlight.Kind, plane: Int) {
        // lockOn is index + 1, so npc(lockOn - 1) is the NPC. A missing NPC falls back to the
        // given end point, unlocked.
        val target = if (lockOn > 0) npc(lockOn - 1) else null
        val at = p.absolutePosition.coords
        val tx: Int
        val tz: Int
        val ty: Int
        if (target != null) {
            val tc = target.absolutePosition.coords
            tx = tc.x.toInt()
            tz = tc.z.toInt()
            ty = MapRegion.tileheightForAbsolutePosition(tx, tz, plane) - aimHeight(target)
        } else {
            tx = endX
            tz = endZ
            ty = MapRegion.tileheightForAbsolutePosition(tx, tz, plane) - endHeight
        }
        val dist = hypot(tx.toDouble() - at.x, tz.toDouble() - at.z)
        // Always fly for at least one cycle.
        val arriveAt = maxOf(land, cycle + 1)
        p.launch(tx, tz, ty, if (target != null) lockOn else 0, arriveAt,
            ShotFlight.launchSlope(dist, kind), cycle)
        if (target != null) p.endHeight = aimHeight(target)
        if (kind == ShotFlight.Kind.MAGIC) ProjectileTrails.spell(p, SpellTable.elementOf(p.gfxId),
            arriveAt)
        else ProjectileTrails.arrow(p, kind, arriveAt)
        trace("remote release c=$cycle from=${pos(p)} to=$tx,$ty,$tz lock=$lockOn " +
            "flight=${arriveAt - cycle} shooterDrawn=${shooter != null}")
        if (TRACE) {
            ShotTrace.follow(p, -1, arriveAt)
            shooter?.let { ShotTrace.probe(it, -1, WeaponFamily.equipment(it.playerAppearance).weapon) }
        }
    }

    /**
     * Play the spell's cast-spot graphic at the shooter's hand from [from] for
     * the length given by [cueCycles]. Spells without a cast spot play nothing.
     */
    private fun cue(shooter: () -> PlayerEntity?, shooterIndex: Int, projectileGraphic: Int, from: Int,
                    height: Int) {
        if (!cues) return
        val scene = Resource.mapRegion?.scene ?: return
        val spell = SpellTable.byProjectile(projectileGraphic) ?: return
        // A negative cast spot means the spell has none.
        val castSpot = spell.castSpot.takeIf { it >= 0 } ?: return
        val entity = shooter() ?: return
        val plane = entity.plane
        val coords = entity.absolutePosition.coords
        val life = cueCycles(castSpot)
        val cue = Projectile(scene, castSpot, plane.toInt(), plane.toInt(), coords.x.toInt(),
            coords.z.toInt(), height, from, from + life, -1, 0, -(shooterIndex + 1),
            0, 0, false, -1)
        cue.holder = Projectile.Holder { p, cycle ->
            val reference = shooter()
            if (reference == null || cycle >= from + life) {
                false
            } else {
                placeCue(p, reference, height)
                true
            }
        }
        Client.PROJECTILES.addFirst(ProjectileSpawnRequest(cue))
        trace("cue player=$shooterIndex graphic=$castSpot from=$from cycles=$life")
    }

    /** Pin a cast-spot graphic at the muzzle, facing forward. */
    private fun placeCue(p: Projectile, entity: PlayerEntity, height: Int) {
        val bas = entity.playerAppearance?.basId ?: -1
        val appearance = WeaponFamily.equipment(entity.playerAppearance)
        val forward = entity.yaw.rotation.toDouble() * 2 * PI / TURN
        if (ShotMuzzles.anchor(entity, entity.motion.action.clip?.name,
                entity.motion.action.time, bas, appearance.weapon, anchor)) {
            p.place(anchor.x, anchor.y, anchor.z, -sin(forward), 0.0, -cos(forward))
        } else {
            placeAt(p, entity, null, null, 0.0, height, Double.NaN)
        }
    }

    /**
     * The cue's lifetime: the sum of its spot animation's sequence durations,
     * clamped to [MIN_CUE_CYCLES]..[MAX_CUE_CYCLES]; [DEFAULT_CUE_CYCLES] when
     * no timing is available.
     */
    private fun cueCycles(graphic: Int): Int {
        // Type lookups may throw or be unloaded, and either case falls back to the default of 30
        // cycles.
        val sequenceId = runCatching { TypeLists.SPOT_ANIM?.list(graphic)?.sequenceId }.getOrNull()
        if (sequenceId == null || sequenceId < 0) return DEFAULT_CUE_CYCLES
        val authored = runCatching { TypeLists.SEQ?.list(sequenceId)?.durations?.sum() }
            .getOrNull() ?: 0
        // For example, durations summing to 4 become 10 and 90 become 60. A sum of 0 gives 30.
        return authored.takeIf { it > 0 }?.coerceIn(MIN_CUE_CYCLES, MAX_CUE_CYCLES)
            ?: DEFAULT_CUE_CYCLES
    }

    /**
     * This returns the live list, not a copy.
     */
    internal fun held(): List<Shot> = shots

    fun clear() {
        shots.clear()
        flying.clear()
        pending = null
        ProjectileTrails.clear()
    }

    /** Drop every held shot, reporting each as not launched. */
    fun dropAll() {
        // The loop iterates over a copy because letGo removes from shots.
        for (shot in shots.toList()) {
            trace("dropped seq=${shot.seq}: the step was cut short")
            shot.projectile?.drop()
            letGo(shot, launched = false)
        }
        // Pending is cleared without dropping its projectile, unlike dropPending.
        pending = null
    }

    internal fun trace(event: String) {
        if (TRACE) System.err.println("[ShotTrace] c=${Client.cycles} $event")
    }

    private fun pos(p: Projectile): String {
        val c = p.absolutePosition.coords
        return "${c.x.roundToInt()},${c.y.roundToInt()},${c.z.roundToInt()}"
    }

    /** One shot from hold to flight. */
    class Shot(
        @JvmField var spec: Spec,
        @JvmField var yaw: Double,
        /** Release cycle, or -1 while a buffered press is nocked. */
        @JvmField var due: Int,
        @JvmField var seq: Int,
        @JvmField val pressCycle: Int
    ) {
        @JvmField var projectile: Projectile? = null
        @JvmField var heldCycle: Int = -1
        @JvmField var releaseCycle: Int = -1
        @JvmField var landCycle: Int = -1

        /** NPC index from the strike verdict; `< 0` when there is none. */
        @JvmField var verdictNpc: Int = -1
        @JvmField var whiff: Boolean = false

        /** The lock the shot was launched with (0 = no lock). */
        @JvmField var lockOn: Int = 0

        /** Launch coordinates (muzzle) and end point, for tracing. */
        @JvmField var startX: Double = 0.0
        @JvmField var startY: Double = 0.0
        @JvmField var startZ: Double = 0.0
        @JvmField var endX: Int = 0
        @JvmField var endY: Int = 0
        @JvmField var endZ: Int = 0

        /** Called once with whether the shot launched; null afterwards. */
        @JvmField var onRelease: ((Boolean) -> Unit)? = null

        /** True when the last placement came from the muzzle anchor rather than the fallback. */
        @JvmField var anchored: Boolean = false

        /** Set once the prediction ledger has booked this shot. */
        internal var reconciled: Boolean = false

        /** Consecutive cycles a nocked shot went un-adopted. */
        internal var unadopted: Int = 0
    }

    /** What to stage: the projectile graphic and the rules of its flight. */
    class Spec(
        @JvmField val graphic: Int,
        @JvmField val magic: Boolean,
        @JvmField val weapon: Int,
        @JvmField val rangeUnits: Double,
        @JvmField val assistUnits: Double,
        @JvmField val startHeight: Int,
        @JvmField val kind: ShotFlight.Kind,
        /** The spell element used for the trail (see [SpellTable]); null when none. */
        @JvmField val element: String? = null
    )

    /**
     * These are the cycles a spell stays charged at the hand before release.
     */
    const val CHARGE_CYCLES: Int = 8

    /** Hold cycles before release for thrown weapons. */
    const val THROWN_HOLD_CYCLES: Int = 2

    /** How long a shot may be held before it is dropped. */
    const val MAX_HOLD_CYCLES: Int = 100

    /** Most released shots kept for in-flight steering. */
    private const val MAX_FLYING = 16

    /**
     * The number of click-free cycles a nocked shot may wait for adoption.
     */
    const val ADOPT_CYCLES: Int = 3

    /** Share of the body height that shots aim at. */
    const val AIM_BODY_SHARE = 0.55

    /**
     * The aim height is clamped between these two values.
     */
    private const val MIN_AIM_HEIGHT = 60

    private const val MAX_AIM_HEIGHT = 900

    /** Extra distance a whiff passes beside the body. */
    private const val WHIFF_CLEARANCE = 72.0

    /** Cosine of the largest turn allowed when re-aiming a flying shot. */
    private const val REAIM_MAX_TURN_COS = 0.5 // 60 degrees

    private const val TILE_UNITS = 512

    /** Half a tile: the distance from a tile centre to its edge. */
    private const val HALF_TILE = 256.0

    /** Rotation units per full turn. */
    private const val TURN = 16384.0

    /**
     * The amount subtracted from a body's half-extent when computing the whiff radius. For
     * example, a size-1 NPC gives 256 - 40 + 72 = 288.
     */
    private const val BODY_INSET = 40.0

    /**
     * The fallback muzzle distance ahead of the body, per unit of entity size.
     */
    private const val FALLBACK_MUZZLE = 128.0

    /** Spot graphic played when a shot fizzles. */
    private const val SPLASH = 85

    private const val MIN_CUE_CYCLES = 10
    private const val MAX_CUE_CYCLES = 60
    private const val DEFAULT_CUE_CYCLES = 30
}
