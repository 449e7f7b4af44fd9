package unnamed

import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import kotlin.jvm.JvmStatic

/**
 * Runs a chosen minimenu entry; the work is [MenuInteraction.processMenuclick], which these callers
 * reach with the mouse position in the other order (y first).
 */
object MiniMenuActionExecutor {
    @JvmStatic
    fun processMenuClick(entry: MiniMenuEntry?, mouseY: Int, mouseX: Int) {
        // The order is swapped here. Reordering this call without the parameters would trade the
        // click's x and y.
        MenuInteraction.processMenuclick(entry, mouseX, mouseY)
    }
}
