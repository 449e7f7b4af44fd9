package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.core.util.Arrays

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hl")
public class TextureOpVerticalGradient : TextureOperation(0, true) {
    @OriginalMember(owner = "client!hl", name = "c", descriptor = "(II)[I")
    public override fun monochromeOutput(@OriginalArg(0) y: Int): IntArray? {
        val cache = monochromeImageCache!!
        val result = cache[y]
        if (cache.dirty) {
            val width = TextureRaster.currentWidth
            val raster = TextureRaster
            val values = raster.verticalTable!!
            // Every pixel in a row gets the same value, verticalTable[y], so the output varies
            // only with y.
            Arrays.setVariables(result, 0, width, values[y])
        }
        return result
    }
}
