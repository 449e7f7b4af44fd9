package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStep
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.FontCombo
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.js5.request.remote.RemoteFileRequester
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame

class ClientLogoutTest {
    /** The type lists as ClientStartup's LOAD_TYPELISTS stage builds them from the stand-in's cache. */
    private fun loadTypeLists() {
        ServedArchive.loadDefaults()
        val p = { index: Int -> ServedArchive.provider(index) }
        Resource.SPRITES = p(8); Resource.FRAME_SET = p(0)
        Resource.FRAME_BASE = p(1); Resource.CONFIG = p(2)
        Resource.INTERFACE = p(3); Resource.MAPS = p(5)
        Resource.MUSIC = p(6); Resource.MODEL = p(7)
        Resource.TEXTURE = p(9); Resource.HUFFMAN = p(10)
        Resource.CS2 = p(12); Resource.FONT_METRICS = p(13)
        Resource.LOC = p(16); Resource.ENUM = p(17)
        Resource.NPC = p(18); Resource.OBJ = p(19)
        Resource.SEQ = p(20); Resource.GFX = p(21)
        Resource.VARBIT = p(22); Resource.QC_MESSAGES = p(24)
        Resource.QC_MENU = p(25); Resource.MATERIAL = p(26)
        Resource.PARTICLE = p(27); Resource.BILLBOARD = p(29)
        Resource.SOUND_EFFECT = p(4); Resource.MIDI_INSTRUMENT = p(14); Resource.SOUND_MIDI = p(15)
        Resource.remoteFileRequesterJs5 = RemoteFileRequester()
        Resource.mapRegion = MapRegion(false)
        FontManager.loadFontArchiveIds(Resource.SPRITES!!)
        StaticMethods.initializedFontcombos = FontCombo(Resource.SPRITES!!, Resource.FONT_METRICS!!, FontManager.getFontSpecifications())
        SoundEffectPlayer.initializeAudio() // as INITIALIZE_AUDIO does; no sound line headless
        LoadingStage.LOADING_STAGES = LoadingStage.getValues()
        LoadingStage.LOADING_STAGE = LoadingStage.LOAD_TYPELISTS
        assertEquals(100, ClientStartup.initialize())
        assertSame(LoadingStage.CACHE_STATIC_MEDIA, LoadingStage.LOADING_STAGE)
    }

    @Test
    fun `logout drops the session and moves to the login screen`() {
        loadTypeLists()
        // No title music and the system cursor (no sound line, no canvas headless).
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.musicVolume!!, 0)
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.customCursor!!, 0)
        // A session in the game: a player, an npc, a hint arrow, a region base, a var id, a ping due.
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        LoginManager.loginStep = LoginStep.entries.first { it != LoginStep.IDLE }
        PlayerUpdate.players[5] = PlayerEntity(null)
        PlayerUpdate.HINT_ARROWS[0] = HintArrow()
        Client.npcCount = 1
        Resource.mapRegion!!.baseCoordinates = CoordGrid(0, 3136, 3136)
        PlayerVarDomain.varVerifyId = 7
        BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER = 1234L
        val item = TypeLists.OBJ!!.list(0) // cached from now on
        assertSame(item, TypeLists.OBJ!!.list(0))

        Client.logout(false)

        assertNotSame(item, TypeLists.OBJ!!.list(0), "the type caches are dropped")
        assertEquals(LoginStep.IDLE, LoginManager.loginStep)
        assertNull(PlayerUpdate.players[5])
        assertNull(PlayerUpdate.HINT_ARROWS[0])
        assertEquals(0, Client.npcCount)
        assertEquals(0, Resource.mapRegion!!.baseCoordinates.x)
        assertEquals(0, PlayerVarDomain.varVerifyId)
        assertEquals(0L, BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER)
        assertSame(MainLogicStep.STEP_LOGIN_SCREEN, ClientState.mainLogicStep)
        assertEquals(Client.ENTITY_DEFAULTS!!.loginInterfaceId, Client.BASE_WINDOW_ID)
    }
}
