/*
 * Stores one mouse event in five public fields that callers set directly, and returns them through
 * the MouseRecord accessors with no checks or conversion. getX and getMouseX both read mouseX, and
 * getY and getMouseY both read mouseY, so each pair always agrees.
 */
package com.allabex.game.runetek5.client.input.mouse

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qd")
public class SimpleMouseLog : MouseRecord() {
    /**
     * Returned unchanged by getMeta; this class gives it no meaning of its own.
     */
    @OriginalMember(owner = "client!qd", name = "v", descriptor = "I")
    @JvmField
    public var meta: Int = 0

    @OriginalMember(owner = "client!qd", name = "y", descriptor = "I")
    @JvmField
    public var mouseY: Int = 0

    /**
     * Kept as a Long and returned by getTime without narrowing.
     */
    @OriginalMember(owner = "client!qd", name = "z", descriptor = "J")
    @JvmField
    public var time: Long = 0L

    /**
     * Read by getClickType; it stays 0 until a caller sets it.
     */
    @OriginalMember(owner = "client!qd", name = "B", descriptor = "I")
    @JvmField
    public var clickType: Int = 0

    @OriginalMember(owner = "client!qd", name = "E", descriptor = "I")
    @JvmField
    public var mouseX: Int = 0

    @OriginalMember(owner = "client!qd", name = "b", descriptor = "(I)I")
    public override fun getClickType(): Int = this.clickType

    @OriginalMember(owner = "client!qd", name = "d", descriptor = "(I)I")
    public fun getMouseY(): Int = this.mouseY

    public override fun getY(): Int = this.mouseY

    @OriginalMember(owner = "client!qd", name = "a", descriptor = "(B)I")
    public fun getMouseX(): Int = this.mouseX

    public override fun getX(): Int = this.mouseX

    @OriginalMember(owner = "client!qd", name = "b", descriptor = "(B)J")
    public override fun getTime(): Long = this.time

    @OriginalMember(owner = "client!qd", name = "f", descriptor = "(I)I")
    public override fun getMeta(): Int = this.meta

    /** Done with: a log is not pooled, so it only leaves the queue it is in. */
    public override fun pushToTop() {
        unlink()
    }
}
