/*
 * Gives the x at which an item of itemWidth is drawn, measured against the wider of
 * GameShell.screenCanvasWidth and gameWidth. LEFT pins it to 0, CENTER splits the spare width, and
 * RIGHT puts all of it on the left.
 */
package com.allabex.game.runetek5.graphics.sprite.meta

import com.allabex.game.runetek5.client.GameShell
import kotlin.math.max

enum class AnchorX {
    LEFT {
        override fun calculateDrawX(itemWidth: Int, gameWidth: Int): Int {
            val maxWidth = max(GameShell.screenCanvasWidth, gameWidth)
            return 0
        }
    },
    CENTER {
        override fun calculateDrawX(itemWidth: Int, gameWidth: Int): Int {
            val maxWidth = max(GameShell.screenCanvasWidth, gameWidth)
            // Integer division truncates: with a canvas of 800, a gameWidth of 765 and an
            // itemWidth of 200, this is (800 - 200) / 2 = 300. An item wider than the area gives a
            // negative x.
            return (maxWidth - itemWidth) / 2
        }
    },
    RIGHT {
        override fun calculateDrawX(itemWidth: Int, gameWidth: Int): Int {
            val maxWidth = max(GameShell.screenCanvasWidth, gameWidth)
            return maxWidth - itemWidth
        }
    };

    abstract fun calculateDrawX(itemWidth: Int, gameWidth: Int) : Int
}
