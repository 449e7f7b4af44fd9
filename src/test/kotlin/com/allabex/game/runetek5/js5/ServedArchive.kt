package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.defaults.InteractionDefaultsType
import com.allabex.game.runetek5.js5.request.FileWorker
import stubs.server.Js5Archives
import stubs.server.MadeArchives
import java.util.zip.CRC32

/**
 * Test fixture: archive [index] as the server stand-in's file server serves it (its reference
 * table and group containers), read through the client's own [Js5ResourceProvider].
 */
class ServedArchive(private val archives: Js5Archives, private val index: Int) : FileWorker() {
    override fun getMasterIndex(): Js5MasterIndex? =
        archives.container(255, index)?.let { Js5MasterIndex(it, CRC32().apply { update(it) }.value.toInt(), null) }

    override fun requestArchive(archiveId: Int): ByteArray? = archives.container(index, archiveId)

    override fun prefetch(fileId: Int) {}

    override fun getProgress(fileId: Int): Int = 100

    companion object {
        private val MADE by lazy { MadeArchives(3200, 3200) }

        /** Archive [index] of the stand-in's own made cache (2: configs, empty; 28: defaults). */
        fun provider(index: Int, archives: Js5Archives = MADE) = Js5ResourceProvider(ServedArchive(archives, index), false, 0)

        /**
         * What ClientStartup sets up before the world runs: the preferences, the entity, equipment
         * and interaction defaults and the (here empty) bas types.
         */
        fun loadDefaults() {
            PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
            val defaults = provider(28)
            Client.ENTITY_DEFAULTS = EntityDefaults(defaults)
            TypeLists.EQUIPMENT_DEFAULTS = EquipmentDefaultsType(defaults)
            TypeLists.INTERACTION_DEFAULTS = InteractionDefaultsType(defaults)
            TypeLists.BAS = BasTypeList(provider(2), TypeLists.EQUIPMENT_DEFAULTS!!)
        }
    }
}
