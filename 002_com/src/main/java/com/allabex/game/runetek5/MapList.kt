package com.allabex.game.runetek5

/** The world map's state and drawing stand in [com.allabex.game.runetek5.graphics.map.worldmap.WorldMap]. */
public typealias MapList = com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
