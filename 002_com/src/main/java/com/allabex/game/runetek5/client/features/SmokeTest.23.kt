package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.plugin.InfoBoxes
import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.Tooltips
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import lang.getProperty

object SmokeTest {
    /**
     * Path of the screenshot. The overlay checks save theirs beside it, with a suffix before ".png".
     */
    private val SHOT = getProperty("client.test.shot", "build/smoke/frame.png")

    private var firstImage: String? = null

    // Which step of the overlay check runs next.
    private var dragStep = 0
    /**
     * This is -1 until step 0 records the frame the check started on.
     */
    private var dragFrame = -1
    private var dragSummary = ""
    private var dragStartX = 0
    private var dragStartY = 0
    private var frames = 0

    // Filled by middle and cornerBox: x, y, width and height.
    private val dragPoint = IntArray(4)

    /**
     * Drives the overlay dragging and the infobox detaching one step at a time, at least
     * 20 frames apart. True once all steps have run or a check has failed.
     */
    private fun overlayDragDone(): Boolean {
        // This is the config key prefix for the boosts panel. Its saved values are read as this
        // prefix plus "_preferredLocation" or "_preferredPosition".
        val panelKey = "boosts.BoostsOverlay"
        if (dragStep == 0) {
            // Step 0 only switches to test input, with the drag key held and the button up. The
            // pointer starts at 600,300 and nothing is checked yet.
            OverlayLayout.testMouse = true
            OverlayLayout.testKeyHeld = true
            OverlayLayout.testButtonDown = false
            OverlayLayout.testMouseX = 600
            OverlayLayout.testMouseY = 300
            dragFrame = frames
            dragStep = 1
            return false
        }
        // Every step after the first waits until at least 20 frames have passed since the previous
        // step set dragFrame. This gives the layout time to draw the moved pointer or button state
        // before anything is checked.
        if (frames - dragFrame < 20) return false

        val panel = OverlayLayout.entryNamed("BoostsOverlay")
        if (panel == null || panel.width == 0) {
            fail("the boosts panel is not drawn for the overlay check")
            return true
        }

        if (dragStep == 1) {
            if (!OverlayLayout.editMode) {
                fail("holding the drag key did not start managing the panels")
                return true
            }
            checkImage("-overlay-edit", SHOT.replace(".png", "-overlay-edit.png"))
            middle(panel, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            dragFrame = frames
            dragStep = 2
            return false
        }

        if (dragStep == 2) {
            dragStartX = panel.x
            dragStartY = panel.y
            // The press picks the panel up from under the pointer; the button is held down only afterwards.
            if (!OverlayLayout.mousePressed(OverlayLayout.testMouseX, OverlayLayout.testMouseY, 0) ||
                !OverlayLayout.dragging
            ) {
                fail("a press on the boosts panel with the drag key held did not start dragging it")
                return true
            }
            // The press at step 2 picks the panel up before the button counts as held. The pointer
            // then moves while it is down, and step 3 releases it.
            OverlayLayout.testButtonDown = true
            OverlayLayout.testMouseX += 150
            OverlayLayout.testMouseY += 60
            dragFrame = frames
            dragStep = 3
            return false
        }

        if (dragStep == 3) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 4
            return false
        }

        if (dragStep == 4) {
            // The drop must land exactly 150 right and 60 down from where the panel started. It
            // must also leave a preferred location, with dragging over.
            if (
                !panel.overlay.hasPreferredLocation || panel.x != dragStartX + 150 || panel.y != dragStartY + 60 ||
                OverlayLayout.dragging
            ) {
                fail(
                    "the boosts panel went from " + dragStartX + "," + dragStartY + " to " + panel.x + "," +
                        panel.y + ", not 150 right and 60 down",
                )
                return true
            }
            // The dropped place has to be saved in the config.
            if (OverlayLayout.config().get(panelKey + "_preferredLocation", "").isEmpty()) fail("the boosts panel's place was not kept")
            dragSummary = "dragged from " + dragStartX + "," + dragStartY + " to " + panel.x + "," + panel.y
            dragSummary += " (kept as " + OverlayLayout.config().get(panelKey + "_preferredLocation", "") +
                " from " + panel.overlay.originX + " " + panel.overlay.originY + ")"

            // Now drag it into the top right corner.
            middle(panel, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            // Unlike step 2, this press is not checked. The TOP_RIGHT result at step 6 shows
            // whether the drag happened.
            OverlayLayout.mousePressed(dragPoint[0], dragPoint[1], 0)
            OverlayLayout.testButtonDown = true
            OverlayLayout.cornerBox(OverlayPosition.TOP_RIGHT, dragPoint)
            // The pointer goes to the centre of the top right corner box. For example, a box at
            // 700,0 sized 100x80 gives 750,40.
            OverlayLayout.testMouseX = dragPoint[0] + dragPoint[2] / 2
            OverlayLayout.testMouseY = dragPoint[1] + dragPoint[3] / 2
            dragFrame = frames
            dragStep = 5
            return false
        }

        if (dragStep == 5) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 6
            return false
        }

        if (dragStep == 6) {
            val viewMiddle = PluginRuntime.viewX() + PluginRuntime.viewWidth() / 2
            // Snapping to a corner replaces the free location with TOP_RIGHT. The panel must also
            // sit in the right half of the view.
            if (panel.overlay.preferredPosition != OverlayPosition.TOP_RIGHT ||
                panel.overlay.hasPreferredLocation || panel.x < viewMiddle
            ) {
                fail(
                    "dropped on the top right corner, the boosts panel is " + panel.overlay.preferredPosition +
                        " at " + panel.x + "," + panel.y,
                )
                return true
            }
            checkImage("-overlay-snapped", SHOT.replace(".png", "-overlay-snapped.png"))
            dragSummary += ", snapped to " + panel.overlay.preferredPosition + " at " + panel.x + "," + panel.y

            // Next, resize the infobox panel from its right edge.
            val boxes = OverlayLayout.entryNamed("InfoBoxOverlay")
            if (boxes == null || boxes.width == 0) {
                fail("the infobox panel is not drawn for the overlay check")
                return true
            }
            // During the resize, dragStartX and dragStartY hold the panel's width and height, not
            // a position. They are only used for the messages.
            dragStartX = boxes.width
            dragStartY = boxes.height
            OverlayLayout.testMouseX = boxes.x + boxes.width - 2
            OverlayLayout.testMouseY = boxes.y + boxes.height / 2
            dragFrame = frames
            dragStep = 7
            return false
        }

        // From step 7 on, the infobox panel is looked up again each call, because detaching and
        // merging can replace the entries. Losing it ends the check as failed.
        val boxes = OverlayLayout.entryNamed("InfoBoxOverlay")
        if (boxes == null) {
            fail("the infobox panel went")
            return true
        }
        if (dragStep == 7) {
            if (!OverlayLayout.mousePressed(OverlayLayout.testMouseX, OverlayLayout.testMouseY, 0) || !OverlayLayout.resizing) {
                fail("a press on the infobox panel's right edge did not start resizing it")
                return true
            }
            OverlayLayout.testButtonDown = true
            // Narrow it to the width of two boxes.
            val size = OverlayLayout.infoBoxSize
            // This puts the pointer two boxes plus their 1-pixel gaps from the left edge. With
            // infoBoxSize 30 that is boxes.x + 62, so at most two boxes fit in a row.
            OverlayLayout.testMouseX = boxes.x + 2 * (size + 1)
            dragFrame = frames
            dragStep = 8
            return false
        }
        if (dragStep == 8) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 9
            return false
        }
        if (dragStep == 9) {
            val size = OverlayLayout.infoBoxSize
            // Narrowing has to leave a positive preferred width and a width of at most two boxes
            // with gaps. It also has to push the boxes into at least two rows, so the height is at
            // least 2 * size.
            if (boxes.overlay.preferredWidth <= 0 || boxes.width > 2 * (size + 1) || boxes.height < 2 * size) {
                fail(
                    "narrowed from " + dragStartX + "x" + dragStartY + ", the infobox panel is " + boxes.width +
                        "x" + boxes.height + " (preferred width " + boxes.overlay.preferredWidth + "), not two boxes a row",
                )
                return true
            }
            checkImage("-overlay-resized", SHOT.replace(".png", "-overlay-resized.png"))
            dragSummary += ", infoboxes narrowed from " + dragStartX + "x" + dragStartY + " to " + boxes.width + "x" + boxes.height

            // Next, detach one infobox and drop it back onto the panel.
            OverlayLayout.testMouseX = boxes.x + 5
            OverlayLayout.testMouseY = boxes.y + 5
            dragFrame = frames
            dragStep = 10
            return false
        }
        if (dragStep == 10) {
            // Hovering an infobox shows its tooltip and the option that detaches it.
            if ("Attack boost" !in Tooltips.getDrawnLastFrame()) {
                fail("hovering Attack's infobox showed the tooltips " + Tooltips.getDrawnLastFrame() + ", not \"Attack boost\"")
            }
            val detach = boxes.overlay.menuEntries().find { it.option == "Detach" }
            if (detach == null) {
                fail("the hovered infobox offers " + boxes.overlay.menuEntries().map { it.option } + ", no Detach")
                return true
            }
            // Running the Detach action directly has to split the infoboxes into exactly two
            // panels.
            detach.action.run()
            if (InfoBoxes.layers.size != 2) {
                fail("Detach left " + InfoBoxes.layers.size + " infobox panels, not 2")
                return true
            }
            dragFrame = frames
            dragStep = 11
            return false
        }
        if (dragStep == 11) {
            // The detached panel is whichever InfoBoxes.Layer entry is not the first panel. Step
            // 12 relies on it still being present, because first throws otherwise.
            val detached = OverlayLayout.entries.firstOrNull { it.overlay is InfoBoxes.Layer && it.overlay.name != "InfoBoxOverlay" }
            if (detached == null || detached.width == 0) {
                fail("the detached infobox panel is not drawn")
                return true
            }
            dragSummary += ", Attack's box detached into " + detached.overlay.name
            middle(detached, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            dragFrame = frames
            dragStep = 12
            return false
        }
        if (dragStep == 12) {
            // Drag the detached panel onto the middle of the first one.
            val detached = OverlayLayout.entries.first { it.overlay is InfoBoxes.Layer && it.overlay.name != "InfoBoxOverlay" }
            OverlayLayout.mousePressed(OverlayLayout.testMouseX, OverlayLayout.testMouseY, 0)
            OverlayLayout.testButtonDown = true
            // This shifts the pointer by the distance between the two panel centres, so the grab
            // offset inside the detached panel is kept. For example, a detached centre at 100,100
            // and a first-panel centre at 400,250 moves the pointer 300 right and 150 down.
            OverlayLayout.testMouseX += boxes.x + boxes.width / 2 - (detached.x + detached.width / 2)
            OverlayLayout.testMouseY += boxes.y + boxes.height / 2 - (detached.y + detached.height / 2)
            dragFrame = frames
            dragStep = 13
            return false
        }
        if (dragStep == 13) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 14
            return false
        }
        if (dragStep == 14) {
            val back = InfoBoxes.layers.get("InfoBoxOverlay")
            // After the merge there must be one infobox panel again, holding all 27 boxes.
            if (InfoBoxes.layers.size != 1 || (back?.boxes?.size ?: 0) != 27) {
                fail("dropped on the first infobox panel, the detached one did not merge back: " + InfoBoxes.layers.keys)
                return true
            }
            dragSummary += " and dropped back on the first"

            // Let go of the drag key and hold Shift over the boosts panel to check its menu.
            OverlayLayout.testKeyHeld = false
            OverlayLayout.testShift = true
            middle(panel, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            dragFrame = frames
            dragStep = 15
            return false
        }
        if (dragStep == 15) {
            if (OverlayLayout.editMode) {
                fail("letting go of the drag key did not stop managing the panels")
            }
            val menuShown = ArrayList<String>()
            // This walks the menu list backwards from the sentinel's previous node until it comes
            // round to the sentinel. Nodes that are not MiniMenuEntry are skipped.
            var node: Node? = MiniMenu.entryList.sentinel.previous
            while (node != null && node !== MiniMenu.entryList.sentinel) {
                if (node is MiniMenuEntry) {
                    menuShown.add((node.opBase ?: "") + " " + OpponentInfo.removeTags(node.op ?: ""))
                }
                node = node.previous
            }
            // "Overlay Origin " keeps its trailing space. The entry is built as opBase plus a
            // space plus an op that is empty once tags are removed.
            if ("Configure Boosts overlay" !in menuShown || "Overlay Origin " !in menuShown) {
                fail(
                    "Shift over the boosts panel made the menu " + menuShown +
                        ", without Configure and Overlay Origin",
                )
            }
            dragSummary += "; Shift's menu " + menuShown.filter { it.startsWith("Configure") || it.startsWith("Overlay Origin") }

            OverlayLayout.testShift = false
            OverlayLayout.testKeyHeld = true
            dragFrame = frames
            dragStep = 16
            return false
        }
        if (dragStep == 16) {
            // With the drag key held, a right press belongs to the layout and resets the panel.
            middle(panel, dragPoint)
            // Button 2 is the right press. It must be consumed by the layout, clearing both the
            // preferred position and the saved config value.
            if (!OverlayLayout.mousePressed(dragPoint[0], dragPoint[1], 2)) {
                fail("a right press on the boosts panel with the drag key held was not the layout's")
            }
            if (panel.overlay.preferredPosition != null || panel.overlay.hasPreferredLocation ||
                OverlayLayout.config().get(panelKey + "_preferredPosition", "").isNotEmpty()
            ) {
                fail("the right press did not put the boosts panel back: " + panel.overlay.preferredPosition)
            }
            val entry = OverlayLayout.entryNamed("InfoBoxOverlay")
            if (entry != null) {
                middle(entry, dragPoint)
                OverlayLayout.testMouseX = dragPoint[0]
                OverlayLayout.testMouseY = dragPoint[1]
            }
            dragFrame = frames
            dragStep = 17
            return false
        }
        // Reset the infobox panel the same way, then let go of the test input.
        val entry = OverlayLayout.entryNamed("InfoBoxOverlay")
        // The press lands 2 pixels inside the panel's top left corner, so it falls on the panel
        // itself. Its result is not checked.
        if (entry != null) OverlayLayout.mousePressed(entry.x + 2, entry.y + 2, 2)
        OverlayLayout.testKeyHeld = false
        // Test input is switched off again before returning, so the real mouse and keys apply
        // afterwards.
        OverlayLayout.testMouse = false
        dragSummary += "; Alt and a right click put it back"
        firstImage += "; overlays: " + dragSummary
        restoreBoosts()
        return true
    }

}
