/*
 * Frees memory before a world map is built by destroying the scene and resetting the four
 * collision maps, the minimap, the type caches and Vorbis streams, then running garbage collection
 * before the active toolkit call.
 */
package unnamed

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.scene.Scene

import lang.gc

import org.openrs2.deob.annotation.OriginalMember

internal object WorldMapMemoryRelease {
    /**
     * Frees the main scene and its constituent caches to reclaim memory.
     *
     * Original method name: b
     */
    @JvmStatic
    @OriginalMember(
        owner = "client!ek",
        name = "b",
        descriptor = "(I)V",
    )
    fun resetSceneAndCaches() {
        Scene.destroy()
        // Exactly four collision map slots are reset, and the non-null assertion throws if any
        // slot is empty.
        for (index in 0 until 4) MapRegion.collisionMaps[index]!!.reset()
        ComponentMinimap.resetMinimap()
        TypeLists.resetAllCaches()
        VorbisStreamControl.stopAllVorbisStreams()
        gc()
        // The toolkit call comes after garbage collection and throws if no toolkit is active.
        val activeToolkit = ClientState.activeToolkit!!
        activeToolkit.ya()
    }
}
