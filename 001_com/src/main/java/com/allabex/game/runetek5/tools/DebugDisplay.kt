package com.allabex.game.runetek5.tools

import com.allabex.game.runetek5.client.Client
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** The client's debug displays, as the server switches them, and error text for reports. */
object DebugDisplay {
    /** The world map view's left edge in tiles, as last drawn. */
    @JvmField
    var worldMapViewLeftTileX: Int = 0

    /**
     * Applies the debug flags the server sent: bit 0 draws the debug overlays, bit 1 is the debug
     * mode, bits 2-3 choose the overlay colours.
     */
    @JvmStatic
    fun applyDebugOpcode(opcode: Int) {
        Client.DRAW_DEBUG = (opcode and 1) != 0
        Client.DEBUG_MODE = (opcode and 2) != 0
        // The modulo keeps the 0..3 value inside DEBUG_BG_COLOR when that table has fewer entries.
        Client.DEBUG_DISPLAY_COLOR_INDEX = ((opcode shr 2) and 3) % Client.DEBUG_BG_COLOR.size
    }

    /** The throwable's class, message and stack, one frame a line, as sent in an error report. */
    @JvmStatic
    fun getStringFromThrowable(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        // Flattens the report to one line. "a\r\n\tat b" becomes "a | at b", with frames separated
        // by '|'.
        return writer.toString().replace('\r', ' ').replace('\t', ' ').replace("\n", "|")
    }
}
