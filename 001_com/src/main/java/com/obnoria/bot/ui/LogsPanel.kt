package com.obnoria.bot.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.DefaultCaret
import javax.swing.text.DefaultHighlighter
import kotlin.collections.ArrayDeque

/**
 * The Logs tab: filter, errors-only, follow, clear, copy, open-file and
 * ctrl+wheel font size.
 *
 * The view is bounded by the [LogBus] capacity (the complete history is the
 * file behind "Open file") and is updated in batches: bus lines are queued
 * and appended on a UI timer. Changing the filter re-renders the document
 * from the bus's snapshot.
 */
class LogsPanel(
    /** The log file on disk, offered by "Open file" (null when unknown). */
    private val logFile: () -> File?,
) : JPanel(BorderLayout()) {

    private val filterField = searchField("Filter lines", 14)
    private val errorsOnly = toggleSwitch("Errors only", false,
        "Show only lines that look like errors or stack traces") { rerender() }

    private val follow = toggleSwitch("Follow", UiPreferences.getBoolean("logs.follow", true),
        "Keep the newest line in view") { on ->
        UiPreferences.put("logs.follow", on)
        if (on) scrollToBottom()
    }

    /** Wrap defaults on. */
    private val wrap: JToggleButton = toggleSwitch("Wrap", UiPreferences.getBoolean("logs.wrap", true),
        "Wrap long lines") { on ->
        UiPreferences.put("logs.wrap", on)
        area.lineWrap = on
        area.revalidate()
    }

    private val area = JTextArea().apply {
        isEditable = false
        lineWrap = wrap.isSelected
        wrapStyleWord = true
        tabSize = 4
        // Don't let the caret's own updates fight the follow scroll.
        (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
    }
    private val scroll = JScrollPane(area).tidy()
    private val doc = area.document
    private val highlighter = area.highlighter as DefaultHighlighter
    private val errorPainter = DefaultHighlighter.DefaultHighlightPainter(
        Color(Palette.danger.red, Palette.danger.green, Palette.danger.blue, 46))
    private val warningPainter = DefaultHighlighter.DefaultHighlightPainter(
        Color(Palette.warning.red, Palette.warning.green, Palette.warning.blue, 36))

    /**
     * Per document line (oldest first): the warning/error highlight tag added
     * when the line was appended, or null.
     */
    private val lineTags = ArrayDeque<Any?>()

    private val pending = ConcurrentLinkedQueue<LogBus.Line>()
    private val flushTimer = javax.swing.Timer(120) { flushPending() }
    /** Coalesces filter keystrokes into one re-render. */
    private val filterDebounce = javax.swing.Timer(200) { rerender() }
        .apply { isRepeats = false }
    /**
     * SimpleDateFormat is not thread-safe; it is used only from timer and listener callbacks on
     * the UI thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS")

    private var fontSize: Int = UiPreferences.getInt("logs.fontSize", 12).coerceIn(8, 28)

    init {
        border = Spacing.panelBorder()

        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(headerRow(filterField).apply { alignmentX = 0f })
            add(Box.createVerticalStrut(6))
            add(toolbarRow(
                follow,
                wrap,
                errorsOnly,
                button("Clear", "Clear the view (the log file is untouched)") { clearView() },
                button("Copy", "Copy the visible lines to the clipboard") { copyVisible() },
                button("Open file", "Open the log file on disk") { openLogFile() },
            ).apply { alignmentX = 0f })
        }, BorderLayout.NORTH)

        area.font = Font(Font.MONOSPACED, Font.PLAIN, fontSize)
        add(scroll, BorderLayout.CENTER)

        filterField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = filterDebounce.restart()
            override fun removeUpdate(e: DocumentEvent) = filterDebounce.restart()
            override fun changedUpdate(e: DocumentEvent) = filterDebounce.restart()
        })

        // ctrl+wheel resizes the font; a plain wheel scroll only updates the
        // follow switch, once the viewport has settled.
        scroll.addMouseWheelListener { e ->
            if (e.isControlDown) {
                // Wheel up gives a negative rotation, so it enlarges the font; setFontSize keeps
                // the size within 8 to 28.
                setFontSize(fontSize - e.wheelRotation)
                e.consume()
            } else {
                // Deferred so the scrollbar value is read after the wheel scroll has been applied.
                SwingUtilities.invokeLater { syncFollowWithScrollbar() }
            }
        }
        scroll.verticalScrollBar.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) = syncFollowWithScrollbar()
        })

        // Subscribe, then queue the lines the subscription hands back along
        // with the ones that arrive later.
        val initial = LogBus.subscribe { pending.add(it) }
        // Lines handed back at subscribe time are queued after the listener is active, so none are
        // lost between the snapshot and live delivery.
        initial.forEach { pending.add(it) }

        flushTimer.start()
    }

    private fun setFontSize(size: Int) {
        fontSize = size.coerceIn(8, 28)
        area.font = Font(Font.MONOSPACED, Font.PLAIN, fontSize)
        UiPreferences.put("logs.fontSize", fontSize)
    }

    private fun matches(line: LogBus.Line): Boolean {
        if (errorsOnly.isSelected && !looksLikeError(line)) return false
        val needle = filterField.text.trim()
        // A blank or whitespace-only filter matches every line; otherwise matching is a
        // case-insensitive substring test.
        return needle.isEmpty() || line.text.contains(needle, ignoreCase = true)
    }

    /**
     * Any line containing "Exception" or "Error", or a stack frame starting with a tab and "at ",
     * counts as an error even when the bus did not flag it.
     */
    private fun looksLikeError(line: LogBus.Line): Boolean =
        line.isError || line.text.contains("Exception") || line.text.startsWith("\tat ") || line.text.contains("Error")

    private fun looksLikeWarning(line: LogBus.Line): Boolean = line.text.contains("warn", ignoreCase = true)

    private fun append(line: LogBus.Line) {
        val start = doc.length
        doc.insertString(start, "${timeFormat.format(Date(line.timestamp))}  ${line.text}\n", null)
        val tag = when {
            // The highlight stops before the trailing newline, doc.length - 1, so it covers only
            // the timestamp and text of this line.
            looksLikeError(line) -> highlighter.addHighlight(start, doc.length - 1, errorPainter)
            looksLikeWarning(line) -> highlighter.addHighlight(start, doc.length - 1, warningPainter)
            else -> null
        }
        lineTags.addLast(tag)
    }

    /** Drops the oldest lines once the view has grown past the bus capacity. */
    private fun trimDocument() {
        // Lines past the bus capacity (excess) are the oldest; with capacity 1000 and 1003 tags,
        // the first 3 lines and their highlights go.
        val excess = lineTags.size - LogBus.capacity
        if (excess <= 0) return
        val root = doc.defaultRootElement
        // Tags are taken from the front in the same order the lines were appended, so each
        // highlight removed belongs to a line being cut.
        repeat(excess) { lineTags.removeFirst()?.let(highlighter::removeHighlight) }
        // The end offset of line excess-1 covers lines 0 through excess-1 with their newlines, so
        // one remove drops exactly the lines whose tags were just removed.
        doc.remove(0, root.getElement(excess - 1).endOffset)
    }

    private fun flushPending() {
        if (pending.isEmpty()) return
        var appended = false
        while (true) {
            val line = pending.poll() ?: break
            // Lines rejected by the current filter are discarded, not kept; a later filter change
            // recovers them only from the bus snapshot.
            if (!matches(line)) continue
            append(line)
            appended = true
        }
        // Nothing was appended, so trimming and auto-scroll are skipped and a hand-scrolled view
        // is not moved.
        if (!appended) return
        trimDocument()
        if (follow.isSelected) scrollToBottom()
    }

    private fun clearDocument() {
        highlighter.removeAllHighlights()
        lineTags.clear()
        doc.remove(0, doc.length)
    }

    /** Rebuilds the view from the bus snapshot under the current filter. */
    private fun rerender() {
        // Queued lines are dropped because the snapshot already holds them; keeping them would
        // append duplicates after the rebuild.
        pending.clear()
        clearDocument()
        LogBus.snapshot().filter { matches(it) }.forEach { append(it) }
        scrollToBottom()
    }

    private var suppressScrollTracking = false
    private fun scrollToBottom() {
        // Scrollbar changes caused by this programmatic scroll must not be read as the user
        // scrolling away, which would switch follow off.
        suppressScrollTracking = true
        // Deferred so the scrollbar maximum already reflects the text just inserted.
        SwingUtilities.invokeLater {
            val bar = scroll.verticalScrollBar
            bar.value = bar.maximum - bar.visibleAmount
            suppressScrollTracking = false
        }
    }

    /** Scrolled by hand: follow turns off when the user scrolls away from the
     * bottom and back on when they return there. */
    private fun syncFollowWithScrollbar() {
        if (suppressScrollTracking) return
        val bar = scroll.verticalScrollBar
        // A 4 pixel slack counts a scrollbar sitting almost at the end as the bottom.
        val atBottom = bar.value + bar.visibleAmount >= bar.maximum - 4
        if (follow.isSelected != atBottom) {
            follow.isSelected = atBottom
            UiPreferences.put("logs.follow", atBottom)
        }
    }

    private fun clearView() {
        // Clearing the bus too keeps a later filter re-render from bringing the cleared lines
        // back.
        LogBus.clear()
        pending.clear()
        clearDocument()
    }

    private fun copyVisible() {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(area.text), null)
    }

    private fun openLogFile() {
        val file = logFile() ?: return
        try {
            // Without Desktop support nothing happens; only an exception from opening prints the
            // path.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file)
        } catch (e: Exception) {
            // No handler available: at least surface the path.
            println("Log file: ${file.absolutePath}")
        }
    }
}
