package com.allabex.game.runetek5.graphics.modern.debug

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.tile.Tile
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import kotlin.math.hypot
import kotlin.math.roundToInt

object MotionTest {
    /**
     * The last pointer position is kept between steps.
     */
    private var pointerX = 0
    private var pointerY = 0

    // Distance on the x/z plane from the local player to an NPC's position;
    // Double.MAX_VALUE when the local player's position is unknown.
    private fun drawnDistance(npc: NpcEntity): Double {
        // With no local position every NPC ties at this value, so minByOrNull keeps the first
        // candidate in list order.
        val me = PlayerUpdate.MY_PLAYER?.absolutePosition?.coords ?: return Double.MAX_VALUE
        val t = npc.absolutePosition.coords
        return hypot((t.x - me.x).toDouble(), (t.z - me.z).toDouble())
    }

    // Picks <action> on an NPC named <name> through a mini-menu entry.
    // Of all matching NPCs, the nearest one drawn in the last frame is used;
    // if none was drawn, the nearest one overall. Returns null when no NPC
    // named <name> offers <action>.
    private fun menuClick(name: String, action: String?): String? {
        val candidates = Bot.NPCs
            .filter { it.definitions?.name.equals(name, ignoreCase = true) }
            .filter { it.definitions?.actions?.any { a -> a.equals(action, ignoreCase = true) } == true }
        // This is null only when no candidate exists. The in-view pick below falls back to it.
        val nearest = candidates.minByOrNull { drawnDistance(it) } ?: return null
        val npc = candidates
            .filter { (Client.timesSceneRendered - it.drawCycle) <= 1 }
            .minByOrNull { drawnDistance(it) } ?: nearest
        if (npc !== nearest) {
            System.err.println("[MotionTest] MENU-PICK npc ${npc.playerIndex} in view (nearest npc ${nearest.playerIndex} off screen)")
        }
        val type = npc.definitions!!
        // The filter above guarantees a matching action, so opSlot is at least 1.
        val opSlot = type.actions!!.indexOfFirst { it.equals(action, ignoreCase = true) } + 1
        // The opcode is 9 for option slot 1, rising to 13 for slot 5.
        val entry = MiniMenuEntry(
            action,                          // action: "Talk-to" / "Attack" / ...
            name,                            // target name
            -1,
            9 + opSlot - 1,                  // NPC option opcode for this slot
            -1,
            npc.playerIndex.toLong(),        // which NPC
            0,
            0,
            true,
            false,
            npc.playerIndex.toLong(),
            false
        )
        // Process the entry as if clicked at the centre of the canvas.
        val canvas = GameShell.gameCanvas
        // Without a canvas the click is processed at 0,0.
        MenuInteraction.processMenuclick(entry, (canvas?.width ?: 0) / 2, (canvas?.height ?: 0) / 2)
        return "npc ${npc.playerIndex} (${npc.definitions?.type}) op$opSlot"
    }

    // Sends <action> on the nearest NPC named <name> directly as an NPC option.
    // Returns null when no NPC named <name> offers <action>.
    private fun clickNpc(name: String, action: String?): String? {
        val candidates = Bot.NPCs
            .filter { it.definitions?.name.equals(name, ignoreCase = true) }
            .filter { it.definitions?.actions?.any { a -> a.equals(action, ignoreCase = true) } == true }
        val npc = candidates.minByOrNull { drawnDistance(it) } ?: return null
        val type = npc.definitions!!
        // The filter above guarantees a matching action, so opSlot is at least 1.
        val opSlot = type.actions!!.indexOfFirst { it.equals(action, ignoreCase = true) } + 1
        Bot.npcOption(npc.playerIndex, opSlot)
        return "npc ${npc.playerIndex} (${npc.definitions?.type}) op$opSlot"
    }

    // Resolves a multi-loc to its current variant using the player's vars,
    // falling back to the base type.
    private fun resolvedLoc(observer: ObjectType): ObjectType {
        if (observer.alternativeIds == null) {
            return observer
        }
        return observer.getMultiLoc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain) ?: observer
    }

    /**
     * Walls and ground decoration come first, then every interactive along the tile's child chain.
     * Entries that aren't GameObject are skipped.
     */
    private fun locsOn(tile: Tile): List<GameObject> = buildList {
        (tile.primaryWall as? GameObject)?.let { add(it) }
        (tile.secondaryWall as? GameObject)?.let { add(it) }
        (tile.groundDecoration as? GameObject)?.let { add(it) }
        var node = tile.interactives
        while (node != null) {
            (node.interactiveObject as? GameObject)?.let { add(it) }
            node = node.child
        }
    }

    /**
     * Runs one input step and returns a status line for the log. Mouse steps update the stored
     * pointer position.
     */
    private fun input(step: Step.Input): String {
        val canvas = GameShell.gameCanvas ?: return "no canvas"
        // Every event dispatched by one step shares this timestamp.
        val when_ = System.currentTimeMillis()
        return when (step.kind) {
            // con: run a console command; '+' in the spec stands for a space.
            "con" -> {
                CommandExecutor.executeCommand(step.spec.replace('+', ' '), true, false)
                "ran"
            }
            // aimedrmb: park the pointer on the mouse-look reticle; capture state
            // is left as it is.
            "aimedrmb" -> {
                pointerX = MouseLook.centreX; pointerY = MouseLook.centreY
                canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_MOVED, when_, 0, pointerX, pointerY, 0, false))
                "SIMULATED reticle input prepared at $pointerX,$pointerY; capture=${MouseLook.capturing} unchanged"
            }
            "look" -> {
                // Any spec other than "off" turns mouse-look on.
                val on = !step.spec.equals("off", ignoreCase = true)
                // The state is toggled only when it differs, so repeating a step leaves it
                // unchanged.
                if (MouseLook.enabled != on) MouseLook.toggle()
                "mouse-look ${if (MouseLook.enabled) "on" else "off"} (capturing ${MouseLook.capturing})"
            }
            "mode" -> {
                val mode = when (step.spec.lowercase()) {
                    "fixed" -> 1
                    "resizable" -> 2
                    else -> return "bad spec"
                }
                // An unknown mode name returns before this line, so no request is made for it.
                WindowMode.requestWindowMode(mode, -1, -1, false)
                "window mode $mode requested"
            }
            "key" -> {
                val (code, ch) = parseInputKey(step.spec) ?: return "bad spec"
                canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_PRESSED, when_, 0, code, ch))
                // Printable characters also get a typed event between press and release.
                if (ch != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(ch)) {
                    // A typed event carries key code 0 and only the character.
                    canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_TYPED, when_, 0, 0, ch))
                }
                canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_RELEASED, when_, 0, code, ch))
                "tapped ${step.spec}"
            }
            "press" -> pressKey(step.spec, KeyEvent.KEY_PRESSED)
            // canvas coordinates - a value <= 1 is read as that fraction of the canvas
            // size, so a spec survives the window being resized; anything > 1 is taken
            // as literal pixels.
            "lmb", "rmb", "drag", "move", "pick" -> {
                // Parts that don't parse as numbers are dropped, so "x,0.5,0.5" still yields two
                // numbers. Anything after the second number is ignored.
                val xy = step.spec.split(',').mapNotNull { it.trim().toDoubleOrNull() }
                if (xy.size < 2) return "bad spec"
                // Any value up to 1, including 0, is scaled, so 1 means the full width rather than
                // pixel 1. For example, "0.5,0.25" on a 765x503 canvas gives 383,126 once rounded.
                pointerX = if (xy[0] <= 1) (xy[0] * canvas.width).roundToInt() else xy[0].roundToInt()
                pointerY = if (xy[1] <= 1) (xy[1] * canvas.height).roundToInt() else xy[1].roundToInt()
                canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_MOVED, when_, 0, pointerX, pointerY, 0, false))
                "pointer at $pointerX,$pointerY of ${canvas.width}x${canvas.height}"
            }
            else -> "unknown input ${step.kind}"
        }
    }

}
