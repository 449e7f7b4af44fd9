/*
 * advances the client's startup by one slice of work per call, running whichever block matches
 * LoadingStage.LOADING_STAGE. a stage that is still waiting on downloads, memory or threads
 * returns a progress figure early. otherwise control falls through to
 * LoadingStageAdvancer.finalizeStartup(), whose value is returned. the stages share state through
 * static fields: LoadingStage holds the timers, baselines and game tip screens; Resource holds the
 * js5 providers; TypeLists holds the config lists. so the early stages must have created the
 * providers and lists that later stages dereference with !!, and the loading screen objects built
 * in LOAD_GAME_TIPS are waited on in CREATE_LOADING_FONTS and dropped in FINISH_LOADING.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.Js5TextureSource
import com.allabex.game.runetek5.LoadingScreenManager
import com.allabex.game.runetek5.LoadingStageAdvancer
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.NativeLibraryOwner
import com.allabex.game.runetek5.SimpleFillerDecoder
import com.allabex.game.runetek5.SoundManager
import com.allabex.game.runetek5.TextureTypeListInit
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.cycle.AbstractCycleManager
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.config.DefaultsFile
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.cursor.CursorTypeList
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.config.enumtype.EnumTypeList
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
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
import com.allabex.game.runetek5.config.quest.QuestTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatCategoryTypeList
import com.allabex.game.runetek5.config.quickchat.QuickchatMessageTypeList
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.config.sequence.spot.SpotAnimationTypeList
import com.allabex.game.runetek5.config.skyboxtype.SkyBoxTypeList
import com.allabex.game.runetek5.config.struct.StructTypeList
import com.allabex.game.runetek5.config.sun.SunTypeList
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.config.varp.VarbitTypeList
import com.allabex.game.runetek5.config.vartype.VarcstrTypeList
import com.allabex.game.runetek5.config.vartype.player.VarPlayerTypeListClient
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.encoding.Huffman
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.graphics.font.FontCombo
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.model.billboard.BillboardTypeList
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.js5.request.RequestManager
import com.allabex.game.runetek5.js5.request.local.LocalRequester
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.CollisionMap
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

import jagex3.jagmisc.jagmisc

import lang.PlatformRuntime
import lang.gc
import lang.printlnErr

import org.openrs2.deob.annotation.OriginalMember

/**
 * keeps no state of its own; everything that must survive between slices lives in LoadingStage,
 * Resource, TypeLists and the other globals, so calling it again simply re-polls the current
 * stage.
 */
public object LoadingStageWork {

    /**
     * every stage block compares the same LOADING_STAGE field, and none of them assigns it here,
     * so at most one block does its work per call. an early return skips finalizeStartup, and the
     * value it returns is shown as progress (mostly 0 to 100, with 99 for the profiling mesh
     * wait).
     */
    @JvmStatic
    @OriginalMember(owner = "client!pea", name = "a", descriptor = "(I)I")
    public fun processLoadingStage(): Int {
        // while safe mode isn't chosen, holding s or S during startup chooses it for this launch
        if (GamePreferences.uid!!.startupSafeMode!!.value == 0) {
            // scans only the first client.maximumHeldKeys records and stops at the first s, so one
            // matching key is enough.
            for (slot in 0 until client.maximumHeldKeys) {
                if (client.KEY_RECORDS[slot]!!.getCharacter() == 's' || client.KEY_RECORDS[slot]!!.getCharacter() == 'S') {
                    GamePreferences.uid!!.setValue(GamePreferences.uid!!.startupSafeMode, 1)
                    LoadingStage.safeModeChosenAtStartup = true
                    break
                }
            }
        }

        // while more than 16 MiB of heap is in use, waits up to five seconds after first entry for garbage
        // collection before carrying on regardless
        if (LoadingStage.LOADING_STAGE === LoadingStage.WAIT_FOR_MEMORY) {
            val rt = PlatformRuntime
            // used heap in KiB, truncated to Int; for example, 20 MiB in use gives 20480, which is
            // above the 16384 limit, so the wait continues.
            val usedKb = ((rt.totalMemory() - rt.freeMemory()) / 1024L).toInt()
            val now = Utils.currentTimeMillis()
            // zero means the wait hasn't started; the start time is set once and isn't reset here,
            // so the five second window counts from the first slice spent in this stage.
            if (LoadingStage.gcWaitStartTime == 0L) {
                LoadingStage.gcWaitStartTime = now
            }

            // with a first entry at t=0 and 20000 KiB in use, a call at t=4999 still returns 0,
            // but a call at t=5000 falls through even though the heap is still above the limit.
            if (usedKb > 16384 && now - LoadingStage.gcWaitStartTime < 5000L) {
                // while waiting, request a gc at most once per 1000ms
                if (now - LoadingStage.lastGcTime > 1000L) {
                    gc()
                    LoadingStage.lastGcTime = now
                }

                // heap's still too full; skip the rest of this slice and cycle again
                return 0
            }
        }

        // brings up the js5 request manager and creates the providers for the loading screen archives.
        // the next slice retries while the request manager can't initialise yet.
        if (LoadingStage.INIT_JS5 === LoadingStage.LOADING_STAGE) {
            // built only on the first pass; later retries call initialize() again on the same
            // instance.
            if (RequestManager.requestManager == null) {
                RequestManager.requestManager = RequestManager(Resource.remoteFileRequesterJs5, LocalRequester.localRequester, RequestManager.js5RsaExponent, RequestManager.js5Modulus)
            }

            // returns before the providers below are created, so nothing in this stage runs twice
            // on a failed slice.
            if (!RequestManager.requestManager!!.initialize()) {
                return 0
            }

            ActiveToolkitInit.prepareForRendering(null, 0, true)

            // if JPEG decoding isn't supported, or the cache lacks the JPEG archive, fall back to the raw sprite archive
            LoadingScreenSpriteCache.useRawLoadingSprites = !JpegDecoderProbe.supportsJpegDecoding()
            if (!LoadingScreenSpriteCache.useRawLoadingSprites) {
                // these archive checks run only when JPEG decoding is supported; when neither
                // archive exists, useRawLoadingSprites stays false and the provider below is still
                // made for archive 32.
                if (!RequestManager.requestManager!!.hasArchive(32)) {
                    if (RequestManager.requestManager!!.hasArchive(34)) {
                        LoadingScreenSpriteCache.useRawLoadingSprites = true
                        printlnErr("Loading: the cache has no archive 32 (JPEG loading sprites), using the raw ones from archive 34")
                    } else {
                        printlnErr("Loading: the cache has neither archive 32 nor 34 (loading sprites): the loading screen cannot finish")
                    }
                }
            }

            // create the loading sprite, game tip and font metric providers
            Resource.LOADING_SPRITES = Resource.createProvider(false, if (LoadingScreenSpriteCache.useRawLoadingSprites) 34 else 32, 1)
            // the sprite archive picked above through useRawLoadingSprites must be the same one
            // whose worker progress LOAD_GAME_TIPS reads, because both choices come from that one
            // flag.
            Resource.GAME_TIPS = Resource.createProvider(false, 33, 1)
            Resource.FONT_METRICS = Resource.createProvider(false, 13, 1)
        }

        // starts false on every call and only feeds the game tips progress term below.
        var gameTipsLoaded = false

        // waits until the game tips, loading sprites and font metrics are fully loaded
        if (LoadingStage.LOAD_GAME_TIPS === LoadingStage.LOADING_STAGE) {
            gameTipsLoaded = Resource.GAME_TIPS!!.fullyLoaded()
            // three index percentages, each up to 100: the game tips archive, the chosen loading
            // sprite archive and the font metrics archive.
            val progressSum = Resource.remoteFileWorkersByIndex[33]!!.indexPercentageComplete + Resource.remoteFileWorkersByIndex[if (LoadingScreenSpriteCache.useRawLoadingSprites) 34 else 32]!!.indexPercentageComplete + Resource.remoteFileWorkersByIndex[13]!!.indexPercentageComplete
            val gameTipsProgress = if (gameTipsLoaded) 100 else Resource.GAME_TIPS!!.completePercentage
            // four terms of at most 100 each, so only 400 means everything is ready; for example,
            // 100 + 100 + 80 + 40 = 320 returns 80.
            val total = progressSum + gameTipsProgress
            if (total != 400) {
                return total / 4
            }

            // record the index CRCs of the loading sprites and game tips, then build the loading screens
            // from the game tips sequence
            AreaSoundPlayer.loadingSpritesCrc = Resource.LOADING_SPRITES!!.indexCrc
            Resource.gameTipsCrc = Resource.GAME_TIPS!!.indexCrc
            FontManager.loadFontIds(Resource.LOADING_SPRITES)
            val gameTipsStartStage = GamePreferences.uid!!.gametipStartStagePreference!!.value

            LoadingScreenManager.instance = LoadingScreenManager(Game.CURRENT_GAME, ClientState.language, Resource.GAME_TIPS)
            // if the preferred sequence is empty, sequence 0 is used; if that is empty too,
            // gametipsToDisplay isn't assigned here.
            var gametips = LoadingScreenManager.instance!!.getSequence(gameTipsStartStage)
            if (gametips!!.size == 0) {
                gametips = LoadingScreenManager.instance!!.getSequence(0)
            }

            // one factory is shared by every ProceduralLoadingScreen built below.
            val loadingScreenCache = LoadingScreenOpFactory(Resource.LOADING_SPRITES, Resource.FONT_METRICS)

            if (gametips!!.size > 0) {
                LoadingStage.gametipsToDisplay = arrayOfNulls(gametips.size)
                for (i in LoadingStage.gametipsToDisplay!!.indices) {
                    // each entry of the sequence is turned into a screen type by loadScreenType,
                    // and the array keeps the sequence's order, so index 0 is the first screen
                    // CREATE_LOADING_FONTS waits on.
                    LoadingStage.gametipsToDisplay!![i] = ProceduralLoadingScreen(LoadingScreenManager.instance!!.loadScreenType(gametips[i]), loadingScreenCache)
                }
            }
        }

        // initialises the font combos against the loading sprites
        if (LoadingStage.LOADING_STAGE === LoadingStage.INIT_LOADING_FONTS) {
            // this first setup uses the loading sprite archive; LOAD_JS5_INDEXES initialises the
            // font combos again against the main sprite archive.
            FontCombo.init(Resource.FONT_METRICS, FontManager.getDefaultFontIds(), Resource.LOADING_SPRITES)
        }

        // reports progress until all font combo files are ready
        if (LoadingStage.LOAD_LOADING_FONTS === LoadingStage.LOADING_STAGE) {
            val ready = FontCombo.getFontComboReadyFileCount()
            val total2 = FontCombo.getTotalFileCount()
            // example: 3 of 8 files ready returns 37, because of integer division; when the total
            // is 0 the comparison fails, so there is no division by zero.
            if (ready < total2) {
                return ready * 100 / total2
            }
        }

        // waits for the first loading screens, then creates the fonts
        if (LoadingStage.LOADING_STAGE === LoadingStage.CREATE_LOADING_FONTS) {
            // if the gametips screens haven't finished loading, stall the load cycle for another slice
            if (LoadingStage.gametipsToDisplay != null && LoadingStage.gametipsToDisplay!!.size > 0 && LoadingStage.gametipsToDisplay!![0]!!.percentage() < 100) {
                return 0
            }

            // the second screen is only waited on when the manager reports hasDefault().
            if (LoadingStage.gametipsToDisplay != null && LoadingStage.gametipsToDisplay!!.size > 1 && LoadingScreenManager.instance!!.hasDefault() && LoadingStage.gametipsToDisplay!![1]!!.percentage() < 100) {
                return 0
            }

            // these fonts belong to the toolkit active at this point; FINISH_LOADING creates them
            // again after loadAssets has chosen the final toolkit.
            FontCombo.createFonts(ClientState.activeToolkit)
            FontManager.loadDefaultFonts(ClientState.activeToolkit)
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOADING_1)
        }

        // creates a collision map for each of the four levels
        if (LoadingStage.LOADING_STAGE === LoadingStage.CREATE_COLLISION_MAPS) {
            // the level count is fixed at four by the loop, and each level gets its own map sized
            // from the scene size fields.
            for (level in 0 until 4) {
                MapRegion.collisionMaps[level] = CollisionMap.create(MapRegion.sceneSizeY, MapRegion.sceneSizeX)
            }
        }

        // creates the providers for the remaining archives
        if (LoadingStage.LOADING_STAGE === LoadingStage.CREATE_PROVIDERS) {
            // every provider here must exist before LOAD_JS5_INDEXES sums worker progress and
            // before the later stages dereference them with !!.
            Resource.SPRITES = Resource.createProvider(false, 8, 1)
            Resource.FRAME_SET = Resource.createProvider(false, 0, 1)
            Resource.FRAME_BASE = Resource.createProvider(false, 1, 1)
            Resource.CONFIG = Resource.createProvider(false, 2, 1)
            Resource.INTERFACE = Resource.createProvider(false, 3, 1)
            Resource.SOUND_EFFECT = Resource.createProvider(false, 4, 1)
            Resource.MAPS = Resource.createProvider(true, 5, 1)
            Resource.MUSIC = Resource.createProvider(true, 6, 1)
            Resource.MODEL = Resource.createProvider(false, 7, 1)
            Resource.TEXTURE = Resource.createProvider(false, 9, 1)
            Resource.HUFFMAN = Resource.createProvider(false, 10, 1)
            Resource.JINGLE = Resource.createProvider(false, 11, 1)
            Resource.CS2 = Resource.createProvider(false, 12, 1)
            Resource.MIDI_INSTRUMENT = Resource.createProvider(false, 14, 1)
            Resource.SOUND_MIDI = Resource.createProvider(false, 15, 1)
            Resource.LOC = Resource.createProvider(false, 16, 1)
            Resource.ENUM = Resource.createProvider(false, 17, 1)
            Resource.NPC = Resource.createProvider(false, 18, 1)
            Resource.OBJ = Resource.createProvider(false, 19, 1)
            Resource.SEQ = Resource.createProvider(false, 20, 1)
            Resource.GFX = Resource.createProvider(false, 21, 1)
            Resource.VARBIT = Resource.createProvider(false, 22, 1)
            Resource.WORLD_MAP = Resource.createProvider(true, 23, 1)
            Resource.QC_MESSAGES = Resource.createProvider(false, 24, 1)
            Resource.QC_MENU = Resource.createProvider(false, 25, 1)
            Resource.MATERIAL = Resource.createProvider(true, 26, 1)
            Resource.PARTICLE = Resource.createProvider(false, 27, 1)
            Resource.DEFAULTS = Resource.createProvider(true, 28, 1)
            Resource.BILLBOARD = Resource.createProvider(false, 29, 1)
            Resource.NATIVE_LIBRARY = Resource.createProvider(true, 30, 1)
            Resource.SHADER = Resource.createProvider(true, 31, 1)
            Resource.VORBIS = Resource.createProvider(true, 36, 2)
        }

        // maps the weighted percentage across all js5 index workers onto a 0-100 range, starting from the
        // percentage seen on first entry
        if (LoadingStage.LOAD_JS5_INDEXES === LoadingStage.LOADING_STAGE) {
            var pct = 0
            // checks worker slots 0 to 36 and skips empty ones; each worker adds percentage ×
            // weight / 100, truncated per term, so a weight of 10 at 50% adds 5.
            for (idx in 0 until 37) {
                if (Resource.remoteFileWorkersByIndex[idx] != null) {
                    pct += Resource.remoteFileWorkersByIndex[idx]!!.indexPercentageComplete * LoadingStage.JS5_ARCHIVE_LOAD_WEIGHTS[idx] / 100
                }
            }

            // only a weighted total of exactly 100 ends this stage.
            if (pct != 100) {
                // a negative baseline means unset; the first total seen becomes the zero point, so
                // for example a baseline of 40 and a current total of 70 report (30 × 100) / 60 =
                // 50.
                if (LoadingStage.js5IndexPercentBaseline < 0) {
                    LoadingStage.js5IndexPercentBaseline = pct
                }

                return (pct - LoadingStage.js5IndexPercentBaseline) * 100 / (100 - LoadingStage.js5IndexPercentBaseline)
            }

            // needs the main sprite archive, whose index is only known now, and then initialises
            // the font combos again against it.
            StaticMedia.loadGroupIds(Resource.SPRITES)
            FontCombo.init(Resource.FONT_METRICS, FontManager.getDefaultFontIds(), Resource.SPRITES)
        }

        // looks up the main music track and initialises audio
        if (LoadingStage.INIT_AUDIO === LoadingStage.LOADING_STAGE) {
            // -1 means the track hasn't been looked up yet, so the name lookup is done at most
            // once.
            if (DefaultsFile.fileId == -1) {
                DefaultsFile.fileId = Resource.MUSIC!!.getGroupId("scape main")
            }

            SoundManager.initializeAudio()
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOADING_2)
        }

        // loads the native libraries
        if (LoadingStage.INIT_NATIVE_LIBRARIES === LoadingStage.LOADING_STAGE) {
            NativeLibraryOwner.init(Resource.NATIVE_LIBRARY, GameShell.signLink)
        }

        // loads the startup dependencies, then decodes the map and entity defaults
        if (LoadingStage.LOAD_DEFAULTS === LoadingStage.LOADING_STAGE) {
            // the dependency progress is passed straight through until it reaches 100.
            val loadPct = StartupDependencyLoading.loadDependencies()
            if (loadPct < 100) {
                return loadPct
            }

            // file 1 of the defaults archive holds the map defaults; the entity defaults built
            // next are dereferenced by INIT_TYPE_LISTS and later stages.
            EnvironmentManager.decodeMapDefaults(Resource.DEFAULTS!!.getFile(1))
            Client.ENTITY_DEFAULTS = EntityDefaults(Resource.DEFAULTS!!)
        }

        // creates the type lists and the other config-driven systems
        if (LoadingStage.LOADING_STAGE === LoadingStage.INIT_TYPE_LISTS) {
            // waits for the profiling mesh model, if there is one
            if (Client.ENTITY_DEFAULTS!!.profilingMesh != -1 && !Resource.MODEL!!.isFileReady(Client.ENTITY_DEFAULTS!!.profilingMesh, 0)) {
                return 99
            }

            // built before the type lists because TextureTypeListInit.initialize uses it further
            // down.
            Js5TextureSource.materialProvider = Js5TextureSource(Resource.MATERIAL, Resource.TEXTURE, Resource.SPRITES)

            // created first because ObjTypeList below is given TypeLists.PARAMS.
            TypeLists.PARAMS = ParamTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.BAS = BasTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.CURSOR = CursorTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG, Resource.SPRITES)
            TypeLists.ENUM = EnumTypeList(Game.CURRENT_GAME, ClientState.language, Resource.ENUM)
            TypeLists.FLO = FloTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.FLU = FluTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.HITSPLAT = HitSplatTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG!!, Resource.SPRITES)
            TypeLists.IDK = IDKTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG, Resource.MODEL)
            TypeLists.OP_MAPELEMENT2 = InvTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.LIGHT = LightTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.LOC = LocTypeList(Game.CURRENT_GAME, ClientState.language, true, Resource.LOC, Resource.MODEL)
            TypeLists.MEC = MECTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG!!, Resource.SPRITES)
            TypeLists.renderer = MapSpriteTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG, Resource.SPRITES)
            TypeLists.NPC = NPCTypeList(Game.CURRENT_GAME, ClientState.language, true, Resource.NPC, Resource.MODEL)
            TypeLists.OBJ = ObjTypeList(Game.CURRENT_GAME, ClientState.language, true, TypeLists.PARAMS, Resource.OBJ, Resource.MODEL)
            TypeLists.QUEST = QuestTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.SEQ = SeqTypeList(Game.CURRENT_GAME, ClientState.language, Resource.SEQ, Resource.FRAME_SET, Resource.FRAME_BASE)
            TypeLists.SKYBOX = SkyBoxTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.SUN = SunTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG!!)
            TypeLists.SPOT_ANIM = SpotAnimationTypeList(Game.CURRENT_GAME, ClientState.language, Resource.GFX, Resource.MODEL)
            TypeLists.STRUCT = StructTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.VARCSTR = VarcstrTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.VARC = VarcTypeList(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)
            TypeLists.VARBIT = VarbitTypeList(Game.CURRENT_GAME, ClientState.language, Resource.VARBIT)
            TypeLists.VAR = VarPlayerTypeListClient(Game.CURRENT_GAME, ClientState.language, Resource.CONFIG)

            // the interface archive is initialised with the font metrics, sprites and models it
            // draws from; LOAD_LOGIN_INTERFACE relies on Interface.interfaces being filled from
            // it.
            Interface.init(Resource.FONT_METRICS, Resource.INTERFACE, Resource.SPRITES, Resource.MODEL)

            BillboardTypeList.initialize(Resource.BILLBOARD)

            TypeLists.QUICK_CHAT_CATEGORY = QuickchatCategoryTypeList(ClientState.language, Resource.QC_MESSAGES, Resource.QC_MENU)
            TypeLists.QUICK_CHAT_MESSAGE = QuickchatMessageTypeList(ClientState.language, Resource.QC_MESSAGES, Resource.QC_MENU, SimpleFillerDecoder())

            EquipmentDefaultsType.initCustomizableObjSlots()
            // the loc list is put in low detail when animateBackgroundOverride is 0.
            TypeLists.LOC!!.setLowDetail(GamePreferences.uid!!.animateBackgroundOverride!!.value == 0)

            // this var domain is passed to WorldMap.initialize in INIT_WORLD_MAP, so it must be
            // created first.
            PlayerVarDomain.playerVarProvider = PlayerVarDomain()
            PluginRuntime.start()
            GraphicCacheReset.resetGraphicCaches()
            ParticleSystemManager.initializeIndex(Resource.PARTICLE)
            TextureTypeListInit.initialize(Resource.MODEL, Js5TextureSource.materialProvider)

            // the table is read from the file named "huffman" with an empty second name.
            HuffmanList.setHuffman(Huffman(Resource.HUFFMAN!!.getFile("huffman", "")))
            // any Throwable from jagmisc.init is swallowed, so its failure doesn't stop startup.
            try { jagmisc.init() } catch (e: Throwable) { }
            GameShell.cycleManager = AbstractCycleManager.create()
            SystemInfo.SYSTEM_INFO = SystemInfo(true, GameShell.signLink)
        }

        // waits for the static media sprites and the font files
        if (LoadingStage.LOADING_STAGE === LoadingStage.LOAD_STATIC_MEDIA) {
            // counts sprite groups and font files together; for example, 30 + 5 ready of 40 + 10
            // returns 35 × 100 / 50 = 70.
            val readyCount = StaticMedia.countReadyGroups(Resource.SPRITES) + FontCombo.getReadyFileCount(true)
            val totalCount = StaticMedia.getStaticMediaGroupCount() + FontCombo.getTotalFileCount()
            if (readyCount < totalCount) {
                return readyCount * 100 / totalCount
            }
        }

        // initialises the world map
        if (LoadingStage.INIT_WORLD_MAP === LoadingStage.LOADING_STAGE) {
            WorldMap.initialize(Resource.WORLD_MAP, TypeLists.FLO, TypeLists.FLU, TypeLists.LOC, TypeLists.MEC, TypeLists.renderer, PlayerVarDomain.playerVarProvider)
        }

        // sizes the varc arrays, marks the persistent varcs and resets every varc value to -1
        if (LoadingStage.INIT_VARCS === LoadingStage.LOADING_STAGE) {
            // with ClientFeatures.VOID on, both arrays get 1000 extra slots, so a num of 2000
            // gives 3000; the loop below uses the same bound, while VARC_STRING is sized from the
            // varcstr count only.
            VarcTypeList.VARC_INT = IntArray(TypeLists.VARC!!.num + if (ClientFeatures.VOID) 1000 else 0)
            VarcTypeList.VARC_PERSISTENT = BooleanArray(TypeLists.VARC!!.num + if (ClientFeatures.VOID) 1000 else 0)
            VarcTypeList.VARC_STRING = arrayOfNulls(TypeLists.VARCSTR!!.num)

            for (id in 0 until TypeLists.VARC!!.num + if (ClientFeatures.VOID) 1000 else 0) {
                // persistenceType 0 marks a varc as persistent; persistentVarcCount is only
                // incremented here, never reset.
                if (TypeLists.VARC!!.list(id)!!.persistenceType == 0) {
                    VarcTypeList.VARC_PERSISTENT!![id] = true
                    VarcTypeList.persistentVarcCount++
                }
                // every slot is set to -1 before loadPersistentVarcs runs, so the stored values it
                // loads are not overwritten by this loop.
                VarcTypeList.VARC_INT!![id] = -1
            }

            VarcTypeList.loadPersistentVarcs()

            // looked up by name; LOAD_LOGIN_INTERFACE loads the login id stored here.
            Client.ENTITY_DEFAULTS!!.loginInterfaceId = Resource.INTERFACE!!.getGroupId("loginscreen")
            Client.ENTITY_DEFAULTS!!.lobbyWindow = Resource.INTERFACE!!.getGroupId("lobbyscreen")

            // comes after the name lookups done earlier on the music, interface and huffman
            // archives.
            Resource.MAPS!!.discardNames(false)
            Resource.MUSIC!!.discardNames(true)
            Resource.SPRITES!!.discardNames(true)
            Resource.FONT_METRICS!!.discardNames(true)
            Resource.HUFFMAN!!.discardNames(true)
            Resource.INTERFACE!!.discardNames(true)

            Resource.CONFIG!!.loadType = 2
            TypeLists.cacheCleaningEnabled = true
            Resource.ENUM!!.loadType = 2
            Resource.LOC!!.loadType = 2
            Resource.NPC!!.loadType = 2
            Resource.OBJ!!.loadType = 2
            Resource.SEQ!!.loadType = 2
            Resource.GFX!!.loadType = 2
        }

        // waits for the login screen interface and the sprites of its sprite components
        if (LoadingStage.LOADING_STAGE === LoadingStage.LOAD_LOGIN_INTERFACE) {
            // polled with a progress of 0 until the interface group has loaded.
            if (!InterfaceManager.loadInterface(Client.ENTITY_DEFAULTS!!.loginInterfaceId)) {
                return 0
            }

            var spritesReady = true
            // checks every component without breaking out early; only sprite components with a
            // spriteId other than -1 are checked, and one unready sprite holds the stage.
            for (ci in Interface.interfaces!![Client.ENTITY_DEFAULTS!!.loginInterfaceId]!!.indices) {
                val component = Interface.interfaces!![Client.ENTITY_DEFAULTS!!.loginInterfaceId]!![ci]!!
                if (component.type == ComponentType.SPRITE && component.spriteId != -1 && !Resource.SPRITES!!.isFileReady(component.spriteId, 0)) {
                    spritesReady = false
                }
            }

            if (!spritesReady) {
                return 0
            }
        }

        if (LoadingStage.OPEN_LOGIN_SCREEN === LoadingStage.LOADING_STAGE) {
            // opened only after the previous stage has confirmed the interface and its sprites are
            // ready.
            LoginScreenEntry.openLoginScreen(true)
        }

        // stops the loading screen, applies the safe mode and toolkit preferences and loads the game assets
        if (LoadingStage.LOADING_STAGE === LoadingStage.FINISH_LOADING) {
            // stop() followed by join() waits for the renderer thread to end before its objects
            // are dropped; if interrupted, the fields are still set, so the next call stops and
            // joins again.
            ActiveLoadingScreenRenderer.loadingScreenRenderer!!.stop()
            try {
                ActiveLoadingScreenRenderer.loadingScreenThread!!.join()
            } catch (e: InterruptedException) {
                return 0
            }
            // drops the loading screen's resources
            LoadingScreenManager.instance = null
            Resource.GAME_TIPS = null
            ActiveLoadingScreenRenderer.loadingScreenRenderer = null
            LoadingStage.gametipsToDisplay = null
            ActiveLoadingScreenRenderer.loadingScreenThread = null
            Resource.LOADING_SPRITES = null

            LoadingScreenManager.clearLoadingScreenSpriteCache()

            // reads the value before the next line writes 1, so isForcedSafemode reflects only the
            // startup choice; swapping the two lines would force safe mode on every launch.
            client.isForcedSafemode = GamePreferences.uid!!.startupSafeMode!!.value == 1
            GamePreferences.uid!!.setValue(GamePreferences.uid!!.startupSafeMode, 1)
            if (client.isForcedSafemode) {
                GamePreferences.uid!!.setValue(GamePreferences.uid!!.toolkitDefault, 0)
            } else if (GamePreferences.uid!!.toolkitDefault!!.isDefault && SystemInfo.SYSTEM_INFO!!.ram < 512 && SystemInfo.SYSTEM_INFO!!.ram != 0) {
                GamePreferences.uid!!.setValue(GamePreferences.uid!!.toolkitDefault, 0)
            }

            // saved after both preference writes, so the stored file holds the safe mode flag and
            // any toolkit reset.
            GamePreferences.savePreferences()

            if (client.isForcedSafemode) {
                ToolkitSwitch.loadAssets(false, 0)
            } else {
                // a non-negative ClientFeatures.TOOLKIT overrides the saved preference; forced
                // safe mode always uses toolkit 0.
                val toolkitValue = if (ClientFeatures.TOOLKIT >= 0) ClientFeatures.TOOLKIT else GamePreferences.uid!!.toolkitDefault!!.value
                ToolkitSwitch.loadAssets(false, toolkitValue)
            }

            // the window mode comes from the fixedScreen preference.
            WindowModeRequest.requestWindowMode(WindowModeType.fromId(GamePreferences.uid!!.fixedScreen!!.value), -1, false, -1)

            FontCombo.createFonts(ClientState.activeToolkit)
            FontManager.loadDefaultFonts(ClientState.activeToolkit)

            // the sprites are loaded on the toolkit that loadAssets has just set up.
            StaticMedia.loadSprites(Resource.SPRITES, ClientState.activeToolkit)
            StaticMedia.initializeChatIcons(StaticMedia.nameIconSprites)
        }

        // reached when the current stage's block didn't return early, or when no block matched the
        // stage.
        return LoadingStageAdvancer.finalizeStartup()
    }

}
