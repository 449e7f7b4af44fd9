/*
 * Clears client state tied to the old connection when reconnecting. It empties the packet queue,
 * rewinds the receive buffer and drops the recent-packet history. It also resets the menu, the
 * minimap flag, the player table, the local player, NPC face targets, item containers and camera
 * roof targets. After that it switches the main logic step to the game screen, marks component
 * slots 0 to 99 as on top, sends the window mode preference and clears the pending ping.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.ServerConnectionReader
import com.allabex.game.runetek5.ThirdLastPacket
import com.allabex.game.runetek5.client.PingWorker
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.BufferedConnectionContext

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object ReconnectStateReset {
    @JvmStatic
    @OriginalMember(owner = "client!cga", name = "b", descriptor = "(B)V")
    fun onReconnect() {
        BufferedConnectionContext.resetQueue()
        BufferedConnectionContext.currentPacketSize = 0
        ThirdLastPacket.thirdLastPacket = null
        // The receive buffer must already exist, and rewinding it makes the next read start from
        // position 0.
        BufferedConnectionContext.receivedBuffer!!.currentPosition = 0
        BufferedConnectionContext.lastPacket = null
        BufferedConnectionContext.secondLastPacket = null
        BufferedConnectionContext.idleReadPulses = 0
        BufferedConnectionContext.currentPacket = null
        client.rebootTimer = 0
        MiniMenu.reset()
        ComponentMinimap.resetMinimapFlag()
        // Clears all 2048 slots, indices 0 to 2047.
        for (playerIndex in 0..2047) {
            PlayerUpdate.players[playerIndex] = null
        }
        PlayerUpdate.MY_PLAYER = null
        // Only the first npcCount entries are visited, and each of them must be non-null. NPCs
        // stay in the list; only their face target is reset to -1.
        for (i in 0..<NPCList.npcCount) {
            val npcNode = NPCList.NPC_ARRAY[i]!!
            (npcNode.value as NpcEntity?)?.faceEntity = -1
        }
        ItemContainer.clearContainers()
        Camera.roofRemovalTargetY = -1
        // Both roof removal targets end up -1 through this chained assignment.
        Camera.roofRemovalTargetX = Camera.roofRemovalTargetY
        Camera.cameraCalculationType = 1
        MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_GAME_SCREEN)
        for (componentId in 0..99) {
            InterfaceRectangles.IS_COMPONENT_ON_TOP[componentId] = true
        }
        ServerConnectionReader.sendWindowmodePreferenceToServer()
        PingWorker.pendingPing = null
        BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER = 0L
    }
}
