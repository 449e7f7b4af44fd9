/*
 * Holds a segment from (left, bottom) to (right, top) with radius size, and tests whether a point
 * lies within size of it.
 */
package com.allabex.game.runetek5.entity

import kotlin.jvm.JvmField

class BoundingBoxPolygon : EntityNode() {
	@JvmField var top = 0
	@JvmField var left = 0
	@JvmField var bottom = 0
	@JvmField var right = 0
	@JvmField var size = 0
	@JvmField var positionCalculated = false

	fun hovered(mouseX: Int, mouseY: Int): Boolean {
		if (!this.positionCalculated) {
			return false
		}
		val width = this.right - this.left
		val length = this.top - this.bottom
		val size2d = width * width + length * length
		// This is the point's projection onto the segment. At or below zero the start point is
		// nearest, and above size2d the end point is.
		var referenceSize2d = width * mouseX + length * mouseY - (width * this.left + length * this.bottom)
		if (referenceSize2d <= 0) {
			val offsetLeft = this.left - mouseX
			val offsetBottom = this.bottom - mouseY
			return offsetLeft * offsetLeft + offsetBottom * offsetBottom < this.size * this.size
		}
		if (referenceSize2d > size2d) {
			val relativeX = this.right - mouseX
			val relativeY = this.top - mouseY
			return relativeX * relativeX + relativeY * relativeY < this.size * this.size
		}
		// Scales the projection to a fraction of 1024. For segment (0,0)-(10,0) and point (5,2),
		// 50 becomes 512, the nearest point is (5,0), and 4 < size² decides.
		referenceSize2d = (referenceSize2d shl 10) / size2d
		val l = (width * referenceSize2d shr 10) + this.left - mouseX
		val t = (length * referenceSize2d shr 10) + this.bottom - mouseY
		return l * l + t * t < this.size * this.size
	}
}
