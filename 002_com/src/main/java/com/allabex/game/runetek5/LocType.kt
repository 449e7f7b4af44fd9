package com.allabex.game.runetek5

/** A location's (scenery object's) type, as `TypeLists.LOC` lists it. */
typealias LocType = com.allabex.game.runetek5.config.`object`.ObjectType
