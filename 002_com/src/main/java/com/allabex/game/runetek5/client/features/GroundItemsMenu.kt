/*
 * Rewrites the finished menu for ground item entries. Each ground option is mapped to its item,
 * judged by GroundItems, then recoloured or given its stack quantity in place, and noted if it
 * should sink. Duplicate collapsing runs after that rewriting, so merged entries compare their
 * already changed targets. Deprioritizing comes last and finds each noted entry by identity,
 * because collapsing removes entries and shifts indices.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.MenuEntry

/** Menu rewriting for ground items, run once the menu has been built. */
object GroundItemsMenu {

    @JvmStatic
    fun menuBuilt(client: ClientApi) {
        if (!GroundItems.enabled) return
        val groundToDeprioritize = ArrayList<MenuEntry>()
        for (i in 0 until client.menuEntryCount()) {
            val entry = client.menuEntry(i) ?: continue
            if (!GroundItems.isGroundItemOption(entry.clickType())) continue
            val item = GroundItems.itemOf(client, entry) ?: continue
            if (treat(client, i, entry, item)) groundToDeprioritize.add(entry)
        }
        if (GroundItems.collapseEntries) collapse(client)
        for (x in groundToDeprioritize) {
            // Entries removed by collapsing are no longer found, so they are skipped.
            for (i in 0 until client.menuEntryCount()) if (client.menuEntry(i) === x) { client.deprioritizeMenuEntry(i); break }
        }
    }

    // recolor/annotate one item's entry in place; true means the entry should be deprioritized.
    private fun treat(client: ClientApi, i: Int, entry: MenuEntry, item: GroundItems.Item): Boolean {
        GroundItems.judge(item)
        val recolor = item.highlighted || (item.hidden && GroundItems.recolorMenuHiddenItems)
        // Only item highlight modes 2 and 3 recolour menu text, and never with the default colour.
        val doRecolor = (GroundItems.itemHighlightMode == 2 || GroundItems.itemHighlightMode == 3) && recolor && item.colour != GroundItems.defaultColour
        val col = if (doRecolor) GroundItems.colourTag(item.colour) else ""
        var target = entry.target() ?: ""
        if (doRecolor) {
            // Menu highlight mode 0 recolours the option, 1 the target, and 2 both.
            if (GroundItems.menuHighlightMode == 2 || GroundItems.menuHighlightMode == 0) client.renameMenuEntry(i, col + (entry.option() ?: ""))
            if (GroundItems.menuHighlightMode == 2 || GroundItems.menuHighlightMode == 1) target = recolourName(target, col)
        }
        if (GroundItems.showMenuItemQuantities && item.stackable && item.quantity > 1) target += " (${item.quantity})"
        if (target != entry.target()) client.retargetMenuEntry(i, target)
        // A highlighted item is never deprioritized, even when it is also hidden.
        return item.hidden && !item.highlighted && GroundItems.deprioritizeHiddenItems
    }

    // swap the item name's <col=..> tag in the target for ours (or prefix it as a fallback).
    @JvmStatic
    fun recolourName(target: String, tag: String): String {
        // The "<col=" tag is searched before the last '>', so for "<col=ff9040>Bones" only that
        // tag is swapped for ours; with no tag, ours is prefixed.
        val end = target.lastIndexOf('>'); val start = target.lastIndexOf("<col=", end)
        return if (end < 0 || start < 0) tag + target else target.substring(0, start) + tag + target.substring(end + 1)
    }

    // collapse duplicate ground entries into one " x N".
    private fun collapse(client: ClientApi) {
        var i = 0
        // The count is read again on each pass because collapseInto removes entries.
        while (i < client.menuEntryCount()) {
            val entry = client.menuEntry(i)
            if (entry != null && (GroundItems.isGroundItemOption(entry.clickType()) || GroundItems.isGroundItemExamine(entry.clickType())))
                collapseInto(client, i, entry)
            i++
        }
    }

    private fun collapseInto(client: ClientApi, i: Int, entry: MenuEntry) {
        var count = 1
        var j = i + 1
        while (j < client.menuEntryCount()) {
            val other = client.menuEntry(j)
            // After a removal j stays put, since the next entry shifts into slot j.
            if (other != null && same(entry, other)) { client.removeMenuEntry(j); count++ } else j++
        }
        // For example, three matching "Bones" entries become one whose target is "Bones x 3".
        if (count > 1) client.retargetMenuEntry(i, (entry.target() ?: "") + " x " + count)
    }

    private fun same(a: MenuEntry, b: MenuEntry): Boolean =
        a.clickType() == b.clickType() && a.entityUid() == b.entityUid() && a.param0() == b.param0() && a.param1() == b.param1() &&
            a.option() == b.option() && a.target() == b.target()
}
