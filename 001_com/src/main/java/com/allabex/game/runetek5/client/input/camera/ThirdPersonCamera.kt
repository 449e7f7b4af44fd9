package com.allabex.game.runetek5.client.input.camera

import com.allabex.game.runetek5.scene.MapRegion
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Third-person camera: places the eye behind the focus at a zoomable distance and pulls it in
 * where the ground or an installed [ReachLimit] blocks the view. On unless
 * `-Ddarkan.thirdperson=false` is given.
 */
public object ThirdPersonCamera {
  private const val ANGLE_UNITS = 16_384

  /**
   * Limits how far the eye may retreat from the focus along the horizontal direction
   * [awayX],[awayY], given the [reach] the camera would otherwise use.
   */
  public fun interface ReachLimit {
    public fun limit(
      focusX: Double,
      focusY: Double,
      awayX: Double,
      awayY: Double,
      reach: Double,
      plane: Int,
    ): Double
  }

  @JvmField public var enabled: Boolean = System.getProperty("obnoria.thirdperson", "true").toBoolean()

  /**
   * Ease the eye back out after geometry has pulled it in, instead of snapping. Defaults to off when
   * the legacy look source was requested.
   */
  @JvmField
  public var reachEase: Boolean =
    System.getProperty("camera.reachease", (!LookSource.legacyRequested).toString()).toBoolean()

  /** The eye's distance from the focus as last placed by [place]. */
  @JvmStatic public var lastReach: Double = DEFAULT_DISTANCE
    private set

  /** The target size: zoom writes this immediately, [ease] moves [distance] towards it. */
  private var targetDistance = DEFAULT_DISTANCE
  private var distance = DEFAULT_DISTANCE

  /** How far the eased eye currently stands inside the free distance, and when that was updated. */
  private var pull = 0.0
  private var pullAtNanos = 0L

  @JvmField public var reachLimit: ReachLimit? = null

  @JvmStatic
  public fun currentDistance(): Double = distance

  private const val MIN_PITCH: Float = -2_700f
  private const val MAX_PITCH: Float = 3_900f

  private const val CLASSIC_MIN_PITCH: Float = 1_081f
  private const val CLASSIC_MAX_PITCH: Float = 2_980f

  private const val MIN_DISTANCE: Double = 300.0
  private const val MAX_DISTANCE: Double = 9_000.0
  private const val DEFAULT_DISTANCE: Double = 2_400.0

  private const val ZOOM_STEP = 1.15

  /** How quickly [distance] chases [targetDistance], per millisecond. */
  private const val ZOOM_RATE_PER_MS = 0.012

  /** Height of the focus above the ground when fully zoomed in and when zoomed out past the blend. */
  private const val NEAR_FOCUS_HEIGHT = 640.0
  private const val FAR_FOCUS_HEIGHT = 740.0
  private const val FOCUS_BLEND_DISTANCE = 3_200.0

  private const val GROUND_CLEARANCE = 80.0
  private const val CLOSEST_DISTANCE = 100.0
  private const val CLEARANCE_SEARCH_STEPS = 10
  private const val CLASSIC_FOLLOW_MS = 320L
  private const val TIGHT_FOLLOW_MS = 110L

  /** The blocked reach is marched outward in this many steps, then refined by bisection. */
  private const val REACH_MARCH_STEPS = 48
  private const val REACH_REFINE_STEPS = 4

  /** Time constant of the eye easing back out. */
  private const val REACH_EASE_MS = 120.0

  /** A frame gap longer than this snaps the pull to its target instead of easing. */
  private const val REACH_EASE_RESET_MS = 500.0

  private const val FRAMING_DISTANCE = 900.0
  private const val FRAMING_MAX_PITCH = 3_900.0
  private const val FRAMING_BLEND_PITCH = 600.0
  private const val FRAMING_MIN_EYE = 300.0

  /** Zoom one step per wheel notch. */
  @JvmStatic
  public fun zoom(notches: Int) {
    // Each notch multiplies the target by 1.15; negative notches divide. The result is kept within
    // 300..9000.
    targetDistance = (targetDistance * ZOOM_STEP.pow(notches)).coerceIn(MIN_DISTANCE, MAX_DISTANCE)
  }

  @JvmStatic
  public fun setDistance(units: Double) {
    targetDistance = units.coerceIn(MIN_DISTANCE, MAX_DISTANCE)
    // The current distance jumps straight to the target, which skips easing.
    distance = targetDistance
  }

  @JvmStatic
  public fun targetDistance(): Double = targetDistance

  @JvmStatic
  public fun toggle(): Boolean {
    enabled = !enabled
    // Re-clamping immediately keeps the pitch inside the range of the newly selected mode.
    Camera.camAngleX = clampPitch(Camera.camAngleX)
    return enabled
  }

  @JvmStatic
  public fun clampPitch(pitch: Float): Float =
    if (enabled) pitch.coerceIn(MIN_PITCH, MAX_PITCH) else pitch.coerceIn(CLASSIC_MIN_PITCH, CLASSIC_MAX_PITCH)

  @JvmStatic public fun followMillis(): Long = if (enabled) TIGHT_FOLLOW_MS else CLASSIC_FOLLOW_MS

  /** Chase [targetDistance] for a frame that took [elapsedMillis], without overshooting it. */
  @JvmStatic
  public fun ease(elapsedMillis: Long): Unit {
    // The gap shrinks by e^(-0.012·ms), so a 100 ms frame closes about 70% of it and never
    // overshoots.
    distance += (targetDistance - distance) * (1 - exp(-ZOOM_RATE_PER_MS * elapsedMillis))
  }

  /** Places the eye behind the focus from the current camera angles and writes it to [Camera]. */
  @JvmStatic
  public fun place(focusX: Int, focusY: Int, groundHeight: Int, plane: Int) {
    val sourceX = focusX.toDouble()
    val sourceY = focusY.toDouble()

    val pitch = Camera.camAngleX.toInt()
    // Yaw is wrapped into 0..16383 after adding the randomisation, so the sum can go past a full
    // turn and still land in range.
    val yaw = (Camera.camAngleY.toInt() + Camera.cameraRandomisationA) and 0x3FFF

    // The focus moves from the near height to the far height as the camera zooms out.
    val closeness = 1 - ((distance - MIN_DISTANCE) / (FOCUS_BLEND_DISTANCE - MIN_DISTANCE)).coerceIn(0.0, 1.0)
    // Smaller z is higher, so the focus is raised above the ground. At distance 300 closeness is 1
    // and the focus sits 640 above; at 3200 or more it sits 740 above.
    val focusZ = groundHeight - (FAR_FOCUS_HEIGHT + (NEAR_FOCUS_HEIGHT - FAR_FOCUS_HEIGHT) * closeness)

    // A full turn is 16384 angle units, so 4096 units (a quarter turn) becomes pi/2 radians.
    val pitchRadians = pitch * 2 * PI / ANGLE_UNITS
    val yawRadians = yaw * 2 * PI / ANGLE_UNITS

    // Unit vector from the focus towards the eye.
    val awayX = sin(yawRadians) * cos(pitchRadians)
    val awayY = -cos(yawRadians) * cos(pitchRadians)
    // Positive pitch makes awayZ negative, which raises the eye because z grows downwards.
    val awayZ = -sin(pitchRadians)

    val ground = GroundHeight { x, y -> MapRegion.tileheightForAbsolutePosition(x, y, plane) }

    var reach: Double
    val limit = reachLimit
    var limited = Double.POSITIVE_INFINITY
    if (reachEase) {
      var clear = clearReach(sourceX, sourceY, focusZ, awayX, awayY, awayZ, distance, ground)
      if (limit != null) {
        // The limit may only shorten the reach and never makes it negative. The floor that follows
        // keeps at least CLOSEST_DISTANCE unless the ground already allowed less.
        limited = limit.limit(sourceX, sourceY, awayX, awayY, clear, plane).coerceIn(0.0, clear)
        clear = limited.coerceAtLeast(min(CLOSEST_DISTANCE, clear))
      }
      // Easing applies after the limit, so a limit that shrinks also pulls the eye in at once.
      reach = easedReach(clear, sourceX, sourceY, focusZ, awayX, awayY, awayZ, ground)
    } else {
      reach = distance
      if (!clearOfGround(sourceX, sourceY, focusZ, awayX, awayY, awayZ, reach, ground)) {
        // Bisect between the closest allowed reach and the blocked one.
        var low = CLOSEST_DISTANCE
        var high = reach
        repeat(CLEARANCE_SEARCH_STEPS) {
          val middle = (low + high) / 2
          if (clearOfGround(sourceX, sourceY, focusZ, awayX, awayY, awayZ, middle, ground)) low = middle else high = middle
        }
        // After 10 halvings low is within (distance - 100) / 1024 of the true boundary, and it is
        // always a reach that was tested clear, or the 100 floor.
        reach = low
      }
      if (limit != null) {
        limited = limit.limit(sourceX, sourceY, awayX, awayY, reach, plane).coerceIn(0.0, reach)
        reach = limited.coerceAtLeast(min(CLOSEST_DISTANCE, reach))
      }
    }

    var eyeX = awayX
    var eyeY = awayY
    var eyeZ = awayZ
    var eyePitch = pitch
    if (limit != null) {
      // The framing gets the stricter of the ground and limit reaches, so it raises the pitch only
      // when something actually pulled the eye in.
      val framed = framedEye(pitchRadians, min(reach, limited), distance)
      // The eye is rebuilt only when framing changed something, so an unchanged result leaves the
      // exact angles alone.
      if (framed[0] != pitchRadians || framed[1] != reach) {
        eyeX = sin(yawRadians) * cos(framed[0])
        eyeY = -cos(yawRadians) * cos(framed[0])
        eyeZ = -sin(framed[0])
        eyePitch = (framed[0] * ANGLE_UNITS / (2 * PI)).roundToInt()
        reach = framed[1]
      }
    }
    lastReach = reach

    Camera.cameraPositionAbsoluteX = (sourceX + eyeX * reach).toInt()
    Camera.cameraPositionAbsoluteY = (sourceY + eyeY * reach).toInt()
    Camera.cameraPositionAbsoluteZ = (focusZ + eyeZ * reach).toInt()
    // The eye pitch is written to cameraYaw and the yaw to cameraRoll, and this assignment must be
    // kept as written.
    Camera.cameraYaw = eyePitch
    Camera.cameraRoll = yaw
    Camera.cameraPitch = 0
  }

  /**
   * When the eye has been pulled in closer than the framing distance, raises the pitch (by up to the
   * blend band) so the eye keeps its horizontal distance while getting further from the focus.
   * Returns the pitch in radians and the reach to use.
   */
  @JvmStatic
  public fun framedEye(pitch: Double, reach: Double, distance: Double): DoubleArray {
    val wanted = min(distance, FRAMING_DISTANCE)
    val maxPitch = FRAMING_MAX_PITCH * 2 * PI / ANGLE_UNITS
    // Framing never engages past 900, so at a zoom distance of 600 it targets 600.
    if (reach >= wanted) return doubleArrayOf(pitch, reach)
    // At zero or negative pitch, or at the cap, the angle is kept and only a floor reach is
    // applied.
    if (pitch >= maxPitch || pitch <= 0.0) return doubleArrayOf(pitch, max(reach, min(CLOSEST_DISTANCE, wanted)))

    val groundDistance = reach * cos(pitch)
    // The pitch is raised until the current horizontal distance alone puts the eye at wanted. For
    // example, ground 450 with wanted 900 gives acos(0.5) = 60°, capped at maxPitch.
    val raised = min(acos((groundDistance / wanted).coerceIn(0.0, 1.0)), maxPitch)
    // Below a pitch of 600 units the raise is scaled down linearly, so a flat camera tilts only
    // slightly.
    val blend = (pitch / (FRAMING_BLEND_PITCH * 2 * PI / ANGLE_UNITS)).coerceIn(0.0, 1.0)
    val framed = pitch + (raised - pitch) * blend
    val closest = min(CLOSEST_DISTANCE + (FRAMING_MIN_EYE - CLOSEST_DISTANCE) * blend, wanted)
    // Keeping groundDistance / cos(framed) preserves the horizontal offset of the eye.
    return doubleArrayOf(framed, max(groundDistance / cos(framed), closest))
  }

  /** Ground height at absolute world coordinates. */
  fun interface GroundHeight {
    fun at(x: Int, y: Int): Int
  }

  /**
   * Whether the eye, [reach] units from the focus along [awayX],[awayY],[awayZ], stays at least
   * [GROUND_CLEARANCE] above the ground beneath it (smaller z is higher).
   */
  @JvmStatic
  public fun clearOfGround(
    focusX: Double,
    focusY: Double,
    focusZ: Double,
    awayX: Double,
    awayY: Double,
    awayZ: Double,
    reach: Double,
    ground: GroundHeight,
  ): Boolean {
    val x = focusX + awayX * reach
    val y = focusY + awayY * reach
    val z = focusZ + awayZ * reach
    // Coordinates are truncated toward zero before the ground lookup.
    return z <= ground.at(x.toInt(), y.toInt()) - GROUND_CLEARANCE
  }

  /**
   * The greatest reach up to [full] at which the eye still clears the ground: marched outward from
   * [CLOSEST_DISTANCE] to the first blocked step, then refined by bisection.
   */
  @JvmStatic
  public fun clearReach(
    focusX: Double,
    focusY: Double,
    focusZ: Double,
    awayX: Double,
    awayY: Double,
    awayZ: Double,
    full: Double,
    ground: GroundHeight,
  ): Double {
    // When full is at or below 100 it is returned unchecked, even if it is blocked.
    if (full <= CLOSEST_DISTANCE || clearOfGround(focusX, focusY, focusZ, awayX, awayY, awayZ, full, ground)) return full
    val step = (full - CLOSEST_DISTANCE) / REACH_MARCH_STEPS
    var low = CLOSEST_DISTANCE
    // When even the closest reach is blocked, 100 is returned anyway rather than anything smaller.
    if (!clearOfGround(focusX, focusY, focusZ, awayX, awayY, awayZ, low, ground)) return CLOSEST_DISTANCE
    var high = full
    // If every marched step is clear, high stays at full, which was already found blocked.
    for (i in 1..REACH_MARCH_STEPS) {
      val r = CLOSEST_DISTANCE + step * i
      if (!clearOfGround(focusX, focusY, focusZ, awayX, awayY, awayZ, r, ground)) {
        high = r
        break
      }
      low = r
    }
    repeat(REACH_REFINE_STEPS) {
      val middle = (low + high) / 2
      if (clearOfGround(focusX, focusY, focusZ, awayX, awayY, awayZ, middle, ground)) low = middle else high = middle
    }
    // The result is the last reach found clear, so it never exceeds the true boundary.
    return low
  }

  /**
   * Moves the eye in immediately when [clear] shrinks and eases it back out when it grows, unless
   * the eased position would be below the ground.
   */
  private fun easedReach(
    clear: Double,
    focusX: Double,
    focusY: Double,
    focusZ: Double,
    awayX: Double,
    awayY: Double,
    awayZ: Double,
    ground: GroundHeight,
  ): Double {
    val now = System.nanoTime()
    // The first call measures from 0, which gives a huge gap, so easePull snaps to its target.
    val dtMs = (now - pullAtNanos) / 1e6
    pullAtNanos = now
    val targetPull = (distance - clear).coerceAtLeast(0.0)
    pull = easePull(pull, targetPull, dtMs)
    // The eased reach never goes past distance or below min(100, distance).
    var reach = (distance - pull).coerceIn(min(CLOSEST_DISTANCE, distance), distance)
    // If the eased position would sit underground, the easing is abandoned and the eye snaps to
    // clear.
    if (reach < clear && !clearOfGround(focusX, focusY, focusZ, awayX, awayY, awayZ, reach, ground)) {
      pull = targetPull
      reach = clear
    }
    return reach
  }

  /** Eases [current] down towards a smaller [target]; any other case jumps straight to [target]. */
  @JvmStatic
  public fun easePull(current: Double, target: Double, dtMs: Double): Double {
    // A backward clock, or a gap over 500 ms, snaps to the target. A growing pull is never eased.
    if (target >= current || dtMs < 0.0 || dtMs > REACH_EASE_RESET_MS) return target
    // The gap shrinks by e^(-dt/120) each call, so after 120 ms about 37% of it remains.
    return target + (current - target) * exp(-dtMs / REACH_EASE_MS)
  }
}
