/*
 * Draws a loading bar for the asset loading screen. ready reports whether both resource providers
 * hold the element's file. init builds a font renderer from those providers, and execute places
 * the bar by its anchors, has the subclass draw border then background, and centres the loading
 * text. The DrawableItem overrides map onto these three, so fontRenderer stays null until init
 * runs. getSmoothedProgress and execute share lastLoadPercentChange, which decides when the stage
 * step is shown.
 */
package unnamed

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.gametip.component.AnchoredElement
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!gl")
abstract class AbstractLoadingBar protected constructor(
    @OriginalArg(0) fontResource: Js5ResourceProvider?,
    @OriginalArg(1) spriteResource: Js5ResourceProvider?,
    @OriginalArg(2) progressBarInstance: AnchoredElement?
) : DrawableItem {
    @OriginalMember(owner = "client!gl", name = "e", descriptor = "Lclient!in;")
    private val spriteResource: Js5ResourceProvider? = spriteResource

    @OriginalMember(owner = "client!gl", name = "f", descriptor = "Lclient!in;")
    @JvmField
    protected val fontResource: Js5ResourceProvider? = fontResource

    @OriginalMember(owner = "client!gl", name = "i", descriptor = "Lclient!fn;")
    @JvmField
    protected val anchoredElement: AnchoredElement? = progressBarInstance

    @OriginalMember(owner = "client!gl", name = "k", descriptor = "Lclient!da;")
    private var fontRenderer: AbstractFontRenderer? = null

    @OriginalMember(owner = "client!gl", name = "n", descriptor = "J")
    private var lastLoadPercentChange: Long = 0L

    @OriginalMember(owner = "client!gl", name = "d", descriptor = "I")
    private var lastLoadPercent = 0

    @OriginalMember(owner = "client!gl", name = "a", descriptor = "(IZBI)V")
    protected abstract fun drawBorder(@OriginalArg(0) x: Int, @OriginalArg(3) y: Int)

    @OriginalMember(owner = "client!gl", name = "a", descriptor = "(B)Z")
    open fun ready(): Boolean {
        var cached = true
        // Both providers are queried on every call, with no early return, so the second check
        // still runs when the first fails.
        if (!fontResource!!.isFileReady(anchoredElement!!.fileId)) {
            cached = false
        }

        if (!spriteResource!!.isFileReady(anchoredElement!!.fileId)) {
            cached = false
        }

        return cached
    }

    @OriginalMember(owner = "client!gl", name = "a", descriptor = "(I)V")
    open fun init() {
        // Needs ClientState.activeToolkit to be set, and execute dereferences fontRenderer, so
        // execute must not run before this.
        val fontMetrics = FontMetrics.list(anchoredElement!!.fileId, spriteResource)
        val gl = ClientState.activeToolkit!!
        fontRenderer = gl.createFontRenderer(
            fontMetrics, SpriteType.listGroup(
                fontResource,
                anchoredElement!!.fileId
            )
        )
    }

    @OriginalMember(owner = "client!gl", name = "a", descriptor = "(IIIZ)V")
    protected abstract fun drawBackground(@OriginalArg(1) y: Int, @OriginalArg(2) x: Int)

    @OriginalMember(owner = "client!gl", name = "c", descriptor = "(I)I")
    protected fun getSmoothedProgress(): Int {
        val loadPercentage = ActiveLoadingScreenRenderer.assetLoadingScreenRenderer!!.loadingPercentage
        var progress = loadPercentage * 100
        // Interpolation runs only when the same nonzero percentage is seen again, and zero is
        // excluded because it is the divisor below. A new value is recorded with the current time
        // and returned unsmoothed.
        if (loadPercentage == lastLoadPercent && loadPercentage != 0) {
            val stageCompletion = ActiveLoadingScreenRenderer.assetLoadingScreenRenderer!!.loadingStageCompletion
            if (loadPercentage < stageCompletion) {
                val timeDelta =
                    lastLoadPercentChange - ActiveLoadingScreenRenderer.assetLoadingScreenRenderer!!.loadingStageChangedTime
                // A non-positive delta means the stage changed at or after the last percentage
                // change, so no rate can be estimated and the plain value is returned.
                if (timeDelta > 0L) {
                    val timeForCompletion =
                        ((stageCompletion - loadPercentage).toLong()) * (10000L * timeDelta / loadPercentage.toLong())
                    val elapsedTime = (Utils.currentTimeMillis() - lastLoadPercentChange) * 10000L
                    if (timeForCompletion > elapsedTime) {
                        progress =
                            (loadPercentage * 100L + 100L * elapsedTime * ((stageCompletion - loadPercentage).toLong()) / timeForCompletion).toInt()
                    } else {
                        // Once the estimated time has passed, progress holds at the stage
                        // completion value.
                        progress = stageCompletion * 100
                    }
                }
            }
        } else {
            lastLoadPercent = loadPercentage
            lastLoadPercentChange = Utils.currentTimeMillis()
        }

        return progress
    }

    @OriginalMember(owner = "client!gl", name = "a", descriptor = "(BZ)V")
    fun execute() {
        // Gives the bar's top-left corner: each anchor positions the element's size within the
        // given extent, and then the element's offset is added.
        val x = anchoredElement!!.horizontalAnchor!!.getX(GameShell.GAME_WIDTH, anchoredElement!!.width) + anchoredElement!!.offsetX
        val y = anchoredElement!!.verticalAnchor!!.getY(MessageBox.paddingTop, anchoredElement!!.height) + anchoredElement!!.offsetY

        drawBorder(x, y)
        drawBackground(y, x)

        var loadingText = ActiveLoadingScreenRenderer.assetLoadingScreenRenderer!!.loadingText
        // lastLoadPercentChange is updated only in getSmoothedProgress. If it is more than 10
        // seconds old, the stage step is appended in parentheses.
        if (Utils.currentTimeMillis() - lastLoadPercentChange > 10000L) {
            val loadingStage = ActiveLoadingScreenRenderer.assetLoadingScreenRenderer!!.loadingStage!!
            loadingText = loadingText + " (" + loadingStage.step + ")"
        }

        // The text is centred on the bar's midpoint and shifted down by 4 plus the element's
        // textOffsetY.
        fontRenderer!!.renderCentered(
            x + anchoredElement!!.width / 2,
            anchoredElement!!.textColor,
            loadingText,
            -1,
            y + anchoredElement!!.height / 2 + 4 + anchoredElement!!.textOffsetY
        )
    }

    /** DrawableItem's names for the same steps: ready, init, and execute (drawing). */
    override fun isCached(): Boolean = ready()

    override fun initialize() {
        init()
    }

    /**
     * The flag is ignored, so every call draws.
     */
    override fun draw(draw: Boolean) {
        execute()
    }
}
