package com.allabex.game.runetek5.config.rsinterface

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Components whose content the client draws itself instead of from their definition, by the
 * content type of the definition. 328, 1337, 1338, 1400, 1403, 1406 and 1409 are the values the
 * callers name; the other ids continue the 1400 block.
 */
enum class ComponentContentType(@JvmField val id: Int) {
    /**
     * [id] is the stored content type. Ids must stay unique, because forId returns the first entry
     * that matches.
     */
    LOCAL_PLAYER_MODEL(328),
    GAME_WINDOW(1337),
    MINIMAP(1338),
    COMPASS(1339),
    WORLDMAP(1400),
    WORLD_MAP_OVERVIEW(1401),
    DEBUG_INFORMATION(1402),
    CONTENT_TYPE_1403(1403),
    POWER_PREVIEW(1404),
    COLOR_PICKER(1405),
    CONTENT_TYPE_1406(1406),
    CUTSCENE_FADE(1407),
    CONTENT_TYPE_1409(1409);

    companion object {
        /**
         * The content type stored as [id]; null for 0 (no special content) and for unknown ids.
         */
        @JvmStatic
        fun forId(id: Int): ComponentContentType? = entries.firstOrNull { it.id == id }
    }
}
