package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The parts of the cutscene being played: the data the server sent for it, its entities, objects,
 * movements and actions, the variables it set and the height of its viewport.
 */
object CutsceneTypeList {
    /**
     * Variables a cutscene sets, keyed as CutsceneSetVariable keys them (varbits with bit 32 set).
     */
    class CutsceneConfigs {
        /**
         * Long keys, because a key with bit 32 set does not fit in an Int.
         */
        private val values = HashMap<Long, IntNode>()

        fun get(key: Long): IntNode? = values[key]

        /**
         * A later put under the same key replaces the earlier node.
         */
        fun put(node: IntNode, key: Long) {
            values[key] = node
        }

        fun clear() {
            values.clear()
        }
    }

    @JvmField
    var CUTSCENE_BUFFER: Packet? = null

    @JvmField
    var CUTSCENE_ENTITIES: Array<CutsceneEntity>? = null

    @JvmField
    var CUTSCENE_OBJECTS: Array<CutsceneObject>? = null

    @JvmField
    var CUTSCENE_ENTITY_MOVEMENTS: Array<CutsceneEntityMovement>? = null

    @JvmField
    var CUTSCENE_CAMERA_MOVEMENTS: Array<CutsceneCameraMovement>? = null

    @JvmField
    var CUTSCENE_MISC_ACTIONS: Array<CutsceneAction?>? = null

    @JvmField
    val CONFIG_CUTSCENES: CutsceneConfigs = CutsceneConfigs()

    @JvmField
    var cutsceneViewportHeight: Int = 0

    /**
     * Forgets the variables the last cutscene set.
     */
    @JvmStatic
    fun resetCutsceneConfigs() {
        // Only the contents go: CONFIG_CUTSCENES is a val, so every holder of the map keeps seeing
        // the same emptied object.
        CONFIG_CUTSCENES.clear()
    }
}
