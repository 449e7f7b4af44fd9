/*
 * Limits a JFileChooser to directories while its picker reports ready, and accepts every file
 * otherwise; it gives no description.
 */
package com.allabex.game.runetek5.utils

import java.io.File
import javax.swing.filechooser.FileFilter

class DirectoryFileFilter(
    @JvmField val dummy: DirectoryPicker,
    @JvmField val filePicker: DirectoryPicker
) : FileFilter() {

    override fun accept(pickedFile: File): Boolean {
        return (filePicker.ready() && pickedFile.isDirectory || !filePicker.ready())
    }

    override fun getDescription(): String? {
        return null
    }
}
