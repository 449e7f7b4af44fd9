/*
 * Building a picker starts a background thread that finds a host frame, shows a directory-only
 * chooser and stores the choice. Callers poll fileChoserOpen(), which turns true only after the
 * dialog has closed, and then read getPickedDirectory(), which stays null if the user cancelled.
 */
package com.allabex.game.runetek5.utils

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.window.WindowMode
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser

class DirectoryPicker(
    @JvmField val diaglogTitle: String
) : Runnable {
    @JvmField
    var pickedDirectory: File? = null

    @JvmField
    var fileChoserOpen = false

    @JvmField
    val ready: Boolean

    override fun run() {
        val container = WindowMode.activeContainer
        var mainFrame: Frame? = null
        // Uses GameShell.engineFrame when it is set; otherwise it walks up the parents of
        // WindowMode.activeContainer.
        if (GameShell.engineFrame == null) {
            // Walk up the component tree to find the enclosing frame
            var c = container
            while (c != null) {
                if (c is Frame) {
                    mainFrame = c
                    break
                }
                c = c.parent
            }
        } else {
            mainFrame = GameShell.engineFrame
        }

        if (mainFrame == null) {
            // With no frame the thread ends by throwing, so fileChoserOpen stays false.
            throw RuntimeException("")
        } else {
            val fileChoser = JFileChooser("")
            fileChoser.dialogTitle = diaglogTitle
            fileChoser.fileFilter = DirectoryFileFilter(this, this)
            // Mode 1 is JFileChooser.DIRECTORIES_ONLY, and the result 0 checked below is
            // APPROVE_OPTION.
            fileChoser.fileSelectionMode = 1
            fileChoser.isAcceptAllFileFilterUsed = false
            val state = fileChoser.showOpenDialog(mainFrame)

            if (state == 0) {
                pickedDirectory = fileChoser.selectedFile
            }

            fileChoserOpen = true
        }
    }

    fun fileChoserOpen(): Boolean {
        return fileChoserOpen
    }

    /**
     * ready is set before the thread starts, so the filter already sees true when the dialog
     * opens.
     */
    init {
        ready = true
        Thread(this).start()
    }

    fun ready(): Boolean {
        return ready
    }

    fun getPickedDirectory(): File? {
        return pickedDirectory
    }
}
