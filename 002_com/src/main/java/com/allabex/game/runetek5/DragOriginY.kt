package com.allabex.game.runetek5

import kotlin.jvm.JvmField

/** Where the dragged component was drawn (top edge) when the drag began; x is InterfaceDrag.dragOriginX. */
public object DragOriginY {
    /**
     * This starts at -1, before any drag has set it.
     */
    @JvmField
    public var dragOriginY: Int = -1
}
