package com.allabex.game.runetek5.network.packet

import unnamed.UpdateZonePacketDecoder

/**
 * The packets that update one 8x8 zone of the map. The zone is set first by an UPDATE_ZONE_*
 * server packet ([setZone]); an enclosed sub-packet is sent as its ordinal here.
 */
enum class UpdateZonePacket {
    /**
     * The ordinal is the wire id of the sub-packet, so reordering these entries changes what each
     * id decodes as.
     */
    CREATE_OBJECT,
    SPOT_ANIM,
    SOUND_AREA,
    OBJECT_PREFETCH,
    MIDI_SONG_LOCATION,
    OBJ_ANIM,
    MAP_PROJANIM_HALFSQ,
    REMOVE_GROUND_ITEM,
    CREATE_GROUND_ITEM,
    DESTROY_OBJECT,
    GROUND_ITEM_COUNT,
    GROUND_ITEM_REVEAL,
    MAP_PROJANIM,
    TILE_MESSAGE,
    CUSTOMIZE_OBJECT;

    /** Reads this packet's fields off the current connection's buffer and applies them. */
    fun decode() {
        UpdateZonePacketDecoder.decodeUpdateZonePacket(this)
    }

    companion object {
        /** Scene x of the zone being updated. */
        @JvmField
        var UPDATE_ZONE_X: Int = 0

        /** Scene y of the zone being updated. */
        @JvmField
        var UPDATE_ZONE_Y: Int = 0

        @JvmField
        var UPDATE_ZONE_PLANE: Int = 0

        /**
         * Returns the shifted value that setZone stored, not the value the server sent.
         */
        @JvmStatic
        val updateZoneX: Int
            get() = UPDATE_ZONE_X

        @JvmStatic
        val updateZoneY: Int
            get() = UPDATE_ZONE_Y

        @JvmStatic
        fun setZone(x: Int, y: Int, plane: Int) {
            // The server counts zones from its own scene base, which a larger scene lies past.
            val shift = com.allabex.game.runetek5.config.Resource.mapRegion?.zoneShift ?: 0
            // With no map region the shift is 0 and the server's values are kept as they are.
            UPDATE_ZONE_X = x + shift
            UPDATE_ZONE_Y = y + shift
            // The plane is stored without a shift.
            UPDATE_ZONE_PLANE = plane
        }
    }
}
