package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.api.Widget

/**
 * Runs as a state machine polled once per frame; fields carry state between calls, and a step
 * returns false to be called again or true once the check has finished, passed or failed.
 */
object SmokeTest {
    private var fairyRingsStep = 0
    private var fairyRingsFrame = 0
    private var fairyRingsQuests: Array<String>? = null
    private var fairyRingsKeyRemapping = false
    private var frames = 0

    // Fairy rings check, one step per frame: the dial, the travel log, the chat search and Escape.
    private fun fairyRingsDone(): Boolean {
        val api = ClientApiImpl
        when (fairyRingsStep) {
            0 -> {
                // Remember the account's Fairy Tale II/III stages by name so they can be put back at the end.
                val undo = mapOf(0 to "unstarted", 10 to "started", 90 to "completed")
                val undoIII = mapOf(0 to "unstarted", 10 to "started", 180 to "completed")
                val ii = undo[api.varbit(2326)]
                val iii = undoIII[api.varbit(7826)]
                // A stage outside these maps has no name to send back with the var command, so the
                // test stops here before changing anything on the account.
                if (ii == null || iii == null) {
                    println("SMOKE fairy rings: skipped, the account's Fairy Tale II/III (${api.varbit(2326)}/${api.varbit(7826)}) are at a stage the test could not put back")
                    return true
                }
                fairyRingsQuests = arrayOf(ii, iii)
                FairyRings.enabled = true
                sendCommand("var fairy_tale_ii started")
                sendCommand("var fairy_tale_iii completed")
                sendCommand("inter fairy_ring")
                sendCommand("inter travel_log")
                fairyRingsFrame = frames
                fairyRingsStep = 1
                return false
            }
            1 -> {
                val dial = api.widget(735, 13)
                val log = api.widget(734, 21)
                if (dial == null || !dial.isDrawnThisFrame || log == null || !log.isDrawnThisFrame) {
                    // Both the dial and the travel log must be drawn; if either is still missing
                    // 400 frames after the commands were sent, the check fails instead of waiting
                    // forever.
                    if (frames - fairyRingsFrame < 400) return false
                    fail("Fairy Rings: the dial and the travel log did not open (admin ::inter)")
                    return true
                }
                // Even once both are drawn, 60 frames pass from the commands before the click, so
                // the log's rows are laid out when the AKQ row is looked up.
                if (frames - fairyRingsFrame < 60) return false
                FairyRings.typing = false
                clickComponent(735, FairyRings.rowOf("AKQ"))
                fairyRingsFrame = frames
                fairyRingsStep = 2
                return false
            }
            2 -> {
                // Waits up to 200 frames for the dial to read AKQ, then at least 40 frames from
                // the click, so a dial that settles early still gets time to redraw before the
                // frame is saved.
                if (FairyRings.dialledCode(api) != "AKQ" && frames - fairyRingsFrame < 200) return false
                if (frames - fairyRingsFrame < 40) return false
                saveFrame("build/smoke/frame-fairyrings.png")
                val button = api.widget(734, 21)?.text()
                val rows = fairyRows()
                if (FairyRings.dialledCode(api) != "AKQ" || button != FairyRings.DESTINATIONS["AKQ"]) {
                    fail("Fairy Rings: the log's AKQ row dialled ${FairyRings.dialledCode(api)}, the button says \"$button\"")
                    return true
                }
                if (rows.size != FairyRings.DESTINATIONS.size || rows.map { it.screenY() }.toSet().size != rows.size) {
                    fail("Fairy Rings: the travel log shows ${rows.size} codes (at ${rows.map { it.screenY() }.toSet().size} heights), not ${FairyRings.DESTINATIONS.size}")
                    return true
                }
                println("SMOKE fairy rings: the log's AKQ row dialled AKQ, the button says \"$button\"; the travel log lists all ${rows.size} codes")
                // Start a search with key remapping on and type "swamp" into it.
                fairyRingsKeyRemapping = KeyRemapping.enabled
                KeyRemapping.enabled = true
                // The previous remapping setting is saved first and put back in the last step,
                // before any check there can fail.
                FairyRings.startSearch()
                (KeyRecorder.keyRecorder as CanvasKeyRecorder).let {
                    for (c in "swamp") it.inject(-1, c, 3)
                }
                fairyRingsFrame = frames
                fairyRingsStep = 3
                return false
            }
            3 -> {
                if (frames - fairyRingsFrame < 40) return false
                saveFrame("build/smoke/frame-fairyrings-search.png")
                val chatLine = api.widget(137, 55)?.text()
                if (!FairyRings.searchInChat || chatLine == null || !OpponentInfo.removeTags(chatLine).startsWith("Filter fairy rings: swamp")) {
                    fail("Fairy Rings: the search is not in the chat box's line, which reads \"$chatLine\"")
                    return true
                }
                // Anything left in this chat string means typed keys leaked past the search; a
                // null counts as empty.
                val stray = api.varcString(1) ?: ""
                if (stray.isNotEmpty()) {
                    fail("Fairy Rings: keys typed into the search reached the chat too: \"$stray\"")
                    return true
                }
                (KeyRecorder.keyRecorder as CanvasKeyRecorder).inject(13, '\u0000', 0)
                val rows = fairyRows()
                // Rows are sorted before their codes are read, yet the comparison below sorts both
                // lists again, so only the set of codes and their distinct heights decide the
                // result.
                val matches = rows.sortedWith(SmokeTestFairyRingsDoneInlinedSortedByClosure<Widget>()).map { FairyRings.rowCode(it.componentId())!! }
                val want = FairyRings.matching("swamp")
                if (matches.sorted() != want.sorted() || rows.map { it.screenY() }.toSet().size != rows.size) {
                    fail("Fairy Rings: searching \"swamp\" left $matches, not " + want)
                    return true
                }
                println("SMOKE fairy rings: \"swamp\" typed into the chat box's line leaves ${matches.joinToString(", ")}, one under another; nothing reached the chat")
                fairyRingsFrame = frames
                fairyRingsStep = 4
                return false
            }
            else -> {
                // Gives the Escape five frames to take effect before the typing state is read.
                if (frames - fairyRingsFrame < 5) return false
                val typingBar = api.widget(137, 55)?.text() ?: ""
                KeyRemapping.enabled = fairyRingsKeyRemapping
                if (FairyRings.typing || FairyRings.search.isNotEmpty()) {
                    fail("Fairy Rings: Escape left the search up (\"${FairyRings.search}\")")
                    return true
                }
                if (typingBar.startsWith("Filter fairy rings: ")) {
                    fail("Fairy Rings: the chat box's line still reads \"$typingBar\" after the search")
                    return true
                }
                // Switch the feature off and restore, then put the account's quest stages back.
                FairyRings.enabled = false
                // The button text is read while the feature is off, and it must show the default
                // label; the feature is then switched back on.
                FairyRings.restore(api)
                val after = api.widget(734, 21)?.text()
                FairyRings.enabled = true
                clickComponent(734, 19)
                // Restored from the names stored in step 0; this step is only reached after step 0
                // set them.
                val (ii, iii) = fairyRingsQuests!!
                sendCommand("var fairy_tale_ii $ii")
                sendCommand("var fairy_tale_iii $iii")
                if (after != "Teleport to this location") {
                    fail("Fairy Rings: switched off, the button still says \"$after\"")
                    return true
                }
                return true
            }
        }
    }

}
