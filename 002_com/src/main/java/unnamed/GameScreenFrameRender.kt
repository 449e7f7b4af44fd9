/*
 * Runs one frame of game-screen work in a fixed order. It advances the camera and minimap when a
 * scene exists, steps particles, and animates and draws the base interface. It then draws the
 * console and mini-menu, picks a cursor, and updates ambient sound around the local player. The
 * top-component flags are rolled into their previous-frame arrays before drawing. The animation
 * step counter is consumed and cleared at the end of each call.
 */
package unnamed

import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.core.datastruct.key.MouseOverTextY
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.plugin.PluginCursor
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object GameScreenFrameRender {
    @JvmStatic
    @OriginalMember(owner = "client!wo", name = "a", descriptor = "(BJ)V")
    public fun drawGameFrame(@OriginalArg(1) elapsedMillis: Long) {
        if (Resource.mapRegion?.scene != null) {
            // Camera types 1 and 5 follow the player and type 4 orbits a target; any other type
            // gets no camera update this frame.
            if (Camera.cameraCalculationType != 1 && Camera.cameraCalculationType != 5) {
                if (Camera.cameraCalculationType == 4) {
                    Camera.updateOrbitTargetCamera(elapsedMillis)
                }
            } else {
                Camera.updateFollowPlayerCamera(elapsedMillis)
            }
            ComponentMinimap.updateMinimapLevel(ClientState.activeToolkit)
        }
        ParticleSystemManager.updateParticleSystems(ClientState.activeToolkit, ClientState.clientCycle)
        if (ClientState.BASE_WINDOW_ID != -1) {
            InterfaceManager.loadAndAnimateInterface(ClientState.BASE_WINDOW_ID)
        }

        // Uses the component count left by the previous draw. A component that was on top then is
        // marked for a flip, its flag is kept as the previous state, and the current flag is
        // cleared for this frame to set again.
        for (i in 0 until Camera.componentBackgroundCount) {
            if (InterfaceRectangles.IS_COMPONENT_ON_TOP[i]) {
                InterfaceRectangles.RECTANGLE_NEEDS_FLIP[i] = true
            }

            InterfaceRectangles.PREV_COMPONENT_ON_TOP[i] = InterfaceRectangles.IS_COMPONENT_ON_TOP[i]
            InterfaceRectangles.IS_COMPONENT_ON_TOP[i] = false
        }

        InterfaceRenderer.lastRenderedCycle = ClientState.clientCycle
        InterfaceComponentRenderer.setChatDisplay(null, -1, -1)
        MouseOverTextY.setMouseOverText(-1, null as String?, -1)
        // The count is zeroed only when a base interface will be drawn; otherwise the old count
        // carries over to the next frame.
        if (ClientState.BASE_WINDOW_ID != -1) {
            Camera.componentBackgroundCount = 0
            BaseInterfaceDraw.drawBaseInterface()
        }

        if (com.allabex.game.runetek5.client.input.console.Console.isOpen()) com.allabex.game.runetek5.client.input.console.Console.renderConsole(ClientState.activeToolkit)
        ClientState.activeToolkit!!.la()
        MiniMenu.render(ClientState.activeToolkit!!)
        // The cursor falls back in order: mini-menu cursor, then interface cursor, then the
        // default; `-1` means none at each level.
        var cursorId: Int = MiniMenu.getMinimenuCursor()
        if (cursorId == -1) {
            cursorId = Cursor.interfaceCursorId
        }

        if (cursorId == -1) {
            cursorId = CursorManager.defaultCursorId
        }

        // A plugin's cursor stays on the canvas in place of the game's.
        if (!PluginCursor.override()) CursorManager.setCursor(cursorId)
        // The player size is shifted left by 8, so size 1 gives 256, and this offset is added to
        // both x and z. `x - -size` is x + size.
        val size: Int = PlayerUpdate.MY_PLAYER!!.size shl 8
        val position = PlayerUpdate.MY_PLAYER!!.absolutePosition.coords
        SoundEffectPlayer.updateAllAmbientSounds(
            PlayerUpdate.MY_PLAYER!!.plane.toInt(),
            position.x.toInt() - -size,
            size + position.z.toInt(),
            ClientState.animatingStep
        )
        // Clearing the step after passing it on means each accumulated step reaches the ambient
        // sound update once.
        ClientState.animatingStep = 0
    }
}
