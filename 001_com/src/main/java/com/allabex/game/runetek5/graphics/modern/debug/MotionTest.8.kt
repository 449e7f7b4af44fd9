package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.collision.LocFootprints
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import kotlin.math.floor
import kotlin.math.roundToInt

object MotionTest {

    /** The simulated pointer position, as last moved by [drag]. */
    private var pointerX = 0
    private var pointerY = 0

    /** Phase counter for multi-event input steps such as [drag]. */
    private var inputClicks = 0

    /** Dispatch [keyId] with the virtual key for [spec] on the game canvas. */
    private fun pressKey(spec: String, keyId: Int): String {
        val canvas = GameShell.gameCanvas ?: return "no canvas"
        val (code, char) = parseInputKey(spec) ?: return "bad spec"
        val now = System.currentTimeMillis()
        canvas.dispatchEvent(KeyEvent(canvas, keyId, now, 0, code, char))
        // A press of a printable character is followed by a KEY_TYPED, as real keyboard input
        // does; releases don't type.
        if (keyId == KeyEvent.KEY_PRESSED && char != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(char)) {
            canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, char))
        }
        if (keyId == KeyEvent.KEY_RELEASED) {
            System.err.println("[MotionTest] released $spec c=${Client.cycles}")
        }
        return "pressed $spec"
    }

    /**
     * Resolve a key-spec word to an AWT (virtual-key, unicode-char) pair, or null if unknown.
     * Named keys, `F1`..`F12` and single characters are accepted. Char keys (`w`) get their
     * extended virtual-key code; function keys carry [KeyEvent.CHAR_UNDEFINED] so a press of
     * one does not synthesise a KEY_TYPED.
     */
    internal fun parseInputKey(spec: String): Pair<Int, Char>? {
        val s = spec.trim().uppercase()
        // Function keys F1..F12 -> VK_F1..VK_F12.
        s.removePrefix("F").toIntOrNull()?.takeIf { s.startsWith("F") && it in 1..12 }?.let { n ->
            return Pair(KeyEvent.VK_F1 + n - 1, KeyEvent.CHAR_UNDEFINED)
        }
        return when (s) {
            "SPACE", "SPACEBAR" -> Pair(KeyEvent.VK_SPACE, ' ')
            "TAB" -> Pair(KeyEvent.VK_TAB, '\t')
            "ESC", "ESCAPE" -> Pair(KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE.toChar())
            "ENTER", "RETURN" -> Pair(KeyEvent.VK_ENTER, '\n')
            "BACKSPACE" -> Pair(KeyEvent.VK_BACK_SPACE, '\b')
            else -> {
                // This reads the untrimmed spec, so a lone character with surrounding spaces is
                // rejected. Upper case maps to the same unshifted key as lower case.
                val c = spec.singleOrNull() ?: return null
                val ch = Character.toLowerCase(c)
                val vk = KeyEvent.getExtendedKeyCodeForChar(ch.code)
                if (vk == KeyEvent.VK_UNDEFINED) null else Pair(vk, ch)
            }
        }
    }

    /**
     * Simulate a left-button drag from (x1,y1) to (x2,y2), given as "x1,y1,x2,y2" in the step's
     * spec. Each call dispatches at most one phase, so it never blocks (see [Step.Input]).
     */
    private fun drag(step: Step.Input, elapsed: Long) {
        val canvas = GameShell.gameCanvas ?: return
        // Fields that don't parse are dropped rather than kept as gaps, so later numbers shift
        // into earlier slots. Decimals are rounded to whole pixels. With fewer than four numbers,
        // nothing is dispatched and the phase stays unchanged.
        val nums = step.spec.split(',').mapNotNull { it.trim().toDoubleOrNull()?.roundToInt() }
        if (nums.size < 4) return
        val now = System.currentTimeMillis()
        val x1 = nums[0]; val y1 = nums[1]; val x2 = nums[2]; val y2 = nums[3]

        // Press at (x1,y1) after the initial delay.
        if (inputClicks == 0 && elapsed >= 100_000_000L) {
            inputClicks = 1
            canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
                x1, y1, 1, false, MouseEvent.BUTTON1))
            System.err.println("[MotionTest] DRAG down $x1,$y1 c=${Client.cycles}")
            return
        }
        // Move the held button toward (x2,y2) in ten evenly timed steps.
        val dragStartEase = 250_000_000L
        // Move n (1..10) is due at 250_000_000 + (n-1)*50_000_000, so the last is due at
        // 700_000_000. It lands at fraction n/10 of the way, so move 10 reaches (x2,y2) exactly.
        // For example, with x1=0 and x2=100, move 3 puts the pointer at x 30.
        if (inputClicks in 1..10 && elapsed >= dragStartEase + (inputClicks - 1) * 50_000_000L) {
            val t = inputClicks.toDouble() / 10
            pointerX = (x1 + (x2 - x1) * t).roundToInt()
            pointerY = (y1 + (y2 - y1) * t).roundToInt()
            canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK,
                pointerX, pointerY, 0, false))
            inputClicks++
            return
        }
        // Release at (x2,y2).
        if (inputClicks == 11 && elapsed >= dragStartEase + 500_000_000L + 150_000_000L) {
            inputClicks++
            canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0, x2, y2, 1, false,
                MouseEvent.BUTTON1))
            System.err.println("[MotionTest] DRAG up $x2,$y2 c=${Client.cycles}")
        }
    }

    /** Left-click (press and release) at the current pointer and log the top menu entry. */
    private fun leftClick() {
        val canvas = GameShell.gameCanvas ?: return
        val now = System.currentTimeMillis()
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
            pointerX, pointerY, 1, false, MouseEvent.BUTTON1))
        canvas.dispatchEvent(MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0,
            pointerX, pointerY, 1, false, MouseEvent.BUTTON1))
        System.err.println("[MotionTest] LMB $pointerX,$pointerY c=${Client.cycles} top=${topEntry()}")
    }

    // The action + target of the active (or else first) menu entry, tag-stripped and '+'-joined.
    // "-" when there is none, "?" on failure.
    private fun topEntry(): String = try {
        val top = MiniMenu.activeEntry ?: (MiniMenu.entryList.first as? MiniMenuEntry)
        // Spaces become '+' so the entry logs as a single whitespace-free token.
        if (top == null) "-" else "${stripTags(top.action)} ${stripTags(top.targetName ?: "")}".trim().replace(' ', '+')
    } catch (exception: RuntimeException) { "?" }

    /**
     * Log the player's position, every tile within [radius] that has locs or collision flags,
     * then an ASCII map of the footprint grid around the player.
     */
    private fun scan(radius: Int) {
        val me = PlayerUpdate.MY_PLAYER ?: return
        val region = Resource.mapRegion ?: return
        val sc = region.scene ?: return
        val tiles = sc.surfaceTiles ?: return
        val plane = tiles.getOrNull(me.plane) ?: return

        val grid = LocFootprints.grid
        val types = region.loctypeList
        val base = region.baseCoordinates
        val ap = me.absolutePosition.coords
        // A tile is 512 units, and a footprint cell is 8 units, giving 64 cells per tile. For
        // example, x 1300 is tile 2, cell 162. floor keeps negative offsets in the lower tile.
        val tileX = floor(ap.x / 512.0).toInt()
        val tileZ = floor(ap.z / 512.0).toInt()

        System.err.println(
            "[Scan] player at ${"%.1f".format(base.x * 512.0 + ap.x)}," +
                    "${"%.1f".format(base.y * 512.0 + ap.z)} plane=${me.plane}"
        )
        for (dx in -radius..radius) {
            for (dz in -radius..radius) {
                val t = plane.getOrNull(tileX + dx)?.getOrNull(tileZ + dz)
                val locs = t?.let { describeLocs(it) { id -> types[id] } } ?: emptyList()
                val flags = LocFootprints.flagsAt(tileX + dx, tileZ + dz)
                if (locs.isEmpty() && flags == 0) continue
                // The count of set bits across the tile's 64 row words gives the occupied cells,
                // or -1 without a grid.
                val cells = if (grid == null) -1 else (0 until 64).sumOf { dz2 ->
                    java.lang.Long.bitCount(grid.rowWord(tileX + dx, tileZ + dz, dz2))
                }
                val state = when {
                    grid == null -> "none"
                    grid.isFinal(tileX + dx, tileZ + dz) -> "final"
                    grid.isBuilt(tileX + dx, tileZ + dz) -> "stand-in"
                    else -> "unbuilt"
                }
                System.err.println(
                    "[Scan] tile=${tileX + dx + base.x},${tileZ + dz + base.y} flags=0x${Integer.toHexString(flags)} " +
                        "footprint=$state cells=$cells locs=$locs"
                )
            }
        }

        // ASCII map, +Z at the top: each character covers 2x2 footprint cells ('#' if any is
        // occupied, '@' at the player's cell), and '|' ends each tile.
        if (grid == null) return
        val pcx = floor(ap.x / 8.0).toInt()
        val pcz = floor(ap.z / 8.0).toInt()
        for (tz in (tileZ + radius) downTo (tileZ - radius)) {
            // Rows are printed from high z to low so +Z ends up at the top.
            for (sub in 62 downTo 0 step 2) {
                val line = StringBuilder("[ScanMap] ")
                for (tx in (tileX - radius)..(tileX + radius)) {
                    for (dx in 0 until 64 step 2) {
                        val cx = tx * 64 + dx
                        val cz = tz * 64 + sub
                        val mark = (0..1).any { ox -> (0..1).any { oz -> grid.occupied(cx + ox, cz + oz) } }
                        // This marks the 2x2 block that contains the player's cell.
                        val isPlayer = pcx - cx in 0..1 && pcz - cz in 0..1
                        line.append(if (isPlayer) '@' else if (mark) '#' else '.')
                    }
                    line.append('|')
                }
                System.err.println(line)
            }
        }
    }
}
