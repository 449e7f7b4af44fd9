package com.allabex.game.runetek5.statics

/** The world map's view state (zoom, map size, colour randomisation) is held by WorldMap. */
typealias WorldMapRenderer = com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
