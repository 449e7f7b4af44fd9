/*
 * Serves one stored image to the clipboard: the flavor list, the support check and the getter all
 * agree on a single image flavor, and the getter returns the same image object every time.
 */
package com.allabex.game.runetek5.plugin

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

// Minimal Transferable that exposes one image under DataFlavor.imageFlavor, used by
// copyImageToClipboard.
internal class ImageSelection(private val image: Image) : Transferable {
    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.imageFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = DataFlavor.imageFlavor == flavor
    override fun getTransferData(flavor: DataFlavor): Any {
        // Any other requested flavor throws UnsupportedFlavorException instead of returning null.
        if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
        return image
    }
}
