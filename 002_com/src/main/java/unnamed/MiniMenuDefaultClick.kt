/*
 * Runs the mini menu's default entry at the first recorded mouse position. While an interface drag
 * component is set or Preferences.favoriteWorlds is positive, it instead stores the entry with
 * click type 1, for MiniMenuDeferredClick to run later.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.Preferences
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import org.openrs2.deob.annotation.OriginalMember

object MiniMenuDefaultClick {

	@JvmStatic
	@OriginalMember(owner = "client!jaa", name = "f", descriptor = "(I)V")
	fun clickDefaultEntry() {
		// The head of MOUSE_MOVEMENTS must be a MouseRecord, or this cast throws.
		val mouseEvent = MouseManager.MOUSE_MOVEMENTS.first() as MouseRecord
		val isDeferring = InterfaceDrag.component != null || Preferences.favoriteWorlds > 0
		val mouseX = mouseEvent.getX()
		val mouseY = mouseEvent.getY()
		if (isDeferring) {
			MiniMenu.deferredClickType = 1
		}
		if (isDeferring) {
			MiniMenu.deferredEntry = MiniMenu.defaultEntry
		} else {
			MiniMenuActionExecutor.processMenuClick(MiniMenu.defaultEntry, mouseY, mouseX)
		}
	}
}
