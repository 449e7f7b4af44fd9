package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Widget

/**
 * The fixed item-bearing widget grids, plus the equipment group's own components.
 *
 * This carries no toggle and no paint logic; it only walks the drawn item cells
 * and hands each one to a visitor.
 */
object ItemGrids {

    /** `{ groupId, parentComponent }` for the fixed grids whose children are the item cells. */
    @JvmField
    val GRIDS: Array<IntArray> = arrayOf(
        intArrayOf(149, 0),
        intArrayOf(762, 93),
        intArrayOf(763, 0),
        intArrayOf(11, 17),
    )

    /** Group whose components `0 until EQUIPMENT_COMPONENTS` are visited directly as item cells. */
    const val EQUIPMENT = 387
    private const val EQUIPMENT_COMPONENTS = 64

    /** Callback per drawn item cell. */
    fun interface ItemVisitor {
        fun visit(itemId: Int, quantity: Int, x: Int, y: Int, width: Int, height: Int)
    }

    /**
     * Visits every drawn item cell in the item grids and the equipment components
     * (hidden, not-yet-drawn, empty and zero-width slots skipped).
     */
    @JvmStatic
    fun forEach(client: ClientApi, visitor: ItemVisitor) {
        for (grid in GRIDS) {
            // A missing grid parent is skipped, so groups that are not open simply contribute no
            // cells.
            val parent = client.widget(grid[0], grid[1]) ?: continue
            // Children are not visited when the parent was not drawn this frame, so a stale grid
            // never reaches the visitor.
            if (!parent.isDrawnThisFrame()) continue
            for (i in 0 until parent.childCount()) visitSlot(parent.child(i), visitor)
        }
        // Equipment components are visited directly, with no drawn check on the group; each slot
        // still passes its own checks in visitSlot.
        for (c in 0 until EQUIPMENT_COMPONENTS) visitSlot(client.widget(EQUIPMENT, c), visitor)
    }

    private fun visitSlot(slot: Widget?, visitor: ItemVisitor) {
        // A negative item id marks an empty slot; hidden slots are skipped before any layout
        // values are read.
        if (slot == null || slot.itemId() < 0 || slot.isHidden()) return
        if (!slot.isDrawnThisFrame()) return
        val width = slot.width()
        // Zero or negative width means the cell has no usable screen area yet.
        if (width <= 0) return
        visitor.visit(slot.itemId(), slot.itemQuantity(), slot.screenX(), slot.screenY(), width, slot.height())
    }
}
