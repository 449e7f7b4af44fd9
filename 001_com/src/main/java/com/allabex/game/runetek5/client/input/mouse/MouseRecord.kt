/*
 * Abstract queued mouse action, kept as a Node, exposing position, click type, time and meta, plus
 * pushToTop. The companion holds the active mouse manager as recorder and routes a record either
 * to MouseActionServer.MOVE_PACKET while the scene is rendering or to its pushToTop otherwise.
 */
package com.allabex.game.runetek5.client.input.mouse

import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

abstract class MouseRecord : Node<MouseRecord>() {
    abstract fun getX(): Int
    abstract fun getY(): Int
    abstract fun getClickType(): Int
    abstract fun getTime(): Long
    abstract fun getMeta(): Int
    abstract fun pushToTop()

    companion object {
        @JvmField
        var recorder: AbstractMouseManager? = null

        /** The same recorder, under the name the unnamed code reads it by. */
        @JvmStatic
        var mouseRecorder: AbstractMouseManager?
            get() = recorder
            set(value) {
                recorder = value
            }

        @JvmStatic
        fun record(record: MouseRecord) {
            if (GameState.isRenderingScene(Client.gameState)) {
                MouseActionServer.MOVE_PACKET.append(record)
            } else {
                record.pushToTop()
            }
        }

        @JvmStatic
        fun clicktypeRequiresRecord(clickType: Int): Boolean {
            // True only for the press types 0, 1 and 2 that MouseManager queues; releases, moves
            // and wheel actions give false.
            return clickType == 0 || clickType == 1 || clickType == 2
        }
    }
}
