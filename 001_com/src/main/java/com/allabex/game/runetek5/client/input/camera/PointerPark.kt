/*
 * Holds the pointer at a spot and reports how far it moved since the last reading. The reference
 * point is the requested spot or, when that spot is not reachable, wherever the pointer actually
 * landed.
 */
package com.allabex.game.runetek5.client.input.camera

class PointerPark {
    var refX = 0
        private set
    var refY = 0
        private set
    var known = false
        private set

    fun forget() {
        known = false
    }

    private val pointerXY = IntArray(2)

    fun reset(io: PointerIO, x: Int, y: Int, reachable: Boolean) {
        io.moveNow(x, y)
        land(io, x, y, reachable)
        known = true
    }

    fun step(io: PointerIO, x: Int, y: Int, out: IntArray, reachable: Boolean): Boolean {
        out[0] = 0
        out[1] = 0
        if (!io.read(pointerXY)) return false
        // Until a reference is known, a reading only sets it and reports zero.
        if (known) {
            out[0] = pointerXY[0] - refX
            out[1] = pointerXY[1] - refY
        }
        refX = pointerXY[0]
        refY = pointerXY[1]
        known = true

        // Returns true only when the pointer had to be moved back.
        if (pointerXY[0] == x && pointerXY[1] == y) return false
        io.moveNow(x, y)
        land(io, x, y, reachable)
        return true
    }

    private fun land(io: PointerIO, x: Int, y: Int, reachable: Boolean) {
        if (!reachable && io.read(pointerXY)) {
            refX = pointerXY[0]
            refY = pointerXY[1]
        } else {
            refX = x
            refY = y
        }
    }
}
