/*
 * Paints a vertical hue strip into a component's bounds, with hue 63 at the top and hue 0 at the
 * bottom, at fixed saturation 7 and lightness 63, converting each packed HSL value to RGB through
 * ColorUtil's lookup table.
 */
package com.allabex.game.runetek5.graphics.ifcomponent

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.ColorUtil

object ColorPicker {

    @JvmStatic
    fun drawColorPicker(toolkit: AbstractToolkit, x: Int, y: Int, component: Component) {
        val lightness = 63
        val saturation: Byte = 7
        for (hue in 63 downTo 0) {
            // Hue fills bits 10 to 15, saturation bits 7 to 9 and lightness the low 7 bits; hue 63
            // gives 64512 + 896 + 63 = 65471.
            val hsl = (hue and 63 shl 10) or (7 and saturation.toInt() shl 7) or (0x7f and lightness)
            ColorUtil.initializeTables(false, true)
            val hslToRgb = ColorUtil.hslToRgb!!
            val rgb = hslToRgb[hsl]
            ColorUtil.resetTables(false, true)
            // Band rows step by height/64 and each is one pixel taller to close rounding gaps;
            // height 128 gives 3-pixel bands two pixels apart.
            toolkit.drawFilledRectangle(x, ((63 - hue) * component.height shr 6) + y, component.width, (component.height shr 6) + 1, rgb, 0)
        }
    }
}
