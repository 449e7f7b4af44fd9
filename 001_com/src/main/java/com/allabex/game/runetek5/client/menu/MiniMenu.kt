/*
 * Holds the client's right-click menu: a flat list of entries, plus the same entries grouped by
 * coloured name into ColoredMiniMenuEntry groups that are kept in a priority-ordered queue.
 * addEntry links each entry into entryList, then finds or creates its group. It looks the group up
 * through coloredEntryMap by the entry's bitpacked key and its tag text, and falls back to a small
 * LRU cache of groups kept from the previous build. reset and resetEntries empty everything
 * between builds, and close and closeSubmenu hide the open menu. Drawing is a tooltip when the
 * menu is closed, or an open menu laid out flat or grouped (isCollapsed) in a plain or bold-font
 * style. getMinimenuCursor repeats that exact row geometry to find the row under the mouse.
 */
package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.cache.node.NodeIterator
import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.keyboard.KeyDownCommand
import com.allabex.game.runetek5.client.input.mouse.Mouse
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object MiniMenu {

    /**
     * Always returns five strings "0 " to "4 ", each followed by the matching source option when
     * there is one. A non-null source must have at least five slots. For example, ["Trade", null,
     * ...] gives ["0 Trade", "1 ", "2 ", "3 ", "4 "].
     */
    @JvmStatic
    public fun prefixWithIndex(srcOptions: Array<String?>?): Array<String?> {
        val result = arrayOfNulls<String>(5)
        for (i in 0..4) {
            result[i] = "$i "
            if (srcOptions != null && srcOptions[i] != null) {
                result[i] = result[i]!! + srcOptions[i]!!
            }
        }
        return result
    }


    /**
     * Adds an already built entry and puts it into its group, creating the group if needed. A null
     * entry is ignored. The entry cap and the open-menu check are applied by the other addEntry
     * overload, not here.
     */
    @JvmStatic
    public fun addEntry(entry: MiniMenuEntry?) {
        if (entry != null) {
            // entryCount has to move in step with entryList, because the flat layout places rows
            // by entryCount.
            entryList.addFirst(entry)
            entryCount++
            val coloredName = entry.coloredName
            var coloredEntry: ColoredMiniMenuEntry?
            if (!entry.isUncategorized && coloredName != null && coloredName.isNotEmpty()) {
                // Several groups can share one bucket, so the walk below compares tagStart with
                // the coloured name to pick the right group. Two entries with the same key but
                // different names therefore get separate groups.
                val hash = entry.bitpacked
                coloredEntry = coloredEntryMap.get(hash) as? ColoredMiniMenuEntry
                while (coloredEntry != null && coloredEntry.tagStart != coloredName) {
                    coloredEntry = coloredEntryMap.nextInBucket() as? ColoredMiniMenuEntry
                }
                if (coloredEntry == null) {
                    // reuse a recently discarded group with the same tag if one is cached
                    coloredEntry = coloredEntryCache.get(hash) as? ColoredMiniMenuEntry
                    // A cached group is only reused when its tag text matches; otherwise a new
                    // group is made.
                    if (coloredEntry != null && coloredEntry.tagStart != coloredName) {
                        coloredEntry = null
                    }
                    if (coloredEntry == null) {
                        coloredEntry = ColoredMiniMenuEntry(coloredName)
                    }
                    // Only categorised, named groups go into the map, so removeEntry can find them
                    // again by key.
                    coloredEntryMap.put(coloredEntry, hash)
                    coloredEntryCount++
                }
            } else {
                // Uncategorised or unnamed entries always get a fresh group that is never put in
                // the map. Such entries are never merged with others, and removeEntry has to
                // search the sorted queue for them.
                coloredEntry = ColoredMiniMenuEntry(coloredName)
                coloredEntryCount++
            }
            // The group's position in sortedColoredEntries changes only when the group's addEntry
            // returns true.
            if (coloredEntry!!.addEntry(entry)) {
                insertSortedEntry(coloredEntry)
            }
        }
    }

    /**
     * The width is the text plus quest icons, measured with the chat icon set. When the
     * other-level icon is shown, the sprite's width plus 4 is added; a missing sprite adds only
     * the 4. Example: text 60 and sprite 10 gives 74. openSubmenu uses this to size the submenu.
     */
    @JvmStatic
    public fun getWidthForEntryWithQuests(menuEntry: MiniMenuEntry, fontmetrics: FontMetrics): Int {
        var text = getTextFrom(menuEntry)
        val quests = getQuestsFrom(menuEntry)
        if (quests != null) {
            text += ChatBox.addQuestChatIcons(quests)
        }
        var width = fontmetrics.getTextWidth(text, StaticMedia.chatIcons)
        if (menuEntry.showOtherLevelIcon) {
            val otherLevelSprite = StaticMedia.otherLevelSprite
            width += (if (otherLevelSprite != null) otherLevelSprite.width else 0) + 4
        }
        return width
    }

    /**
     * Returns an empty string while the menu is open or when there is no entry, so the tooltip
     * only shows text for the closed menu.
     */
    @JvmStatic
    public fun getActionText(entry: MiniMenuEntry?): String {
        return if (!isOpen && entry != null) entry.action else ""
    }

    /**
     * Does nothing unless the main menu is open. It measures every entry in the group, places the
     * submenu beside the main menu, and sets activeSubmenu last. Rendering and cursor lookup treat
     * a non-null activeSubmenu as an open submenu.
     */
    @JvmStatic
    public fun openSubmenu(coloredEntry: ColoredMiniMenuEntry, screenY: Int) {
        if (isOpen) {
            val fontMetrics = FontMetrics.forMinimenu!!
            var maxEntryWidth = 0
            var entryWidth = 0
            var entry = coloredEntry.nodeQueue.getNext() as? MiniMenuEntry
            while (entry != null) {
                entryWidth = getWidthForEntryWithQuests(entry, fontMetrics)
                if (entryWidth > maxEntryWidth) {
                    maxEntryWidth = entryWidth
                }
                entry = coloredEntry.nodeQueue.getDirectNext() as? MiniMenuEntry
            }
            // The 8 pixels are padding around the widest entry's text.
            maxEntryWidth += 8
            // Two heights are used. This local one (rows × 16 + 21) only keeps the submenu on
            // screen, while StationaryWall.submenuHeight is the height that is drawn and later
            // released. With 3 entries they are 69 here, and 74 (bold) or 70 (plain) for the
            // stored height.
            val submenuHeight = coloredEntry.queueSize * entryRowHeight + 21
            StationaryWall.submenuHeight = (if (FontMetrics.useBoldFont) 26 else 22) + entryRowHeight * coloredEntry.queueSize
            // entryWidth is reused here as the submenu's x. By default that is the main menu's
            // right edge.
            entryWidth = StaticMethods.menuOpenX + MiniMenu.menuWidth
            if (maxEntryWidth + entryWidth > GameShell.screenCanvasWidth) {
                // Example: the menu opens at x 700 with width 150, the submenu is 120 wide and the
                // canvas is 900. 120 + 850 > 900, so x becomes 700 − 120 = 580.
                entryWidth = StaticMethods.menuOpenX - maxEntryWidth
                //if menu bound to the right of the screen, set menu x to be bound to the left
            }
            if (entryWidth < 0) {
                entryWidth = 0
            }
            var headerHeight: Int
            // Header offset: topPadding + 21 with the bold font, otherwise 31, which is the same
            // row origin the render and cursor code use.
            headerHeight = if (FontMetrics.useBoldFont) fontMetrics.topPadding + 1 + 20 else 31
            // The first submenu row lines up with screenY. With the plain font and topPadding 12,
            // screenY 200 gives 200 − 31 + 13 = 182.
            var submenuStartY = screenY - headerHeight + fontMetrics.topPadding + 1
            // The canvas height is the bottom limit, used again on the next line.
            if (submenuHeight + submenuStartY > GameShell.screenCanvasHeight) {
                submenuStartY = GameShell.screenCanvasHeight - submenuHeight
                // keep the submenu above the bottom edge of the screen
            }
            // A clamp at the bottom can push the submenu above the top of the screen; this pins it
            // to 0 instead.
            if (submenuStartY < 0) {
                submenuStartY = 0
            }
            submenuX = entryWidth
            submenuY = submenuStartY
            submenuWidth = maxEntryWidth
            activeSubmenu = coloredEntry
        }
    }

    /**
     * The text is shown only when there are at least two entries or a use-on selection is pending,
     * and nothing is being dragged. It is drawn into the chat display component with the
     * anti-macro text renderer.
     */
    @JvmStatic
    public fun renderTooltipText() {
        if ((entryCount >= 2 || Client.interfaceSelectionActive) && Client.draggingComponent == null) {
            var menuText: String
            // With a pending selection and fewer than two entries, the text is
            // "<type><delimiter><target> ->".
            if (Client.interfaceSelectionActive && entryCount < 2) {
                menuText = Client.useOnType + LocalizedText.DELIMITER.translate(Client.CURRENT_LANGUAGE!!) + Client.useOnTarget + " ->"
            } else if (KeyDownCommand.minimenuKeyDown() && entryCount > 2) {
                val activeEntry = activeEntry
                menuText = getTextFrom(activeEntry!!)
            } else {
                val menuEntry = activeEntry
                if (menuEntry == null) {
                    return
                }
                menuText = getTextFrom(menuEntry)
                val quests = getQuestsFrom(menuEntry)
                if (quests != null) {
                    menuText += ChatBox.addQuestChatIcons(quests)
                }
            }
            // The extra entry count excludes two entries. With 5 entries this appends " / 3" in
            // white, followed by the localised "more options" text.
            if (entryCount > 2) {
                menuText += TextUtils.setTextColor(16777215 /*0xFFFFFF*/) + " / " + (entryCount - 2) +
                        LocalizedText.MORE_OPTIONS.translate(Client.CURRENT_LANGUAGE!!)
            }
            val comp = InterfaceComponentRenderer.chatDisplayComponent
            if (comp != null) {
                // Falls back to the menu's own header font when the component gives no renderer.
                val font = comp.getFontRenderer(StaticMethods.initializedFontcombos!!, Client.FONT_PROVIDER)
                        ?: minimenuHeader
                // The text renderer writes the area it covered into Client.ANTI_MACRO_TEXT_BOUNDS.
                // The next call reads that array, so this call must come first.
                font!!.renderTextAntiMacro(menuText, InterfaceComponentRenderer.chatDisplayX,
                        InterfaceComponentRenderer.chatDisplayY, comp.width, comp.height,
                        comp.color, comp.spriteShadow, comp.textHorizontalAli, comp.textVerticalAli, Client.RANDOMIZER,
                        Client.randomSeed, Client.ANTI_MACRO_TEXT_BOUNDS, StaticMedia.chatIcons,
                        StaticMedia.chatScaleHeights)
                InterfaceComponentRenderer.inboundsComponentToTop(Client.ANTI_MACRO_TEXT_BOUNDS[0], Client.ANTI_MACRO_TEXT_BOUNDS[1],
                        Client.ANTI_MACRO_TEXT_BOUNDS[2], Client.ANTI_MACRO_TEXT_BOUNDS[3])
            }
        }
    }

    /**
     * When closed, returns the coloured name if it is non-empty. Otherwise it returns the target
     * name, or "" when that is also empty. Example: coloured "Goblin" with target "Bob" gives
     * "Goblin"; coloured "" with target "Bob" gives "Bob".
     */
    @JvmStatic
    public fun getColoredNameText(entry: MiniMenuEntry?): String {
        if (!isOpen && entry != null) {
            val targetName = entry!!.targetName
            val colorName = entry!!.coloredName
            return if (colorName != null && !colorName!!.isEmpty() || targetName == null || targetName.isEmpty()) colorName ?: "" else targetName
        } else return ""
    }

    /**
     * A linear scan of entryList. Only npc click types are checked, against the low 32 bits of
     * each entry's entityUid.
     */
    @JvmStatic
    public fun containsEntryForNpc(uid: Int): Boolean {
        var entry = entryList.getFirst() as? MiniMenuEntry
        while (entry != null) {
            if (Mouse.isClicktypeNpc(entry!!.clickType) && uid == entry!!.entityUid.toInt()) {
                return true
            }
            entry = entryList.next() as? MiniMenuEntry
        }
        return false
    }

    @JvmStatic
    public fun getSecondaryEntry(): MiniMenuEntry? {
        return secondaryEntry
    }

    /**
     * Returns the quest icon markup for the closed menu's entry, or "" when the menu is open,
     * there is no entry, or no quests apply.
     */
    @JvmStatic
    public fun addQuestChaticons(menuEntry: MiniMenuEntry?): String {
        if (isOpen || menuEntry == null) {
            return ""
        } else {
            val quests = getQuestsFrom(menuEntry)
            return if (quests != null) ChatBox.addQuestChatIcons(quests) ?: "" else ""
        }
    }

    /**
     * Maps the entry to a category code. The open menu gives 6 and no entry gives 0. Otherwise the
     * checks run in order and the first match wins: component 1, obj 2, loc 3, npc 4, player
     * option 7, click type 16 gives 8, anything else 5.
     */
    @JvmStatic
    public fun getClickType(menuEntry: MiniMenuEntry?): Int {
        return if (MiniMenu.isOpen) {
            6
        } else if (menuEntry == null) {
            0
        } else {
            val clickType = menuEntry!!.clickType
            if (Mouse.isClicktypeComponent(clickType)) {
                1
            } else if (Mouse.isClicktypeObj(clickType)) {
                2
            } else if (Mouse.isClicktypeLoc(clickType)) {
                3
            } else if (Mouse.isClicktypeNpc(clickType)) {
                4
            } else if (StaticMethods.isPlayerOption(clickType)) {
                7
            } else if (clickType == 16) {
                8
            } else {
                5
            }
        }
    }

    /**
     * Rebuilds the menu from empty and leaves only the cancel option in it. The plugin hook runs
     * before any state is cleared.
     */
    @JvmStatic
    public fun resetEntries() {
        com.allabex.game.runetek5.plugin.PluginRuntime.menuReset()
        var coloredEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
        while (coloredEntry != null) {
            // Only groups with more than one entry go into the LRU cache, keyed by their head
            // entry's bitpacked value. addEntry looks up that same key to reuse them.
            if (coloredEntry!!.queueSize > 1) {
                coloredEntry!!.queueSize = 0
                coloredEntryCache.put(coloredEntry, (coloredEntry!!.nodeQueue.current.nextCache as MiniMenuEntry).bitpacked)
                // The group's queue is emptied after it is cached, so a reused group starts with
                // no entries.
                coloredEntry!!.nodeQueue.reset()
            }
            coloredEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
        }
        entryCount = 0
        // Both counters end at 0. addEntry below then makes entryCount 1, or leaves it 0 if
        // addCancelOption has not set cancelOption yet.
        coloredEntryCount = entryCount
        //clear of the context menu entries, does add back in the cancel option though
        entryList.remove_all()
        coloredEntryMap.clear()
        sortedColoredEntries.reset()
        // The cancel option is uncategorised, so it always gets its own group.
        addEntry(cancelOption)
    }

    /**
     * Drops every component-type entry. removeEntry ignores calls while the menu is open, so
     * nothing is removed then, although the list is still walked.
     */
    @JvmStatic
    public fun removeMatchingEntries() {
        var menuEntry = MiniMenu.entryList.getFirst() as? MiniMenuEntry
        while (menuEntry != null) {
            if (Mouse.isClicktypeComponent(menuEntry!!.clickType))
                removeEntry(menuEntry)
            menuEntry = MiniMenu.entryList.next() as? MiniMenuEntry
        }
    }

    /**
     * Returns false when there is no top entry.
     */
    @JvmStatic
    public fun isTopEntryInterfaceAction(): Boolean {
        return if (topEntry == null) {
            false
        } else {
            // strips the 2000 offset from the top entry's click type
            if (topEntry!!.clickType >= 2000) {
                topEntry!!.clickType -= 2000
            }
            // Because 2000 was subtracted in place above, top entries with click type 1007 or 3007
            // both return true here, and a 3007 entry keeps the value 1007 afterwards.
            topEntry!!.clickType == 1007
        } //return that the entry is an interface action
    }

    /**
     * Width of a group's row text, which is the tag plus the " >" marker, using the chat icon set.
     */
    @JvmStatic
    public fun getPrefixTextWidth(coloredChatText: ColoredMiniMenuEntry, fontMetrics: FontMetrics): Int {
        val formattedText = formatTag(coloredChatText)
        return fontMetrics.getTextWidth(formattedText, StaticMedia.chatIcons)
    }

    @JvmStatic
    public fun formatTag(coloredChatText: ColoredMiniMenuEntry): String {
        // The tag is followed by a white " >", which marks a row that opens a submenu.
        return coloredChatText.tagStart + TextUtils.setTextColor(16777215 /*0xFFFFFF*/) + " >"
    }

    /**
     * Must run after Client.CURRENT_LANGUAGE is set, and before resetEntries can put a cancel
     * entry back. The entry is selectable and uncategorised, with click type 1006 and the default
     * cursor.
     */
    @JvmStatic
    public fun addCancelOption() {
        cancelOption = MiniMenuEntry(LocalizedText.CANCEL.translate(Client.CURRENT_LANGUAGE!!)!!, "",
                Client.defaultMenuCursor, 1006, -1, 0L, 0, 0, true, false, 0L, true)
    }

    /**
     * Joins the non-empty parts with the localised delimiter. Action, coloured name and target
     * give "Use<d>Knife<d>Log". A missing target gives "Use<d>Knife", and neither gives just
     * "Use".
     */
    @JvmStatic
    public fun getTextFrom(menuEntry: MiniMenuEntry): String {
        return if (menuEntry.targetName != null && !menuEntry.targetName!!.isEmpty()) {
            if (menuEntry.coloredName != null && !menuEntry.coloredName!!.isEmpty()) {
                menuEntry.action + LocalizedText.DELIMITER.translate(Client.CURRENT_LANGUAGE!!) +
                        menuEntry.coloredName + LocalizedText.DELIMITER.translate(Client.CURRENT_LANGUAGE!!) +
                        menuEntry.targetName
            } else {
                menuEntry.action + LocalizedText.DELIMITER.translate(Client.CURRENT_LANGUAGE!!) + menuEntry.targetName
            }
        } else if (menuEntry.coloredName != null && !menuEntry.coloredName!!.isEmpty()) {
            menuEntry.action + LocalizedText.DELIMITER.translate(Client.CURRENT_LANGUAGE!!) + menuEntry.coloredName
        } else {
            menuEntry.action
        }
    }

    /**
     * Finds the quest list for what the entry points at, checking in this order: obj click type,
     * item id, npc, then loc. Returns null when none applies or the lookup finds nothing.
     */
    @JvmStatic
    public fun getQuestsFrom(menuEntry: MiniMenuEntry): IntArray? {
        var quests: IntArray? = null
        if (Mouse.isClicktypeObj(menuEntry.clickType)) {
            // For obj click types the obj id is the low 32 bits of entityUid.
            quests = TypeLists.OBJ!!.list(menuEntry.entityUid.toInt()).quests
        } else if (menuEntry.itemId != -1) {
            quests = TypeLists.OBJ!!.list(menuEntry.itemId).quests
        } else if (Mouse.isClicktypeNpc(menuEntry.clickType)) {
            // Npcs are looked up live by entityUid in Client.NPC_MAP; an npc that is no longer
            // there yields null.
            val objectNode = Client.NPC_MAP.get(menuEntry.entityUid) as ObjectNode?
            if (objectNode != null) {
                val npcEntity = objectNode.value as NpcEntity
                var npcType = npcEntity.definitions
                if (npcType?.alternativeIds != null) {
                    // Npc types with alternative ids are resolved through the player's vars to the
                    // variant currently shown, and that variant's quests are used.
                    npcType = npcType?.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER)
                }
                if (npcType != null) {
                    quests = npcType.quests
                }
            }
        } else if (Mouse.isClicktypeLoc(menuEntry.clickType)) {
            val mapRegion = Resource.mapRegion
            if (mapRegion != null) {
                // The loc id is bits 32 to 62 of entityUid. For example, (1234L shl 32) or 5 gives
                // 1234.
                val locType = mapRegion.loctypeList.list(((menuEntry.entityUid shr 32) and 2147483647L).toInt())
                if (locType!!.alternativeIds != null) {
                    val multiLoc = locType.getMultiLoc(VarProviders.PLAYER_VAR_PROVIDER)
                    if (multiLoc != null) {
                        quests = multiLoc.quests
                    }
                } else if (locType != null) {
                    quests = locType.quests
                }
            }
        }
        return quests
    }

    /**
     * Builds and adds an entry. The call is ignored while the menu is open or once 520 entries
     * exist. A cursor of −1 takes Client.defaultMenuCursor, and a null coloured name becomes "".
     */
    @JvmStatic
    public fun addEntry(action: String, coloredName: String?, cursor: Int, clickType: Int, id: Int,
                        entityUid: Long, param0: Int, param1: Int, isSelectable: Boolean, showOtherLevelIcon: Boolean,
                        bitpacked: Long, isUncategorized: Boolean) {
        if (!isOpen && entryCount < 520) {
            var localCursor = cursor
            if (cursor == -1) {
                localCursor = Client.defaultMenuCursor
            }
            addEntry(MiniMenuEntry(action, coloredName ?: "",
                    localCursor, clickType, id, entityUid, param0, param1, isSelectable, showOtherLevelIcon,
                    bitpacked, isUncategorized))
        }
    }

    /** [addEntry] with an Int key (a player or npc index, a component hash), widened to Long. */
    @JvmStatic
    public fun addEntry(action: String, coloredName: String?, cursor: Int, clickType: Int, id: Int,
                        entityUid: Long, param0: Int, param1: Int, isSelectable: Boolean, showOtherLevelIcon: Boolean,
                        bitpacked: Int, isUncategorized: Boolean) =
        addEntry(action, coloredName, cursor, clickType, id, entityUid, param0, param1, isSelectable, showOtherLevelIcon,
            bitpacked.toLong(), isUncategorized)

    /**
     * Ignored while the menu is open. The entry is always unlinked from entryList and counted
     * down, even if no group holding it is found.
     */
    @JvmStatic
    public fun removeEntry(entry: MiniMenuEntry) {
        if (!isOpen) {
            entry.unlink()
            entryCount--
            if (!entry.isUncategorized) {
                // Categorised entries are found the same way addEntry filed them: the map bucket
                // for the key, then matching tagStart.
                var coloredEntry = coloredEntryMap.get(entry.bitpacked) as? ColoredMiniMenuEntry
                while (coloredEntry != null) {
                    if (coloredEntry!!.tagStart == entry.coloredName) {
                        break
                    }
                    coloredEntry = coloredEntryMap.nextInBucket() as? ColoredMiniMenuEntry
                }
                if (coloredEntry != null && coloredEntry!!.removeEntry(entry)) {
                    insertSortedEntry(coloredEntry)
                }
            } else {
                // Uncategorised entries are not in the map. Every sorted group with the same tag
                // text is searched for this exact entry (compared with ==), and the method stops
                // after the first hit.
                var found = false
                var sortedEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
                while (sortedEntry != null) {
                    if (sortedEntry.tagStart == entry.coloredName) {
                        var currentEntry = sortedEntry.nodeQueue.getNext() as? MiniMenuEntry
                        while (currentEntry != null) {
                            if (currentEntry == entry) {
                                if (sortedEntry.removeEntry(entry)) {
                                    insertSortedEntry(sortedEntry)
                                }
                                found = true
                                break
                            }
                            currentEntry = sortedEntry.nodeQueue.getDirectNext() as? MiniMenuEntry
                        }
                    }
                    if (found) {
                        return
                    }
                    sortedEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
                }
            }
        }
    }

    /**
     * Returns true when the group with clicktypeBase should go ahead of the one with clicktypeSub.
     * Any sub ≥ 1000 gives true. If sub < 1000 and base ≥ 1000, the result is false. With both
     * below 1000 it is false only when sub is an interface type and base is not. Examples: (5,
     * 1006) true, (1006, 5) false, (5, 2) false, (2, 5) true.
     */
    @JvmStatic
    public fun hasHigherPriority(clicktypeBase: Int, clicktypeSub: Int): Boolean {
        return clicktypeSub >= 1000 && clicktypeBase < 1000 || clicktypeSub < 1000 && clicktypeBase < 1000
                && (isInterfaceClickType(clicktypeBase) || !isInterfaceClickType(clicktypeSub)) || clicktypeSub >= 1000
    }

    @JvmStatic
    public fun isInterfaceClickType(clickType: Int): Boolean {
        // The interface click types are exactly these seven values.
        return clickType == 59 || clickType == 2 || clickType == 8
                || clickType == 17 || clickType == 15 || clickType == 16
                || clickType == 58
    }

    /**
     * Same as resetEntries, except no cancel entry is added back and isOpen is cleared, so the
     * menu is left empty and closed.
     */
    @JvmStatic
    public fun reset() {
        com.allabex.game.runetek5.plugin.PluginRuntime.menuReset()
        var coloredEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
        while (coloredEntry != null) {
            if (coloredEntry!!.queueSize > 1) {
                coloredEntry!!.queueSize = 0
                coloredEntryCache.put(coloredEntry, (coloredEntry!!.nodeQueue.current.nextCache as MiniMenuEntry).bitpacked)
                coloredEntry!!.nodeQueue.reset()
            }
            coloredEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
        }
        coloredEntryCount = 0
        // entryCount is set from coloredEntryCount, so both are 0.
        entryCount = coloredEntryCount
        entryList.remove_all()
        coloredEntryMap.clear()
        sortedColoredEntries.reset()
        isOpen = false
    }

    @JvmStatic
    public fun render(toolkit: AbstractToolkit) {
        // The open menu is drawn when isOpen is set; otherwise only the closed-menu tooltip is
        // drawn.
        if (isOpen) {
            renderOpenMenu(toolkit)
        } else {
            renderTooltipText()
        }
    }

    @JvmStatic
    public fun hasEntries(): Boolean {
        // Counts every entry, including the cancel option when it is present.
        return entryCount > 0
    }

    // re-inserts the group ahead of the first sorted group it outranks
    @JvmStatic
    public fun insertSortedEntry(coloredEntry: ColoredMiniMenuEntry) {
        // unlinkSub takes the group out of the sorted queue first, so a group that is already in
        // it is moved rather than added twice.
        var inserted = false
        coloredEntry.unlinkSub()
        var existingEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
        while (existingEntry != null) {
            // Example: the queue holds click types [5, 1006] and a group with 20 arrives.
            // hasHigherPriority(20, 5) is true, so it goes ahead of 5. Among equally ranked
            // groups, the one inserted last comes first.
            if (hasHigherPriority(coloredEntry.clickType, existingEntry!!.clickType)) {
                CacheableNode.rebuild(coloredEntry, existingEntry)
                inserted = true
                break
            }
            existingEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
        }
        if (!inserted) {
            sortedColoredEntries.insert(coloredEntry)
        }
    }

    /**
     * Walks the segment from (deltaX, deltaY, deltaZ) to (x, y, z) and returns the fraction t at
     * which a sample's Y first exceeds the ground height there. It returns −1 when nothing is hit
     * or there is no map region. With recursionDepth ≥ 2 it refines t inside the step where the
     * hit happened.
     */
    @JvmStatic
    public fun raycastTerrainIntersection(deltaX: Float, deltaY: Float, deltaZ: Float, x: Float, y: Float,
                                          z: Float, recursionDepth: Int): Float {
        var interpolation = 0.0f
        val directionX = x - deltaX
        val directionY = y - deltaY
        val directionZ = z - deltaZ
        var prevAbsX = 0.0f
        var prevAbsY = 0.0f
        var prevAbsZ = 0.0f
        val mapRegion = Resource.mapRegion
        if (mapRegion != null) {
            val scene = mapRegion.scene!!
            // step along the ray in tenths until it drops below the ground
            while (interpolation < 1.1f) {
                val absX = interpolation * directionX + deltaX
                val absY = directionY * interpolation + deltaY
                val absZ = deltaZ + interpolation * directionZ
                // Shifting right by 9 turns world units into tiles of 512. Tile 0 fails the strict
                // > 0 test below, so it is never sampled.
                val sceneX = absX.toInt() shr 9
                val sceneZ = absZ.toInt() shr 9
                if (sceneX > 0 && sceneZ > 0 && sceneX < mapRegion.sceneSizeX && sceneZ < mapRegion.sceneSizeY) {
                    var plane = PlayerUpdate.MY_PLAYER!!.plane.toInt()
                    // Below plane 3, a tile with bit 2 of tileFunctionMasks[1] set is measured
                    // against the next plane's heightmap.
                    if (plane < 3 && (mapRegion.settingsBits.tileFunctionMasks[1][sceneX][sceneZ].toInt() and 2) != 0) {
                        plane++
                    }
                    val ground = scene.surfaceHeightmap!![plane]!!
                    val height = ground.getAverageHeight(absX.toInt(), absZ.toInt())
                    if (height < absY) {
                        // The refinement treats the previous sample and this one as a new segment.
                        // A hit at t = 0.4 with a sub-result of 0.3 gives 0.4 − 0.1 + 0.03 = 0.33.
                        if (recursionDepth >= 2) {
                            // refine within the last step
                            return interpolation - 0.1f + raycastTerrainIntersection(prevAbsX, prevAbsY, prevAbsZ, absX,
                                    absY, absZ, recursionDepth - 1) * 0.1f
                        }
                        return interpolation
                    }
                }
                prevAbsX = absX
                prevAbsY = absY
                prevAbsZ = absZ
                // Samples are at t = 0, 0.1, 0.2 and so on while t < 1.1.
                interpolation += 0.1f
            }
        }
        return -1.0f
    }

    @JvmField
    public val lowPriorityEntries: NodeCollection = NodeCollection()
    @JvmField
    public var activeEntry: MiniMenuEntry? = null
    @JvmField
    public val interfaceEntries: NodeCollection = NodeCollection()
    @JvmField
    public var secondaryEntry: MiniMenuEntry? = null
    @JvmField
    public var deferredEntry: MiniMenuEntry? = null
    @JvmField
    public var topEntry: MiniMenuEntry? = null
    @JvmField
    public var deferredClickType: Int = 0
    /**
     * The number of entries in entryList. Only addEntry, removeEntry and the reset methods change
     * it, and the flat layout and the 520 cap both depend on it.
     */
    @JvmField
    public var entryCount: Int = 0
    /**
     * Row height in pixels for every menu and submenu layout, drawing and hit-testing alike.
     */
    @JvmField
    public var entryRowHeight: Int = 16
    @JvmField
    public var submenuWidth: Int = 0
    @JvmField
    public var submenuX: Int = 0
    @JvmField
    public var submenuY: Int = 0
    /**
     * The number of groups created since the last reset. The grouped hit test in getMinimenuCursor
     * loops over this many rows.
     */
    @JvmField
    public var coloredEntryCount: Int = 0
    /**
     * Groups keyed by their entries' bitpacked value, in a 16-bucket map. It is cleared on every
     * reset.
     */
    @JvmField
    public val coloredEntryMap: IterableNodeMap<ColoredMiniMenuEntry> = IterableNodeMap(16)
    /**
     * Chooses between the flat row layout and the grouped layout, in drawing and in cursor lookup
     * alike.
     */
    @JvmField
    public var isCollapsed: Boolean = false
    @JvmField
    public val sortedColoredEntries: Queue<ColoredMiniMenuEntry> = Queue()
    /**
     * Holds up to 30 multi-entry groups from previous builds, keyed by their head entry's
     * bitpacked value, for reuse by addEntry.
     */
    @JvmField
    public val coloredEntryCache: LRUCache = LRUCache(30)
    /**
     * While set, adding, removing, text and tooltip queries are all refused or return defaults.
     */
    @JvmField
    public var isOpen: Boolean = false
    @JvmField
    public var maxVisibleEntries: Int = -1
    @JvmField
    public var viewportX: Int = -1
    @JvmField
    public var viewportY: Int = -1
    @JvmField
    public var menuWidth: Int = 0
    @JvmField
    public var menuHeight: Int = 0
    /**
     * The plain-style font and the fallback for the tooltip and the bold style. It is cleared by
     * resetMiniMenuSprites.
     */
    @JvmField
    public var minimenuHeader: AbstractFontRenderer? = null
    @JvmField
    public val entryList: NodeCollection = NodeCollection()
    @JvmField
    public var menuTextColor: Int = 0
    @JvmField
    public var menuHoverHighlightColor: Int = 0
    @JvmField
    public var useOnCursor: Int = 0
    @JvmField
    public var cancelOption: MiniMenuEntry? = null
    /**
     * A non-null value means a submenu is open. openSubmenu sets it and closeSubmenu clears it.
     */
    @JvmField
    public var activeSubmenu: ColoredMiniMenuEntry? = null
    @JvmField
    public var USE_INTERFACE_ID: Int = 0

    @JvmStatic
    public fun renderOpenMenu(toolkit: AbstractToolkit) {
        // FontMetrics.useBoldFont picks the style. The same flag also changes row offsets in
        // openSubmenu and getMinimenuCursor.
        if (FontMetrics.useBoldFont) {
            renderOpenMenuStyled(toolkit)
        } else {
            renderOpenMenuSimple(toolkit)
        }
    }

    @JvmStatic
    public fun setViewportOrigin(x: Int, y: Int) {
        viewportX = x
        viewportY = y
    }

    /**
     * Hides the menu without touching its entries. The submenu is closed first so both rectangles
     * are passed to InterfaceComponentRenderer.inboundsComponentToTop.
     */
    @JvmStatic
    public fun close() {
        closeSubmenu()
        isOpen = false
        InterfaceComponentRenderer.inboundsComponentToTop(StaticMethods.menuOpenX, StaticMethods.menuOpenY, menuWidth, menuHeight)
        activeEntry = null
        secondaryEntry = null
    }

    @JvmStatic
    public fun closeSubmenu() {
        // Only acts when a submenu is open. It releases the rectangle using the stored drawn
        // height.
        if (activeSubmenu != null) {
            activeSubmenu = null
            InterfaceComponentRenderer.inboundsComponentToTop(submenuX, submenuY, submenuWidth, StationaryWall.submenuHeight)
        }
    }

    @JvmStatic
    public fun renderOpenMenuSimple(toolkit: AbstractToolkit) {
        val menuHeight = MiniMenu.menuHeight

        val headerColor = -10660793

        // outline rect
        AbstractToolkit.drawOutlinedFilledOpaqueRectangle(toolkit, StaticMethods.menuOpenX, StaticMethods.menuOpenY, MiniMenu.menuWidth, menuHeight, headerColor)
        // The title is drawn at (x + 3, y + 14) inside the outlined box.
        minimenuHeader!!.renderPlain(LocalizedText.CHOOSE_OPTION.translate(Client.CURRENT_LANGUAGE!!), StaticMethods.menuOpenX + 3, StaticMethods.menuOpenY + 14, headerColor, -1)

        val mouseX = MouseRecord.recorder!!.mouseX
        val mouseY = MouseRecord.recorder!!.mouseY
        var entry: MiniMenuEntry?
        var entryY = 0
        var entryIndex = 0
        if (!isCollapsed) {
            entry = entryList.getFirst() as? MiniMenuEntry
            entryIndex = 0
            while (entry != null) {
                // Flat rows count up from the bottom. With 3 entries, list index 0 lands at
                // menuOpenY + 63 and index 2 at menuOpenY + 31.
                entryY = StaticMethods.menuOpenY + entryRowHeight * (entryCount - 1 - entryIndex) + 31
                drawMenuEntry(mouseX, mouseY, StaticMethods.menuOpenX, MiniMenu.menuWidth, entryY, entry, minimenuHeader!!, FontMetrics.defaultFontMetrics!!, -1, -256)

                entry = entryList.next() as? MiniMenuEntry
                entryIndex++
            }
        } else {
            entryIndex = 0
            var coloredEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
            while (coloredEntry != null) {
                // Grouped rows run top-down in sorted order. A group with one entry is drawn as
                // that entry; a larger group is drawn as a group row that opens a submenu.
                entryY = StaticMethods.menuOpenY + entryRowHeight * entryIndex + 31
                if (coloredEntry!!.queueSize == 1) {
                    entry = coloredEntry!!.nodeQueue.current.nextCache as MiniMenuEntry
                    drawMenuEntry(mouseX, mouseY, StaticMethods.menuOpenX, MiniMenu.menuWidth, entryY, entry, minimenuHeader!!, FontMetrics.defaultFontMetrics!!, -1, -256)
                } else {
                    StaticMethods.drawColoredMenuEntry(mouseX, mouseY, StaticMethods.menuOpenX, MiniMenu.menuWidth, entryY, coloredEntry, minimenuHeader!!, FontMetrics.defaultFontMetrics!!, -1, -256)
                }
                entryIndex++
                coloredEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
            }
            // A submenu is drawn only in the grouped layout, with its group's tag as the title.
            if (activeSubmenu != null) {
                AbstractToolkit.drawOutlinedFilledOpaqueRectangle(toolkit, submenuX, submenuY, submenuWidth, StationaryWall.submenuHeight, headerColor)
                minimenuHeader!!.renderPlain(activeSubmenu!!.tagStart, submenuX + 3, submenuY + 14, headerColor, -1)
                entryIndex = 0
                entry = activeSubmenu!!.nodeQueue.getNext() as? MiniMenuEntry
                while (entry != null) {
                    entryY = entryIndex * entryRowHeight + submenuY + 31
                    drawMenuEntry(mouseX, mouseY, submenuX, submenuWidth, entryY, entry, minimenuHeader!!, FontMetrics.defaultFontMetrics!!, -1, -256)
                    entryIndex++
                    entry = activeSubmenu!!.nodeQueue.getDirectNext() as? MiniMenuEntry
                }
            }
        }
    }

    @JvmStatic
    public fun renderOpenMenuStyled(toolkit: AbstractToolkit) {
        var x = StaticMethods.menuOpenX
        val y = StaticMethods.menuOpenY
        var width = MiniMenu.menuWidth
        val height = MiniMenu.menuHeight - 3
        val titleHeight = 20
        // The bold fonts are loaded lazily from the font combos on the first styled draw.
        if (FontMetrics.boldFontRenderer == null || StaticMedia.boldFontMetrics == null) {
            FontMetrics.boldFontRenderer = StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, StaticMethods.menuFontIndex, true, true) as? AbstractFontRenderer
            StaticMedia.boldFontMetrics = StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, StaticMethods.menuFontIndex)
            if (FontMetrics.boldFontRenderer != null && StaticMedia.boldFontMetrics != null) {
                // fonts just became available: reopen the menu so it is laid out with them
                close()
                // Reopens the menu through StaticMethods.openContextMenu at the old menu's centre
                // x, clamped so x + width fits the canvas. It then returns, so nothing is drawn
                // this frame.
                x = width / 2 + x
                if (x + width > GameShell.screenCanvasWidth) {
                    x = GameShell.screenCanvasWidth - width
                }
                if (x < 0) {
                    x = 0
                }
                StaticMethods.openContextMenu(x, StaticMethods.menuOpenY)
                return
            }
        }
        val fontRenderer = if (FontMetrics.boldFontRenderer != null && StaticMedia.boldFontMetrics != null) FontMetrics.boldFontRenderer else minimenuHeader
        val fontmetrics = FontMetrics.forMinimenu!!

        // draw the rect, border lines, and border corners
        NativeSprite.drawLoadingBarBackground(toolkit, StaticMethods.menuOpenX, StaticMethods.menuOpenY, MiniMenu.menuWidth, MiniMenu.menuHeight, titleHeight, fontRenderer!!, fontmetrics, LocalizedText.CHOOSE_OPTION.translate(Client.CURRENT_LANGUAGE!!)!!)

        // The highlight's alpha is 255 minus the background alpha and the jitter, floored at 0,
        // and is placed in the top byte. Background 55 and jitter 0 give 200.
        var alpha = 255 - StaticMethods.menuBackgroundAlpha - NativeSprite.alphaJitter
        if (alpha < 0) {
            alpha = 0
        }

        val mouseX = MouseRecord.recorder!!.mouseX
        val mouseY = MouseRecord.recorder!!.mouseY
        var entry: MiniMenuEntry?
        var entryY = 0
        var entryIndex = 0
        var test: ColoredMiniMenuEntry? = null

        // First pass: hover highlights only. Borders and then text are drawn over them afterwards.
        if (!isCollapsed) {
            entry = entryList.getFirst() as? MiniMenuEntry
            entryIndex = 0
            while (entry != null) {
                entryY = y + titleHeight + entryRowHeight * (entryCount - 1 - entryIndex) + fontmetrics.topPadding + 1
                // has mouse hovering over entry
                if (mouseX > StaticMethods.menuOpenX && mouseX < MiniMenu.menuWidth + StaticMethods.menuOpenX && mouseY > entryY - fontmetrics.topPadding - 1 && mouseY < entryY + fontmetrics.bottomPadding) {
                    if (entry.isSelectable) {
                        toolkit.drawFilledRectangle(StaticMethods.menuOpenX, entryY - fontmetrics.topPadding, MiniMenu.menuWidth, entryRowHeight, menuHoverHighlightColor or (alpha shl 24), 1)
                    }
                }

                entry = entryList.next() as? MiniMenuEntry
                entryIndex++
            }
        } else {
            entryIndex = 0
            var coloredEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
            while (coloredEntry != null) {
                test = coloredEntry
                entryY = y + titleHeight + entryIndex * entryRowHeight + fontmetrics.topPadding + 1
                if (mouseX > StaticMethods.menuOpenX && mouseX < MiniMenu.menuWidth + StaticMethods.menuOpenX && mouseY > entryY - fontmetrics.topPadding - 1 && mouseY < entryY + fontmetrics.bottomPadding) {
                    //if the mouse is hovering over the entry row
                    if (test.queueSize <= 1) {
                        if ((test.nodeQueue.current.nextCache as MiniMenuEntry).isSelectable) {
                            toolkit.drawFilledRectangle(StaticMethods.menuOpenX, entryY - fontmetrics.topPadding, MiniMenu.menuWidth, entryRowHeight, menuHoverHighlightColor or (alpha shl 24), 1)
                        }
                    } else {
                        toolkit.drawFilledRectangle(StaticMethods.menuOpenX, entryY - fontmetrics.topPadding, MiniMenu.menuWidth, entryRowHeight, menuHoverHighlightColor or (alpha shl 24), 1)
                    }
                }
                entryIndex++
                coloredEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
            }
            if (activeSubmenu != null) {
                NativeSprite.drawLoadingBarBackground(toolkit, submenuX, submenuY, submenuWidth, StationaryWall.submenuHeight, titleHeight, fontRenderer, fontmetrics, activeSubmenu!!.tagStart)
                entryIndex = 0
                entry = activeSubmenu!!.nodeQueue.getNext() as? MiniMenuEntry
                while (entry != null) {
                    entryY = titleHeight + entryIndex * entryRowHeight + fontmetrics.topPadding + submenuY + 1
                    // has mouse hovering over entry
                    if (mouseX > submenuX && mouseX < submenuWidth + submenuX && mouseY > entryY - fontmetrics.topPadding - 1 && mouseY < entryY + fontmetrics.bottomPadding) {
                        if (entry!!.isSelectable) {
                            toolkit.drawFilledRectangle(submenuX, entryY - fontmetrics.topPadding, submenuWidth, entryRowHeight, menuHoverHighlightColor or (alpha shl 24), 1)
                        }
                    }
                    entryIndex++
                    entry = activeSubmenu!!.nodeQueue.getDirectNext() as? MiniMenuEntry
                }
                StaticMethods.drawMenuBorderSprites(toolkit, submenuX, submenuY, submenuWidth, StationaryWall.submenuHeight, titleHeight)
            }
        }
        // The main menu's border sprites are drawn after the submenu's, over both highlight
        // passes.
        StaticMethods.drawMenuBorderSprites(toolkit, StaticMethods.menuOpenX, StaticMethods.menuOpenY, MiniMenu.menuWidth, MiniMenu.menuHeight, titleHeight)

        // draw entry text
        if (!isCollapsed) {
            entry = entryList.getFirst() as? MiniMenuEntry
            entryIndex = 0
            while (entry != null) {
                entryY = y + titleHeight + entryRowHeight * (entryCount - 1 - entryIndex) + fontmetrics.topPadding + 1
                // ORing with 0xFF000000 makes the text colours fully opaque.
                drawMenuEntry(mouseX, mouseY, x, width, entryY, entry, fontRenderer, fontmetrics, menuTextColor or 0xFF000000.toInt(), StaticMethods.menuHoverTextColor or 0xFF000000.toInt())
                entry = entryList.next() as? MiniMenuEntry
                entryIndex++
            }
        } else {
            entryIndex = 0
            var coloredEntry = sortedColoredEntries.getNext() as? ColoredMiniMenuEntry
            while (coloredEntry != null) {
                test = coloredEntry
                entryY = titleHeight + entryIndex * entryRowHeight + fontmetrics.topPadding + y + 1
                if (test.queueSize == 1) {
                    drawMenuEntry(mouseX, mouseY, StaticMethods.menuOpenX, MiniMenu.menuWidth, entryY, test.nodeQueue.current.nextCache as MiniMenuEntry, fontRenderer, fontmetrics, menuTextColor or 0xFF000000.toInt(), StaticMethods.menuHoverTextColor or 0xFF000000.toInt())
                } else {
                    StaticMethods.drawColoredMenuEntry(mouseX, mouseY, StaticMethods.menuOpenX, menuWidth, entryY, test, fontRenderer, fontmetrics, menuTextColor or 0xFF000000.toInt(), StaticMethods.menuHoverTextColor or 0xFF000000.toInt())
                }
                entryIndex++
                coloredEntry = sortedColoredEntries.getDirectNext() as? ColoredMiniMenuEntry
            }
            if (activeSubmenu != null) {
                entryIndex = 0
                entry = activeSubmenu!!.nodeQueue.getNext() as? MiniMenuEntry
                while (entry != null) {
                    entryY = titleHeight + entryIndex * entryRowHeight + fontmetrics.topPadding + submenuY + 1
                    drawMenuEntry(mouseX, mouseY, submenuX, submenuWidth, entryY, entry, fontRenderer, fontmetrics, menuTextColor or 0xFF000000.toInt(), StaticMethods.menuHoverTextColor or 0xFF000000.toInt())
                    entryIndex++
                    entry = activeSubmenu!!.nodeQueue.getDirectNext() as? MiniMenuEntry
                }
            }
        }
    }


    /**
     * Returns the cursor for the current pointer, or −1 when none applies. When closed it uses
     * secondaryEntry if the interaction defaults' minimenuCursor flag is set, and activeEntry
     * otherwise. A set flag with no secondary entry gives −1 without checking activeEntry.
     */
    @JvmStatic
    public fun getMinimenuCursor(): Int {
        if (Client.draggingComponent == null) {
            if (!isOpen) {
                if (TypeLists.INTERACTION_DEFAULTS!!.minimenuCursor) {
                    if (secondaryEntry != null) {
                        return secondaryEntry!!.cursor
                    }
                } else if (activeEntry != null) {
                    return activeEntry!!.cursor
                }
            } else {
                val minimenuFont = FontMetrics.forMinimenu!!
                val mouseX = MouseRecord.recorder!!.mouseX
                val mouseY = MouseRecord.recorder!!.mouseY
                var y: Int
                var hoveredIndex: Int
                var uid: Int
                if (!isCollapsed) {
                    if (mouseX > StaticMethods.menuOpenX && mouseX < StaticMethods.menuOpenX + menuWidth) {
                        hoveredIndex = -1
                        uid = 0

                        // The row test matches the render code. When rows overlap, the last
                        // matching row wins.
                        while (uid < entryCount) {
                            if (FontMetrics.useBoldFont) {
                                // The row formula uses entryCount − 1 − uid, so uid is the entry's
                                // position in the list, as in drawing. The list walk below can
                                // therefore return the entry at that position.
                                y = minimenuFont.topPadding + StaticMethods.menuOpenY + entryRowHeight * (entryCount - 1 - uid) + 1 + 20
                            } else {
                                y = StaticMethods.menuOpenY + entryRowHeight * (entryCount - 1 - uid) + 31
                            }

                            if (mouseY > y - minimenuFont.topPadding - 1 && mouseY < y + minimenuFont.bottomPadding) {
                                hoveredIndex = uid
                            }
                            ++uid
                        }

                        if (hoveredIndex != -1) {
                            uid = 0
                            val nodeIterator = NodeIterator(entryList)
                            var entry = nodeIterator.nextAndReset() as? MiniMenuEntry

                            while (entry != null) {
                                if (uid++ == hoveredIndex) {
                                    return entry.cursor
                                }
                                entry = nodeIterator.next() as? MiniMenuEntry
                            }
                        }
                    }
                } else if (mouseX > StaticMethods.menuOpenX && mouseX < StaticMethods.menuOpenX + menuWidth) {
                    hoveredIndex = -1
                    uid = 0

                    while (uid < coloredEntryCount) {
                        if (FontMetrics.useBoldFont) {
                            y = uid * entryRowHeight + minimenuFont.topPadding + StaticMethods.menuOpenY + 1 + 20
                        } else {
                            y = uid * entryRowHeight + StaticMethods.menuOpenY + 31
                        }
                        if (mouseY > y - minimenuFont.topPadding - 1 && mouseY < y + minimenuFont.bottomPadding) {
                            hoveredIndex = uid
                        }
                        ++uid
                    }
                    if (hoveredIndex != -1) {
                        uid = 0
                        val queueIterator = QueueIterator(sortedColoredEntries)
                        var uidQueue = queueIterator.nextAndReset() as? ColoredMiniMenuEntry
                        while (uidQueue != null) {
                            if (uid++ == hoveredIndex) {
                                // A grouped row's cursor is the cursor of the group's head entry,
                                // even for rows that open a submenu.
                                return (uidQueue.nodeQueue.current.nextCache as MiniMenuEntry).cursor
                            }
                            uidQueue = queueIterator.next() as? ColoredMiniMenuEntry
                        }
                    }
                } else {
                    // The submenu is only tested when the pointer is outside the main menu's x
                    // range and a submenu is open in the grouped layout.
                    y = MiniMenu.submenuX
                    if (activeSubmenu != null && mouseX > y && mouseX < submenuWidth + y) {
                        hoveredIndex = -1
                        uid = 0
                        while (uid < activeSubmenu!!.queueSize) {
                            if (FontMetrics.useBoldFont) {
                                y = uid * entryRowHeight + minimenuFont.topPadding + submenuY + 1 + 20
                            } else {
                                y = uid * entryRowHeight + submenuY + 31
                            }
                            if (mouseY > y - minimenuFont.topPadding - 1 && mouseY < y + minimenuFont.bottomPadding) {
                                hoveredIndex = uid
                            }
                            ++uid
                        }
                        if (hoveredIndex != -1) {
                            uid = 0
                            val queueIterator = QueueIterator(activeSubmenu!!.nodeQueue)
                            var entry = queueIterator.nextAndReset() as? MiniMenuEntry
                            while (entry != null) {
                                if (uid++ == hoveredIndex) {
                                    return entry.cursor
                                }
                                entry = queueIterator.next() as? MiniMenuEntry
                            }
                        }
                    }
                }
            }
        }
        return -1
    }

    /**
     * Draws one entry's text at menuX + 3. Hover colour is used only when the pointer is strictly
     * inside the row and the entry is selectable. When showOtherLevelIcon is set,
     * StaticMedia.otherLevelSprite must be loaded.
     */
    @JvmStatic
    public fun drawMenuEntry(mouseX: Int, mouseY: Int, menuX: Int, menuW: Int, entryY: Int, entry: MiniMenuEntry, fontRenderer: AbstractFontRenderer?, fontMetrics: FontMetrics, textColor: Int, hoverColor: Int) {
        var activeColor = textColor
        if (mouseX > menuX && mouseX < menuX + menuW && mouseY > entryY - fontMetrics.topPadding - 1 && mouseY < fontMetrics.bottomPadding + entryY && entry.isSelectable) {
            activeColor = hoverColor
        }
        var text = getTextFrom(entry)
        val quests = getQuestsFrom(entry)
        if (quests != null) {
            text += ChatBox.addQuestChatIcons(quests)
        }
        if (fontRenderer != null) {
            fontRenderer.renderAntiMacroText(text, menuX + 3, entryY, activeColor, Client.RANDOMIZER, Client.randomSeed, StaticMedia.chatIcons, StaticMedia.chatScaleHeights)
        }

        if (entry.showOtherLevelIcon) {
            // drawn 5px after the text
            val sprite = StaticMedia.otherLevelSprite
            sprite!!.draw(5 + menuX + fontMetrics.getWidthNoSprites(text), entryY - fontMetrics.topPadding)
        }
    }

    // ---- the menu state under the names the input and picking code use ------------------------

    /** Where the open menu is (left edge). */
    @JvmStatic
    public var menuOpenX: Int
        get() = StaticMethods.menuOpenX
        set(value) {
            // These properties write through to their owners, so the menu position has a single
            // store that every caller sees.
            StaticMethods.menuOpenX = value
        }

    /** Where the open menu is (top edge). */
    @JvmStatic
    public var menuOpenY: Int
        get() = StaticMethods.menuOpenY
        set(value) {
            StaticMethods.menuOpenY = value
        }

    /** The open menu's width. */
    @JvmStatic
    public var menuOpenWidth: Int
        get() = menuWidth
        set(value) {
            menuWidth = value
        }

    /** The open submenu's left edge. */
    @JvmStatic
    public var activeSubmenuX: Int
        get() = submenuX
        set(value) {
            submenuX = value
        }

    /** The open submenu's top edge. */
    @JvmStatic
    public var activeSubmenuY: Int
        get() = submenuY
        set(value) {
            submenuY = value
        }

    /** The open submenu's width. */
    @JvmStatic
    public var activeSubmenuWidth: Int
        get() = submenuWidth
        set(value) {
            submenuWidth = value
        }

    /** The open submenu's height as drawn. */
    @JvmStatic
    public var activeSubmenuHeight: Int
        get() = StationaryWall.submenuHeight
        set(value) {
            // The same value closeSubmenu passes on and renderOpenMenu uses for the submenu's
            // drawn height.
            StationaryWall.submenuHeight = value
        }

    /** The canvas's left edge in its window; it is GameShell's. */
    @JvmStatic
    public var gameCanvasX: Int
        get() = GameShell.gameCanvasX
        set(value) {
            GameShell.gameCanvasX = value
        }

    /** How a click opens the menu (1: any click with more than two entries). */
    @JvmStatic
    public var menuOpenMode: Int
        get() = Client.menuOpenMode
        set(value) {
            Client.menuOpenMode = value
        }

    /** The server tick of the last chat line. */
    @JvmStatic
    public var lastChatMessageTick: Int
        get() = Client.lastChatMessageTick
        set(value) {
            Client.lastChatMessageTick = value
        }

    /** Set while a spell or item waits for its target. */
    @JvmStatic
    public var interfaceSelectionActive: Boolean
        get() = Client.interfaceSelectionActive
        set(value) {
            Client.interfaceSelectionActive = value
        }

    /** The text of the spell waiting for its target. */
    @JvmStatic
    public var useOnTarget: String?
        get() = Client.useOnTarget
        set(value) {
            Client.useOnTarget = value
        }

    /** The name of the item waiting for its target. */
    @JvmStatic
    public var useOnType: String?
        get() = Client.useOnType
        set(value) {
            Client.useOnType = value
        }

    /** The slot of the item waiting for its target. */
    @JvmStatic
    public var slotId: Int
        get() = Client.selectedSlotId
        set(value) {
            Client.selectedSlotId = value
        }

    /** The id of the item waiting for its target. */
    @JvmStatic
    public var selectedItemId: Int
        get() = Client.selectedItemId
        set(value) {
            Client.selectedItemId = value
        }

    /** The menu text colour. */
    @JvmStatic
    public var menuTextColour: Int
        get() = menuTextColor
        set(value) {
            menuTextColor = value
        }

    /** The colour of the row under the mouse. */
    @JvmStatic
    public var menuHighlightColour: Int
        get() = menuHoverHighlightColor
        set(value) {
            menuHoverHighlightColor = value
        }

    /** Whether the walk entry is "Face here" (server flag). */
    @JvmStatic
    public var showFaceHere: Boolean
        get() = SHOW_FACE_HERE
        set(value) {
            SHOW_FACE_HERE = value
        }

    @JvmStatic
    public val PLAYER_OPTIONS: Array<String?>
        get() = Client.PLAYER_OPTIONS

    @JvmStatic
    public val PLAYER_OPTION_CURSORS: IntArray
        get() = Client.PLAYER_OPTION_CURSORS

    @JvmStatic
    public val PLAYER_OPTION_REDUCED_PRIORITY: BooleanArray
        get() = Client.PLAYER_OPTION_REDUCED_PRIORITY

    /** The "Walk here" text in the client's language (set again when the language is known). */
    @JvmField
    public var walkHereText: String = LocalizedText.WALK_HERE.get(0)

    /** The param the waiting spell's targets must have, or -1. */
    @JvmField
    public var targetParamId: Int = -1

    /** What the waiting spell or item may target (bits: 1 ground items, 2 npcs, 4 locs, 8 players, 16 self, 32 components). */
    @JvmField
    public var useTargetMask: Int = 0

    /** The cursor of the examine entries, or -1 for the default. */
    @JvmField
    public var examineCursor: Int = -1

    /** The cursor the closed menu shows (the top entry's, or -1 for the default); it is [getMinimenuCursor]. */
    @JvmStatic
    @get:JvmName("minimenuCursorValue")
    public val minimenuCursor: Int
        get() = getMinimenuCursor()

    /** When set, holding shift makes the second entry the default. */
    @JvmField
    public var shiftClickEnabled: Boolean = false

    /** How transparent the highlight row is (0..255). */
    @JvmField
    public var menuHighlightTransparency: Int = 0

    /** The colour of the text under the mouse. */
    @JvmField
    public var menuHoverTextColour: Int = 0xffffff

    /** The entry a left click runs (the list tail, or the shift-click or plugin choice). */
    @JvmField
    public var defaultEntry: MiniMenuEntry? = null

    /** The list tail as last built. */
    @JvmField
    public var lastEntry: MiniMenuEntry? = null

    /** Scratch lists the entries are sorted into while the menu is rebuilt (normal, then the use-on entries last). */
    @JvmField
    public val scratchNormalEntries: NodeCollection = NodeCollection()

    @JvmField
    public val scratchUseOnEntries: NodeCollection = NodeCollection()

    // ---- the menu actions under the names the input and picking code call ------------------------

    /** Opens the menu at (x, y); it is [StaticMethods.openContextMenu]. */
    @JvmStatic
    public fun openContextMenu(x: Int, y: Int) {
        StaticMethods.openContextMenu(x, y)
    }

    /** Adds the entries of a hovered player; it is the menu builder's playerHovered. */
    @JvmStatic
    public fun playerHovered(onDifferentPlane: Boolean, player: com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity) {
        // Forwards with the arguments swapped into the order the builder takes.
        com.allabex.game.runetek5.client.menu.playerHovered(player, onDifferentPlane)
    }

    /** Drops the entries of interface components (when interfaces change); it is [removeMatchingEntries]. */
    @JvmStatic
    public fun removeComponentEntries() {
        removeMatchingEntries()
    }

    /** The colour tag of a target's combat level, by how it compares with [ownLevel]. */
    @JvmStatic
    public fun getCombatLevelColour(ownLevel: Int, targetLevel: Int): String =
        TextUtils.calculateCombatBasedColor(targetLevel, ownLevel)

    /** Forgets the menu's font renderer (made for the old toolkit) after a toolkit change. */
    @JvmStatic
    public fun resetMiniMenuSprites() {
        // minimenuHeader must be set again before the plain style draws, since that path uses
        // minimenuHeader!!.
        minimenuHeader = null
    }

    /** Opens the submenu of [coloredEntry] beside the row at [rowY] (the pointer is at [mouseY]). */
    @JvmStatic
    public fun openSubmenu(coloredEntry: ColoredMiniMenuEntry, mouseY: Int, rowY: Int) {
        // mouseY is not used; rowY is passed on as the row the submenu lines up with.
        openSubmenu(coloredEntry, rowY)
    }
}
