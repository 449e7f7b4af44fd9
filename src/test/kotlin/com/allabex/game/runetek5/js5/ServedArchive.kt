package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.font.FontCombo
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.js5.request.remote.RemoteFileRequester
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.defaults.InteractionDefaultsType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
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

    /**
     * Groups are served straight from the made archives; an absent group gives null.
     */
    override fun requestArchive(archiveId: Int): ByteArray? = archives.container(index, archiveId)

    /**
     * Everything is local, so there is nothing to prefetch and progress is always 100.
     */
    override fun prefetch(fileId: Int) {}

    override fun getProgress(fileId: Int): Int = 100

    companion object {
        /**
         * Made once on first use and shared by every test in the run.
         */
        private val MADE by lazy { MadeArchives(3200, 3200) }

        /** Archive [index] of the stand-in's own made cache (2: configs, empty; 28: defaults). */
        fun provider(index: Int, archives: Js5Archives = MADE) = Js5ResourceProvider(ServedArchive(archives, index), false, 0)

        /**
         * What ClientStartup sets up before the world runs: the preferences, the entity (and the
         * players' colour palettes), equipment and interaction defaults and the (here empty) bas types.
         */
        fun loadDefaults() {
            PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
            val defaults = provider(28)
            Client.ENTITY_DEFAULTS = EntityDefaults(defaults)
            // The palettes are copied from the entity defaults, so these lines must follow the
            // ENTITY_DEFAULTS assignment.
            PlayerAppearance.recolorPaletteSrc = Client.ENTITY_DEFAULTS!!.recolorPaletteSrc
            PlayerAppearance.recolorPaletteDst = Client.ENTITY_DEFAULTS!!.recolorPaletteDst
            TypeLists.EQUIPMENT_DEFAULTS = EquipmentDefaultsType(defaults)
            TypeLists.INTERACTION_DEFAULTS = InteractionDefaultsType(defaults)
            // The bas types take the equipment defaults, which must already be set.
            TypeLists.BAS = BasTypeList(provider(2), TypeLists.EQUIPMENT_DEFAULTS!!)
        }

        /**
         * ClientStartup's LOAD_TYPELISTS stage run on [archives] (after what the stages before it
         * set: the defaults, the providers, the region, the fonts, the audio): every type list.
         */
        fun loadTypeLists(archives: Js5Archives = MADE) {
            loadDefaults()
            val p = { index: Int -> provider(index, archives) }
            // Indices 11, 23 and 28 are not assigned here; 28 is read by loadDefaults.
            Resource.FRAME_SET = p(0); Resource.FRAME_BASE = p(1); Resource.CONFIG = p(2); Resource.INTERFACE = p(3)
            Resource.SOUND_EFFECT = p(4); Resource.MAPS = p(5); Resource.MUSIC = p(6); Resource.MODEL = p(7)
            Resource.SPRITES = p(8); Resource.TEXTURE = p(9); Resource.HUFFMAN = p(10); Resource.CS2 = p(12)
            Resource.FONT_METRICS = p(13); Resource.MIDI_INSTRUMENT = p(14); Resource.SOUND_MIDI = p(15)
            Resource.LOC = p(16); Resource.ENUM = p(17); Resource.NPC = p(18); Resource.OBJ = p(19)
            Resource.SEQ = p(20); Resource.GFX = p(21); Resource.VARBIT = p(22); Resource.QC_MESSAGES = p(24)
            Resource.QC_MENU = p(25); Resource.MATERIAL = p(26); Resource.PARTICLE = p(27); Resource.BILLBOARD = p(29)
            Resource.remoteFileRequesterJs5 = RemoteFileRequester()
            // An existing region is kept, so a test that set one up keeps it.
            if (Resource.mapRegion == null) Resource.mapRegion = MapRegion(false)
            // The font archive ids are read before the combo that uses them is built.
            FontManager.loadFontArchiveIds(Resource.SPRITES!!)
            StaticMethods.initializedFontcombos = FontCombo(Resource.SPRITES!!, Resource.FONT_METRICS!!, FontManager.getFontSpecifications())
            SoundEffectPlayer.initializeAudio() // no sound line headless: its own fallback
            LoadingStage.LOADING_STAGES = LoadingStage.getValues()
            LoadingStage.LOADING_STAGE = LoadingStage.LOAD_TYPELISTS
            // LOAD_TYPELISTS must finish at 100 and advance to CACHE_STATIC_MEDIA; otherwise check
            // throws IllegalStateException.
            check(ClientStartup.initialize() == 100 && LoadingStage.LOADING_STAGE === LoadingStage.CACHE_STATIC_MEDIA)
        }
    }
}
