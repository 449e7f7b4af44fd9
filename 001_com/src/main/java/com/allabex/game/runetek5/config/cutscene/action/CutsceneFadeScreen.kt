/*
 * Cutscene action that starts a screen fade. It reads a duration in client cycles and a packed
 * ARGB colour. perform records the start and end cycles, saves the renderer's current fade colour
 * as the previous one, and unpacks the new colour into the renderer's shared fade fields.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer

class CutsceneFadeScreen(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val fadeDurationCycles = buffer.readUShort()
    @JvmField
    val fadeScreenColor = buffer.readInt()

    override fun perform() {
        InterfaceComponentRenderer.cycleCutsceneFadeStarted = Client.cycles
        // The end cycle is the start plus the duration; a duration of 0 makes both equal.
        InterfaceComponentRenderer.cutsceneFadeEndCycle = Client.cycles + fadeDurationCycles
        // The current colour is saved before it is overwritten below. Reversing the order would
        // copy the new colour into both sets of fields.
        InterfaceComponentRenderer.prevCutsceneFadeAlpha = InterfaceComponentRenderer.cutsceneFadeAlpha
        InterfaceComponentRenderer.prevCutsceneFadeRed = InterfaceComponentRenderer.cutsceneFadeRed
        InterfaceComponentRenderer.prevCutsceneFadeGreen = InterfaceComponentRenderer.cutsceneFadeGreen
        InterfaceComponentRenderer.prevCutsceneFadeBlue = InterfaceComponentRenderer.cutsceneFadeBlue
        // The unsigned shift keeps alpha in 0..255. For example, 0x80FF0000 gives alpha 128, red
        // 255, green 0 and blue 0.
        InterfaceComponentRenderer.cutsceneFadeAlpha = fadeScreenColor ushr 24
        InterfaceComponentRenderer.cutsceneFadeRed = fadeScreenColor ushr 16 and 0xFF
        InterfaceComponentRenderer.cutsceneFadeGreen = fadeScreenColor ushr 8 and 0xFF
        InterfaceComponentRenderer.cutsceneFadeBlue = fadeScreenColor and 0xFF
    }
}
