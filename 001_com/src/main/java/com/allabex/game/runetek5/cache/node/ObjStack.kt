package com.allabex.game.runetek5.cache.node

/**
 * The items lying on one ground tile, filed in GROUND_ITEMS under level shl 28 | y shl 14 | x
 * (absolute tile coordinates).
 */
public class ObjStack : Node<Any>() {
    @JvmField
    public val groundItems: NodeCollection = NodeCollection()

    public companion object {
        @JvmField
        public val GROUND_ITEMS: IterableNodeMap<ObjStack> = IterableNodeMap(16384)

        /** Adds the entry on top of the tile's pile, creating the pile on first use. */
        @JvmStatic
        public fun addGroundItem(entry: ObjStackEntry, level: Int, y: Int, x: Int) {
            val key = ((level shl 28) or (y shl 14) or x).toLong()
            var stack = GROUND_ITEMS.get(key)
            if (stack == null) {
                stack = ObjStack()
                GROUND_ITEMS.put(stack, key)
            }
            stack.groundItems.addFirst(entry)
        }
    }
}
