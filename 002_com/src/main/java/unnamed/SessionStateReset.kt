package unnamed

import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate

import kotlin.jvm.JvmStatic

/**
 * The state of the last session that [WorldMapCloseAndGameReset.resetGameState] leaves to this step before the
 * game is entered: the player update's buffers, the camera as it is at login, and the reboot timer.
 */
object SessionStateReset {
    @JvmStatic
    fun prepareForIngame() {
        PlayerUpdate.reset()
        Camera.reset()
        // A zeroed timer means no reboot countdown carries into the next session.
        client.rebootTimer = 0
    }
}
