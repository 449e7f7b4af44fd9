package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.Tooltips
import com.allabex.game.runetek5.statics.StatBaseLevels
import lang.getProperty
import unnamed.client

/**
 * Each check is a small state machine driven once per frame: a step counter records progress and a
 * frame number records when waiting began.
 */
object SmokeTest {

    // Base path of the screenshots; each check puts its own suffix before ".png".
    private val SHOT = getProperty("client.test.shot", "build/smoke/frame.png")

    private var firstImage: String? = null

    private var frames = 0

    private var xpStep = 0
    private var xpRightFrame = -1
    private var xpFrame = -1
    private var xpWasEnabled = false
    private var xpDrawn = 0
    private var xpDrawnFrame = -1

    private var globesStep = 0
    private var globesFrame = -1

    private var objectStep = 0
    private var objectFrame = -1
    private var objectMarked: IntArray? = null

    private fun xpDropsDone(): Boolean {
        val attack = StatBaseLevels.statBaseLevels[0]
        when (xpStep) {
            0 -> {
                // At step 0 no drop may exist yet: any drop here came from logging in, not from
                // the test.
                if (XpDrops.dropCount() != 0 || XpDrops.lastDropText != null)
                    fail("logging in made experience drops (${XpDrops.lastDropText})")
                // The user's enabled setting is kept here and put back once Attack is at 1 again.
                xpWasEnabled = XpDrops.enabled
                XpDrops.enabled = true
                XpDrops.position = 1
                XpDrops.counter = 1
                XpDrops.progressBar = 1
                sendCommand("level attack 1")
                xpFrame = frames
                xpStep = 1
            }
            1 -> {
                // The level command takes effect over later frames, so each step polls the Attack
                // level and fails after 300 frames.
                if (attack != 1) {
                    if (frames - xpFrame >= 300)
                        fail("::level attack 1 did not reach the client (Attack is $attack)")
                    return false
                }
                // Lowering a level must make no drop; only the later raise should.
                if (XpDrops.lastDropText != null)
                    fail("setting Attack to 1 made the drop \"${XpDrops.lastDropText}\"")
                println("SMOKE raising Attack from 1 to 2")
                sendCommand("level attack 2")
                xpFrame = frames
                xpStep = 2
            }
            2 -> {
                // Keeps the largest count drawn in any frame, so a drop drawn once and then faded
                // still counts as drawn.
                if (XpDrops.drawnLastFrame > 0) xpDrawn = maxOf(xpDrawn, XpDrops.drawnLastFrame)
                // Waits until a drop exists and some frame has drawn it, failing after 300 frames
                // without both.
                if (XpDrops.lastDropText == null || xpDrawn == 0) {
                    if (frames - xpFrame >= 300)
                        fail(
                            "raising Attack made " +
                            if (XpDrops.lastDropText == null) "no experience drop"
                            else "the drop \"${XpDrops.lastDropText}\" but no frame drew it"
                        )
                    return false
                }
                // wait ten frames after the drop was first drawn
                if (xpDrawnFrame < 0) xpDrawnFrame = frames
                if (frames - xpDrawnFrame < 10) return false
                // "+83" is the experience between levels 1 and 2, so the drop must carry that
                // amount and only skill 0, Attack.
                if (XpDrops.lastDropText != "+83" || XpDrops.drops.lastOrNull()?.skills != listOf(0))
                    fail(
                        "the XP drop reads \"${XpDrops.lastDropText}\" for skills " +
                        "${XpDrops.drops.lastOrNull()?.skills}, not \"+83\" with the Attack icon"
                    )
                checkImage("-xpdrop", SHOT.replace(".png", "-xpdrop.png"))
                // other layout settings; another frame is saved ten frames later
                XpDrops.position = 0
                XpDrops.size = 4
                XpDrops.counter = 2
                XpDrops.progressBar = 5
                xpRightFrame = frames
                println("SMOKE experience drop \"${XpDrops.lastDropText}\" drawn; setting Attack back to 1")
                sendCommand("level attack 1")
                xpFrame = frames
                xpStep = 3
            }
            3 -> {
                // The second layout frame is saved ten frames after its settings changed, while
                // this step is still waiting for Attack to return to 1.
                if (xpRightFrame >= 0 && frames - xpRightFrame >= 10) {
                    saveFrame("build/smoke/frame-xpdrop-right.png")
                    xpRightFrame = -1
                    XpDrops.size = 2
                }
                if (attack != 1) {
                    if (frames - xpFrame >= 300)
                        fail("Attack did not go back to 1 (it is $attack)")
                    return false
                }
                XpDrops.enabled = xpWasEnabled
                XpDrops.position = 0
                XpDrops.counter = 0
                XpDrops.progressBar = 0
                firstImage = "$firstImage; XP drop \"${XpDrops.lastDropText}\" drawn with the Attack icon, " +
                    "Attack back to 1; ${xpButtonSetup()}"
                xpStep = 4
                return true
            }
            else -> return true
        }
        // Steps 0 and 2 fall through to here, so the check runs again on a later frame.
        return false
    }

    private fun markersDone(player: PlayerEntity): Boolean {
        // the tile east of the player
        val x = player.movementBaseX[0] + 1
        val y = player.movementBaseY[0]
        when (markerStep) {
            0 -> {
                markersWereEnabled = GroundTiles.enabled
                GroundTiles.enabled = true
                markersBefore = GroundTiles.markers.size
                GroundTiles.mark(x, y)
                // The marker list must grow by exactly one, so a tile that was already marked also
                // fails here.
                if (GroundTiles.markers.size != markersBefore + 1 || !GroundTiles.isMarked(x, y))
                    fail("marking scene tile $x,$y through the ground tiles plugin left " +
                        "${GroundTiles.markers.size} tiles ($markersBefore before)")
                markerFrame = frames
                markerStep = 1
                return false
            }
            1 -> {
                // Forty frames give the marker time to be drawn before its count is read.
                if (frames - markerFrame < 40) return false
                // Exactly one tile must have been drawn in the last frame.
                if (GroundTiles.drawnLastFrame != 1)
                    fail("the marked tile $x,$y was not drawn (${GroundTiles.drawnLastFrame} tiles drawn " +
                        "in the last frame)")
                checkImage("-tilemarker", SHOT.replace(".png", "-tilemarker.png"))
                val image = markerPixels()
                GroundTiles.unmark(x, y)
                if (GroundTiles.markers.size != markersBefore)
                    fail("unmarking the tile left ${GroundTiles.markers.size} tiles " +
                        "($markersBefore before)")
                GroundTiles.enabled = markersWereEnabled
                firstImage = "$firstImage; tile $x,$y marked, drawn and unmarked: $image"
                markerStep = 2
            }
            else -> if (frames - markerFrame < 40) return false
        }
        return true
    }
    private var markerStep = 0
    private var markerFrame = -1
    private var markersWereEnabled = false
    private var markersBefore = 0

    // wheels a list window to its end: a window that does not scroll at all fails
    private fun scrollToEnd(
        name: String,
        before: IntArray,
        scroll: (Int) -> Unit,
        position: () -> IntArray,
    ): String {
        // Position arrays read as [offset, content height, visible height]; content no taller than
        // the view cannot scroll.
        if (before[1] <= before[2]) {
            fail("the $name window does not scroll (content ${before[1]}, visible ${before[2]})")
            return "no scrolling"
        }
        // A wheel of 100 is taken to be past any end; the offset must then equal content minus
        // visible, e.g. content 300 and visible 120 end at 180.
        scroll(100)
        val end = position()
        if (end[0] != end[1] - end[2])
            fail("the wheel did not take the $name window to its end " +
                "(at ${end[0]} of ${end[1] - end[2]})")
        return "scrolled ${end[1]} tall to its end and back"
    }

    private fun scrolledBack(name: String, scroll: (Int) -> Unit, position: () -> IntArray) {
        saveFrame("build/smoke/frame-${name.lowercase()}-scrolled.png")
        scroll(-100)
        // Scrolling by -100 must bring the offset back to 0.
        if (position()[0] != 0)
            fail("the wheel did not take the $name window back to its top")
    }

    private var xpTrackerStep = 0
    private var xpTrackerFrame = -1
    private var xpScrollSummary = ""

    private fun xpTrackerDone(): Boolean {
        val attack = 0
        when (xpTrackerStep) {
            0 -> {
                // Nothing happens until the tracker has a state for Attack; the check polls until
                // one exists.
                val attackState = XpTracker.states[attack] ?: return false
                val before = attackState.currentXp().toInt()
                // two gains of 40 on top of the current experience
                XpTracker.enabled = true
                PluginRuntime.statChanged(attack, before, before + 40, 1)
                PluginRuntime.statChanged(attack, before + 40, before + 80, 1)
                // Two gains of 40 must add up to 80, and Attack must be in the tracker's order.
                if (XpTracker.states[attack]?.totalXpGained() != 80 || attack !in XpTracker.order) {
                    fail("the XP tracker counted ${XpTracker.states[attack]?.totalXpGained()} " +
                        "Attack experience of 80")
                    return true
                }
                // The canvas toggle is only flipped when it is off, so this step always leaves the
                // Attack box shown.
                if (attack !in XpTracker.canvas) XpTracker.toggleCanvas(attack)
                // the other nine skills gain experience too, so the window has ten boxes
                for (skill in 1..9) XpTracker.states[skill]?.let {
                    val base = it.currentXp().toInt()
                    PluginRuntime.statChanged(skill, base, base + 25, 1)
                }
                xpTrackerFrame = frames
                xpTrackerStep = 1
            }
            1 -> {
                if (frames - xpTrackerFrame < 40) return false
                checkImage("-xpcanvas", SHOT.replace(".png", "-xpcanvas.png"))
                if (XpTrackerOverlay.drawnLastFrame() != 1)
                    fail("the XP tracker drew ${XpTrackerOverlay.drawnLastFrame()} canvas boxes, not 1")
                val opened = XpTrackerScreen.open()
                if (opened != null) {
                    fail("the XP tracker's window did not open: $opened")
                    return true
                }
                xpTrackerFrame = frames
                xpTrackerStep = 2
            }
            2 -> {
                if (frames - xpTrackerFrame < 40) return false
                checkImage("-xptracker", SHOT.replace(".png", "-xptracker.png"))
                if (XpTrackerScreen.boxesShown != 10)
                    fail(
                        "the XP tracker's window shows " +
                        "${XpTrackerScreen.boxesShown} skill boxes, not 10"
                    )
                xpScrollSummary = scrollToEnd(
                    "XP", XpTrackerScreen.scrollPosition(),
                    { XpTrackerScreen.scrollBy(it) },
                    { XpTrackerScreen.scrollPosition() }
                )
                xpTrackerFrame = frames
                xpTrackerStep = 3
            }
            else -> {
                if (frames - xpTrackerFrame < 40) return false
                scrolledBack("XP", { XpTrackerScreen.scrollBy(it) },
                    { XpTrackerScreen.scrollPosition() })
                // the window was opened from the plugin manager, so Back returns there
                val summary = xpScrollSummary
                XpTrackerScreen.hookBack()
                if (XpTrackerScreen.open || !PluginManagerScreen.open)
                    fail("Back in the XP tracker's window did not bring the plugin manager back")
                PluginManagerScreen.close()
                // undo the canvas box and the counted experience
                XpTracker.toggleCanvas(attack)
                XpTracker.resetAll()
                firstImage = "$firstImage; XP tracker: 80 Attack experience counted, its canvas " +
                    "box and its window drawn with 10 skills, $summary, Back to the plugin manager"
                return true
            }
        }
        return false
    }

    private fun objectMarkersDone(player: PlayerEntity): Boolean {
        val api = ClientApiImpl
        if (objectStep == 0) {
            val px = player.movementBaseX[0]
            val py = player.movementBaseY[0]
            val level = player.level
            var chosen: IntArray? = null
            var best = Int.MAX_VALUE
            val centre = IntArray(2)
            // the closest named, on-screen location within six tiles; kind 3 counts as closer
            for (dx in -6..6) {
                for (dy in -6..6) {
                    api.locsAt(px + dx, py + dy, level) { id, kind, _, _ ->
                        val name = api.locType(api.resolveLoc(id))?.name()
                        // Squared distance in tiles; anything that is not kind 3 gets 100 added,
                        // so a kind 3 location up to ten tiles' square distance beats any other
                        // kind.
                        val distance = dx * dx + dy * dy + (if (kind == 3) 0 else 100)
                        // The location needs a real name and its tile must project on screen, or
                        // the marker could not be seen.
                        if (distance < best && name != null && name != "null" && name.isNotEmpty() &&
                            api.projectTile(px + dx, py + dy, level, 0, centre)
                        ) {
                            best = distance
                            chosen = intArrayOf(px + dx, py + dy, id)
                        }
                    }
                }
            }
            val loc = chosen ?: run {
                fail("no named location within six tiles of the player for the object markers")
                return true
            }
            ObjectIndicators.enabled = true
            ObjectIndicators.toggleMark(loc[0], loc[1], loc[2])
            // The marker is found by location id among all stored points; its world position gives
            // the scene tile used below.
            val marked = ObjectIndicators.points.values.flatten().firstOrNull { it.id == loc[2] }
            if (marked == null) {
                fail("marking location ${loc[2]} at ${loc[0]},${loc[1]} left no marker")
                return true
            }
            marked.hull = true
            marked.outline = true
            marked.clickbox = true
            marked.tile = true
            // Stored in scene coordinates, the same frame as the hull, click box and tile
            // projection calls below.
            objectMarked = intArrayOf(
                marked.worldX() - MapRegion.sceneBaseX,
                marked.worldY() - MapRegion.sceneBaseY,
                loc[2]
            )
            objectFrame = frames
            objectStep = 1
            return false
        }
        if (frames - objectFrame < 40) return false
        // Missing only if marking failed, and then the failure is already reported.
        val loc = objectMarked ?: return true
        val level = player.level
        checkImage("-objectmarkers", SHOT.replace(".png", "-objectmarkers.png"))
        val xs = IntArray(64)
        val ys = IntArray(64)
        val hull = api.locHull(loc[0], loc[1], level, loc[2], xs, ys)
        val box = api.locClickbox(loc[0], loc[1], level, loc[2], IntArray(64), IntArray(64))
        val centre = IntArray(2)
        api.projectTile(loc[0], loc[1], level, 0, centre)
        val name = api.locType(api.resolveLoc(loc[2]))?.name()
        println(
            "SMOKE object markers: $name (${loc[2]}) hull of $hull points, x " +
                "${xs.take(hull).minOrNull()}..${xs.take(hull).maxOrNull()}, y " +
                "${ys.take(hull).minOrNull()}..${ys.take(hull).maxOrNull()}; its tile's middle at " +
                "${centre[0]},${centre[1]}; click box of $box points; ${ObjectIndicators.drawnLastFrame} drawn"
        )
        // A hull or click box needs at least 3 points to be a shape, and exactly one marker must
        // be drawn.
        if (hull < 3 || box < 3 || ObjectIndicators.drawnLastFrame != 1)
            fail("the marked $name was not drawn whole: hull $hull, click box $box, " +
                "${ObjectIndicators.drawnLastFrame} markers drawn")
        // Toggling the same location a second time removes its marker.
        ObjectIndicators.toggleMark(loc[0], loc[1], loc[2])
        firstImage = "$firstImage; object marker on $name: hull, outline, click box and tile drawn, unmarked"
        return true
    }

    private fun xpGlobesDone(): Boolean {
        if (globesStep == 0) {
            XpGlobes.enabled = true
            // Attack and skill 8: an unchanged report, then 100 experience each
            for (skill in intArrayOf(0, 8)) {
                val xp = client.statXp[skill]
                // A report with no change comes first, then a gain of 100, so each globe must come
                // from the gain.
                PluginRuntime.statChanged(skill, xp, xp, 1)
                PluginRuntime.statChanged(skill, xp, xp + 100, 1)
            }
            globesFrame = frames
            globesStep = 1
            return false
        }
        if (frames - globesFrame < 40) return false
        if (globesStep == 1) {
            if (XpGlobesOverlay.drawnGlobes != 2) {
                fail("XP Globes drew ${XpGlobesOverlay.drawnGlobes} globes, not 2")
                return true
            }
            // put the test mouse on the middle of the first globe
            val margin = 3
            OverlayLayout.testMouse = true
            // Globes are drawn inside a margin of 3 pixels, so the first globe's middle is margin
            // plus half the orb size from the bounds.
            OverlayLayout.testMouseX = XpGlobesOverlay.boundsX + margin + XpGlobes.xpOrbSize / 2
            OverlayLayout.testMouseY = XpGlobesOverlay.boundsY + margin + XpGlobes.xpOrbSize / 2
            globesFrame = frames
            globesStep = 2
            return false
        }
        val tooltip = Tooltips.drawnLastFrame.firstOrNull { it.startsWith("Attack") } ?: ""
        // The hover needs one frame after the mouse moves; a hover on Attack with an "Attack"
        // tooltip showing current XP passes, and anything else fails this frame.
        if (XpGlobesOverlay.hoveredSkill == 0 && tooltip.contains("Current XP:")) {
            saveFrame("build/smoke/frame-xpglobes.png")
            println("SMOKE xp globes: 2 globes, Attack hovered: ${tooltip.replace("</br>", " | ")}")
            OverlayLayout.testMouse = false
            // Clearing the globes keeps them out of the frames taken by later checks.
            XpGlobes.globes.clear()
            return true
        }
        fail("hovering the Attack globe hovered skill ${XpGlobesOverlay.hoveredSkill} with the tooltips " +
            "${Tooltips.drawnLastFrame}")
        OverlayLayout.testMouse = false
        return true
    }

}
