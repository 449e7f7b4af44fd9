package com.allabex.game.runetek5.config

import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.EnvironmentSamplerCacheReset
import com.allabex.game.runetek5.FriendChat
import com.allabex.game.runetek5.ModeWhere
import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.cache.node.lru.ClientScript
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.cursor.CursorTypeList
import com.allabex.game.runetek5.config.enumtype.EnumTypeList
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.config.fonttype.FontType
import com.allabex.game.runetek5.config.hitsplat.HitSplatTypeList
import com.allabex.game.runetek5.config.idktype.IDKTypeList
import com.allabex.game.runetek5.config.invtype.InvTypeList
import com.allabex.game.runetek5.config.light.LightTypeList
import com.allabex.game.runetek5.config.loctype.LocTypeList
import com.allabex.game.runetek5.config.mapsprite.MapSpriteTypeList
import com.allabex.game.runetek5.config.mec.MECTypeList
import com.allabex.game.runetek5.config.npctype.NPCTypeList
import com.allabex.game.runetek5.config.objtype.ObjTypeList
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.particle.ParticleProducerType
import com.allabex.game.runetek5.config.quest.QuestTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatCategoryTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimationTypeList
import com.allabex.game.runetek5.config.skyboxtype.SkyBoxTypeList
import com.allabex.game.runetek5.config.struct.StructTypeList
import com.allabex.game.runetek5.config.sun.SunTypeList
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.config.varp.VarbitTypeList
import com.allabex.game.runetek5.config.vartype.VarcstrTypeList
import com.allabex.game.runetek5.config.vartype.player.VarPlayerTypeListClient
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.statics.CS2State

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

/**
 * Shared holders for the client's config type lists, plus three static passes over their caches:
 * clean, drop soft references, and full reset. Every list is nullable until assigned, and each
 * pass dereferences them with !!, so a pass called before the lists are created throws
 * NullPointerException at the first unset one.
 */
public object TypeLists {

    @OriginalMember(owner = "client!su", name = "n", descriptor = "Lclient!pg;")
    @JvmField
    public var CURSOR: CursorTypeList? = null

    @OriginalMember(owner = "client!naa", name = "ab", descriptor = "Lclient!qga;")
    @JvmField
    public var QUEST: QuestTypeList? = null

    @OriginalMember(owner = "client!kia", name = "u", descriptor = "Lclient!aha;")
    @JvmField
    public var QUICK_CHAT_MESSAGE: QuickchatMessageTypeList? = null

    @OriginalMember(owner = "client!gda", name = "A", descriptor = "Lclient!iba;")
    @JvmField
    public var ENUM: EnumTypeList? = null

    @OriginalMember(owner = "client!ur", name = "d", descriptor = "Lclient!rv;")
    @JvmField
    public var VAR: VarPlayerTypeListClient? = null

    @OriginalMember(owner = "client!hw", name = "j", descriptor = "Lclient!lca;")
    @JvmField
    public var SKYBOX: SkyBoxTypeList? = null

    @OriginalMember(owner = "client!fg", name = "e", descriptor = "Lclient!qe;")
    @JvmField
    public var FLU: FluTypeList? = null

    @OriginalMember(owner = "client!qha", name = "J", descriptor = "Lclient!cn;")
    @JvmField
    public var SPOT_ANIM: SpotAnimationTypeList? = null

    @OriginalMember(owner = "client!naa", name = "V", descriptor = "Lclient!on;")
    @JvmField
    public var MEC: MECTypeList? = null

    @OriginalMember(owner = "client!paa", name = "T", descriptor = "Lclient!uga;")
    @JvmField
    public var BAS: BasTypeList? = null

    @OriginalMember(owner = "client!nh", name = "d", descriptor = "Lclient!hq;")
    @JvmField
    public var SUN: SunTypeList? = null

    @OriginalMember(owner = "client!sia", name = "f", descriptor = "Lclient!qs;")
    @JvmField
    public var VARBIT: VarbitTypeList? = null

    @OriginalMember(owner = "client!qj", name = "i", descriptor = "Lclient!vda;")
    @JvmField
    public var NPC: NPCTypeList? = null

    @OriginalMember(owner = "client!gt", name = "t", descriptor = "Lclient!lfa;")
    @JvmField
    public var SEQ: SeqTypeList? = null

    @OriginalMember(owner = "client!aw", name = "O", descriptor = "Lclient!uha;")
    @JvmField
    public var LOC: LocTypeList? = null

    @OriginalMember(owner = "client!wn", name = "d", descriptor = "Lclient!ub;")
    @JvmField
    public var OBJ: ObjTypeList? = null

    @OriginalMember(owner = "client!ab", name = "C", descriptor = "Lclient!qf;")
    @JvmField
    public var LIGHT: LightTypeList? = null

    @OriginalMember(owner = "client!iaa", name = "z", descriptor = "Lclient!dc;")
    @JvmField
    public var PARAMS: ParamTypeList? = null

    @OriginalMember(owner = "client!rca", name = "b", descriptor = "Lclient!sga;")
    @JvmField
    public var QUICK_CHAT_CATEGORY: QuickchatCategoryTypeList? = null

    @OriginalMember(owner = "client!ep", name = "l", descriptor = "Lclient!ut;")
    @JvmField
    public var OP_MAPELEMENT2: InvTypeList? = null

    @OriginalMember(owner = "client!li", name = "e", descriptor = "Lclient!lba;")
    @JvmField
    public var VARCSTR: VarcstrTypeList? = null

    @OriginalMember(owner = "client!ak", name = "b", descriptor = "Lclient!oda;")
    @JvmField
    public var renderer: MapSpriteTypeList? = null

    @OriginalMember(owner = "client!tga", name = "P", descriptor = "Lclient!oha;")
    @JvmField
    public var IDK: IDKTypeList? = null

    @OriginalMember(owner = "client!sia", name = "d", descriptor = "Lclient!cb;")
    @JvmField
    public var FLO: FloTypeList? = null

    @OriginalMember(owner = "client!pp", name = "B", descriptor = "Lclient!uea;")
    @JvmField
    public var VARC: VarcTypeList? = null

    @OriginalMember(owner = "client!kk", name = "k", descriptor = "Lclient!sb;")
    @JvmField
    public var HIT_SPLAT: HitSplatTypeList? = null

    @OriginalMember(owner = "client!nv", name = "a", descriptor = "Lclient!kb;")
    @JvmField
    public var STRUCT: StructTypeList? = null

    /**
     * Nullable until filled; this object never reads or writes it itself.
     */
    @OriginalMember(owner = "client!ql", name = "m", descriptor = "[S")
    @JvmField
    public var recolorPalette: ShortArray? = null

    /**
     * Only declared here; none of the three passes below check it, so they run whatever its value.
     */
    @OriginalMember(owner = "client!cn", name = "k", descriptor = "Z")
    @JvmField
    public var cacheCleaningEnabled: kotlin.Boolean = false

    /**
     * Ages every config-type cache and the UI, overlay and script caches by one step. The fixed 5
     * passed to the OverlayManager, ChatBox and CS2State caches is the same amount for all five of
     * them. ENUM, VARC, VARCSTR, OP_MAPELEMENT2 and both quick-chat lists are not touched by this
     * pass, nor by removeSoftReferences or resetAllCaches.
     */
    @OriginalMember(owner = "client!qi", name = "b", descriptor = "(I)V")
    @JvmStatic
    public fun cleanCaches() {
        FLO!!.cacheClean()
        FLU!!.cacheClean()
        IDK!!.cacheClean()
        LOC!!.cacheClean()
        NPC!!.cacheClean()
        OBJ!!.cacheClean()
        SEQ!!.cacheClean()
        SPOT_ANIM!!.cacheClean()
        VARBIT!!.cacheClean()
        VAR!!.cacheClean()
        BAS!!.cacheClean()
        MEC!!.cacheClean()
        renderer!!.cacheClean()
        PARAMS!!.cacheClean()
        QUEST!!.cacheClean()
        SKYBOX!!.cacheClean()
        SUN!!.cacheClean()
        LIGHT!!.cacheClean()
        CURSOR!!.cacheClean()
        STRUCT!!.cacheClean()
        HIT_SPLAT!!.cacheClean()
        PlayerAppearance.processCacheCycle()
        Component.cleanCaches()
        FontType.cacheClean()
        PlayerEntity.cleanPlayerHintModelCache()
        HintArrow.cacheClean()
        OverlayManager.CACHE_22.clean(5)
        OverlayManager.CACHE_17.clean(5)
        OverlayManager.CACHE_7.clean(5)
        ChatBox.CHAT_ICONS.clean(5)
        CS2State.CACHE_33.clean(5)
    }

    /**
     * Same set of caches as cleanCaches, in nearly the same order. Each call drops the
     * soft-referenced entries of one cache, leaving whatever that cache holds strongly.
     */
    @OriginalMember(owner = "client!at", name = "a", descriptor = "(I)V")
    @JvmStatic
    public fun removeSoftReferences() {
        FLO!!.cacheRemoveSoftReferences()
        FLU!!.cacheRemoveSoftReferences()
        IDK!!.cacheRemoveSoftReferences()
        LOC!!.cacheRemoveSoftReferences()
        NPC!!.cacheRemoveSoftReferences()
        OBJ!!.cacheRemoveSoftReferences()
        SEQ!!.cacheRemoveSoftReferences()
        SPOT_ANIM!!.cacheRemoveSoftReferences()
        VARBIT!!.cacheRemoveSoftReferences()
        VAR!!.cacheRemoveSoftReferences()
        BAS!!.cacheRemoveSoftReferences()
        renderer!!.cacheRemoveSoftReferences()
        MEC!!.cacheRemoveSoftReferences()
        QUEST!!.cacheRemoveSoftReferences()
        PARAMS!!.cacheRemoveSoftReferences()
        SKYBOX!!.cacheRemoveSoftReferences()
        SUN!!.cacheRemoveSoftReferences()
        LIGHT!!.cacheRemoveSoftReferences()
        CURSOR!!.cacheRemoveSoftReferences()
        STRUCT!!.cacheRemoveSoftReferences()
        HIT_SPLAT!!.cacheRemoveSoftReferences()
        PlayerAppearance.removePlayerAppearanceSoftReferences()
        Component.removeCacheSoftReferences()
        FontType.removeFontTypeSoftReferences()
        PlayerEntity.removePlayerHintModelSoftRefs()
        HintArrow.cacheRemoveSoftReferences()
        OverlayManager.CACHE_22.removeSoftReferences()
        OverlayManager.CACHE_17.removeSoftReferences()
        OverlayManager.CACHE_7.removeSoftReferences()
        ChatBox.CHAT_ICONS.removeSoftReferences()
        CS2State.CACHE_33.removeSoftReferences()
    }

    /**
     * Full reset of the same type-list caches, followed by caches the other two passes never
     * touch: item container models, particle producers, friend-chat particles, client scripts, the
     * active toolkit and the GPU item renderer. It then discards the unpacked data of every
     * Resource archive listed.
     */
    @OriginalMember(owner = "client!jg", name = "b", descriptor = "(B)V")
    @JvmStatic
    public fun resetAllCaches() {
        FLO!!.cacheReset()
        FLU!!.cacheReset()
        IDK!!.cacheReset()
        LOC!!.cacheReset()
        NPC!!.cacheReset()
        OBJ!!.cacheReset()
        SEQ!!.cacheReset()
        SPOT_ANIM!!.cacheReset()
        VARBIT!!.cacheReset()
        VAR!!.cacheReset()
        BAS!!.cacheReset()
        renderer!!.cacheReset()
        MEC!!.cacheReset()
        QUEST!!.cacheReset()
        PARAMS!!.cacheReset()
        SKYBOX!!.cacheReset()
        SUN!!.cacheReset()
        LIGHT!!.cacheReset()
        CURSOR!!.cacheReset()
        STRUCT!!.cacheReset()
        HIT_SPLAT!!.cacheReset()
        PlayerAppearance.resetCache()
        Component.resetCaches()
        FontType.resetFontTypeCache()
        ItemContainer.resetItemContainerModelCache()
        // The appearance overrides and the cursor interaction are cleared only when the live
        // environment is not WTRC; under WTRC both are left as they were across the reset.
        if (ServerEnvironment.LIVE !== ModeWhere.WTRC) {
            // The array is nulled in place rather than replaced, so any holder of the same array
            // reference sees the empty slots too. It must already be assigned when this branch
            // runs, or the !! throws.
            val overrideAppearances = PlayerAppearance.TEST_ENVIRONMENT_APPEARANCE_OVERRIDE_DATA!!
            for (i in overrideAppearances.indices) {
                overrideAppearances[i] = null
            }

            Cursor.interaction = 0
        }

        EnvironmentSamplerCacheReset.reset()
        PlayerEntity.clearPlayerHintModels()
        HintArrow.cacheReset()
        ParticleProducerType.clearCache()
        FriendChat.clearParticleCache()
        CS2State.CACHE_33.reset()
        // activeToolkit must be set by the time a full reset runs; this line throws if no toolkit
        // is active.
        ClientState.activeToolkit!!.cacheReset()
        ClientScript.clearCache()
        Renderers.freeGpuItemRenderer()
        // Each archive here must already be assigned, for the same !! reason. An archive added to
        // Resource that should be flushed on reset has to be appended to this list by hand.
        Resource.FRAME_SET!!.discardUnpacked()
        Resource.FRAME_BASE!!.discardUnpacked()
        Resource.CONFIG!!.discardUnpacked()
        Resource.INTERFACE!!.discardUnpacked()
        Resource.SOUND_EFFECT!!.discardUnpacked()
        Resource.MAPS!!.discardUnpacked()
        Resource.MUSIC!!.discardUnpacked()
        Resource.MODEL!!.discardUnpacked()
        Resource.SPRITES!!.discardUnpacked()
        Resource.TEXTURE!!.discardUnpacked()
        Resource.HUFFMAN!!.discardUnpacked()
        Resource.JINGLE!!.discardUnpacked()
        Resource.CS2!!.discardUnpacked()
        Resource.FONT_METRICS!!.discardUnpacked()
        Resource.MIDI_INSTRUMENT!!.discardUnpacked()
        Resource.SOUND_MIDI!!.discardUnpacked()
        Resource.LOC!!.discardUnpacked()
        Resource.ENUM!!.discardUnpacked()
        Resource.NPC!!.discardUnpacked()
        Resource.OBJ!!.discardUnpacked()
        Resource.SEQ!!.discardUnpacked()
        Resource.GFX!!.discardUnpacked()
        Resource.VARBIT!!.discardUnpacked()
        Resource.WORLD_MAP!!.discardUnpacked()
        Resource.QC_MESSAGES!!.discardUnpacked()
        Resource.QC_MENU!!.discardUnpacked()
        Resource.MATERIAL!!.discardUnpacked()
        Resource.PARTICLE!!.discardUnpacked()
        Resource.DEFAULTS!!.discardUnpacked()
        Resource.BILLBOARD!!.discardUnpacked()
        Resource.NATIVE_LIBRARY!!.discardUnpacked()
        Resource.SHADER!!.discardUnpacked()
        Resource.VORBIS!!.discardUnpacked()
        // The overlay and chat-icon caches are reset last, after the archive data is discarded.
        // CS2State.CACHE_33 was reset earlier, just after the particle caches.
        OverlayManager.CACHE_22.reset()
        OverlayManager.CACHE_17.reset()
        OverlayManager.CACHE_7.reset()
        ChatBox.CHAT_ICONS.reset()
    }
}
