package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper

/**
 * The items lying on one ground tile: the client's own pile, filed in GROUND_ITEMS (the client's
 * map of piles) under level shl 28 | y shl 14 | x (absolute tile coordinates).
 */
public typealias ObjStack = GroundItemWrapper
