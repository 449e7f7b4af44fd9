/*
 * Carries out a pending mini-menu click: type 1 runs deferredEntry through processMenuClick, type
 * 2 opens the context menu, and any other type does nothing. Both fields are then cleared, so a
 * pending click runs at most once.
 */
package unnamed

import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.menu.MiniMenu
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object MiniMenuDeferredClick {

	@JvmStatic
	@OriginalMember(owner = "client!lj", name = "a", descriptor = "(ZII)V")
	fun processDeferredClick(
		@OriginalArg(1) mouseX: Int,
		@OriginalArg(2) mouseY: Int,
	) {
		if (MiniMenu.deferredClickType == 1) {
			MiniMenuActionExecutor.processMenuClick(MiniMenu.deferredEntry, mouseY, mouseX)
		} else if (MiniMenu.deferredClickType == 2) {
			if (OrthoMode.orthoEnabled) {
				// In ortho mode the point is shifted by the ortho offsets; for example, mouseX 100
				// with an X offset of 20 opens the menu at 120.
				MiniMenu.openContextMenu(
					mouseX + OrthoMode.getOrthoOffsetX(),
					OrthoMode.getOrthoDrawOffsetY() + mouseY,
				)
			} else {
				MiniMenu.openContextMenu(mouseX, mouseY)
			}
		}

		MiniMenu.deferredClickType = 0
		MiniMenu.deferredEntry = null
	}
}
