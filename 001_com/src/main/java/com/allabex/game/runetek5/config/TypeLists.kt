/*
 * Keeps the client's config type lists as nullable static fields, exposed to Java through
 * @JvmField and @JvmStatic, and runs three maintenance passes over them. clean calls a sweep or
 * cycle method on each listed cache, and clear calls a queue-clearing or resize method.
 * resetCachedData calls a reset method on each, then the script cache reset, then renderer
 * cleanup. The passes also reach caches held outside this object, such as the map region's loc
 * list, player appearance, components, hint arrows, pathing-entity models and three client sprite
 * caches. No field is assigned here, so every field a pass touches must be set before that pass
 * runs.
 */
package com.allabex.game.runetek5.config

import com.allabex.game.runetek5.cache.node.lru.TypeCacheMode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.clanvarsettings.ClanVarSettingsTypeList
import com.allabex.game.runetek5.config.cursor.CursorTypeList
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.defaults.InteractionDefaultsType
import com.allabex.game.runetek5.config.enumtype.EnumTypeList
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.config.gametip.GameTipTypeList
import com.allabex.game.runetek5.config.hitbar.HitbarTypeList
import com.allabex.game.runetek5.config.hitsplat.HitSplatTypeList
import com.allabex.game.runetek5.config.identitykit.IdkTypeList
import com.allabex.game.runetek5.config.inputsubscriber.CutsceneDefaultsType
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.config.light.LightTypeList
import com.allabex.game.runetek5.config.mapsprite.MapSpriteTypeList
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.mec.MECTypeList
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.particle.ParticleProducerType
import com.allabex.game.runetek5.config.particle.ParticleType
import com.allabex.game.runetek5.config.quest.QuestTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatCategoryTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainerTypeList
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimTypeList
import com.allabex.game.runetek5.config.skybox.SkyboxTypeList
import com.allabex.game.runetek5.config.struct.StructTypeList
import com.allabex.game.runetek5.config.sun.SunTypeList
import com.allabex.game.runetek5.config.varc.VarcStringTypeList
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.config.varn.VarnBitTypeList
import com.allabex.game.runetek5.config.varn.VarnTypeList
import com.allabex.game.runetek5.config.varp.VarpTypeList
import com.allabex.game.runetek5.config.varp.VarpbitTypeList
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods

import java.util.Arrays

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * ENUM, STRUCT, CONTAINER, QUEST, GAME_TIPS, MATERIALS, VARC, VARC_STRING, the quick-chat lists
 * and the three defaults types are never named by clean, clear or resetCachedData, so those passes
 * leave them untouched.
 */
object TypeLists {
    @JvmField
    var FLO: FloTypeList? = null

    @JvmField
    var FLU: FluTypeList? = null

    @JvmField
    var IDK: IdkTypeList? = null

    @JvmField
    var MAP_SPRITE: MapSpriteTypeList? = null

    @JvmField
    var LIGHT: LightTypeList? = null

    @JvmField
    var MATERIALS: MaterialProvider? = null

    @JvmField
    var MEC: MECTypeList? = null

    @JvmField
    var NPC: NpcTypeList? = null
    /**
     * OBJ holds the item type list; loc types are held in LOC instead.
     */
    @JvmField
    var OBJ: ItemTypeList? = null
    @JvmField
    var SEQ: SeqTypeList? = null
    @JvmField
    var CURSOR: CursorTypeList? = null
    @JvmField
    var HITSPLAT: HitSplatTypeList? = null
    @JvmField
    var HITBAR: HitbarTypeList? = null
    @JvmField
    var SPOT_ANIM: SpotAnimTypeList? = null

    @JvmField
    var VAR: VarpTypeList? = null
    @JvmField
    var VARPBIT: VarpbitTypeList? = null
    @JvmField
    var VARN: VarnTypeList? = null
    @JvmField
    var VARNBIT: VarnBitTypeList? = null
    @JvmField
    var VARC: VarcTypeList? = null
    @JvmField
    var VARC_STRING: VarcStringTypeList? = null

    /**
     * The passes below do not read LOC; they take the loc type list from Resource.mapRegion.
     */
    @JvmField
    var LOC: ObjectTypeList? = null

    @JvmField
    var SKYBOX: SkyboxTypeList? = null

    @JvmField
    var SUN: SunTypeList? = null

    @JvmField
    var PARAMS: ParamTypeList? = null

    @JvmField
    var ENUM: EnumTypeList? = null

    @JvmField
    var STRUCT: StructTypeList? = null

    @JvmField
    var CONTAINER: ItemContainerTypeList? = null

    @JvmField
    var BAS: BasTypeList? = null

    @JvmField
    var CUTSCENE_DEFAULTS: CutsceneDefaultsType? = null

    @JvmField
    var EQUIPMENT_DEFAULTS: EquipmentDefaultsType? = null

    @JvmField
    var INTERACTION_DEFAULTS: InteractionDefaultsType? = null

    @JvmField
    var GAME_TIPS: GameTipTypeList? = null

    @JvmField
    var QUICK_CHAT_CATEGORY: QuickchatCategoryTypeList? = null

    @JvmField
    var QUICK_CHAT_MESSAGE: QuickchatMessageTypeList? = null

    @JvmField
    var CLAN_VAR: ClanVarTypeList? = null

    @JvmField
    var CLAN_VAR_SETTINGS: ClanVarSettingsTypeList? = null

    @JvmField
    var QUEST: QuestTypeList? = null

    @JvmField
    var recolorPalette: ShortArray? = null

    /**
     * Set once loading has finished; this object never reads it itself.
     */
    @JvmField
    var cacheCleaningEnabled: Boolean = false

    /**
     * Calls a sweep or cycle method on each cache in a fixed order. It throws NullPointerException
     * through !! if any listed type list, Resource.mapRegion or
     * StaticMethods.initializedFontcombos is still null. Unlike resetCachedData, it does not touch
     * particle types, item containers, the environment manager or the script cache.
     */
    @JvmStatic
    fun clean() {
        FLO!!.cycle()
        FLU!!.processCycle()
        IDK!!.cycleCache()
        // The loc list belongs to the current map region, so Resource.mapRegion must be non-null
        // as well.
        Resource.mapRegion!!.getLoctypeList().cacheClean()
        NPC!!.sweepCaches()
        OBJ!!.processCycle()
        SEQ!!.processCacheCycle()
        SPOT_ANIM!!.sweepCache()
        VARPBIT!!.processCycle()
        VAR!!.sweepCache()
        VARN!!.sweep()
        VARNBIT!!.sweepCache()
        CLAN_VAR!!.sweep()
        CLAN_VAR_SETTINGS!!.sweepCache()
        BAS!!.cleanCache()
        MEC!!.sweepCache()
        MAP_SPRITE!!.sweepCaches()
        PARAMS!!.sweepCache()
        SKYBOX!!.cacheClean()
        SUN!!.sweepCache()
        LIGHT!!.cacheClean()
        CURSOR!!.processCycle()
        HITSPLAT!!.processCacheCycle()
        HITBAR!!.processCycle()
        // From here on the calls go to static caches on other classes rather than to fields of
        // this object.
        PlayerAppearance.processCacheCycle()
        Component.processCacheCycles()
        StaticMethods.initializedFontcombos!!.sweepCache()

        HintArrow.sweepCache()
        PathingEntity.sweepPathingEntityModelcache()
        // The three client sprite caches are all passed the same argument, 5.
        Client.OVERHEAD_SPRITES.clean(5)
        ChatBox.CHAT_ICONS.clean(5)
        Client.DUMMY.clean(5)
    }

    /**
     * With skipTypelists false, every call in the first block runs and the script cache is always
     * reset. With true, the script cache is reset only when TypeCacheMode.LARGE is false.
     * Renderers.cleanup runs in every case. For example, skipTypelists = true and LARGE = true
     * leave only Renderers.cleanup.
     */
    @JvmStatic
    fun resetCachedData(skipTypelists: Boolean) {
        if (!skipTypelists) {
            FLO!!.reset()
            FLU!!.resetCache()
            IDK!!.reset()
            Resource.mapRegion!!.getLoctypeList().resetAll()
            NPC!!.resetCaches()
            OBJ!!.resetCaches()
            SEQ!!.resetCaches()
            SPOT_ANIM!!.resetCache()
            VARPBIT!!.resetCache()
            VAR!!.resetCache()
            VARN!!.reset()
            VARNBIT!!.resetCache()
            CLAN_VAR!!.reset()
            CLAN_VAR_SETTINGS!!.resetCache()
            BAS!!.resetCache()
            MAP_SPRITE!!.resetCaches()
            MEC!!.resetCache()
            PARAMS!!.resetCache()
            SKYBOX!!.cacheReset()
            SUN!!.resetCache()
            LIGHT!!.cacheReset()
            CURSOR!!.resetCaches()
            HITSPLAT!!.resetCaches()
            HITBAR!!.resetCaches()
            PlayerAppearance.resetCache()
            Component.resetCaches()
            StaticMethods.initializedFontcombos!!.resetCache()
            ItemContainer.resetContainerItemCache()
            // This is a reference comparison against LIVE. On any other environment, the override
            // array entries are set to null and the override count is set to 0 in the same step.
            if (ServerEnvironment.SERVER_ENVIRONMENT !== ServerEnvironment.LIVE) {
                Arrays.fill(Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDE_DATA, null)
                Client.TEST_ENVIRONMENT_APPEARANCE_OVERRIDES = 0
            }
            // The environment manager is also reached through the map region, so this relies on
            // Resource.mapRegion being non-null.
            Resource.mapRegion!!.getEnvironmentManager().reset()
            HintArrow.resetCache()
            PathingEntity.resetPathingentityModels()
            // Particle types are reset here but are touched by neither clean nor clear.
            ParticleProducerType.resetCache()
            ParticleType.resetCache()
            Client.DUMMY.reset()
            Client.OVERHEAD_SPRITES.reset()
            ChatBox.CHAT_ICONS.reset()
        }
        // The condition is true whenever skipTypelists is false. For example, skipTypelists = true
        // with LARGE = false still resets the script cache, while skipTypelists = true with LARGE
        // = true skips it.
        if (!skipTypelists || !TypeCacheMode.LARGE) {
            CS2Executor.resetCs2Cache()
        }
        Renderers.cleanup()
    }

    /**
     * A full reset of every type-list cache and the script cache.
     */
    @JvmStatic
    fun resetAllCaches() {
        // Passing false runs the whole type-list block, and it also makes the script-cache
        // condition true whatever TypeCacheMode.LARGE is.
        resetCachedData(false)
    }

    /**
     * Calls a queue-clearing or resize method on each cache, with the same null preconditions as
     * clean and in nearly the same order; only MAP_SPRITE and MEC swap places. For BAS, SKYBOX,
     * LIGHT and the three sprite caches, the method called is a resize.
     */
    @JvmStatic
    fun clear() {
        FLO!!.clear()
        FLU!!.clearQueue()
        IDK!!.remove()
        Resource.mapRegion!!.getLoctypeList().clearQueue()
        NPC!!.clearCacheQueues()
        OBJ!!.clearCacheQueues()
        SEQ!!.clearQueues()
        SPOT_ANIM!!.clearCacheQueue()
        VARPBIT!!.clearQueue()
        VAR!!.clearCacheQueue()
        VARN!!.clearQueue()
        VARNBIT!!.clearCacheQueue()
        CLAN_VAR!!.clearQueue()
        CLAN_VAR_SETTINGS!!.clearCacheQueue()
        BAS!!.resizeCache()
        MAP_SPRITE!!.clearCacheQueues()
        MEC!!.clearCacheQueue()
        PARAMS!!.clearCacheQueue()
        SKYBOX!!.cacheResize()
        SUN!!.clearCacheQueue()
        LIGHT!!.cacheResize()
        CURSOR!!.clearQueues()
        HITSPLAT!!.clearQueues()
        HITBAR!!.clearQueues()
        PlayerAppearance.clearQueue()
        Component.clearQueues()
        StaticMethods.initializedFontcombos!!.clearCacheQueue()
        HintArrow.clearHintarrows()
        PathingEntity.clearQueue()
        Client.OVERHEAD_SPRITES.resize()
        ChatBox.CHAT_ICONS.resize()
        Client.DUMMY.resize()
    }
}
