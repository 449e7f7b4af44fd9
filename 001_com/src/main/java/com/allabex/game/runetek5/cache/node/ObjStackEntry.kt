package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.entity.grounditem.GroundItemNode

/** One item pile entry on a ground tile: item id and amount. */
public typealias ObjStackEntry = GroundItemNode
