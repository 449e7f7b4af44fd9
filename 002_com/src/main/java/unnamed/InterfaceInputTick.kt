/*
 * On each call with a base window open, this finds the mouse point and hands it to the root
 * interface input handler. The point comes from the first queued movement record if there is one,
 * else from the recorder. In ortho mode the ortho offsets shift the point and the canvas bounds;
 * the world map hover check also gets the shifted point.
 */
package unnamed

import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.trigger.worldmap.WorldMapTrigger
import org.openrs2.deob.annotation.OriginalMember

public object InterfaceInputTick {
  /** Processes root interface input at the current mouse position. */
  @JvmStatic
  @OriginalMember(owner = "client!ru", name = "a", descriptor = "(B)V")
  public fun processRootInterfaceInput() {
    // With no base window (-1), nothing runs and the menu is not reset.
    if (ClientState.BASE_WINDOW_ID == -1) return
    // The closed menu is built anew each pulse from what is under the mouse (Cancel first).
    if (!MiniMenu.isOpen) MiniMenu.resetEntries()

    val mouseRecorder = MouseRecord.mouseRecorder!!
    var x = mouseRecorder.mouseX
    var y = mouseRecorder.mouseY

    // A queued movement record, when present, takes priority over the recorder's current position.
    val mouseMovement = MouseManager.MOUSE_MOVEMENTS.first() as MouseRecord?
    if (mouseMovement != null) {
      x = mouseMovement.getX()
      y = mouseMovement.getY()
    }

    var offsetX = 0
    var offsetY = 0
    // Both offsets stay 0 unless ortho mode is on.
    if (OrthoMode.orthoEnabled) {
      offsetX = OrthoMode.getOrthoOffsetX()
      offsetY = OrthoMode.getOrthoDrawOffsetY()
    }

    InterfaceRootInput.processInterfaceInput(
      ClientState.BASE_WINDOW_ID,
      offsetX,
      offsetX,
      GameShell.screenCanvasWidth + offsetX,
      y,
      x,
      x + offsetX,
      GameShell.screenCanvasHeight + offsetY,
      offsetY,
      y + offsetY,
      offsetY,
    )

    if (WorldMap.worldmapComponent != null) {
      // The offsets are added to the point, e.g. offsets (8, 4) turn mouse (100, 50) into (108,
      // 54).
      WorldMapTrigger.ifWorldmapHover(offsetX + x, y + offsetY)
    }
  }
}
