/*
 * Builds and shows a Swing window that reports a crash or a user-raised problem, then returns at
 * once because the dialog is modeless. The top panel guides the user through copying the short
 * report, opening the Discord invite and pasting. The middle panel previews the exact text that
 * gets copied. The footer says where the full report was saved. The link and folder helpers try
 * the AWT Desktop API first and fall back to an OS launch command when Desktop is unsupported or
 * throws.
 */
package com.obnoria.crash

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingConstants

/**
 * The crash window. Plain, friendly language, no jargon, and a single clear
 * three-step path: copy the report, open Discord, paste it in #bug-reports.
 *
 * "Copy crash report" drops the short, copy-pasteable summary
 * ([CrashReport.discordText]) on the clipboard.
 */
object CrashDialog {

    /**
     * CRASH gives the apologetic heading, the "Close game" label and an always-on-top window.
     * REPORT gives a gentler title and heading, a plain "Close" button and normal stacking.
     */
    enum class Mode { CRASH, REPORT }

    private val heading = Font("SansSerif", Font.BOLD, 17)
    private val body = Font("SansSerif", Font.PLAIN, 14)
    private val small = Font("SansSerif", Font.PLAIN, 12)
    private val mono = Font("Monospaced", Font.PLAIN, 12)

    /**
     * Shows the dialog. It is modeless, so this returns right after showing it.
     *
     * @param report the crash details (its short form is what gets copied)
     * @param file   where the full report was saved, or null if saving failed
     * @param onClose run once the window is closed
     */
    fun show(report: CrashReport, file: File?, mode: Mode, onClose: () -> Unit = {}) {
        val title = if (mode == Mode.CRASH) "New School 99 has crashed" else "Report a problem"
        // Modeless window; `onClose` runs when the user dismisses it.
        val dialog = JDialog(null as Frame?, title, false)
        // windowClosed fires only after the window is disposed, so this setting makes onClose run
        // after a title-bar close as well as after the Close button, which also calls dispose.
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = onClose()
        })

        val root = JPanel(BorderLayout(0, 12)).apply {
            border = BorderFactory.createEmptyBorder(18, 22, 16, 22)
        }

        // ---- Intro + the 3 steps ----------------------------------------------
        val intro = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            val msg = JLabel(
                if (mode == Mode.CRASH) "Sorry, New School 99 ran into a problem and had to close."
                else "Something not working right? Tell us about it."
            ).apply { font = heading; alignmentX = Component.LEFT_ALIGNMENT }
            add(msg)
            add(Box.createVerticalStrut(6))
            add(JLabel("Help us fix it. It takes three clicks:").apply { font = body; alignmentX = Component.LEFT_ALIGNMENT })
            add(Box.createVerticalStrut(10))
            // The dialog itself is passed so the Discord button can turn off always-on-top and let
            // the browser come in front of a crash window.
            add(steps(report, dialog).apply { alignmentX = Component.LEFT_ALIGNMENT })
        }
        root.add(intro, BorderLayout.NORTH)

        // ---- What gets shared (preview of the short report) --------------------
        val preview = JTextArea(report.discordText).apply {
            isEditable = false
            font = mono
            lineWrap = false
            // Resetting the caret to 0 keeps the scroll pane showing the start of the report
            // rather than jumping to the end of the text.
            caretPosition = 0
            background = Color(30, 30, 30); foreground = Color(220, 220, 220)
            border = BorderFactory.createEmptyBorder(6, 8, 6, 8)
        }
        val previewPanel = JPanel(BorderLayout(0, 4)).apply {
            add(JLabel("This is what gets shared (no account name or password):").apply { font = small }, BorderLayout.NORTH)
            add(JScrollPane(preview).apply { preferredSize = Dimension(640, 220) }, BorderLayout.CENTER)
        }
        root.add(previewPanel, BorderLayout.CENTER)

        // ---- Footer: file location + close ------------------------------------
        val footer = JPanel(BorderLayout()).apply {
            val filePart = if (file != null)
                "Full report saved as ${file.name}. If a developer asks for it, drag that file into Discord."
            else
                "The full report could not be saved to disk."
            // Wrapping the text in html lets the JLabel wrap this long sentence instead of
            // stretching the window to fit one line.
            add(JLabel("<html>$filePart</html>").apply { font = small; foreground = Color.GRAY }, BorderLayout.CENTER)
            val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                // The Show file button exists only when saving succeeded, because reveal needs a
                // real file to find its folder.
                if (file != null) {
                    val showFile = JButton("Show file").apply {
                        font = small
                        addActionListener { reveal(file) }
                    }
                    add(showFile)
                }
                val close = JButton(if (mode == Mode.CRASH) "Close game" else "Close").apply {
                    font = small
                    addActionListener { dialog.dispose() }
                }
                add(close)
            }
            add(buttons, BorderLayout.EAST)
        }
        root.add(footer, BorderLayout.SOUTH)

        dialog.contentPane = root
        dialog.pack()
        // Pinning the minimum to the packed size stops the user from shrinking the window below
        // what the three panels need.
        dialog.minimumSize = dialog.size
        dialog.setLocationRelativeTo(null)
        dialog.isAlwaysOnTop = mode == Mode.CRASH          // keep a crash window above everything
        dialog.isVisible = true
        // toFront after showing asks the window manager to raise the dialog, in case it opened
        // behind the game window.
        dialog.toFront()
    }

    // ---- The three-step panel -------------------------------------------------

    private fun steps(report: CrashReport, dialog: JDialog): JPanel {
        val copyBtn = JButton("1.  Copy crash report").apply {
            font = body.deriveFont(Font.BOLD)
            preferredSize = Dimension(300, 40)
            addActionListener {
                val ok = copyToClipboard(report.discordText)
                // After a successful copy the button is disabled so it reads as done. After a
                // failure it stays enabled for a retry, and its label points to the selectable
                // preview text instead.
                text = if (ok) "1.  Copied!  Now open Discord" else "1.  Copy failed, use the text below"
                isEnabled = !ok
            }
        }
        val discordBtn = JButton("2.  Open Discord").apply {
            font = body.deriveFont(Font.BOLD)
            preferredSize = Dimension(300, 40)
            addActionListener {
                // If neither Desktop nor the system command can open the link, the label changes
                // to spell out the address so the user can type it.
                if (!openUrl("https://discord.example/invite")) {
                    text = "2.  Go to https://discord.example/invite"
                }
                // This happens whether or not the link opened, so the browser, or the window the
                // user switches to, is never hidden behind the crash dialog.
                dialog.isAlwaysOnTop = false
            }
        }
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(row(copyBtn, "puts a short report on your clipboard"))
            add(Box.createVerticalStrut(6))
            add(row(discordBtn, "then go to the #bug-reports channel"))
            add(Box.createVerticalStrut(6))
            add(row(JLabel("3.  Paste it there (Ctrl+V) and say what you were doing.").apply {
                font = body.deriveFont(Font.BOLD)
                horizontalAlignment = SwingConstants.LEFT
                border = BorderFactory.createEmptyBorder(10, 14, 10, 0)
            }, "that's it, thank you!"))
        }
    }

    private fun row(control: Component, hint: String): JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply {
            // Left alignment on each row lets the vertical BoxLayout in steps stack the rows flush
            // left.
            alignmentX = Component.LEFT_ALIGNMENT
            add(control)
            add(JLabel(hint).apply { font = small; foreground = Color.GRAY })
        }

    // ---- Clipboard ------------------------------------------------------------

    private fun copyToClipboard(text: String): Boolean = runCatching {
        // Any exception here, for example a HeadlessException or a clipboard held by another
        // program, is turned into false by runCatching.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        true
    }.getOrDefault(false)

    // ---- Opening links / files (graceful fallback to the OS command) ------------

    private fun openUrl(url: String): Boolean = runCatching {
        // When BROWSE is unsupported, or browse throws, the system command is tried instead, and
        // its Boolean becomes the result.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url)); true
        } else openWithSystemCommand(url)
    }.getOrElse { openWithSystemCommand(url) }

    private fun reveal(file: File) {
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                // This opens the folder that holds the report rather than the file itself. If
                // Desktop cannot open it, the same folder goes to the OS command.
                Desktop.getDesktop().open(file.parentFile)
            } else openWithSystemCommand(file.parentFile.absolutePath)
        }.onFailure { openWithSystemCommand(file.parentFile.absolutePath) }
    }

    private fun openWithSystemCommand(target: String): Boolean = runCatching {
        // The OS is matched by name prefix. For example, "Windows 11" uses rundll32, "Mac OS X"
        // uses open, and anything else, such as "Linux", uses xdg-open.
        val os = System.getProperty("os.name").lowercase()
        val cmd = when {
            os.startsWith("windows") -> listOf("rundll32", "url.dll,FileProtocolHandler", target)
            os.startsWith("mac") -> listOf("open", target)
            else -> listOf("xdg-open", target)
        }
        // true means only that the process started. The launched command's exit status is never
        // checked.
        ProcessBuilder(cmd).start(); true
    }.getOrDefault(false)
}
