/*
 * Holds two client transitions. closeWorldMap moves the main logic step back to map building,
 * releases the world map's toolkit state and requests garbage collection. resetGameState wipes
 * per-session state held in many singletons, as its KDoc lists, and re-randomises the minimap and
 * camera offsets. All of that reset work happens while Resource.CONFIG.loadType is 1, and the
 * value is set to 2 only at the very end.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.ServerConnectionReader
import com.allabex.game.runetek5.botdetection.ReflectionCheckManager
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PingWorker
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.periodic.PulseEventHandler
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.npc.NPCType
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.StockMarketOffer
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.tile.TileMessage
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.statics.StatBaseLevels
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

import kotlin.jvm.JvmStatic

import lang.gc

import org.openrs2.deob.annotation.OriginalMember

import util.random

/**
 * Simple static utility collection for: [closeWorldMap], [resetGameState].
 */
object WorldMapCloseAndGameReset {

    @JvmStatic
    @OriginalMember(owner = "client!aq", name = "d", descriptor = "(I)V")
    public fun closeWorldMap() {
        MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
        WorldMapExitToolkitRestore.releaseWorldMapRestoreToolkit()
        gc()
    }

    /**
     * Performs a client-side reset of the game state.
     *
     * Resets: focus, hint arrows, camera and minimap randomisation, player list, NPC
     * list + NPC map, projectiles, tile messages, ground items, player vars, pulse events,
     * non-persistent varcs, open interfaces, player menu options, item containers,
     * Grand Exchange slots, stats, recolour palettes and some preferences.
     */
    @JvmStatic
    @OriginalMember(owner = "client!aq", name = "e", descriptor = "(I)V")
    public fun resetGameState() {
        Resource.CONFIG!!.loadType = 1
        SessionStateReset.prepareForIngame()
        GameShell.lastSentFocus = true
        GameShell.appletHasFocus = true

        ReflectionCheckManager.setupPendingChecks()

        for (i in 0 until PlayerUpdate.HINT_ARROWS.size) {
            PlayerUpdate.HINT_ARROWS[i] = null
        }

        MiniMenu.interfaceSelectionActive = false
        AreaSoundPlayer.resetAreaSounds()
        // Each offset is random() scaled, truncated and then shifted; here a random() of 0.5 gives
        // 0, and 0.0 gives -60.
        Client.minimapRotation = (random() * 120).toInt() - 60
        Camera.cameraRandomisationV = (random() * 110).toInt() - 55
        // The angle is masked to 14 bits, so negative results wrap: -80 and 0x3FFF gives 16304.
        Camera.camAngleY = ((random() * 160).toInt() - 80 and 0x3FFF).toFloat()
        // This range is not centred: random() of 0.5 gives -5, and 0.0 gives -20.
        Client.minimapZoom = (random() * 30).toInt() - 20
        Camera.cameraRandomisationA = (random() * 80).toInt() - 40
        Camera.cameraRandomisationX = (random() * 100).toInt() - 50
        ComponentMinimap.resetMinimapFlagAndPlane()

        // Clears a fixed 2048 player slots instead of looping to players.size.
        for (i in 0 until 2048) {
            PlayerUpdate.players[i] = null
        }

        Client.NPC_UPDATE_INDEX = 0
        Client.npcCount = 0
        Client.NPC_MAP.clear()

        Client.PROJECTILES.clear()
        Renderers.gfxQueue.clear()
        TileMessage.tileMessages.unlink()

        Client.GROUND_ITEMS.clear()
        LocAction.pendingRemovals = NodeCollection()
        PlayerVarDomain.playerVarProvider!!.reset()
        PulseEventHandler.clearAllPulseEvents()

        Camera.lookAtVariableSpeed = 0
        Camera.moveToLocalY = 0
        Camera.lookAtLocalY = 0
        Camera.moveToVariableSpeed = 0
        Camera.lookAtHeightOffset = 0
        Camera.moveToHeightOffset = 0
        Camera.lookAtLocalX = 0
        Camera.moveToConstantSpeed = 0
        Camera.moveToLocalX = 0
        Camera.lookAtConstantSpeed = 0

        // Only non-persistent varcs are reset to -1; persistent ones keep their values through the
        // reset.
        for (varcInt in 0 until VarcTypeList.VARC_INT!!.size) {
            if (!VarcTypeList.VARC_PERSISTENT!![varcInt]) {
                VarcTypeList.VARC_INT!![varcInt] = -1
            }
        }

        if (ClientState.BASE_WINDOW_ID != -1) {
            Interface.unloadInterface(ClientState.BASE_WINDOW_ID)
        }

        // Closes each open sub-interface. If the current node is found unlinked, which can follow
        // a close, the walk restarts from first() and stops when the table is empty.
        var linked = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
        while (linked != null) {
            if (!linked.isLinked()) {
                linked = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
                if (linked == null) {
                    break
                }
            }
            SubInterfaceCloser.closeSubInterface(true, false, linked)
            linked = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
        }

        ClientState.BASE_WINDOW_ID = -1
        // The table is then replaced with a new one built with 8 as its argument, which drops any
        // entries the loop left behind.
        InterfaceManager.OPEN_INTERFACES = IterableHashTable(8)
        InterfaceManager.resetInterfaces()
        InterfaceManager.activeDialogueContinue = null

        // Each of the 8 player menu option slots is cleared to no text, normal priority and cursor
        // -1.
        for (i in 0 until 8) {
            MiniMenu.PLAYER_OPTIONS[i] = null
            MiniMenu.PLAYER_OPTION_REDUCED_PRIORITY[i] = false
            MiniMenu.PLAYER_OPTION_CURSORS[i] = -1
        }

        ItemContainer.clearContainers()
        ClientState.awaitingPriorityRequests = true

        for (i in 0 until 100) {
            InterfaceRectangles.IS_COMPONENT_ON_TOP[i] = true
        }

        // Each of the 6 Grand Exchange slots gets a new StockMarketOffer instead of having the old
        // one reset.
        for (i in 0 until 6) {
            StockMarketOffer.GRAND_EXCHANGE_SLOTS[i] = StockMarketOffer()
        }

        // Clears 25 stats: current level, base level and XP.
        for (i in 0 until 25) {
            client.statLevels!![i] = 0
            StatBaseLevels.statBaseLevels[i] = 0
            client.statXp!![i] = 0
        }

        EnvironmentManager.requestDirectEnvironmentTransition()
        Camera.sendCameraAngle = true

        // The type lists share one zeroed array, so a write through any one of them is seen
        // by all.
        val palette = ShortArray(256)
        NPCType.npcRecolorPalette = palette
        ObjectType.locRecolorPalette = palette
        TypeLists.recolorPalette = palette

        MiniMenu.walkHereText = LocalizedText.WALK_HERE.get(ClientState.language)
        // Both override preferences are reset to the current value of their matching base
        // preference.
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.removeRoofsOverride, GamePreferences.uid!!.removeRoofs!!.value)
        GamePreferences.uid!!.setValue(
            GamePreferences.uid!!.animateBackgroundOverride,
            GamePreferences.uid!!.animateBackground!!.value
        )
        PlayerVarDomain.varVerifyId = 0

        MiniMenu.reset()
        ServerConnectionReader.sendWindowmodePreferenceToServer()
        BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER = 0L
        PingWorker.pendingPing = null

        Resource.CONFIG!!.loadType = 2
    }
}
