package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object AbstractToolkit {

    @OriginalMember(owner = "client!uf", name = "P", descriptor = "[Z")
    @JvmField
    public val ACTIVE_RENDER_UNITS: BooleanArray = BooleanArray(8)

    /**
     * Computes the game viewport and field of view, shrinking the area (and optionally
     * drawing black borders) when the aspect ratio falls outside the camera's limits.
     */
    @JvmStatic
    @OriginalMember(owner = "client!lk", name = "a", descriptor = "(IIIZBI)V")
    public fun calculateGameArea(@OriginalArg(0) x: Int, @OriginalArg(1) y: Int, @OriginalArg(2) width: Int, @OriginalArg(3) drawBorders: Boolean, @OriginalArg(5) height: Int) {
        var internalX = x
        var internalY = y
        var internalWidth = width
        var internalHeight = height
        // Width and height are clamped to at least 1 so the later divisions by internalWidth * 334
        // and internalHeight * 512 never divide by zero.
        if (internalWidth < 1) {
            internalWidth = 1
        }
        if (internalHeight < 1) {
            internalHeight = 1
        }
        // Heights from 334 to 434 map linearly onto 0..100, so the field of view moves from
        // viewportFovMin to viewportFovMax over that range; for example, height 384 gives 50.
        var aspectHeightPercentage = internalHeight - 334
        if (aspectHeightPercentage < 0) {
            aspectHeightPercentage = 0
        } else if (aspectHeightPercentage > 100) {
            aspectHeightPercentage = 100
        }
        var viewportScaledFov = (Camera.viewportFovMax - Camera.viewportFovMin) * aspectHeightPercentage / 100 + Camera.viewportFovMin
        if (ClientFeatures.ZOOM) {
            // Zoom bounds may cross when viewportFovMin / 4 is raised to 100 above viewportFovMax
            // * 4, so they are swapped before coerceIn, which throws on an empty range.
            var min = maxOf(Camera.viewportFovMin / 4, 100)
            var max = Camera.viewportFovMax * 4
            if (min > max) {
                val swap = min
                min = max
                max = swap
            }
            val offsetFov = (viewportScaledFov + ClientFeatures.zoomOffset).coerceIn(min..max)
            // The offset is written back as the clamped amount, so zooming past a bound does not
            // build up an offset that later has to be undone.
            ClientFeatures.zoomOffset = offsetFov - viewportScaledFov
            viewportScaledFov = offsetFov
        }

        if (Camera.fovScaleMin > viewportScaledFov) {
            viewportScaledFov = Camera.fovScaleMin
        } else if (Camera.fovScaleMax < viewportScaledFov) {
            viewportScaledFov = Camera.fovScaleMax
        }

        // For example, with fov 400 at 768x334 this gives 400 * 512 * 334 / (768 * 334) = 266.
        val aspectFov: Int = viewportScaledFov * 512 * internalHeight / (internalWidth * 334)
        var aspectOffset: Int
        var axisHeight: Int
        var aspectLimit: Short

        if (aspectFov < Camera.aspectFovMin) {
            aspectLimit = Camera.aspectFovMin
            // The fov is solved back from the aspect limit; if that needs more than fovScaleMax,
            // the width is narrowed and pillar borders are drawn at each side.
            viewportScaledFov = aspectLimit * internalWidth * 334 / (internalHeight * 512)
            if (viewportScaledFov > Camera.fovScaleMax) {
                viewportScaledFov = Camera.fovScaleMax
                axisHeight = viewportScaledFov * internalHeight * 512 / (aspectLimit * 334)
                aspectOffset = (internalWidth - axisHeight) / 2
                if (drawBorders) {
                    // The shown code always calls la() before the two border fills.
                    ClientState.activeToolkit!!.la()
                    ClientState.activeToolkit!!.fillRect(aspectOffset, internalX, internalY, internalHeight, 0xff000000.toInt())
                    ClientState.activeToolkit!!.fillRect(aspectOffset, internalX + internalWidth - aspectOffset, internalY, internalHeight, 0xff000000.toInt())
                }
                internalX += aspectOffset
                internalWidth -= aspectOffset * 2
            }
        } else if (Camera.aspectFovMax < aspectFov) {
            aspectLimit = Camera.aspectFovMax
            // When the aspect is above the limit and the fov would fall below fovScaleMin, the
            // height is shortened and letterbox bars are drawn at top and bottom.
            viewportScaledFov = internalWidth * aspectLimit * 334 / (internalHeight * 512)
            if (Camera.fovScaleMin > viewportScaledFov) {
                viewportScaledFov = Camera.fovScaleMin
                axisHeight = aspectLimit * internalWidth * 334 / (viewportScaledFov * 512)
                aspectOffset = (internalHeight - axisHeight) / 2
                if (drawBorders) {
                    ClientState.activeToolkit!!.la()
                    ClientState.activeToolkit!!.fillRect(internalWidth, internalX, internalY, aspectOffset, 0xff000000.toInt())
                    ClientState.activeToolkit!!.fillRect(internalWidth, internalX, internalHeight + internalY - aspectOffset, aspectOffset, 0xff000000.toInt())
                }
                internalY += aspectOffset
                internalHeight -= aspectOffset * 2
            }
        }
        // The stored fov is scaled by the final game-area height relative to the 334 baseline.
        Camera.viewportScaledFov = internalHeight * viewportScaledFov / 334
        Camera.gameAreaY = internalY
        Camera.gameAreaHeight = internalHeight.toShort()
        GameShell.gameAreaWidth = internalWidth.toShort()
        Camera.gameAreaX = internalX
    }
}
