/*
 * A PointLight whose setPosition and setIntensity write straight to the inherited fields, with no
 * other work.
 */
package com.allabex.game.runetek5.cache.node

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A mirror of `bg.java`
 */
@OriginalClass("client!bg")
class GlPointLight(
	@OriginalArg(0) x: Int,
    @OriginalArg(1) y: Int,
    @OriginalArg(2) z: Int,
    @OriginalArg(3) radius: Int,
    @OriginalArg(4) colour: Int,
    @OriginalArg(5) intensity: Float,
) : PointLight(x, y, z, radius, colour, intensity) {

    /**
     * Arguments arrive as x, z, y: the second argument is stored in z and the third in y.
     */
    @OriginalMember(owner = "client!bg", name = "a", descriptor = "(IBII)V")
    override fun setPosition(@OriginalArg(0) x: Int, @OriginalArg(2) z: Int, @OriginalArg(3) y: Int) {
        this.z = z
        this.y = y
        this.x = x
    }

    @OriginalMember(owner = "client!bg", name = "a", descriptor = "(IF)V")
    override fun setIntensity(@OriginalArg(1) intensity: Float) {
        this.intensity = intensity
    }
}
