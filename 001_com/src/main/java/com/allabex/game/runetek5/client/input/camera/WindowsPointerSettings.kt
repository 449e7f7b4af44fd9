package com.allabex.game.runetek5.client.input.camera

import kotlin.jvm.JvmStatic
import kotlin.ranges.coerceIn
import org.lwjgl.system.JNI
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.MemoryUtil.NULL
import org.lwjgl.system.windows.User32

/**
 * The Windows pointer speed and "enhance pointer precision" setting, read once through
 * SystemParametersInfoW.
 */
public object WindowsPointerSettings {
  private const val SPI_GETMOUSESPEED = 0x70
  private const val SPI_GETMOUSE = 0x0003

  public class Settings(
    /** 1..20, where 10 is the neutral 1:1 point. */
    public val speed: Int,
    /** "Enhance pointer precision" is on. */
    public val acceleration: Boolean,
  ) {
    /** The pointer speed as a multiplier, where speed 10 is 1. */
    public val multiplier: Double
      get() = speedMultiplier(speed)

    override fun toString(): String = "speed $speed/20, acceleration " + (if (acceleration) "on" else "off")
  }

  private var read = false
  private var cached: Settings? = null

  /** The settings, or null when not on Windows or the system did not answer. */
  @JvmStatic
  @Synchronized
  public fun get(): Settings? {
    // Only the first call queries the system. A failure or non-Windows result is cached as null
    // too.
    if (read) return cached
    read = true
    if (!LookSource.isWindows) return null
    cached =
      try {
        query()
      } catch (t: Throwable) {
        println("[LookInput] could not read the Windows pointer settings: $t")
        null
      }
    return cached
  }

  private fun query(): Settings? {
    val user32 = User32.getLibrary()
    val address = user32.getFunctionAddress("SystemParametersInfoW").takeIf { it != NULL } ?: return null

    val gammas = MemoryUtil.memCallocInt(3)
    try {
      val buffer = MemoryUtil.memAddress(gammas)
      // A zero return means the call failed, and the settings are then reported as null.
      if (JNI.callPI(SPI_GETMOUSESPEED, 0, buffer, 0, address) == 0) return null
      val speed = gammas[0]

      // SPI_GETMOUSE fills three ints: two thresholds and the acceleration flag.
      gammas.put(0, 0).put(1, 0).put(2, 0)
      if (JNI.callPI(SPI_GETMOUSE, 0, buffer, 0, address) == 0) return null
      // Speed is clamped to 1..20, so the multiplier table always gets a valid setting.
      return Settings(speed.coerceIn(1, 20), gammas[2] != 0)
    } finally {
      MemoryUtil.memFree(gammas)
    }
  }

  /** Multiplier Windows applies to pointer motion at the given speed setting. */
  @JvmStatic
  public fun speedMultiplier(speed: Int): Double =
    when {
      speed <= 1 -> 1.0 / 32.0
      speed == 2 -> 1.0 / 16.0
      // Speeds 3..10 rise by 1/8 per step, so 6 gives 0.5 and 10 gives 1.
      speed <= 10 -> (speed - 2) / 8.0
      else -> 1.0 + (minOf(speed, 20) - 10) * 0.25
    }
}
