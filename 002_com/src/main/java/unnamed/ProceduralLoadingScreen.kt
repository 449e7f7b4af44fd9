/*
 * Builds one drawable item for each op of the loading screen type when constructed, then drives
 * them through the loading screen lifecycle. init() notes whether the active toolkit changed since
 * the last call and initialises every item. render() then executes every item in array order.
 * Progress is the share of items that are ready. The screen counts as finished once its start
 * delay has passed since the given time.
 */
package unnamed

import com.allabex.game.runetek5.LoadingScreenType
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.loginscreen.LoginScreenComponent
import com.allabex.game.runetek5.utils.Utils

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qt")
class ProceduralLoadingScreen(
    @OriginalArg(0) loadingScreenType: LoadingScreenType?,
    @OriginalArg(1) loadingScreenOpFactory: LoadingScreenOpFactory?,
) : LoginScreenComponent {
    @OriginalMember(owner = "client!qt", name = "h", descriptor = "Lclient!ha;")
    private var toolkit: Toolkit? = null

    @OriginalMember(owner = "client!qt", name = "i", descriptor = "Z")
    private var newToolkit = false

    @OriginalMember(owner = "client!qt", name = "d", descriptor = "Lclient!vp;")
    private val screen: LoadingScreenType? = loadingScreenType

    @OriginalMember(owner = "client!qt", name = "j", descriptor = "[Lclient!aaa;")
    private val drawableItems: Array<DrawableItem?>

    init {
        // The screen and its ops array must be non-null, or construction throws. A null result
        // from the factory stays as a null slot, and percentage() counts that slot as done.
        this.drawableItems = screen!!.ops!!.indices.map { loadingScreenOpFactory!!.fromDetails(screen.ops!![it]) }.toTypedArray()
    }

    @OriginalMember(owner = "client!qt", name = "a", descriptor = "(I)V")
    override fun init() {
        // This is a reference comparison, so the flag is raised only when a different toolkit
        // object became active, including on the first call.
        if (toolkit != ClientState.activeToolkit) {
            toolkit = ClientState.activeToolkit
            this.newToolkit = true
        }

        toolkit!!.GA(0)

        for (op in drawableItems.indices) {
            drawableItems[op]?.init()
        }
    }

    @OriginalMember(owner = "client!qt", name = "a", descriptor = "(ZI)V")
    override fun render(@OriginalArg(0) fullRepaint: Boolean) {
        for (op in drawableItems.indices) {
            drawableItems[op]?.execute()
        }

        // The flag is cleared after the items have run, so it is true only up to the end of the
        // first render after a toolkit change.
        this.newToolkit = false
    }

    @OriginalMember(owner = "client!qt", name = "b", descriptor = "(I)V")
    override fun cleanup() {
    }

    @OriginalMember(owner = "client!qt", name = "a", descriptor = "(B)I")
    override fun getFadeDuration(): Int {
        return this.screen!!.fadeDuration
    }

    @OriginalMember(owner = "client!qt", name = "a", descriptor = "(BJ)Z")
    override fun finished(@OriginalArg(1) initTime: Long): Boolean {
        val currentTime = Utils.currentTimeMillis()
        // For example, with initTime 1000 and start 500, this returns false until the clock
        // reaches 1500.
        return currentTime >= (initTime + this.screen!!.start)
    }

    @OriginalMember(owner = "client!qt", name = "c", descriptor = "(I)I")
    override fun percentage(): Int {
        var count = 0
        for (op in drawableItems.indices) {
            // An item counts toward progress if its slot is null or its ready() returns true.
            if (drawableItems[op] == null || drawableItems[op]?.ready() == true) {
                count++
            }
        }
        // Integer division truncates the result, so 2 ready items out of 3 gives 66.
        return count * 100 / this.drawableItems.size
    }
}
