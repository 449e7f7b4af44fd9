/*
 * Handles one pass of mini menu input. It first reorders the entry list and picks the default and
 * last entries, then reads the first queued mouse record. With the menu closed, a primary click
 * runs the default entry and a menu-open click opens the menu or defers the open. With the menu
 * open, pointer movement drives submenu hover and closing, and a primary click runs the entry
 * under the pointer and closes the menu. All state is shared through MiniMenu's static fields, so
 * the collapse flag and entry order set early in the pass decide the row layout that the later hit
 * tests use.
 */
package unnamed

import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.Preferences
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.ColoredMiniMenuEntry
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.client.menu.MiniMenuSubmenus
import com.allabex.game.runetek5.core.datastruct.key.DequeIterator
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

public object MiniMenuInputTick {
    @JvmStatic
    @OriginalMember(owner = "client!uga", name = "c", descriptor = "(I)V")
    public fun processMenuInput() {
        // While a cutscene runs (its index set) the menu takes no input.
        if (Client.CURRENT_CUTSCENE >= 0) return
        if (!MiniMenu.isOpen) {
            // The collapse flag is recomputed here only while the menu is closed, so an open menu
            // keeps its layout. The menu collapses when a visible-entry cap is set (not -1) and
            // reached, or when the rows do not fit the canvas. For example, 40 entries in the
            // regular font need 40 * 16 + 22 = 662 pixels, so a 600-pixel canvas collapses the
            // menu.
            MiniMenu.isCollapsed = MiniMenu.maxVisibleEntries != -1 && MiniMenu.entryCount >= MiniMenu.maxVisibleEntries || GameShell.screenCanvasHeight < MiniMenu.entryCount * 16 + (if (FontMetrics.useBoldFont) 26 else 22)
        }

        // Both scratch lists are emptied first, because this pass fills them and then moves their
        // entries back into entryList.
        MiniMenu.scratchNormalEntries.clear()
        MiniMenu.scratchUseOnEntries.clear()

        var unusedCount = 0
        var miniMenuEntryInner = MiniMenu.entryList.first() as MiniMenuEntry?
        while (miniMenuEntryInner != null) {
            val entryClickType = miniMenuEntryInner.clickType
            // Entries with click type 1000 or above are left where they are; only lower types are
            // unlinked and regrouped.
            if (entryClickType < 1000) {
                miniMenuEntryInner!!.unlink()
                // Each group keeps the list's order (addFirst appends), so the pass changes nothing
                // on a second run and an open menu's rows stay in place.
                when (entryClickType) {
                    // The use-on-target click types are moved to the second group, so they end up
                    // last in the list.
                    59, 2, 8, 17, 15, 16, 58 -> {
                        MiniMenu.scratchUseOnEntries.addFirst(miniMenuEntryInner)
                    }
                    else -> {
                        MiniMenu.scratchNormalEntries.addFirst(miniMenuEntryInner)
                    }
                }
            }
            miniMenuEntryInner = MiniMenu.entryList.next() as MiniMenuEntry?
        }

        MiniMenu.scratchNormalEntries.transferAllTo(MiniMenu.entryList)
        MiniMenu.scratchUseOnEntries.transferAllTo(MiniMenu.entryList)

        OverlayLayout.menuBuilt()
        // When the plugin hook reports a built menu, the collapse flag is recomputed; unlike the
        // check above, this one also runs while the menu is open.
        if (PluginRuntime.menuBuilt()) {
            MiniMenu.isCollapsed = MiniMenu.maxVisibleEntries != -1 && MiniMenu.entryCount >= MiniMenu.maxVisibleEntries || GameShell.screenCanvasHeight < MiniMenu.entryCount * 16 + (if (FontMetrics.useBoldFont) 26 else 22)
        }

        // The last entry in the list is the default unless something overrides it. With
        // shift-click enabled, key 81 held and at least three entries, the entry before the last
        // is taken instead. Later overrides win: first a shift-drop entry, then a plugin-promoted
        // one. With zero or one entry, the default and last entries are both cleared, so a primary
        // click then runs no entry.
        if (MiniMenu.entryCount > 1) {
            if (MiniMenu.shiftClickEnabled) {
                val keyRecorder: KeyRecorder = KeyRecorder.keyRecorder!!
                if (keyRecorder.isPressed(81) && MiniMenu.entryCount > 2) {
                    // Steps back one node from the last entry to the entry before it; the count
                    // check above keeps at least one entry before that.
                    val previous: Node<*> = MiniMenu.entryList.tail.previous!!
                    MiniMenu.defaultEntry = previous.previous as MiniMenuEntry?
                } else {
                    MiniMenu.defaultEntry = MiniMenu.entryList.tail.previous as MiniMenuEntry?
                }
            } else {
                MiniMenu.defaultEntry = MiniMenu.entryList.tail.previous as MiniMenuEntry?
            }

            if (ClientFeatures.shiftDrop) {
                val keyRecorder: KeyRecorder = KeyRecorder.keyRecorder!!
                if (keyRecorder.isPressed(81)) {
                    // The shift-drop lookup may return null, and then the default picked above
                    // stays.
                    val drop = ClientFeatures.shiftDropEntry(MiniMenu.entryList)
                    if (drop != null) {
                        MiniMenu.defaultEntry = drop
                    }
                }
            }

            val promoted = PluginRuntime.promotedDefault()
            if (promoted != null) {
                MiniMenu.defaultEntry = promoted
            }

            MiniMenu.lastEntry = MiniMenu.entryList.tail.previous as MiniMenuEntry?
        } else {
            MiniMenu.defaultEntry = null
            MiniMenu.lastEntry = null
        }

        // The click type comes only from the first queued mouse record; -1 means there is no
        // record, and the open-menu branch treats that as pointer movement.
        var clickType = -1
        val mouseEvent = MouseManager.MOUSE_MOVEMENTS.first() as MouseRecord?
        if (mouseEvent != null) {
            clickType = mouseEvent.getClickType()
        }

        val mouseX: Int
        val mouseY: Int
        if (!MiniMenu.isOpen) {
            // A primary click (type 0) becomes a menu-open click (type 2) when menuOpenMode is 1
            // with more than two entries, or when the top entry is an interface action. Once
            // converted, the click no longer runs the default entry below.
            if (clickType == 0 && (MiniMenu.menuOpenMode == 1 && MiniMenu.entryCount > 2 || MiniMenu.isTopEntryInterfaceAction())) {
                clickType = 2
            }

            if (clickType == 2 && MiniMenu.entryCount > 0) {
                if (mouseEvent != null) {
                    // While an interface drag is active, or Preferences.favoriteWorlds is
                    // non-zero, the menu is not opened now; deferredClickType is set to 2 instead.
                    if (InterfaceDrag.component == null && Preferences.favoriteWorlds == 0) {
                        MiniMenu.openContextMenu(mouseEvent.getX(), mouseEvent.getY())
                    } else {
                        MiniMenu.deferredClickType = 2
                    }
                }
            }

            // In free combat a primary click may start an attack instead.
            if (clickType == 0 && !CombatController.primaryClick(MiniMenu.defaultEntry, KeyboardMovement.enabled)) {
                // With no default entry, a primary click instead cancels an active interface
                // selection.
                if (MiniMenu.defaultEntry != null) {
                    MiniMenuDefaultClick.clickDefaultEntry()
                } else if (MiniMenu.interfaceSelectionActive) {
                    SelectionCancelAndGraphicsReset.cancelInterfaceSelection()
                }
            }

            // The deferred entry and type are cleared only when no drag is active and
            // favoriteWorlds is 0; otherwise they are kept for a later call.
            if (InterfaceDrag.component == null && Preferences.favoriteWorlds == 0) {
                MiniMenu.deferredEntry = null
                MiniMenu.deferredClickType = 0
                return
            }
        } else {
            mouseX = 0
            mouseY = 0
            var unusedX = 0
            var unusedY = 0
            // With no mouse record, hover is handled from the live pointer position rather than
            // from a click.
            if (clickType == -1) {
                val mouseRecorder: AbstractMouseManager = MouseRecord.mouseRecorder!!
                val x = mouseRecorder.mouseX
                val mouseRecorder1: AbstractMouseManager = MouseRecord.mouseRecorder!!
                val y = mouseRecorder1.mouseY
                var isInSubmenuBounds = false

                if (MiniMenu.activeSubmenu != null) {
                    // Hover bounds get a 10-pixel margin on each side. Leaving the submenu plus
                    // its margin closes only the submenu, and leaving the main menu plus its
                    // margin closes the whole menu.
                    if (MiniMenu.activeSubmenuX - 10 <= x && x <= MiniMenu.activeSubmenuX + MiniMenu.activeSubmenuWidth + 10 && MiniMenu.activeSubmenuY - 10 <= y && y <= MiniMenu.activeSubmenuHeight + MiniMenu.activeSubmenuY + 10) {
                        isInSubmenuBounds = true
                    } else {
                        MiniMenu.closeSubmenu()
                    }
                }

                if (!isInSubmenuBounds) {
                    if (MiniMenu.menuOpenX - 10 <= x && x <= MiniMenu.menuOpenX + MiniMenu.menuOpenWidth + 10 && y >= MiniMenu.menuOpenY - 10 && MiniMenu.menuOpenY + MiniMenu.menuHeight + 10 >= y) {
                        if (MiniMenu.isCollapsed) {
                            var hoveredRow = -1
                            var hoveredRowY = -1
                            var unusedRowOffset = 0
                            // Collapsed rows are 16 pixels apart, with a baseline 33 pixels below
                            // the menu top in the bold font and 31 in the regular one. With
                            // menuOpenY 100 and the bold font, row 0 has entryY 133 and takes y
                            // from 121 to 136, and row 1 takes 137 to 152. In the regular font
                            // each band is one pixel shorter.
                            for (i in 0..<MiniMenu.coloredEntryCount) {
                                if (FontMetrics.useBoldFont) {
                                    val entryY = i * 16 + MiniMenu.menuOpenY + 33
                                    if (entryY - 13 < y && entryY + 4 > y) {
                                        hoveredRowY = entryY - 13
                                        hoveredRow = i
                                        break
                                    }
                                } else {
                                    val entryY = i * 16 + MiniMenu.menuOpenY + 31
                                    if (y > entryY - 13 && y < entryY + 3) {
                                        hoveredRowY = entryY - 13
                                        hoveredRow = i
                                        break
                                    }
                                }
                            }

                            if (hoveredRow != -1) {
                                var entryPosition = 0
                                val queueIterator = QueueIterator(MiniMenu.sortedColoredEntries)
                                var miniMenuEntry = queueIterator.first() as ColoredMiniMenuEntry?
                                while (miniMenuEntry != null) {
                                    if (entryPosition == hoveredRow) {
                                        // A group holding more than one entry opens a submenu of
                                        // its own entries at the hovered row. A single-entry group
                                        // opens a submenu only if the plugin runtime supplies one
                                        // for that entry.
                                        if (miniMenuEntry!!.queueSize > 1) {
                                            MiniMenu.openSubmenu(miniMenuEntry, y, hoveredRowY)
                                            break
                                        }

                                        // The node after the group's sentinel is the group's first
                                        // entry.
                                        val pluginSubmenu = PluginRuntime.submenuOf(miniMenuEntry.nodeQueue.sentinel.nextCache as MiniMenuEntry?)
                                        if (pluginSubmenu != null) {
                                            MiniMenu.openSubmenu(pluginSubmenu, y, hoveredRowY)
                                        }
                                        break
                                    }

                                    entryPosition++
                                    miniMenuEntry = queueIterator.next() as ColoredMiniMenuEntry?
                                }
                            }
                        } else {
                            // An uncollapsed menu hands hover off to MiniMenuSubmenus, passing
                            // only the y coordinate.
                            MiniMenuSubmenus.hoverPlain(y)
                        }
                    } else {
                        MiniMenu.close()
                    }
                }
            }

            // Only primary clicks (type 0) go on from here; hover, menu-open and other click types
            // end the call.
            if (clickType != 0) {
                return
            }

            // clickType can only be 0 if it was read from a mouse record, so mouseEvent is
            // non-null here.
            val clickX = mouseEvent!!.getX()
            val clickY = mouseEvent.getY()
            var hoveredIndex = 0
            var queueIterator2: QueueIterator? = null
            var miniMenuEntryInner2: MiniMenuEntry? = null

            // Clicks are tested against exact bounds, without the hover margin. The submenu is
            // checked first, so a click over it is taken by the submenu rather than the main menu.
            if (MiniMenu.activeSubmenu != null && clickX >= MiniMenu.activeSubmenuX && MiniMenu.activeSubmenuWidth + MiniMenu.activeSubmenuX >= clickX && clickY >= MiniMenu.activeSubmenuY && MiniMenu.activeSubmenuY + MiniMenu.activeSubmenuHeight >= clickY) {
                hoveredIndex = -1

                var entryIndex = 0
                // Submenu rows use the same 33/31 baselines and 16-pixel pitch as collapsed rows,
                // measured from activeSubmenuY.
                while (entryIndex < MiniMenu.activeSubmenu!!.queueSize) {
                    if (FontMetrics.useBoldFont) {
                        val entryY = MiniMenu.activeSubmenuY + entryIndex * 16 + 33
                        if (clickY > entryY - 13 && entryY + 4 > clickY) {
                            hoveredIndex = entryIndex
                        }
                    } else {
                        val entryY = entryIndex * 16 + MiniMenu.activeSubmenuY + 31
                        if (entryY - 13 < clickY && entryY + 3 > clickY) {
                            hoveredIndex = entryIndex
                        }
                    }
                    entryIndex++
                }

                if (hoveredIndex != -1) {
                    var entryPosition = 0
                    queueIterator2 = QueueIterator(MiniMenu.activeSubmenu!!.nodeQueue)
                    miniMenuEntryInner2 = queueIterator2.first() as MiniMenuEntry?
                    while (miniMenuEntryInner2 != null) {
                        if (hoveredIndex == entryPosition) {
                            MiniMenuActionExecutor.processMenuClick(miniMenuEntryInner2, clickY, clickX)
                            break
                        }
                        entryPosition++
                        miniMenuEntryInner2 = queueIterator2.next() as MiniMenuEntry?
                    }
                }

                // The menu closes after any click inside the submenu, even one that hits no row.
                MiniMenu.close()
                return
            }

            if (clickX >= MiniMenu.menuOpenX && clickX <= MiniMenu.menuOpenX + MiniMenu.menuOpenWidth && clickY >= MiniMenu.menuOpenY && clickY <= MiniMenu.menuOpenY + MiniMenu.menuHeight) {
                // In the collapsed layout, a click runs the first entry of the hovered group and
                // then closes the menu.
                if (MiniMenu.isCollapsed) {
                    hoveredIndex = -1

                    for (entryIndex in 0..<MiniMenu.coloredEntryCount) {
                        if (FontMetrics.useBoldFont) {
                            val entryY = MiniMenu.menuOpenY + entryIndex * 16 + 33
                            if (entryY - 13 < clickY && clickY < entryY + 4) {
                                hoveredIndex = entryIndex
                                break
                            }
                        } else {
                            val entryY = MiniMenu.menuOpenY + entryIndex * 16 + 31
                            if (entryY - 13 < clickY && entryY + 3 > clickY) {
                                hoveredIndex = entryIndex
                                break
                            }
                        }
                    }

                    if (hoveredIndex != -1) {
                        var entryPosition = 0
                        queueIterator2 = QueueIterator(MiniMenu.sortedColoredEntries)
                        var miniMenuEntry2 = queueIterator2.first() as ColoredMiniMenuEntry?
                        while (miniMenuEntry2 != null) {
                            if (hoveredIndex == entryPosition) {
                                MiniMenuActionExecutor.processMenuClick(miniMenuEntry2.nodeQueue.sentinel.nextCache as MiniMenuEntry?, clickY, clickX)
                                MiniMenu.close()
                                return
                            }
                            entryPosition++
                            miniMenuEntry2 = queueIterator2.next() as ColoredMiniMenuEntry?
                        }
                    }
                    // A click inside a collapsed menu that hits no row, such as in the strip above
                    // the first row, returns without closing the menu.
                    return
                }

                hoveredIndex = -1

                // Plain rows are drawn in reverse list order: entry i sits at row entryCount - 1 -
                // i, so the last entry, which the default picks unless overridden, is at the top.
                // With 3 entries, menuOpenY 100 and the bold font, entry 2 has entryY 133 and
                // entry 0 has entryY 165.
                for (entryIndex in 0..<MiniMenu.entryCount) {
                    if (FontMetrics.useBoldFont) {
                        val entryY = MiniMenu.menuOpenY + (MiniMenu.entryCount - (1 - -entryIndex)) * 16 + 33
                        if (clickY > entryY - 13 && clickY < entryY + 4) {
                            hoveredIndex = entryIndex
                        }
                    } else {
                        val entryY = MiniMenu.menuOpenY + (MiniMenu.entryCount - entryIndex - 1) * 16 + 31
                        if (clickY > entryY - 13 && entryY + 3 > clickY) {
                            hoveredIndex = entryIndex
                        }
                    }
                }

                if (hoveredIndex != -1) {
                    var entryPosition = 0
                    // The deque is walked from its head, so entryPosition counts in the same list
                    // order that hoveredIndex was computed in.
                    val dequeIterator = DequeIterator(MiniMenu.entryList)
                    miniMenuEntryInner2 = dequeIterator.first() as MiniMenuEntry?
                    while (miniMenuEntryInner2 != null) {
                        if (hoveredIndex == entryPosition) {
                            MiniMenuActionExecutor.processMenuClick(miniMenuEntryInner2, clickY, clickX)
                            break
                        }
                        entryPosition++
                        miniMenuEntryInner2 = dequeIterator.next() as MiniMenuEntry?
                    }
                }

                // The menu closes after any click inside the plain menu, even one that hits no
                // row. A click outside both boxes leaves the menu open for this call.
                MiniMenu.close()
                return
            }
        }
    }

}
