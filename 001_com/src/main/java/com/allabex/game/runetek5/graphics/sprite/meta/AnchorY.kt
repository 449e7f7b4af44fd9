/*
 * Gives the y at which an item of scaleHeight is drawn, measured against the taller of
 * GameShell.screenCanvasHeight and gameHeight. TOP pins it to 0, CENTER splits the spare height,
 * and BOTTOM puts all of it above.
 */
package com.allabex.game.runetek5.graphics.sprite.meta

import com.allabex.game.runetek5.client.GameShell
import kotlin.math.max

enum class AnchorY {
    TOP {
        override fun calculateDrawY(scaleHeight: Int, gameHeight: Int): Int {
            val maxHeight = max(GameShell.screenCanvasHeight, gameHeight)
            return 0
        }
    },
    CENTER {
        override fun calculateDrawY(scaleHeight: Int, gameHeight: Int): Int {
            val maxHeight = max(GameShell.screenCanvasHeight, gameHeight)
            return (maxHeight - scaleHeight) / 2
        }
    },
    BOTTOM {
        override fun calculateDrawY(scaleHeight: Int, gameHeight: Int): Int {
            val maxHeight = max(GameShell.screenCanvasHeight, gameHeight)
            // With a canvas of 600, a gameHeight of 503 and a scaleHeight of 100, this is 600 -
            // 100 = 500. An item taller than the area gives a negative y.
            return maxHeight - scaleHeight
        }
    };

    abstract fun calculateDrawY(scaleHeight: Int, gameHeight: Int) : Int
}
