/*
 * Runs the client's startup as a stage machine. Each call to initialize does the work of the
 * current LoadingStage and then does one of two things: it returns a figure below 100 so the same
 * stage is polled again, or it hands off to finalizeStartup, which moves to the next stage and
 * returns 100. Work carries from one call to the next through this object's fields and through
 * shared singletons such as Resource, TypeLists, LoadingStage and PreferenceManager, so each stage
 * relies on what earlier stages built. During the native loading stage, loadDependencies is polled
 * as its own three-step machine. preparePlayer resets the interface tree, the local player and the
 * camera for the login screen. During a cache switch some stages skip work or reuse objects made
 * on the first run.
 */
package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.DefaultsFile
import com.allabex.game.runetek5.config.IndexReference
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.clanvarsettings.ClanVarSettingsTypeList
import com.allabex.game.runetek5.config.cursor.CursorTypeList
import com.allabex.game.runetek5.config.defaults.EntityDefaults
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
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.config.material.texture.TextureTypeList
import com.allabex.game.runetek5.config.mec.MECTypeList
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.param.ParamTypeList
import com.allabex.game.runetek5.config.quest.QuestTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatCategoryTypeList
import com.allabex.game.runetek5.SimpleFillerDecoder
import com.allabex.game.runetek5.config.quickchat.QuickchatFillerList
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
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
import com.allabex.game.runetek5.encoding.Huffman
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.FontCombo
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.loginscreen.DrawableGameTip
import com.allabex.game.runetek5.graphics.loginscreen.GameTipsLoader
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.model.billboard.BillboardTypeList
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.icmp.IcmpServiceBelrebex
import com.allabex.game.runetek5.js5.dependency.CacheableDLL
import com.allabex.game.runetek5.js5.dependency.CacheableDependencies
import com.allabex.game.runetek5.js5.dependency.CacheableHuffman
import com.allabex.game.runetek5.js5.dependency.CacheableResource
import com.allabex.game.runetek5.js5.dependency.CacheableWorldMap
import com.allabex.game.runetek5.js5.dependency.Dependency
import com.allabex.game.runetek5.js5.dependency.completion
import com.allabex.game.runetek5.js5.library.NativeLibraryLoader
import com.allabex.game.runetek5.js5.request.RequestManager
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.preference.impl.ToolkitPreference
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

import belrebex.ping.Ping

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Its fields carry progress baselines from one poll of initialize and loadDependencies to the
 * next. The 37 weights in PERCENT_SPLIT_REFERENCE_TABLE_SIZE add up to 100, so the LOAD_SPRITES
 * sum is exactly 100 when every weighted worker reports 100.
 */
object ClientStartup {

    // Share (in percent) of the overall reference table progress contributed by each cache index
    @JvmField
    val PERCENT_SPLIT_REFERENCE_TABLE_SIZE = intArrayOf(
        4, 4, 1, 2, 6, 4, 2, 44, 2, 2, 2, 2, 2, 1, 2, 2, 2,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1
    )

    /**
     * Baseline for the LOAD_SPRITES progress. It is -1 until the first poll that finds tables
     * still loading, and then holds the sum seen on that poll, so the reported figure starts at 0
     * instead of at whatever was already done.
     */
    @JvmField
    var referenceTableLoadingCompletion = -1

    /**
     * The list that loadDependencies tracks. It is null until its state 1 fills it from
     * CacheableDependencies.getAll(), and it is set back to null once every entry reports 100;
     * after that loadDependencies returns 100 at once.
     */
    @JvmField
    var fullyCachedDependencies: Array<Dependency>? = null

    /**
     * Number of archives already complete when the list was registered, summed as completion ×
     * archiveCount / 100 per entry. loadDependencies subtracts it from both its done count and its
     * total.
     */
    @JvmField
    var loadingPercentDependencies = 0

    /**
     * Step of loadDependencies, which is 0, 1 or 2. It only moves forward and nothing here resets
     * it.
     */
    @JvmField
    var loadingStatusDependencies = 0

    /**
     * Client whose startBelrebex and loadPridalix are called from loadDependencies. Both uses
     * dereference it with !!, so it must be set before the native loading stage.
     */
    @JvmField
    var activeClient: Client? = null

    @JvmStatic
    fun initialize(): Int {
        // Holding 's' during startup forces safe mode
        if (PreferenceManager.preferences!!.safeMode!!.value == 0) {
            // The buffered key presses up to keyCachePointerPoss are scanned on every poll while
            // the preference is still 0, not only on the first poll.
            for (i in 0 until Client.keyCachePointerPoss) {
                if (Client.KEYS_PRESSED[i]!!.getCharacter() == 's' || Client.KEYS_PRESSED[i]!!.getCharacter() == 'S') {
                    // Once a press is found the preference becomes 1, so later polls skip the
                    // scan. PREPARE_TOOLKIT copies this value into isForcedSafemode.
                    PreferenceManager.preferences!!.setValue(PreferenceManager.preferences!!.safeMode!!, 1)
                    Client.safemodeForcedDuringStartup = true
                    break
                }
            }
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.INITIALIZE_JS5) {
            // The request manager is made only once and kept across polls, so a retry after
            // initialize() fails reuses the same manager.
            if (Client.requestManager == null) {
                Client.requestManager = RequestManager(Resource.remoteFileRequesterJs5!!, Resource.localRequesterJs5!!)
            }
            // Until the manager reports ready, the stage returns 0 and is retried on the next
            // poll; nothing below this line runs before then.
            if (!Client.requestManager!!.initialize()) {
                return 0
            }
            if (Resource.mapRegion == null) {
                // The toolkit's view range is set on the region, so it is made before the first toolkit.
                Resource.mapRegion = MapRegion(false)
            }
            // During a cache switch the renderer is not prepared again.
            if (!CacheSwitch.getInProgress()) {
                Renderers.prepareForRendering(0, null, true)
            }
            // This flag picks the font index: 34 when gzipped sprites are unsupported, otherwise
            // 32. LOAD_TIPS picks its worker with the same test, so the two choices must stay in
            // step.
            Resource.USING_JAGEX_IMAGE_FORMAT = !NativeSprite.supportsGzippedSprites()
            Resource.FONT = Resource.createProvider(if (Resource.USING_JAGEX_IMAGE_FORMAT) IndexReference.INDEX_34 else IndexReference.INDEX_32, false, 1)
            Resource.GAME_TIPS = Resource.createProvider(IndexReference.INDEX_33, false, 1)
            Resource.FONT_METRICS = Resource.createProvider(IndexReference.INDEX_13, false, 1)
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.LOAD_TIPS) {
            val cacheable = Resource.GAME_TIPS!!.fullyLoaded()
            // The sum has four parts of up to 100 each: three reference tables and the game tips
            // archive, which counts as 100 once fully loaded. Example: 100 + 100 + 50 + 50 = 300
            // returns 75; only a sum of 400 lets the stage go on.
            var stageCompletionPercent = Resource.remoteFileWorkersByIndex!![IndexReference.INDEX_33.index]!!.referenceTableCompletion +
                    Resource.remoteFileWorkersByIndex!![if (Resource.USING_JAGEX_IMAGE_FORMAT) IndexReference.INDEX_34.index else IndexReference.INDEX_32.index]!!.referenceTableCompletion +
                    Resource.remoteFileWorkersByIndex!![IndexReference.INDEX_13.index]!!.referenceTableCompletion +
                    if (cacheable) 100 else Resource.GAME_TIPS!!.loadingPercentage
            if (stageCompletionPercent != 400) {
                return stageCompletionPercent / 4
            }
            // The CRCs of the font and tips archives are recorded only after both are fully
            // loaded.
            Resource.fontCrc = Resource.FONT!!.crc
            Resource.gameTipsCrc = Resource.GAME_TIPS!!.crc
            FontManager.loadFontArchiveIds(Resource.FONT!!)
            var tipsStartStagePreference = PreferenceManager.preferences!!.gametipStartStagePreference!!.value
            TypeLists.GAME_TIPS = GameTipTypeList(Resource.GAME_TIPS!!)
            // Tips are chosen for the saved start stage; if that gives none, the tips for stage 0
            // are used instead. If both are empty, gametipsToDisplay is left as it was.
            var gameTips = TypeLists.GAME_TIPS!!.getUpdateDetails(tipsStartStagePreference)
            if (gameTips.isEmpty()) {
                gameTips = TypeLists.GAME_TIPS!!.getUpdateDetails(0)
            }
            val tipsLoader = GameTipsLoader(Resource.FONT!!, Resource.FONT_METRICS!!)
            if (gameTips.isNotEmpty()) {
                // One drawable is made per selected tip. Each reads its file from the tips list,
                // and all of them share the one loader over the font archives.
                LoadingStage.gametipsToDisplay = Array(gameTips.size) { i ->
                    DrawableGameTip(
                        TypeLists.GAME_TIPS!!.list(gameTips[i].tipFileId),
                        gameTips[i].displayDurationMs,
                        gameTips[i].timeBetweenUpdatesMs,
                        tipsLoader
                    )
                }
            }
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.CREATE_FONTS) {
            // This first FontCombo is built over the font archive; LOAD_SPRITES later replaces it
            // with one built over the sprite archive.
            StaticMethods.initializedFontcombos = FontCombo(Resource.FONT!!, Resource.FONT_METRICS!!, FontManager.getFontSpecifications())
            // The fonts a toolkit switch makes (FontCombo.createFonts) come from the same archives.
            FontCombo.init(Resource.FONT_METRICS, FontManager.getDefaultFontIds(), Resource.FONT)
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.CACHE_FONTS) {
            // Progress is cached fonts over all fonts; example: 3 of 8 gives 37. With no fonts the
            // comparison fails, so no division by zero happens.
            val cached = StaticMethods.initializedFontcombos!!.getNumCached(true)
            val total = StaticMethods.initializedFontcombos!!.fontCount
            if (cached < total) {
                return cached * 100 / total
            }
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.PREPARE_FONTS) {
            // Waits for the first tip to load. It also waits for the second tip when there is more
            // than one and the tips list has its file. Either wait returns 0 so the stage is
            // polled again.
            if (LoadingStage.gametipsToDisplay != null && LoadingStage.gametipsToDisplay!!.isNotEmpty() && LoadingStage.gametipsToDisplay!![0]!!.calculateLoadingPercent() < 100) {
                return 0
            }
            if (LoadingStage.gametipsToDisplay != null && LoadingStage.gametipsToDisplay!!.size > 1 && TypeLists.GAME_TIPS!!.hasTipsFile() && LoadingStage.gametipsToDisplay!![1]!!.calculateLoadingPercent() < 100) {
                return 0
            }
            // The font map is built from the cached combos before FontManager.initialize runs.
            StaticMethods.initializedFontcombos!!.initializeFontMap(Client.FONT_PROVIDER)
            FontManager.initialize()
            Client.gameState = GameState.UNK_15
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.CREATE_JS5) {
            // Creates a provider for every remaining index. In this block only MAPS, MUSIC,
            // WORLD_MAP, MATERIAL, DEFAULTS, CUTSCENE, NATIVE_LIBRARY, SHADER and VORBIS pass true
            // as the second argument, and only VORBIS passes 2 as the third.
            Resource.SPRITES = Resource.createProvider(IndexReference.INDEX_8, false, 1)
            Resource.FRAME_SET = Resource.createProvider(IndexReference.INDEX_0, false, 1)
            Resource.FRAME_BASE = Resource.createProvider(IndexReference.INDEX_1, false, 1)
            Resource.CONFIG = Resource.createProvider(IndexReference.INDEX_2, false, 1)
            Resource.INTERFACE = Resource.createProvider(IndexReference.INDEX_3, false, 1)
            Resource.SOUND_EFFECT = Resource.createProvider(IndexReference.INDEX_4, false, 1)
            Resource.MAPS = Resource.createProvider(IndexReference.INDEX_5, true, 1)
            Resource.MUSIC = Resource.createProvider(IndexReference.INDEX_6, true, 1)
            Resource.MODEL = Resource.createProvider(IndexReference.INDEX_7, false, 1)
            Resource.TEXTURE = Resource.createProvider(IndexReference.INDEX_9, false, 1)
            Resource.HUFFMAN = Resource.createProvider(IndexReference.INDEX_10, false, 1)
            Resource.JINGLE = Resource.createProvider(IndexReference.INDEX_11, false, 1)
            Resource.CS2 = Resource.createProvider(IndexReference.INDEX_12, false, 1)
            Resource.MIDI_INSTRUMENT = Resource.createProvider(IndexReference.INDEX_14, false, 1)
            Resource.SOUND_MIDI = Resource.createProvider(IndexReference.INDEX_15, false, 1)
            Resource.LOC = Resource.createProvider(IndexReference.INDEX_16, false, 1)
            Resource.ENUM = Resource.createProvider(IndexReference.INDEX_17, false, 1)
            Resource.NPC = Resource.createProvider(IndexReference.INDEX_18, false, 1)
            Resource.OBJ = Resource.createProvider(IndexReference.INDEX_19, false, 1)
            Resource.SEQ = Resource.createProvider(IndexReference.INDEX_20, false, 1)
            Resource.GFX = Resource.createProvider(IndexReference.INDEX_21, false, 1)
            Resource.VARBIT = Resource.createProvider(IndexReference.INDEX_22, false, 1)
            Resource.WORLD_MAP = Resource.createProvider(IndexReference.INDEX_23, true, 1)
            Resource.QC_MESSAGES = Resource.createProvider(IndexReference.INDEX_24, false, 1)
            Resource.QC_MENU = Resource.createProvider(IndexReference.INDEX_25, false, 1)
            Resource.MATERIAL = Resource.createProvider(IndexReference.INDEX_26, true, 1)
            Resource.PARTICLE = Resource.createProvider(IndexReference.INDEX_27, false, 1)
            Resource.DEFAULTS = Resource.createProvider(IndexReference.INDEX_28, true, 1)
            Resource.BILLBOARD = Resource.createProvider(IndexReference.INDEX_29, false, 1)
            Resource.CUTSCENE = Resource.createProvider(IndexReference.INDEX_35, true, 1)
            Resource.NATIVE_LIBRARY = Resource.createProvider(IndexReference.INDEX_30, true, 1)
            Resource.SHADER = Resource.createProvider(IndexReference.INDEX_31, true, 1)
            Resource.VORBIS = Resource.createProvider(IndexReference.INDEX_36, true, 2)
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.LOAD_SPRITES) {
            var completion = 0
            // Weighted sum of reference table completion; a null worker adds nothing. Each term is
            // divided as an integer, so a worker at 50 with weight 2 adds 1, while one at 50 with
            // weight 1 adds 0.
            for (i in Resource.remoteFileWorkersByIndex!!.indices) {
                if (Resource.remoteFileWorkersByIndex!![i] != null) {
                    completion += Resource.remoteFileWorkersByIndex!![i]!!.referenceTableCompletion * PERCENT_SPLIT_REFERENCE_TABLE_SIZE[i] / 100
                }
            }
            if (completion != 100) {
                // The first unfinished poll sets the baseline. Example: a first sum of 40 and a
                // later sum of 70 give (70 - 40) × 100 / 60 = 50. The baseline is only ever set
                // from a sum below 100, so the divisor is never zero.
                if (referenceTableLoadingCompletion < 0) {
                    referenceTableLoadingCompletion = completion
                }
                return (completion - referenceTableLoadingCompletion) * 100 / (100 - referenceTableLoadingCompletion)
            }
            // Sprite group ids are loaded, and the FontCombo is rebuilt over the sprite archive,
            // with FontCombo.init pointed at that archive as well.
            StaticMedia.loadGroupIds(Resource.SPRITES!!)
            StaticMethods.initializedFontcombos = FontCombo(Resource.SPRITES!!, Resource.FONT_METRICS!!, FontManager.getFontSpecifications())
            FontCombo.init(Resource.FONT_METRICS, FontManager.getDefaultFontIds(), Resource.SPRITES)
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.INITIALIZE_AUDIO) {
            // Returns 0 until the defaults file holding the title music is available.
            val titleMusic = Resource.DEFAULTS!!.getFile(DefaultsFile.TITLESCREEN_MUSIC_INFO.fileId) ?: return 0
            // During a cache switch the music info is not decoded again and audio is not
            // reinitialised.
            if (!CacheSwitch.getInProgress()) {
                decodeTitlescreenMusic(titleMusic)
                SoundEffectPlayer.initializeAudio()
            }
            Client.gameState = GameState.UNK_1
        }
        // Skipped when a native library is already loaded, so the existing loader stays in place.
        if (LoadingStage.LOADING_STAGE == LoadingStage.PREPARE_NATIVE_LIBRARY_LOADER && !AbstractToolkit.nativeLibraryLoaded()) {
            Resource.NATIVE_LIBRARY_LOADER = NativeLibraryLoader(Resource.NATIVE_LIBRARY!!)
            AbstractToolkit.setNativeLibraryLoader(Resource.NATIVE_LIBRARY_LOADER!!)
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.LOAD_NATIVES) {
            // Stays on this stage until loadDependencies reports 100, and passes its figure
            // through as the stage progress.
            val nativesLoadPercentage = loadDependencies()
            if (nativesLoadPercentage < 100) {
                return nativesLoadPercentage
            }
            // The cube textures file is dereferenced with !!, so it must be present once the
            // dependencies are complete.
            val cubeTextures = Resource.DEFAULTS!!.getFile(DefaultsFile.SCENE_CUBE_TEXTURES.fileId)!!
            EnvironmentManager.decodeMapDefaults(cubeTextures)
            Client.ENTITY_DEFAULTS = EntityDefaults(Resource.DEFAULTS!!)
            PlayerAppearance.recolorPaletteSrc = Client.ENTITY_DEFAULTS!!.recolorPaletteSrc
            PlayerAppearance.recolorPaletteDst = Client.ENTITY_DEFAULTS!!.recolorPaletteDst
            // The default game size is replaced only when both width and height are set; a -1 in
            // either one keeps the current values.
            if (Client.ENTITY_DEFAULTS!!.gameWidthDefault != -1 && Client.ENTITY_DEFAULTS!!.gameHeightDefault != -1) {
                Client.GAME_WIDTH = Client.ENTITY_DEFAULTS!!.gameWidthDefault
                Client.GAME_HEIGHT = Client.ENTITY_DEFAULTS!!.gameHeightDefault
            }
            // These three are made after EntityDefaults. BasTypeList in the next stage takes
            // EQUIPMENT_DEFAULTS.
            TypeLists.EQUIPMENT_DEFAULTS = EquipmentDefaultsType(Resource.DEFAULTS!!)
            TypeLists.INTERACTION_DEFAULTS = InteractionDefaultsType(Resource.DEFAULTS!!)
            TypeLists.CUTSCENE_DEFAULTS = CutsceneDefaultsType(Resource.DEFAULTS!!)
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.LOAD_TYPELISTS) {
            // While a profiling mesh is named but not yet cached, the stage reports 99 and waits.
            if (Client.ENTITY_DEFAULTS!!.profilingMesh != -1 && !Resource.MODEL!!.isCached(Client.ENTITY_DEFAULTS!!.profilingMesh, 0)) {
                return 99
            }
            // On a cache switch, an existing MaterialTypeList is rebound to the new archives and
            // stays the same object; otherwise a new one is made.
            if (CacheSwitch.getInProgress() && TypeLists.MATERIALS is MaterialTypeList) {
                (TypeLists.MATERIALS as MaterialTypeList).rebind(Resource.MATERIAL!!, Resource.TEXTURE!!, Resource.SPRITES!!)
            } else {
                TypeLists.MATERIALS = MaterialTypeList(Resource.MATERIAL!!, Resource.TEXTURE!!, Resource.SPRITES!!)
            }
            // PARAMS is made before OBJ because ItemTypeList takes it.
            TypeLists.PARAMS = ParamTypeList(Resource.CONFIG!!)
            TypeLists.BAS = BasTypeList(Resource.CONFIG!!, TypeLists.EQUIPMENT_DEFAULTS!!)
            TypeLists.CURSOR = CursorTypeList(Resource.CONFIG!!, Resource.SPRITES!!)
            TypeLists.ENUM = EnumTypeList(Resource.ENUM!!)
            TypeLists.FLO = FloTypeList(Resource.CONFIG!!)
            TypeLists.FLU = FluTypeList(Resource.CONFIG!!)
            TypeLists.HITSPLAT = HitSplatTypeList(Resource.CONFIG!!, Resource.SPRITES!!)
            TypeLists.HITBAR = HitbarTypeList(Resource.CONFIG!!, Resource.SPRITES!!)
            TypeLists.IDK = IdkTypeList(Resource.CONFIG!!, Resource.MODEL!!)
            TypeLists.CONTAINER = ItemContainerTypeList(Resource.CONFIG!!)
            TypeLists.LIGHT = LightTypeList(Resource.CONFIG!!)
            TypeLists.LOC = ObjectTypeList(Client.CURRENT_GAME!!, Client.CURRENT_LANGUAGE!!, Resource.LOC!!, Resource.MODEL!!)
            // The loader thread is made once; a cache switch keeps it.
            if (Resource.mapRegionLoaderTask == null) {
                Resource.mapRegionLoaderTask = AsyncMapLoader()
                // The loader runs as a daemon thread, so it does not keep the JVM alive on its
                // own.
                Thread(Resource.mapRegionLoaderTask, "map loader").apply { isDaemon = true }.start()
            }
            Resource.mapRegion!!.loctypelist = TypeLists.LOC!!
            // The loader is given its own ObjectTypeList, a separate instance from TypeLists.LOC,
            // which the region holds.
            Resource.mapRegionLoaderTask!!.initializeRegion(ObjectTypeList(Client.CURRENT_GAME!!, Client.CURRENT_LANGUAGE!!, Resource.LOC!!, Resource.MODEL!!))
            TypeLists.MEC = MECTypeList(Resource.CONFIG!!, Resource.SPRITES!!)
            TypeLists.MAP_SPRITE = MapSpriteTypeList(Resource.CONFIG!!, Resource.SPRITES!!)
            TypeLists.NPC = NpcTypeList(Client.CURRENT_GAME!!, Client.CURRENT_LANGUAGE!!, Resource.NPC!!, Resource.MODEL!!)
            TypeLists.OBJ = ItemTypeList(Client.CURRENT_GAME!!, Client.CURRENT_LANGUAGE!!, TypeLists.PARAMS!!, Resource.OBJ!!, Resource.MODEL!!)
            TypeLists.QUEST = QuestTypeList(Resource.CONFIG!!)
            TypeLists.SEQ = SeqTypeList(Resource.SEQ!!, Resource.FRAME_SET!!, Resource.FRAME_BASE!!)
            TypeLists.SKYBOX = SkyboxTypeList(Resource.CONFIG!!)
            TypeLists.SUN = SunTypeList(Resource.CONFIG!!)
            TypeLists.SPOT_ANIM = SpotAnimTypeList(Resource.GFX!!, Resource.MODEL!!)
            TypeLists.STRUCT = StructTypeList(Resource.CONFIG!!)
            TypeLists.VARC_STRING = VarcStringTypeList(Resource.CONFIG!!)
            TypeLists.VARC = VarcTypeList(Resource.CONFIG!!)
            TypeLists.VARPBIT = VarpbitTypeList(Resource.VARBIT!!)
            TypeLists.VAR = VarpTypeList(Resource.CONFIG!!)
            TypeLists.VARN = VarnTypeList(Resource.CONFIG!!)
            TypeLists.VARNBIT = VarnBitTypeList(Resource.CONFIG!!)
            TypeLists.CLAN_VAR = ClanVarTypeList(Resource.CONFIG!!)
            TypeLists.CLAN_VAR_SETTINGS = ClanVarSettingsTypeList(Resource.CONFIG!!)
            Interface.initialize(Resource.INTERFACE!!, Resource.MODEL!!, Resource.SPRITES!!)
            BillboardTypeList.initialize(Resource.BILLBOARD!!)
            TypeLists.QUICK_CHAT_CATEGORY = QuickchatCategoryTypeList(Resource.QC_MESSAGES!!, Resource.QC_MENU!!)
            TypeLists.QUICK_CHAT_MESSAGE = QuickchatMessageTypeList(Resource.QC_MESSAGES!!, Resource.QC_MENU!!, SimpleFillerDecoder())
            // The player var domain is made before PluginRuntime.start and before
            // INITIALIZE_WORLDMAP, which casts it to VarDomain.
            VarProviders.PLAYER_VAR_PROVIDER = PlayerVarDomain()
            // Plugins start once the type lists and the player's vars exist; later calls do nothing.
            PluginRuntime.start()
            GraphicsCache.resetGraphicCaches()
            SeqTypeList.initialize(TypeLists.SEQ!!)
            ParticleSystemManager.initializeIndex(Resource.PARTICLE!!)
            TextureTypeList.modelResource = Resource.MODEL
            TextureTypeList.textureSource = TypeLists.MATERIALS
            // The huffman table comes from the file named "huffman" in its index; if that file is
            // missing, the !! throws.
            HuffmanList.initialize(Huffman(Resource.HUFFMAN!!.getNamedFile("huffman", "")!!))
            GameShell.cycleManager = GameShell.getCycleManager()
            SystemInfo.SYSTEM_INFO = SystemInfo()
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.CACHE_STATIC_MEDIA) {
            // Progress counts what StaticMedia.fullyCached reports plus the cached fonts, against
            // 12 plus the font count. Example: 6 plus 4 of 8 fonts gives 10 of 20, so 50.
            val staticMediaLoadPercent = StaticMedia.fullyCached(Resource.SPRITES!!) + StaticMethods.initializedFontcombos!!.getNumCached(true)
            val staticMediaCount = 12 + StaticMethods.initializedFontcombos!!.fontCount
            if (staticMediaLoadPercent < staticMediaCount) {
                return staticMediaLoadPercent * 100 / staticMediaCount
            }
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.INITIALIZE_WORLDMAP) {
            // Uses the region's type list and the flo, flu, MEC and map sprite lists built in
            // LOAD_TYPELISTS.
            WorldMap.initialize(
                Resource.WORLD_MAP!!,
                TypeLists.FLO!!,
                TypeLists.FLU!!,
                Resource.mapRegion!!.loctypeList,
                TypeLists.MEC!!,
                TypeLists.MAP_SPRITE!!,
                VarProviders.PLAYER_VAR_PROVIDER!! as VarDomain
            )
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.DISCARD_UNPACKED) {
            // Both arrays are sized to the VARC type count, and 1000 more ids under the void
            // server. VARC_STRING is sized to the VARC_STRING count and starts all null.
            val varcCount = TypeLists.VARC!!.size + if (ClientFeatures.VOID) 1000 else 0
            // The loop below runs up to varcCount, so with VOID on it also looks up ids in
            // TypeLists.VARC past that list's own size.
            VarcTypeList.VARC_INT = IntArray(varcCount)
            VarcTypeList.VARC_PERSISTENT = BooleanArray(varcCount)
            val strings = arrayOfNulls<String>(TypeLists.VARC_STRING!!.size)
            for (i in strings.indices) {
                strings[i] = null
            }
            VarcTypeList.VARC_STRING = strings

            // Every var with persistence type 0 is marked persistent and counted in
            // VARCS_BOOLS_LOADED. Every int starts at -1.
            for (i in 0 until varcCount) {
                if (TypeLists.VARC!!.list(i).persistenceType == 0) {
                    VarcTypeList.VARC_PERSISTENT!![i] = true
                    Client.VARCS_BOOLS_LOADED++
                }
                VarcTypeList.VARC_INT!![i] = -1
            }

            // The saved ints are read after the -1 fill, so values set here are not overwritten by
            // that fill.
            VarcTypeList.readVarcIntPreferences()
            // The login and lobby interfaces are looked up by name.
            Client.ENTITY_DEFAULTS!!.loginInterfaceId = Resource.INTERFACE!!.getGroupId("loginscreen")
            Client.ENTITY_DEFAULTS!!.lobbyWindow = Resource.INTERFACE!!.getGroupId("lobbyscreen")
            // The unpacked data of these five archives is dropped once the type lists are built;
            // MAPS passes false and the others pass true.
            Resource.MAPS!!.discardUnpacked(false)
            Resource.MUSIC!!.discardUnpacked(true)
            Resource.SPRITES!!.discardUnpacked(true)
            Resource.FONT_METRICS!!.discardUnpacked(true)
            Resource.HUFFMAN!!.discardUnpacked(true)
            Client.typelistCycleUpdate = true
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.DISPLAY_LOGIN_WINDOW) {
            // Returns 0 until the login interface is loaded.
            if (!Interface.interfaceLoaded(Client.ENTITY_DEFAULTS!!.loginInterfaceId, null)) {
                return 0
            }
            var interfaceCached = true
            val loginInterface = Interface.INTERFACES!![Client.ENTITY_DEFAULTS!!.loginInterfaceId]
            val length: Int = loginInterface!!.components!!.size
            // Every component is checked without stopping at the first miss. A sprite component
            // with a sprite id passes only once Resource.SPRITES reports that sprite cached.
            for (index in 0 until length) {
                val currentInterface = Interface.INTERFACES!![Client.ENTITY_DEFAULTS!!.loginInterfaceId]
                val component = currentInterface!!.components!![index]
                if (component!!.type == ComponentType.SPRITE && component.spriteId != -1 && !Resource.SPRITES!!.isCached(component.spriteId, 0)) {
                    interfaceCached = false
                }
            }
            if (!interfaceCached) {
                return 0
            }
        }
        if (LoadingStage.LOADING_STAGE == LoadingStage.INITIALIZE_PLAYER) {
            // Rebuilds the interface tree around the login interface and places a fresh local
            // player.
            preparePlayer(true)
        }
        // During a cache switch the login renderer thread is left alone: tip and font state is
        // dropped and the toolkit assets are reloaded.
        if (LoadingStage.LOADING_STAGE == LoadingStage.PREPARE_TOOLKIT && CacheSwitch.getInProgress()) {
            Resource.FONT = null
            Resource.GAME_TIPS = null
            TypeLists.GAME_TIPS = null
            LoadingStage.gametipsToDisplay = null
            StaticMedia.reset()
            CacheSwitch.reloadToolkitAssets()
        } else if (LoadingStage.LOADING_STAGE == LoadingStage.PREPARE_TOOLKIT) {
            // The plain login renderer is stopped and its thread joined before the toolkit loads.
            // If the join is interrupted, 0 is returned and the stage does not advance.
            LoadingStage.plainLoginScreenRenderer!!.stop()
            try {
                LoadingStage.loginScreenRendererThread!!.join()
            } catch (ie: InterruptedException) {
                ie.printStackTrace()
                return 0
            }
            LoadingStage.plainLoginScreenRenderer = null
            LoadingStage.loginScreenRendererThread = null
            Resource.FONT = null
            Resource.GAME_TIPS = null
            TypeLists.GAME_TIPS = null
            LoadingStage.gametipsToDisplay = null
            StaticMedia.reset()
            // isForcedSafemode records whether safe mode was on. The saved preference is then set
            // to 1 before the toolkit loads and back to 0 after, so if loading never returns, the
            // saved value stays 1.
            Client.isForcedSafemode = PreferenceManager.preferences!!.safeMode!!.value == 1
            PreferenceManager.preferences!!.setValue(PreferenceManager.preferences!!.safeMode!!, 1)
            // A toolkit default that was never changed drops to 0 when the reported RAM is below
            // 512; a RAM reading of 0 is excluded. Example: 256 gives toolkit 0, while 0 or 1024
            // leave the default.
            if (!Client.isForcedSafemode && PreferenceManager.preferences!!.toolkitDefault!!.isDefault && SystemInfo.SYSTEM_INFO!!.ram < 512 && SystemInfo.SYSTEM_INFO!!.ram != 0) {
                PreferenceManager.preferences!!.setValue(PreferenceManager.preferences!!.toolkitDefault!!, 0)
            }
            PreferenceManager.savePreferences()
            // The command line's --toolkit wins, then a valid "toolkit" system property; otherwise
            // "geodiff" selects toolkit 3
            val geodiffToolkit = ClientFeatures.TOOLKIT.takeIf { it >= 0 } ?: System.getProperty("toolkit")?.trim()?.toIntOrNull()?.takeIf(ToolkitPreference.AVAILABLE::contains)
                ?: if (System.getProperty("geodiff") != null) 3 else null
            // Forced safe mode uses toolkit 0 only when there is no override; an override from
            // --toolkit, the property or geodiff is used even in safe mode. Example: TOOLKIT is
            // -1, the property "x" fails to parse and geodiff is set, giving toolkit 3.
            if (Client.isForcedSafemode && geodiffToolkit == null) {
                Client.loadAssets(0, false)
            } else {
                Client.loadAssets(geodiffToolkit ?: PreferenceManager.preferences!!.toolkitDefault!!.value, false)
            }

            // The window mode is applied after loadAssets, and the media is loaded against the new
            // toolkit before safe mode is cleared.
            WindowMode.requestWindowMode(PreferenceManager.preferences!!.fixedScreen!!.value, -1, -1, false)
            loadToolkitMedia()
            // The toolkit loaded: the next start need not be a safe one.
            PreferenceManager.preferences!!.setValue(PreferenceManager.preferences!!.safeMode!!, 0)
            PreferenceManager.savePreferences()
        }
        // Reached by every stage that did not return early; it advances the stage and returns 100.
        return finalizeStartup()
    }

    /** The font map and the sprites, rebuilt against the toolkit just loaded. */
    @JvmStatic
    fun loadToolkitMedia() {
        // Renderers.activeToolkit is dereferenced with !!, so this must run after a toolkit has
        // loaded. The font map comes before FontManager.initialize, and the plugin chat icons are
        // signalled before the name icon sprites become chat icons.
        StaticMethods.initializedFontcombos!!.initializeFontMap(Client.FONT_PROVIDER)
        FontManager.initialize()
        StaticMedia.loadSprites(Renderers.activeToolkit!!, Resource.SPRITES!!)
        com.allabex.game.runetek5.plugin.PluginChatIcons.loaded()
        StaticMedia.initializeChatIcons(StaticMedia.nameIconSprites!!)
    }

    /**
     * This is a three-step state machine driven by loadingStatusDependencies: 0 loads belrebex, 1
     * registers everything and records a baseline, and 2 only reports progress. It returns 0 to
     * 100, and returns 100 only once every dependency is complete.
     */
    @JvmStatic
    fun loadDependencies(): Int {
        if (loadingStatusDependencies == 0) {
            // While in state 0, the belrebex dependency is registered again with a new
            // CacheableDLL on every poll.
            CacheableDependencies.BELREBEX.inializeDependency(CacheableDLL("belrebex"))
            if (CacheableDependencies.BELREBEX.dependency!!.completion != 100) {
                // Reporting 1 instead of 0 shows some progress while belrebex is still loading.
                return 1
            }
            // Belrebex, ICMP and ping are started only once. A failure in Ping.init is printed and
            // does not stop loading.
            if (!(CacheableDependencies.BELREBEX.dependency as CacheableDLL).isReady() && !activeClient!!.belrebexLoaded) {
                activeClient!!.startBelrebex()
                IcmpServiceBelrebex.initialize()

                try {
                    Ping.init()
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }
            }
            // The method falls straight into state 1 on the same call.
            loadingStatusDependencies = 1
        }
        if (loadingStatusDependencies == 1) {
            // The list is taken from getAll() before the entries below are registered. The check
            // after them throws if any entry in the list was left without a dependency.
            fullyCachedDependencies = CacheableDependencies.getAll()
            CacheableDependencies.DEFAULTS.inializeDependency(CacheableResource(Resource.DEFAULTS!!))
            CacheableDependencies.PRINEVIO.inializeDependency(CacheableDLL("prinevio"))
            CacheableDependencies.JAGDX.inializeDependency(CacheableDLL("jagdx"))
            CacheableDependencies.SW3D.inializeDependency(CacheableDLL("sw3d"))
            CacheableDependencies.HW3D.inializeDependency(CacheableDLL("hw3d"))
            CacheableDependencies.PRIDALIX.inializeDependency(CacheableDLL("pridalix"))
            CacheableDependencies.SHADERS.inializeDependency(CacheableResource(Resource.SHADER!!))
            CacheableDependencies.MATERIALS.inializeDependency(CacheableResource(Resource.MATERIAL!!))
            CacheableDependencies.CONFIG.inializeDependency(CacheableResource(Resource.CONFIG!!))
            CacheableDependencies.LOC.inializeDependency(CacheableResource(Resource.LOC!!))
            CacheableDependencies.ENUM.inializeDependency(CacheableResource(Resource.ENUM!!))
            CacheableDependencies.NPC.inializeDependency(CacheableResource(Resource.NPC!!))
            CacheableDependencies.OBJ.inializeDependency(CacheableResource(Resource.OBJ!!))
            CacheableDependencies.SEQ.inializeDependency(CacheableResource(Resource.SEQ!!))
            CacheableDependencies.GFX.inializeDependency(CacheableResource(Resource.GFX!!))
            CacheableDependencies.VARBIT.inializeDependency(CacheableResource(Resource.VARBIT!!))
            CacheableDependencies.QC_MSG.inializeDependency(CacheableResource(Resource.QC_MESSAGES!!))
            CacheableDependencies.QC_MENU.inializeDependency(CacheableResource(Resource.QC_MENU!!))
            CacheableDependencies.TEXTURE_MEDIA.inializeDependency(CacheableResource(Resource.TEXTURE!!))
            CacheableDependencies.PARTICLES.inializeDependency(CacheableResource(Resource.PARTICLE!!))
            CacheableDependencies.BILLBOARDS.inializeDependency(CacheableResource(Resource.BILLBOARD!!))
            CacheableDependencies.HUFFMAN.inializeDependency(CacheableHuffman(Resource.HUFFMAN!!))
            CacheableDependencies.INTERFACES.inializeDependency(CacheableResource(Resource.INTERFACE!!))
            CacheableDependencies.CS2.inializeDependency(CacheableResource(Resource.CS2!!))
            CacheableDependencies.FONTS.inializeDependency(CacheableResource(Resource.FONT_METRICS!!))
            CacheableDependencies.WORLD_MAP.inializeDependency(CacheableWorldMap(Resource.WORLD_MAP!!))

            for (index in fullyCachedDependencies!!.indices) {
                if (fullyCachedDependencies!![index].dependency == null) {
                    throw RuntimeException()
                }
            }
            // Archives already cached before loading started, excluded from the progress below
            var loadingPercent = 0
            // Example: an entry of 10 archives at 50% and one of 30 archives at 0% give a baseline
            // of 5.
            for (fullyCachedDependency in fullyCachedDependencies!!) {
                val archiveCount = fullyCachedDependency.archiveCount
                val completionPercent = fullyCachedDependency.dependency!!.completion
                loadingPercent += completionPercent * archiveCount / 100
            }
            loadingPercentDependencies = loadingPercent
            loadingStatusDependencies = 2
        }
        // Once the list has been cleared, every later call returns 100 here.
        if (fullyCachedDependencies == null) {
            return 100
        }
        var totalArchives = 0
        var totalLoadPercent = 0
        var fullyOfflined = true
        // Any entry below 100 marks the set as not yet complete.
        for (fullyCachedDependency in fullyCachedDependencies!!) {
            val archiveCount = fullyCachedDependency.archiveCount
            val completionPercent = fullyCachedDependency.dependency!!.completion
            if (completionPercent < 100) {
                fullyOfflined = false
            }
            totalArchives += archiveCount
            totalLoadPercent += archiveCount * completionPercent / 100
        }
        // When all entries are complete, pridalix is loaded if its DLL is not ready, and the list
        // is dropped.
        if (fullyOfflined) {
            if (!(CacheableDependencies.PRIDALIX.dependency as CacheableDLL).isReady()) {
                Client.pridalixLoaded = activeClient!!.loadPridalix()
            }
            fullyCachedDependencies = null
        }
        // The baseline comes off both totals. Continuing the example, 100% and 50% give (25 - 5) ×
        // 100 / (40 - 5) = 57. If nothing was left to load, totalArchives is 0 and 100 is
        // returned.
        totalLoadPercent -= loadingPercentDependencies
        totalArchives -= loadingPercentDependencies
        var averageProgressPercent = if (totalArchives > 0) totalLoadPercent * 100 / totalArchives else 100
        // The figure is capped at 99 until every entry is complete, so 100 comes only on the call
        // that clears the list or after it.
        if (!fullyOfflined && averageProgressPercent > 99) {
            averageProgressPercent = 99
        }
        return averageProgressPercent
    }

    @JvmStatic
    fun finalizeStartup(): Int {
        // Moves to the entry one past the current number, which relies on LOADING_STAGES holding
        // each stage at the index of its number; the last stage stays put. Example: number 5 moves
        // to LOADING_STAGES[6].
        if (LoadingStage.LOADING_STAGE!!.number < LoadingStage.LOADING_STAGES!!.size - 1) {
            LoadingStage.LOADING_STAGE = LoadingStage.LOADING_STAGES!![LoadingStage.LOADING_STAGE!!.number + 1]
        }
        return 100
    }

    @JvmStatic
    fun decodeTitlescreenMusic(data: ByteArray?) {
        // Reads an opcode stream that ends at 0, where opcode 1 carries a two-byte archive id.
        // Other opcodes read nothing, and the loop moves on to the next byte. A null array fails
        // at the !!.
        val buffer = Packet(data!!)
        while (true) {
            val opcode: Int = buffer.readUByte()
            if (opcode == 0) {
                return
            }
            if (opcode == 1) {
                val titlescreenMusicArchive = buffer.readUShort()
                // Only the first archive id is kept, and only while none has been set, so neither
                // a second opcode 1 nor a later call replaces it.
                if (AreaSoundPlayer.titlescreenMusicArchive == -1) {
                    AreaSoundPlayer.titlescreenMusicArchive = titlescreenMusicArchive
                }
            }
        }
    }

    @JvmStatic
    fun preparePlayer(prepareWindow: Boolean) {
        // With prepareWindow, the whole open interface tree is closed and reset to the login
        // interface; the player and camera reset below happens in either case.
        if (prepareWindow) {
            if (Client.BASE_WINDOW_ID != -1) {
                Interface.unloadInterface(Client.BASE_WINDOW_ID)
            }
            // Walks OPEN_INTERFACES and closes each child. When the current entry is no longer
            // linked, the walk restarts from the first entry; it ends when first() or next()
            // returns null.
            var subInterface = Client.OPEN_INTERFACES!!.first() as SubInterface?
            while (subInterface != null) {
                if (!subInterface.linked()) {
                    subInterface = Client.OPEN_INTERFACES!!.first() as SubInterface?
                    if (subInterface == null) {
                        break
                    }
                }
                Interface.closeChildInterface(subInterface, true, false)
                subInterface = Client.OPEN_INTERFACES!!.next() as SubInterface?
            }
            Client.BASE_WINDOW_ID = -1
            // A fresh table of size 8 replaces the old one before the tables are reinitialised and
            // the login interface becomes the base window.
            Client.OPEN_INTERFACES = IterableHashTable(8)
            Interface.initializeTables()
            Client.BASE_WINDOW_ID = Client.ENTITY_DEFAULTS!!.loginInterfaceId
            WindowMode.interfaceResize(false)
            GameShell.setComponentsOnTop()
            Component.runScriptsIfLoaded(Client.BASE_WINDOW_ID, null)
        }
        clearLoginCredentials()
        LoginManager.currentlyInLobby = false
        MiniMenu.addCancelOption()
        Client.setDefaultMenuCursor(-1)
        CursorTypeList.setCustomCursor(CursorManager.defaultCursorId)
        // A new local player is placed at the scene centre with the scene size scaled by 512.
        // Example: a scene 104 wide gives x 26624 and a movement base of 52.
        PlayerUpdate.MY_PLAYER = PlayerEntity(null)
        PlayerUpdate.MY_PLAYER!!.setBasePosition(Resource.mapRegion!!.sceneSizeX * 512 / 2f, 0f, Resource.mapRegion!!.sceneSizeY * 512 / 2f)
        PlayerUpdate.MY_PLAYER!!.movementBaseX!![0] = Resource.mapRegion!!.sceneSizeX / 2
        PlayerUpdate.MY_PLAYER!!.movementBaseY!![0] = Resource.mapRegion!!.sceneSizeY / 2
        Camera.cameraPositionAbsoluteY = 0
        Camera.cameraPositionAbsoluteX = 0
        // Camera positions are reset to 0 first. Type 5 shifts the local movement values left by
        // 9, multiplying them by 512, so 10 gives 5120; any other type computes the cutscene
        // camera position instead.
        if (Camera.cameraCalculationType == 5) {
            Camera.cameraPositionAbsoluteX = Camera.cameraMovementLocalX shl 9
            Camera.cameraPositionAbsoluteY = Camera.cameraMovementLocalY shl 9
        } else {
            Camera.calculateCutsceneCameraPosition()
        }
        Resource.mapRegion!!.environmentManager.requestDirectEnvironmentTransition()
    }

    @JvmStatic
    fun clearLoginCredentials() {
        // Both fields are set to empty strings, not null.
        StaticMethods.loginPassword = ""
        StaticMethods.loginUsername = ""
    }
}
