package com.allabex.game.runetek5.config

import kotlin.jvm.JvmField

/**
 * Where each kind of config type is stored. Types kept in the config archive use [id] as their
 * group, with the type id as the file. Types kept in an archive of their own are split over its
 * groups [fileBits] bits at a time: type id `n` is file `n and (capacity - 1)` of group
 * `n ushr fileBits`.
 */
enum class SharedConfigsType(@JvmField val id: Int, @JvmField val fileBits: Int = 0) {
    UNDERLAYS(1),
    IDENTITY_KIT(3),
    OVERLAYS(4),
    INVENTORIES(5),
    VARN(9),
    VARNBIT(10),
    PARAMS(11),
    VARC_STRING(15),
    VARS(16),
    VARC(19),
    STRUCTS(26),
    SKYBOX(29),
    SUN(30),
    LIGHTS(31),
    RENDER_ANIMS(32),
    CURSORS(33),
    MAP_SPRITES(34),
    QUESTS(35),
    MAP_AREAS(36),
    HITSPLATS(46),
    CLAN_VAR(47),
    HITBARS(48),
    CLAN_VAR_SETTINGS(54),

    /**
     * Id -1 marks a type with its own archive. Types kept in the config archive keep fileBits 0,
     * so archiveId(n) is n and archiveFileId(n) is 0.
     */
    OBJECTS(-1, 8),
    ENUMS(-1, 8),
    NPCS(-1, 7),
    ITEMS(-1, 8),
    SEQ(-1, 7),
    GFX(-1, 8),
    VARPBIT(-1, 10);

    /**
     * The number of types one group holds.
     */
    fun archiveFileCapacity(): Int = 1 shl fileBits

    fun archiveId(typeId: Int): Int = typeId ushr fileBits

    /**
     * Infix and binds looser than minus, so the mask is (1 shl fileBits) - 1. With fileBits 8,
     * type 1000 is file 1000 and 255 = 232 of group 3.
     */
    fun archiveFileId(typeId: Int): Int = typeId and (1 shl fileBits) - 1
}
