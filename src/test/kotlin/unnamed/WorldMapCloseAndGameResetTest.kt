/*
 * Puts the static client state into what a finished session leaves, runs
 * WorldMapCloseAndGameReset.resetGameState once, and checks each value afterwards. The fields are
 * globals shared across the JVM, so these writes are seen by anything else that runs in it.
 */
package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.network.packet.StockMarketOffer
import com.allabex.game.runetek5.statics.StatBaseLevels
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The game state reset that a login into a world runs (WorldMapCloseAndGameReset.resetGameState, from LoginManager). */
class WorldMapCloseAndGameResetTest {
    @Test
    fun `the reset clears the last session's players, items, stats and non-persistent varcs`() {
        // The served archives are loaded and the config and interface providers are set before the
        // reset runs; BASE_WINDOW_ID is set to -1.
        ServedArchive.loadDefaults()
        Resource.CONFIG = ServedArchive.provider(2)
        Interface.interfaceResource = ServedArchive.provider(3)
        ClientState.BASE_WINDOW_ID = -1
        // What a session leaves behind.
        PlayerUpdate.players[7] = PlayerEntity(null)
        Client.npcCount = 3
        // After the reset, first() returning null shows the table is empty.
        Client.GROUND_ITEMS.put(GroundItemWrapper(), 52431222L)
        VarcTypeList.VARC_INT = intArrayOf(5, 6, 7)
        // Only index 1 is persistent, so the reset turns 5, 6, 7 into -1, 6, -1.
        VarcTypeList.VARC_PERSISTENT = booleanArrayOf(false, true, false)
        client.statLevels[4] = 50
        client.statXp[4] = 101333
        StatBaseLevels.statBaseLevels[4] = 50
        // The reference is kept so the test can check that the reset replaces the slot object
        // rather than changing it in place.
        val slot = StockMarketOffer.GRAND_EXCHANGE_SLOTS[2]
        Client.REBOOT_TIMER = 300
        Camera.roofRemovalTargetX = 12

        WorldMapCloseAndGameReset.resetGameState()

        assertNull(PlayerUpdate.players[7])
        assertEquals(0, Client.npcCount)
        assertNull(Client.GROUND_ITEMS.first())
        // Only the persistent varc keeps its value.
        assertContentEquals(intArrayOf(-1, 6, -1), VarcTypeList.VARC_INT)
        // The sum is 0 when each of the three values is reset to 0.
        assertEquals(0, client.statLevels[4] + client.statXp[4] + StatBaseLevels.statBaseLevels[4])
        assertNotSame(slot, StockMarketOffer.GRAND_EXCHANGE_SLOTS[2])
        // The session step: no reboot countdown, the camera as at login.
        assertEquals(0, Client.REBOOT_TIMER)
        assertEquals(-1, Camera.roofRemovalTargetX)
        // The configs are left in the load type the game runs with.
        assertEquals(2, Resource.CONFIG!!.loadType)
        assertTrue(ClientState.awaitingPriorityRequests)
    }
}
