/*
 * Adds read-write properties left, top, w and h to java.awt.Rectangle. Each one reads or writes
 * the matching public field directly, so setting one changes only that field. For x, y, width and
 * height, Kotlin resolves the member field first.
 */
package awt

import java.awt.Rectangle

var Rectangle.left: Int
	get() = this.x
	set(value) {
		this.x = value
	}

var Rectangle.top: Int
	get() = this.y
	set(value) {
		this.y = value
	}

var Rectangle.w: Int
	get() = this.width
	set(value) {
		this.width = value
	}

var Rectangle.h: Int
	get() = this.height
	set(value) {
		this.height = value
	}
var Rectangle.x: Int
	get() = this.x
	set(value) {
		this.x = value
	}
var Rectangle.y: Int
	get() = this.y
	set(value) {
		this.y = value
	}
var Rectangle.width: Int
	get() = this.width
	set(value) {
		this.width = value
	}
var Rectangle.height: Int
	get() = this.height
	set(value) {
		this.height = value
	}
