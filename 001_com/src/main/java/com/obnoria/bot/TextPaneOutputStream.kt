/*
 * Tees a PrintStream: bytes are buffered until a newline, then the pending text gets one timestamp
 * and goes to the wrapped stream, the shared log file and LogBus. The file stream lives in the
 * package-level fileOutputStream, so only the first instance built with a non-null file opens it.
 * Later instances write to that same stream, whatever logFile they were given.
 */
package com.obnoria.bot

import com.obnoria.bot.ui.LogBus
import com.obnoria.crash.ConsoleRecorder
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class TextPaneOutputStream(
    private val standardStream: PrintStream,
    logFile: File?,
    private val isError: Boolean = false,
) : OutputStream() {
    private val buffer = StringBuilder()
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    init {
        if (fileOutputStream == null) {
            // Shared log file, opened once and written through ConsoleRecorder.async.
            fileOutputStream = logFile?.let {
                ConsoleRecorder.async(FileOutputStream(it, false))
            }
        }
    }

    override fun write(b: Int) {
        val char = b.toChar()
        buffer.append(char)

        // Flush when we hit a newline
        if (char == '\n') {
            flushBuffer()
        }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Accumulate partial lines, flush on newline
        val text = String(b, off, len)
        buffer.append(text)
        // A chunk that holds several lines or ends mid-line is flushed whole, so one timestamp can
        // cover several lines and a trailing partial line.
        if (buffer.contains("\n")) {
            flushBuffer()
        }
    }

    private fun flushBuffer() {
        if (buffer.isEmpty()) {
            return
        }

        val text = buffer.toString()
        buffer.clear()

        val timestamp = LocalDateTime.now().format(formatter)
        val timestampedText = "[$timestamp] $text"

        standardStream.print(timestampedText)

        try {
            // Log file write errors are swallowed so console output and LogBus still get the text.
            fileOutputStream?.write(timestampedText.toByteArray())
        } catch (e: Exception) {}

        // LogBus receives each non-empty line on its own, without the timestamp.
        text.split('\n').filter { it.isNotEmpty() }.forEach {
            LogBus.publish(it, isError)
        }
    }

    override fun flush() {
        flushBuffer()

        standardStream.flush()
        fileOutputStream?.flush()
    }

    override fun close() {
        flush()

        standardStream.close()
        // The log stream is shared, so closing one instance closes it for every other instance
        // too.
        fileOutputStream?.close()
    }
}
