/*
 * Moves the mouse pointer and sets cursor images on an AWT component. A Robot moves the pointer. A
 * custom cursor comes from X11 ARGB cursors when that helper exists and returns one; otherwise it
 * is an AWT toolkit cursor built from the same pixels. The companion holds shared cursor ids, and
 * currentCursor reads and writes Client.CURRENT_CURSOR.
 */
package com.allabex.game.runetek5.client.input.mouse

import java.awt.AWTException
import java.awt.Component
import java.awt.Cursor
import java.awt.Image
import java.awt.Point
import java.awt.Robot
import java.awt.image.BufferedImage

import kotlin.jvm.JvmField

/**
 * Construction throws AWTException if the platform refuses Robot its low-level input control.
 */
class CursorManager @Throws(AWTException::class) constructor() {
  @JvmField
  public val positionManager: Robot = Robot()

  private val argbCursors: X11ArgbCursors? = X11ArgbCursors.createOrNull()

  public fun moveToPosition(x: Int, y: Int) {
    positionManager.mouseMove(x, y)
  }

  public fun setCustomCursor(component: Component, cursorPixelsRgb: IntArray?, width: Int, height: Int,
      hotspotPoint: Point) {
    // A null pixel array gives a null cursor, so the component gets no custom cursor.
    val cursor: Cursor? = cursorPixelsRgb?.let {
      val argbCursors = argbCursors ?: return@let createAwtCursor(component, it, width, height, hotspotPoint)
      argbCursors.create(it, width, height, hotspotPoint) ?: createAwtCursor(component, it, width, height, hotspotPoint)
    }
    component.cursor = cursor
    argbCursors?.define(component, cursor)
  }

  private fun createAwtCursor(component: Component, argb: IntArray, width: Int, height: Int, hotspot: Point): Cursor {
    // Type 2 is BufferedImage.TYPE_INT_ARGB, so the pixels are read as ARGB rows that are width
    // pixels wide.
    val image: Image = BufferedImage(width, height, 2).also { it.setRGB(0, 0, width, height, argb, 0, width) }
    return component.toolkit.createCustomCursor(image, hotspot, null)
  }

  companion object {

    @JvmField
    public var instance: CursorManager? = null

    @JvmField
    public var activeCursorId: Int = 0

    @JvmField
    public var defaultCursorId: Int = 0

    @JvmField
    public var defaultAttackCursor: Int = 0

    /** The cursor on the canvas (-1: the system's; setting -1 makes the next [setCursor] apply). */
    @JvmStatic
    public var currentCursor: Int
      get() = com.allabex.game.runetek5.client.Client.CURRENT_CURSOR
      set(value) {
        com.allabex.game.runetek5.client.Client.CURRENT_CURSOR = value
      }

    /** Shows cursor [cursorId] on the canvas; it is [CursorTypeList.setCustomCursor]. */
    @JvmStatic
    public fun setCursor(cursorId: Int) {
      com.allabex.game.runetek5.config.cursor.CursorTypeList.setCustomCursor(cursorId)
    }
  }
}
