/*
 * Returns the shared horizontal coordinate table as every row of its monochrome output, so the
 * result changes only along x and every row is identical.
 */
package com.allabex.game.runetek5.config.material.texture


import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qu")
class TextureOpHorizontalGradient : TextureOperation(0x0, true) {
    @OriginalMember(owner = "client!qu", name = "c", descriptor = "(II)[I")
    public override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray? {
        return TextureRaster.horizontalTable
    }
}
