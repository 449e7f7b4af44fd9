package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.math.Matrix43
import kotlin.io.readBytes
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Where a ranged shot leaves a weapon, at any frame of a measured ranged clip.
 *
 * <p>The table in [RESOURCE] holds, per clip and BAS, a grip transform for every sampled frame,
 * and per weapon an item-local rest point (and optional nock and probe points). [local] poses
 * those points through the grip into the weapon-local frame, [anchor] optionally fits a player's
 * shot to the drawn model ([fit], [solve], [apply]) and [toScene] carries the result into scene
 * space.
 */
object ShotMuzzles {

    /** The resource the table is parsed from. */
    const val RESOURCE = "/motion/combat/muzzles.json"

    /** Weapon kinds a track or item is tagged with; [BOW] and [LONGBOW] share items, as do [STAFF]
     *  and [WAND]. */
    enum class Kind { BOW, LONGBOW, CROSSBOW, THROWN, STAFF, WAND }

    /** One measured clip. Grips hold, per BAS, 12 floats per sampled frame: a row-major 3x3 matrix
     *  followed by a translation (`out = A*p + t`). Hands hold, per hand label, a point per frame. */
    class Track(
        @JvmField val name: String,
        @JvmField val kind: Kind,
        /** The release time read from the table. */
        @JvmField val release: Double,
        @JvmField val seconds: Double,
        @JvmField val defaultBas: Int,
        @JvmField val grips: Map<Int, FloatArray>,
        /** Indexed by hand label; read when an item lacks a [Item.nock] point. */
        @JvmField val hands: Map<Int, FloatArray>,
    ) {
        /** Sampled frames, counted off the default BAS's grip list. */
        val samples: Int get() = grips[defaultBas]?.size?.div(GRIP_VALUES) ?: 0
    }

    /** One weapon's points in its item-local frame: [rest] is where the shot leaves. */
    class Item(
        @JvmField val kind: Kind,
        @JvmField val rest: FloatArray,
        /** An optional second point; the shot direction runs from it to [rest]. */
        @JvmField val nock: FloatArray?,
        /** An optional point posed by [probePoint]. */
        @JvmField val probe: FloatArray? = null,
    )

    /** The whole table, parsed off [RESOURCE]. [items] is keyed by the item id of the worn weapon,
     *  [fallback] by kind. */
    class Table(
        @JvmField val fps: Double,
        @JvmField val tracks: Map<String, Track>,
        @JvmField val items: Map<Int, Item>,
        @JvmField val fallback: Map<Kind, Item>,
        @JvmField val lead: Map<Kind, Double>,
        @JvmField val nockHand: Map<Kind, Int>,
    )

    /** A shot anchor and its direction in the weapon-local frame. */
    class Local {
        @JvmField var x = 0.0
        @JvmField var y = 0.0
        @JvmField var z = 0.0
        @JvmField var dirX = 0.0
        @JvmField var dirY = 0.0
        @JvmField var dirZ = -1.0
        /** The pre-lead anchor: the item's rest point, posed. */
        @JvmField var restX = 0.0
        @JvmField var restY = 0.0
        @JvmField var restZ = 0.0
        @JvmField var kind = Kind.BOW
    }

    /** A shot anchor and its direction in scene space. */
    class Anchor {
        @JvmField var x = 0.0
        @JvmField var y = 0.0
        @JvmField var z = 0.0
        @JvmField var dirX = 0.0
        @JvmField var dirY = 0.0
        @JvmField var dirZ = -1.0
        @JvmField var kind = Kind.BOW
    }

    /** A yaw about +Y plus a translation that moves the table's point onto the drawn model's. */
    class Fit {
        @JvmField var active = false
        @JvmField var cos = 1.0
        @JvmField var sin = 0.0
        @JvmField var dx = 0.0
        @JvmField var dy = 0.0
        @JvmField var dz = 0.0
        /** The distance between the two points that [solve] judged. */
        @JvmField var tableErr = Double.NaN

        fun clear() {
            active = false
            cos = 1.0
            sin = 0.0
            dx = 0.0
            dy = 0.0
            dz = 0.0
            tableErr = Double.NaN
        }
    }

    /** The fit the last [anchor] call made (or cleared). */
    @JvmField
    val lastFit = Fit()

    /** Whether [anchor] fits player shots to the drawn model; the `obnoria.shotfit` system property
     *  set to false turns it off. */
    @JvmField
    var fitDrawn = System.getProperty("obnoria.shotfit", "true") != "false"

    /**
     * Volatile so a table written under the lock is seen by readers on other threads.
     */
    @Volatile
    private var table: Table? = null
    private var failed = false

    /** The table, parsed from [RESOURCE] the first time it is asked for; null when the resource is
     *  missing or unparsable, and from then on until [install] resets it. */
    @JvmStatic
    @Synchronized
    fun warm(): Table? {
        // Checked before the failed flag, so a table put in by install is returned even after an
        // earlier load failure.
        table?.let { return it }
        if (failed) return null

        return try {
            val text = ShotMuzzles::class.java.getResourceAsStream(RESOURCE)?.use {
                String(it.readBytes(), Charsets.UTF_8)
            } ?: error("no $RESOURCE in the client")

            val parsed = parse(text)
            table = parsed

            System.err.println("[Combat] muzzle tracks: ${parsed.tracks.size} clips, ${parsed.items.size} weapons")

            parsed
        } catch (exception: Exception) {
            // A failure is remembered, so the resource is not read and parsed again on every call
            // until install clears it.
            failed = true

            System.err.println("[Combat] could not load the muzzle tracks: $exception")

            null
        }
    }

    /** The measured track for a ranged clip, or null. */
    @JvmStatic
    fun track(clip: String?): Track? {
        if (clip == null) return null

        val t = warm() ?: return null

        return t.tracks[clip]
    }

    /**
     * The shot anchor in the weapon-local frame for a clip, time, BAS and worn weapon into `out`,
     * or false when the table has no track, grips, item or frames for them.
     */
    @JvmStatic
    fun local(clip: String?, time: Double, bas: Int, weapon: Int, out: Local): Boolean {
        val t = warm() ?: return false
        if (clip == null) return false

        val track = t.tracks[clip] ?: return false

        val grips = track.grips[bas] ?: track.grips[track.defaultBas] ?: return false
        val hands = track.hands

        val item = itemFor(t, track, weapon) ?: return false

        val count = grips.size / GRIP_VALUES
        if (count == 0) return false

        // The frame position, clamped to the sampled frames.
        val position = (time.coerceAtLeast(0.0) * t.fps).coerceAtMost((count - 1).toDouble())

        // Position splits into a frame index and a blend weight; at 30 fps a time of 0.1 s gives
        // position 3.0, so i0 = 3, i1 = 4 and alpha = 0. Past the last sample both indices land on
        // count - 1, so the pose holds on the final frame.
        val i0 = floor(position).toInt().coerceIn(0, count - 1)
        val i1 = (i0 + 1).coerceAtMost(count - 1)
        val alpha = position - i0

        val rest = item.rest
        // The rest point is posed first because the nock branch and the direction below both read
        // restX, restY and restZ.
        transform(grips, i0, i1, alpha, rest[0].toDouble(), rest[1].toDouble(), rest[2].toDouble(), out, rest = true)

        val hand = t.nockHand[track.kind] ?: 0
        val nock = item.nock

        if (nock != null) {
            // The item's nock point, posed through the same grip.
            transform(grips, i0, i1, alpha, nock[0].toDouble(), nock[1].toDouble(), nock[2].toDouble(), out, rest = false)
        } else {
            // Without an item nock, the direction fields briefly hold the hand's posed point,
            // which is then used as the nock. A missing hand track fails the whole call even
            // though the rest fields were already written.
            val sparse = hands[hand] ?: return false
            out.dirX = lerp(sparse, i0, i1, alpha, 0)
            out.dirY = lerp(sparse, i0, i1, alpha, 1)
            out.dirZ = lerp(sparse, i0, i1, alpha, 2)
        }

        // The direction runs from the nock point to the rest point.
        var dx = out.restX - out.dirX
        var dy = out.restY - out.dirY
        var dz = out.restZ - out.dirZ
        val length = sqrt(dx * dx + dy * dy + dz * dz)
        // A nock point closer than 1e-3 to the rest point gives no usable direction, so it falls
        // back to straight down -Z, the same default Local starts with.
        if (length < 1e-3) {
            dx = 0.0
            dy = 0.0
            dz = -1.0
        } else {
            dx /= length
            dy /= length
            dz /= length
        }

        out.dirX = dx
        out.dirY = dy
        out.dirZ = dz

        val lead = t.lead[track.kind] ?: 0.0

        // The anchor is pushed forward along the shot direction by the kind's lead, starting from
        // the posed rest point. The rest fields keep the pre-lead point.
        out.x = out.restX + dx * lead
        out.y = out.restY + dy * lead
        out.z = out.restZ + dz * lead
        out.kind = track.kind

        return true
    }

    /**
     * The item's probe point for a clip at a time, posed through the grip into `out`'s rest
     * fields in the weapon-local frame, or false when there is none.
     */
    @JvmStatic
    fun probePoint(clip: String?, time: Double, bas: Int, weapon: Int, out: Local): Boolean {
        val t = warm() ?: return false
        if (clip == null) return false

        val track = t.tracks[clip] ?: return false
        val grips = track.grips[bas] ?: track.grips[track.defaultBas] ?: return false

        val item = itemFor(t, track, weapon) ?: return false
        val point = item.probe ?: return false

        val count = grips.size / GRIP_VALUES
        if (count == 0) return false

        val position = (time.coerceAtLeast(0.0) * t.fps).coerceAtMost((count - 1).toDouble())

        val i0 = floor(position).toInt().coerceIn(0, count - 1)
        val i1 = (i0 + 1).coerceAtMost(count - 1)

        transform(grips, i0, i1, position - i0, point[0].toDouble(), point[1].toDouble(), point[2].toDouble(), out, rest = true)
        out.kind = track.kind

        return true
    }

    /**
     * Fits the table's probe point to the matching point on the player's drawn model into [out],
     * or false (with [out] cleared) when the drawn pose is not this clip, there is no probe or
     * drawn point, or [solve] rejects the pair.
     */
    @JvmStatic
    fun fit(entity: PlayerEntity, clip: String?, bas: Int, weapon: Int, out: Fit): Boolean {
        out.clear()

        val model = entity.drawnPoseModel as? ModelGL ?: return false
        val time = entity.drawnPoseTime
        // The fit is attempted only when the drawn model was posed from this same clip; otherwise
        // its vertices belong to another animation and would mislead the solve.
        if (clip == null || time.isNaN() || entity.drawnPoseClip != clip) return false

        // probe and drawn are shared scratch, so fit is not reentrant.
        if (!probePoint(clip, time, bas, weapon, probe)) return false
        if (!drawnPoint(model, probe.kind, drawn)) return false

        return solve(probe.restX, probe.restY, probe.restZ, drawn[0], drawn[1], drawn[2], out)
    }

    /**
     * Solves a yaw about +Y plus a translation carrying the table point ([tx] [ty] [tz]) onto the
     * drawn point ([px] [py] [pz]) into [out]. Returns false when the two points are closer than
     * [FIT_MIN] or farther apart than [FIT_MAX].
     */
    @JvmStatic
    fun solve(tx: Double, ty: Double, tz: Double, px: Double, py: Double, pz: Double, out: Fit): Boolean {
        out.clear()

        val deviation = sqrt((px - tx) * (px - tx) + (py - ty) * (py - ty) + (pz - tz) * (pz - tz))
        out.tableErr = deviation
        // tableErr is set before the range check, so a rejected pair still reports how far apart
        // the points were.
        if (deviation < FIT_MIN || deviation > FIT_MAX) return false

        val tableRange = hypot(tx, tz)
        val drawnRange = hypot(px, pz)

        // Rotation is kept only when both plan distances exceed FIT_TURN_RADIUS and differ by less
        // than a quarter of the larger one. For example, 100 and 120 differ by 20, which is under
        // 30, so the turn is used; 100 and 140 differ by 40, over 35, so only the translation
        // applies.
        if (tableRange > FIT_TURN_RADIUS && drawnRange > FIT_TURN_RADIUS
            && abs(drawnRange - tableRange) < FIT_RADIUS_SHARE * max(tableRange, drawnRange)) {
            // Turn by the plan-angle difference, only when both points lie far enough from the axis
            // and at a similar distance from it for the angle to be meaningful.
            val turn = atan2(px, pz) - atan2(tx, tz)

            out.cos = cos(turn)
            out.sin = sin(turn)
        }

        // The translation is taken after the rotation, so the rotated table point lands exactly on
        // the drawn point. With no turn (cos 1, sin 0) it reduces to the plain difference of the
        // two points.
        out.dx = px - (tx * out.cos + tz * out.sin)
        out.dy = py - ty
        out.dz = pz - (tz * out.cos - tx * out.sin)
        out.active = true

        return true
    }

    /** Moves a weapon-local shot anchor and its direction by an active [fit]. */
    @JvmStatic
    fun apply(fit: Fit, p: Local) {
        if (!fit.active) return
        // Uses the same yaw-then-translate as solve, so a point equal to the fitted table point
        // maps onto the drawn point. Y only shifts, because the rotation is about +Y.
        val x = p.x * fit.cos + p.z * fit.sin + fit.dx
        val z = p.z * fit.cos - p.x * fit.sin + fit.dz
        p.x = x
        p.y += fit.dy
        p.z = z

        // The direction is rotated but not translated, since it is a vector and not a point.
        val dirX = p.dirX * fit.cos + p.dirZ * fit.sin
        val dirZ = p.dirZ * fit.cos - p.dirX * fit.sin
        p.dirX = dirX
        p.dirZ = dirZ
    }

    /**
     * The centroid of a vertex group of the drawn model into [out]: the [BOW_TIPS] group for bows
     * when it is not empty, otherwise the [ITEM_LABEL] group. False when the model lacks vertex
     * data or the group is missing or empty.
     */
    @JvmStatic
    fun drawnPoint(model: ModelGL, kind: Kind, out: DoubleArray): Boolean {
        val groups = model.vertexGroups ?: return false
        val vx = model.verticesX ?: return false
        val vy = model.verticesY ?: return false
        val vz = model.verticesZ ?: return false

        // For bows, the tip group is preferred when it has vertices; an empty tip group falls
        // through to ITEM_LABEL instead of failing.
        val posed = if (kind == Kind.BOW || kind == Kind.LONGBOW) groups.getOrNull(BOW_TIPS)?.takeIf { it.isNotEmpty() } else null
        val group = posed ?: groups.getOrNull(ITEM_LABEL)

        if (group == null || group.isEmpty()) return false

        var x = 0.0
        var y = 0.0
        var z = 0.0
        for (v in group) {
            x += vx[v]
            y += vy[v]
            z += vz[v]
        }

        // group is non-empty here, so the division is never by zero.
        out[0] = x / group.size
        out[1] = y / group.size
        out[2] = z / group.size
        return true
    }

    /** Scratch for [fit], so it allocates nothing per call. */
    private val probe = Local()

    private val drawn = DoubleArray(3)

    /** The worn weapon's item if it suits the track's kind, else the kind's fallback. */
    private fun itemFor(t: Table, track: Track, weapon: Int): Item? {
        val item = t.items[weapon]

        // A worn item of the wrong kind is treated as absent, so the kind's fallback is used
        // instead.
        val matching = if (item == null) null else if (item.kind == track.kind || compatible(item.kind, track.kind)) item else null

        return matching ?: t.fallback[track.kind]
    }

    /** The model vertex group [drawnPoint] averages when no bow tips are used. */
    const val ITEM_LABEL = 50

    /** The model vertex group of a bow's tips. */
    const val BOW_TIPS = 200

    /** The shot anchor in scene space for [entity] into [out], or false -- leaving it alone -- when
     *  [local] has none. Player shots are fitted to the drawn model first when [fitDrawn] is set.
     */
    @JvmStatic
    fun anchor(entity: PathingEntity, clip: String?, time: Double, bas: Int, weapon: Int, out: Anchor): Boolean {
        // local and matrix are shared scratch, so anchor is not reentrant and must not be called
        // from more than one thread at a time.
        if (!local(clip, time, bas, weapon, local)) return false

        // lastFit is cleared on every successful local call, so a non-player entity, or one with
        // fitting turned off, reads an inactive fit.
        lastFit.clear()
        if (fitDrawn && entity is PlayerEntity && fit(entity, clip, bas, weapon, lastFit)) {
            apply(lastFit, local)
        }

        matrix.fromCoordinateSpace(entity.absolutePosition)
        toScene(matrix, local, out)

        return true
    }

    /**
     * Carries a weapon-local anchor and direction through [m] into scene space, lifting the point
     * by [MODEL_LIFT].
     */
    @JvmStatic
    fun toScene(m: Matrix43, from: Local, out: Anchor) {
        out.x = from.x * m.xA + from.y * m.xB + from.z * m.xC + m.xD
        out.y = from.x * m.yA + from.y * m.yB + from.z * m.yC + m.yD + MODEL_LIFT
        out.z = from.x * m.zA + from.y * m.zB + from.z * m.zC + m.zD
        // Directions take only the 3x3 part of the matrix and no MODEL_LIFT, because a lift would
        // bend a direction vector.
        out.dirX = from.dirX * m.xA + from.dirY * m.xB + from.dirZ * m.xC
        out.dirY = from.dirX * m.yA + from.dirY * m.yB + from.dirZ * m.yC
        out.dirZ = from.dirX * m.zA + from.dirY * m.zB + from.dirZ * m.zC
        out.kind = from.kind
    }

    private val matrix = Matrix43()

    private val local = Local()

    /** Added to the scene Y of every point [toScene] carries. */
    const val MODEL_LIFT = -5.0f

    /** Floats per grip sample: a 3x3 matrix and a translation. */
    private const val GRIP_VALUES = 12

    private const val FIT_MIN = 2.0
    private const val FIT_MAX = 640.0
    private const val FIT_TURN_RADIUS = 96.0
    private const val FIT_RADIUS_SHARE = 0.25

    private fun compatible(a: Kind, b: Kind): Boolean = when {
        a == Kind.BOW || a == Kind.LONGBOW -> b == Kind.BOW || b == Kind.LONGBOW
        a == Kind.STAFF || a == Kind.WAND -> b == Kind.STAFF || b == Kind.WAND
        else -> false
    }

    private fun lerp(v: FloatArray, i0: Int, i1: Int, alpha: Double, k: Int): Double =
        v[i0 * 3 + k] * (1 - alpha) + v[i1 * 3 + k] * alpha

    private fun grip(v: FloatArray, i0: Int, i1: Int, alpha: Double, k: Int): Double =
        v[i0 * GRIP_VALUES + k] * (1 - alpha) + v[i1 * GRIP_VALUES + k] * alpha

    /** Apply the grip affine (posed `out = A*p_local + t`) to a weapon-local point/direction. */
    private fun transform(g: FloatArray, i0: Int, i1: Int, alpha: Double, px: Double, py: Double, pz: Double, out: Local, rest: Boolean) {
        val x = (grip(g, i0, i1, alpha, 0) * px + grip(g, i0, i1, alpha, 1) * py + grip(g, i0, i1, alpha, 2) * pz) + grip(g, i0, i1, alpha, 9)
        val y = (grip(g, i0, i1, alpha, 3) * px + grip(g, i0, i1, alpha, 4) * py + grip(g, i0, i1, alpha, 5) * pz) + grip(g, i0, i1, alpha, 10)
        val z = (grip(g, i0, i1, alpha, 6) * px + grip(g, i0, i1, alpha, 7) * py + grip(g, i0, i1, alpha, 8) * pz) + grip(g, i0, i1, alpha, 11)

        if (rest) {
            out.restX = x
            out.restY = y
            out.restZ = z
        } else {
            out.dirX = x
            out.dirY = y
            out.dirZ = z
        }
    }

    /** Parses the JSON table. */
    @JvmStatic
    fun parse(text: String): Table {
        val root = Json.parseToJsonElement(text) as JsonObject

        val fps = (root["fps"] as JsonPrimitive).doubleOrNull ?: 30.0
        val lead = (root["lead"] as JsonObject).mapNotNull { (kind, value) ->
            kind(kind)?.let { it to ((value as JsonPrimitive).doubleOrNull ?: 0.0) }
        }.toMap()
        val nockHands = (root["nock"] as JsonObject).mapNotNull { (kind, value) ->
            kind(kind)?.let { it to ((value as JsonPrimitive).content.removePrefix("hand").toIntOrNull() ?: 0) }
        }.toMap()

        val tracks = HashMap<String, Track>()

        for ((name, value) in root["clips"] as JsonObject) {
            val clip = value as JsonObject
            // Clips with an unknown kind are skipped and do not fail the parse.
            val kind = kind((clip["kind"] as JsonPrimitive).content) ?: continue

            val grips = HashMap<Int, FloatArray>()
            for ((bas, entry) in clip["bas"] as JsonObject) {
                // Each grip row must hold at least 12 values; extra ones are ignored, and a
                // shorter row throws.
                grips[bas.toInt()] = floats((entry as JsonObject)["grip"] as JsonArray, GRIP_VALUES)
            }

            val hands = HashMap<Int, FloatArray>()
            // Optional per clip.
            (clip["hands"] as? JsonObject)?.forEach { (label, rows) ->
                hands[label.toInt()] = floats(rows as JsonArray, 3)
            }

            val release = (clip["release"] as JsonPrimitive).doubleOrNull ?: 0.0
            // A missing or non-numeric default BAS throws here, which fails the whole table and
            // sets the failed flag in warm.
            tracks[name] = Track(name, kind, release, (clip["seconds"] as JsonPrimitive).doubleOrNull ?: 0.0, (clip["default"] as JsonPrimitive).content.toInt(), grips, hands)
        }

        val items = HashMap<Int, Item>()
        for ((id, value) in root["items"] as JsonObject) {
            item(value as JsonObject)?.let { items[id.toInt()] = it }
        }

        val fallback = HashMap<Kind, Item>()
        // Optional.
        (root["fallback"] as? JsonObject)?.forEach { (kind, value) ->
            kind(kind)?.let { k ->
                val entry = value as JsonObject
                // A fallback entry without a valid three-number rest point is dropped, just as
                // items are.
                point(entry["rest"])?.let { fallback[k] = Item(k, it, point(entry["nock"]), point(entry["probe"])) }
            }
        }

        return Table(fps, tracks, items, fallback, lead, nockHands)
    }

    private fun item(o: JsonObject): Item? {
        val kind = kind((o["kind"] as? JsonPrimitive)?.content ?: return null) ?: return null
        val rest = point(o["rest"]) ?: return null

        return Item(kind, rest, point(o["nock"]), point(o["probe"]))
    }

    /** A three-number JSON array as floats, or null for anything but a three-element array. */
    private fun point(element: JsonElement?): FloatArray? {
        val array = element as? JsonArray ?: return null
        if (array.size != 3) return null
        // Non-numeric coordinates become 0 while the point is still accepted.
        return FloatArray(3) { ((array[it] as JsonPrimitive).doubleOrNull ?: 0.0).toFloat() }
    }

    private fun floats(rows: JsonArray, width: Int): FloatArray {
        val out = FloatArray(rows.size * width)
        rows.forEachIndexed { r, row ->
            val values = row as JsonArray
            for (k in 0 until width) {
                val v = values[k] as JsonPrimitive
                // Non-numeric entries are read as 0 rather than rejected.
                out[r * width + k] = (v.doubleOrNull ?: v.intOrNull?.toDouble() ?: 0.0).toFloat()
            }
        }
        return out
    }

    private fun kind(name: String): Kind? = when (name) {
        "bow" -> Kind.BOW
        "longbow" -> Kind.LONGBOW
        "crossbow" -> Kind.CROSSBOW
        "thrown" -> Kind.THROWN
        "staff" -> Kind.STAFF
        "wand" -> Kind.WAND
        else -> null
    }

    /** Replaces the resident table and clears the failed flag. */
    internal fun install(t: Table?) {
        table = t
        failed = false
    }
}
