/*
 * Puts the client's static state into an in-game session by hand, calls Client.logout(false), and
 * checks that every value it set is back at its empty or zero state, that the object type cache is
 * rebuilt, and that the main step and base window are those of the login screen.
 */
package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStep
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame

class ClientLogoutTest {
    /** The type lists are built by ClientStartup's LOAD_TYPELISTS stage from the stand-in's cache. */
    @Test
    fun `logout drops the session and moves to the login screen`() {
        // The type lists must exist before TypeLists.OBJ can be read further down.
        ServedArchive.loadTypeLists()
        // No title music and the system cursor (no sound line, no canvas headless).
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.musicVolume!!, 0)
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.customCursor!!, 0)
        // A session in the game: a player, an npc, a hint arrow, a region base, a var id, a ping due.
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        // Any step other than IDLE will do, so that the reset to IDLE after logout is visible.
        LoginManager.loginStep = LoginStep.entries.first { it != LoginStep.IDLE }
        PlayerUpdate.players[5] = PlayerEntity(null)
        PlayerUpdate.HINT_ARROWS[0] = HintArrow()
        Client.npcCount = 1
        Resource.mapRegion!!.baseCoordinates = CoordGrid(0, 3136, 3136)
        PlayerVarDomain.varVerifyId = 7
        BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER = 1234L
        // The second lookup returning the same instance shows the list caches; after logout a
        // different instance shows the cache was emptied.
        val item = TypeLists.OBJ!!.list(0) // cached from now on
        assertSame(item, TypeLists.OBJ!!.list(0))

        Client.logout(false)

        assertNotSame(item, TypeLists.OBJ!!.list(0), "the type caches are dropped")
        assertEquals(LoginStep.IDLE, LoginManager.loginStep)
        assertNull(PlayerUpdate.players[5])
        assertNull(PlayerUpdate.HINT_ARROWS[0])
        assertEquals(0, Client.npcCount)
        // The region was based at 3136, so an x of zero shows the base was reset.
        assertEquals(0, Resource.mapRegion!!.baseCoordinates.x)
        assertEquals(0, PlayerVarDomain.varVerifyId)
        assertEquals(0L, BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER)
        assertSame(MainLogicStep.STEP_LOGIN_SCREEN, ClientState.mainLogicStep)
        // After logout the base window is the login interface that the entity defaults name.
        assertEquals(Client.ENTITY_DEFAULTS!!.loginInterfaceId, Client.BASE_WINDOW_ID)
    }
}
