package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.PathingEntity
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.plugin.ActorGeometry
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.LocGeometry
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.HoveredTarget
import com.allabex.game.runetek5.plugin.api.MenuTarget
import lang.nanoTime

object SmokeTest {
    /**
     * Steps through the interact-highlight checks, one step per call: a
     * nearby npc's outline and silhouette, a nearby location's hover outline
     * and shape, the interact colour on a clicked location and on a faced
     * npc, and the hover colour with the pointer on the npc.
     */
    private var interactStep = 0
    private var interactFrame = -1
    private var interactNpc = -1

    private fun interactHighlightDone(player: PlayerEntity): Boolean {
        when (interactStep) {
            0 -> {
                var best = Int.MAX_VALUE
                for (i in 0 until ClientApiImpl.npcCount()) {
                    val npc = ClientApiImpl.npc(i) ?: continue
                    val d = Math.abs(npc.tileX() - player.movementBaseX[0]) +
                            Math.abs(npc.tileY() - player.movementBaseY[0])
                    // Only npcs drawn this frame can be outlined. The nearest one by Manhattan
                    // tile distance from the player's first movement step is picked.
                    if (npc.isDrawnThisFrame && d < best) {
                        best = d
                        interactNpc = npc.index()
                    }
                }
                // interactNpc starts at -1 and is never reset. A second run reuses the npc it
                // found before unless the loop finds a nearer one.
                if (interactNpc < 0) {
                    fail("Interact Highlight: no npc drawn near the player")
                    return true
                }
                val hover = HoveredTarget()
                hover.kind = MenuTarget.NPC
                hover.id = interactNpc
                hover.option = "Talk-to"
                InteractHighlight.testHover = hover
                interactFrame = frames
                interactStep = 1
            }

            1 -> {
                if (frames - interactFrame < 40) return false
                saveFrame("build/smoke/frame-interacthighlight-npc.png")
                val npc = ClientApiImpl.npcByIndex(interactNpc)
                val entity = npc as? PathingEntity
                val mask = entity?.let { state -> ActorGeometry.current(state) }
                // A silhouette filling 2% of its box or less, or 90% or more, fails the check. The
                // first is close to empty and the second is close to the whole box, so neither
                // follows the npc's shape.
                if (InteractHighlight.lastNpc != interactNpc || mask == null ||
                    filled(mask) <= 0.02 || filled(mask) >= 0.90
                ) {
                    InteractHighlight.testHover = null
                    fail(
                        "Interact Highlight: npc $interactNpc outlined ${InteractHighlight.lastNpc}" +
                                ", silhouette ${mask?.let { "filling ${filled(it)}" } ?: "none"}"
                    )
                    return true
                }
                // The outline draw, timed for the log line.
                val drawStart = nanoTime()
                ClientApiImpl.actorOutline(
                    entity!! as Actor,
                    InteractHighlight.borderWidth,
                    InteractHighlight.feather,
                    InteractHighlight.hoverColour
                )
                // nanoTime is in nanoseconds, so dividing by 1000 gives microseconds. For example,
                // 250000 ns logs as 250 us.
                val drawMicros = (nanoTime() - drawStart) / 1000L
                println(
                    "SMOKE interact highlight: npc $interactNpc outlined, silhouette " +
                            "${mask.columns}x${mask.rows} cells of ${mask.step} px, filling " +
                            "${(filled(mask) * 100).toInt()}% of its box; taken in " +
                            "${ActorGeometry.lastCaptureNanos / 1000L} us, drawn in $drawMicros us"
                )

                // A nearby location on the screen for the interact-colour
                // checks below.
                val base = player.movementBaseX[0]
                val baseY = player.movementBaseY[0]
                var found: IntArray? = null
                for (r in 1..6) {
                    for (dx in -r..r) for (dy in -r..r) {
                        // Only tiles on the ring at distance r are visited, so r = 2 checks the 16
                        // border tiles of the 5x5 square, not all 25. Nearer rings are searched
                        // first, and the first location that has a shape mask wins.
                        if (found != null || (Math.abs(dx) != r && Math.abs(dy) != r)) continue
                        ClientApiImpl.locsAt(
                            base + dx, baseY + dy, player.level
                        ) { id, _, _, _ ->
                            if (found == null && LocGeometry.find(
                                    base + dx, baseY + dy, player.level, id
                                )?.let { LocGeometry.mask(it) } != null
                            ) {
                                // Holds the tile x, the tile y and the location id, in that order.
                                // The hover setup below reads them back as loc[0], loc[1] and
                                // loc[2].
                                found = intArrayOf(base + dx, baseY + dy, id)
                            }
                        }
                    }
                }
                val loc = found
                if (loc == null) {
                    InteractHighlight.testHover = null
                    fail("Interact Highlight: no location on the screen near the player")
                    return true
                }
                // testHover is reused from step 0 and switched to the location. It is never null
                // here, because every failure path above cleared it and returned first.
                val hover = InteractHighlight.testHover!!
                hover.kind = MenuTarget.LOC
                hover.id = loc[2]
                hover.sceneX = loc[0]
                hover.sceneY = loc[1]
                hover.option = "Examine"
                interactFrame = frames
                interactStep = 2
            }

            3 -> {
                if (frames - interactFrame < 20) return false
                saveFrame("build/smoke/frame-interacthighlight-interact.png")
                val hover = InteractHighlight.testHover!!
                InteractHighlight.testHover = null
                val colour = InteractHighlight.lastLocColour
                // The staged click and its idle count are cleared before the checks, so a failure
                // does not leave them staged.
                InteractHighlight.clickedLocId = -1
                InteractHighlight.idleTicks = 0
                // The clicked location must stay in the interact colour while it is still hovered.
                // The interact colour takes precedence over hover.
                if (InteractHighlight.lastLoc != hover.id ||
                    colour != InteractHighlight.objectInteractColour
                ) {
                    fail(
                        "Interact Highlight: the clicked, hovered location ${hover.id}" +
                                " outlined in ${colour.toUInt().toString(16)}, not the interact colour"
                    )
                    return true
                }
                println("SMOKE interact highlight: clicked location ${hover.id} kept the interact colour while hovered")

                // Faced actors replace their hover outline with the interact
                // colour, by the same rule as objects.
                val npcHover = HoveredTarget()
                npcHover.kind = MenuTarget.NPC
                npcHover.id = interactNpc
                npcHover.option = "Talk-to"
                InteractHighlight.testHover = npcHover
                player.faceEntity = interactNpc
                interactFrame = frames
                interactStep = 4
            }

            4 -> {
                if (frames - interactFrame < 20) return false
                saveFrame("build/smoke/frame-interacthighlight-npc-interact.png")
                InteractHighlight.testHover = null
                // This is read before faceEntity is cleared, so it reflects the facing set in step
                // 3.
                val faced = player.interacting() == ClientApiImpl.npcByIndex(interactNpc)
                player.faceEntity = -1
                val colour = InteractHighlight.lastNpcColour
                if (!faced || InteractHighlight.lastNpc != interactNpc ||
                    (colour != InteractHighlight.interactColour &&
                            colour != InteractHighlight.attackInteractColour)
                ) {
                    fail(
                        "Interact Highlight: the faced, hovered npc $interactNpc (faced $faced)" +
                                " outlined ${InteractHighlight.lastNpc} in ${colour.toUInt().toString(16)}" +
                                ", not the interact colour"
                    )
                    return true
                }
                println("SMOKE interact highlight: faced npc $interactNpc kept the interact colour while hovered")
                interactFrame = frames
                interactStep = 5
            }

            5 -> {
                // Put the pointer on the npc's own drawn pixels, not its tile.
                val mask = (ClientApiImpl.npcByIndex(interactNpc) as? PathingEntity)
                    ?.let { ActorGeometry.current(it) }
                // This is the flat index of the first drawn cell, row by row. It is the fallback
                // column when the middle row is empty: hit % columns.
                val hit = mask?.hits?.indexOfFirst { it } ?: -1
                if (mask != null && hit >= 0) {
                    // Start at the first drawn cell of the middle row and
                    // step at most two cells further into its run.
                    val row = mask.rows / 2
                    var column = (0 until mask.columns).firstOrNull { mask.hit(it, row) } ?: (hit % mask.columns)
                    // Moves right while the next cell is drawn, stopping after two steps from the
                    // row's first drawn cell. This aims a little inside the outline instead of at
                    // its edge.
                    while (column + 1 < mask.columns && mask.hit(column + 1, row)) {
                        column++
                        val firstHit = (0 until mask.columns).firstOrNull { mask.hit(it, row) } ?: 0
                        if (column - firstHit >= 2) break
                    }
                    (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(
                        PluginRuntime.viewX() + mask.x + column * mask.step + mask.step / 2,
                        PluginRuntime.viewY() + mask.y + row * mask.step + mask.step / 2
                    )
                }
                // The pointer is moved again on every frame of the wait, so it follows the npc if
                // the npc moves.
                if (frames - interactFrame < 40) return false
                saveFrame("build/smoke/frame-interacthighlight-hover.png")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                val colour = InteractHighlight.lastNpcColour
                if (InteractHighlight.lastNpc != interactNpc ||
                    (colour != InteractHighlight.hoverColour &&
                            colour != InteractHighlight.attackHoverColour)
                ) {
                    fail(
                        "Interact Highlight: the pointer on npc $interactNpc" +
                                " outlined ${InteractHighlight.lastNpc} in ${colour.toUInt().toString(16)}" +
                                "; menu top ${PluginRuntime.topClickType} ${PluginRuntime.topOption}"
                    )
                    return true
                }
                println(
                    "SMOKE interact highlight: the pointer on npc $interactNpc outlined it" +
                            " in the hover colour (menu top \"${PluginRuntime.topOption}\")"
                )
                return true
            }

            else -> {
                // Step 2 lands here as well: it shows the location hover outline and stages the
                // click. Once step 3 has run, interactStep is 4 or 5 and never comes back to this
                // branch.
                if (frames - interactFrame < 40) return false
                saveFrame("build/smoke/frame-interacthighlight-loc.png")
                val hover = InteractHighlight.testHover!!
                if (InteractHighlight.lastLoc != hover.id ||
                    InteractHighlight.lastLocColour != InteractHighlight.objectHoverColour
                ) {
                    InteractHighlight.testHover = null
                    fail("Interact Highlight: location ${hover.id} at ${hover.sceneX},${hover.sceneY} not outlined in the hover colour")
                    return true
                }
                val locMask = LocGeometry.find(hover.sceneX, hover.sceneY, player.level, hover.id)
                    ?.let { LocGeometry.mask(it) }
                // -1 is logged when the location has no mask.
                val holes = locMask?.let { enclosedGaps(it) } ?: -1
                println(
                    "SMOKE interact highlight: location ${hover.id} at ${hover.sceneX},${hover.sceneY} outlined" +
                            ", its shape ${locMask?.let { "${it.columns}x${it.rows} cells of ${it.step} px, $holes enclosed gaps" } ?: "none"}"
                )
                // Toolkit 2 is exempt from the single-pixel, gap-free shape check.
                val active = ClientState.activeToolkit?.index ?: -1
                // On any other toolkit the shape must be made of 1 px cells with no enclosed gaps.
                if (locMask != null && active != 2 &&
                    (locMask.step != 1 || holes > 0)
                ) {
                    InteractHighlight.testHover = null
                    fail(
                        "Interact Highlight: location ${hover.id}'s shape is ${locMask.step} px cells" +
                                " with $holes enclosed gaps on toolkit $active"
                    )
                    return true
                }

                // Stage a click on the location so the next step can check
                // that it keeps the interact colour while hovered.
                if (interactStep == 2) {
                    InteractHighlight.clickedLocX = hover.sceneX
                    InteractHighlight.clickedLocY = hover.sceneY
                    InteractHighlight.clickedLocId = hover.id
                    // A large negative idle count keeps the clicked location from timing out
                    // during the 20 frames step 3 waits. Step 3 puts it back to 0.
                    InteractHighlight.idleTicks = -1000

                    interactFrame = frames
                    interactStep = 3
                    return false
                }
                return true
            }
        }
        return false
    }

    /**
     * Drives the Friends list notes: the row for a test friend is found, its
     * note shows in the tooltip, and the typing prompt draws.
     */
    private var friendNotesStep = 0
    private var friendNotesFrame = -1
    private var frames = 0

    private fun friendNotesDone(): Boolean {
        val friend = "browsertest"
        when (friendNotesStep) {
            0 -> {
                FriendList.addFriend(friend)
                openTab("Friends List", "Friends")
                friendNotesFrame = frames
                friendNotesStep = 1
            }

            1 -> {
                val row = FriendNotes.rowOf(ClientApiImpl, friend)
                if (row == null) {
                    // The row may take many frames to appear once the friend is added and the tab
                    // opened. The check gives up after 500 frames and logs the first few children
                    // of interface 550's components along with recent chat lines.
                    if (frames - friendNotesFrame > 500) {
                        val seen = StringBuilder()
                        for (c in 0 until 40) {
                            val w = ClientApiImpl.widget(550, c) ?: continue
                            val count = kotlin.math.min(w.childCount(), 4)
                            for (i in 0 until count) {
                                seen.append(c).append('.').append(i).append('=').append(w.child(i)?.text()).append(' ')
                            }
                        }
                        val chatCount = kotlin.math.min(ClientApiImpl.chatLineCount(), 3)
                        for (i in 0 until chatCount) {
                            seen.append("| chat: ").append(ClientApiImpl.chatLine(i)?.message())
                        }
                        seen.append(" | client friends ").append(FriendList.FRIEND_COUNT)
                            .append(", 550 loaded ").append(Interface.peekComponents(550)?.size)
                        saveFrame("build/smoke/frame-friendnotes.png")
                        // The test friend is removed on every exit path so it does not stay in the
                        // list.
                        FriendList.removeFriend(friend)
                        fail(
                            "Friend Notes: no row for $friend on the Friends tab; friend" +
                                    " ${ClientApiImpl.isFriend(friend)}; rows $seen"
                        )
                        return true
                    }
                    return false
                }
                val named = FriendNotes.rowName(ClientApiImpl, row.id(), row.slot())
                FriendNotes.setNote(friend, "smoke note")
                // The tooltip is sampled at the centre of the row's screen bounds.
                val tip = FriendNotes.tooltipAt(
                    ClientApiImpl,
                    row.screenX() + row.width() / 2,
                    row.screenY() + row.height() / 2
                )
                if (named == null || FriendNotes.key(named) != friend || tip != "Note: smoke note") {
                    FriendNotes.setNote(friend, "")
                    FriendList.removeFriend(friend)
                    fail("Friend Notes: the row named $named, tooltip $tip")
                    return true
                }
                FriendNotes.editing = named
                FriendNotes.typed.setLength(0)
                FriendNotes.typed.append("smoke note")
                println(
                    "SMOKE friend notes: row ${row.id() ushr 16}:${row.id() and 0xFFFF} slot ${row.slot()} names $named" +
                            ", tooltip \"$tip\""
                )
                friendNotesFrame = frames
                friendNotesStep = 2
            }

            else -> {
                // 40 frames give the typing prompt time to be drawn before its bounds are read.
                if (frames - friendNotesFrame < 40) return false
                saveFrame("build/smoke/frame-friendnotes.png")
                val prompt = "${FriendNotes.prompt.boundsX},${FriendNotes.prompt.boundsY} " +
                        "${FriendNotes.prompt.boundsWidth}x${FriendNotes.prompt.boundsHeight}"
                FriendNotes.editing = null
                FriendNotes.setNote(friend, "")
                FriendList.removeFriend(friend)
                openInventoryTab()
                // A width of 0 or less means the prompt bounds were never set by a draw.
                if (FriendNotes.prompt.boundsWidth <= 0) {
                    fail("Friend Notes: the typing prompt was not drawn ($prompt)")
                    return true
                }
                println("SMOKE friend notes: typing prompt drawn at $prompt")
                return true
            }
        }
        return false
    }
}
