/*
 * Numbers a fixed set of config files, each constant carrying its integer fileId.
 */
package com.allabex.game.runetek5.config

@Suppress("SpellCheckingInspection")
enum class DefaultsFile(@JvmField val fileId: Int) {
    SCENE_CUBE_TEXTURES(1),
    UNUSED2(2),
    ENTITY(3),
    TITLESCREEN_MUSIC_INFO(4),
    UNUSED5(5),
    EQUIPMENT(6),
    INTERACTIONS(7),
    CUTSCENE(8);
}
