/*
 * Rotates the unit x vector a quarter turn about +y with a quaternion and checks that it lands on
 * −z, within 1e-5 per component.
 */
package com.allabex.game.runetek5.math

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class Vector3Test {
    @Test
    fun quarterTurnAboutYMapsXOntoMinusZ() {
        val q = Quaternion()
        q.rotate(0f, 1f, 0f, (Math.PI / 2).toFloat())
        val v = Vector3(1f, 0f, 0f)
        v.transform(q)
        assertEquals(0f, v.x, 1e-5f)
        assertEquals(0f, v.y, 1e-5f)
        assertEquals(-1f, v.z, 1e-5f)
    }
}
