/*
 * Draws one frame of the interface screen. It advances particles, loads and animates the base
 * window, and rolls the on-top flags of the background components from the previous frame. It then
 * draws the base interface, the console when it is open, and the mini menu. Finally it picks the
 * cursor from the menu, the interface or the default, and resets animatingStep.
 */
package unnamed

import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object MenuScreenFrameRender
{
	@JvmStatic
	@OriginalMember(owner = "client!od", name = "d", descriptor = "(I)V")
	fun drawInterfaceFrame()
	{
		ParticleSystemManager.updateParticleSystems(ClientState.activeToolkit, ClientState.clientCycle)

		if (ClientState.BASE_WINDOW_ID != -1)
		{
			InterfaceManager.loadAndAnimateInterface(ClientState.BASE_WINDOW_ID)
		}

		// A component that was on top in the last frame is marked for a flip. Its flag is then
		// saved as the previous value and cleared, so this frame's drawing starts from false.
		for (componentIndex in 0 until Camera.componentBackgroundCount)
		{
			if (InterfaceRectangles.IS_COMPONENT_ON_TOP[componentIndex])
			{
				InterfaceRectangles.RECTANGLE_NEEDS_FLIP[componentIndex] = true
			}
			InterfaceRectangles.PREV_COMPONENT_ON_TOP[componentIndex] = InterfaceRectangles.IS_COMPONENT_ON_TOP[componentIndex]
			InterfaceRectangles.IS_COMPONENT_ON_TOP[componentIndex] = false
		}

		// The cycle is recorded before the base interface is drawn.
		InterfaceRenderer.lastRenderedCycle = ClientState.clientCycle

		if (ClientState.BASE_WINDOW_ID != -1)
		{
			// The background count is zeroed only when a base window is drawn. Without one, the
			// count from the previous frame stays for the next loop.
			Camera.componentBackgroundCount = 0

			MenuScreenBaseInterfaceDraw.drawBaseInterface()
		}

		val toolkit: Toolkit = ClientState.activeToolkit!!
		if (com.allabex.game.runetek5.client.input.console.Console.isOpen()) com.allabex.game.runetek5.client.input.console.Console.renderConsole(toolkit)
		toolkit.la()

		MiniMenu.render(toolkit)

		var cursorId: Int

		// fall back from the menu cursor to the interface cursor, then to the default one
		cursorId = MiniMenu.minimenuCursor
		if (cursorId == -1) {
			cursorId = Cursor.interfaceCursorId
		}
		if (cursorId == -1) {
			cursorId = CursorManager.defaultCursorId
		}
		CursorManager.setCursor(cursorId)
		ClientState.animatingStep = 0
	}
}
