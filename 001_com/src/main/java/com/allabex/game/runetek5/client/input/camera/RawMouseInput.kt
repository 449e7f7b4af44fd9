/*
 * Captures relative mouse motion through the Windows raw input API on a daemon thread and feeds it
 * into two accumulators. startAsync or start launches the thread. The thread creates a
 * message-only window, registers the mouse as a raw input device aimed at it, then pumps messages.
 * Each WM_INPUT report is copied into a native buffer, decoded by parse and routed by handle. The
 * input thread writes state, failure, hwnd and ignoredReports while other threads read them, hence
 * the volatile fields. stop posts a private message that ends the loop, after which the thread
 * unregisters the mouse and frees its native memory.
 */
package com.allabex.game.runetek5.client.input.camera

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.lwjgl.system.JNI
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.MemoryUtil.memAddress
import org.lwjgl.system.MemoryUtil.memAlloc
import org.lwjgl.system.MemoryUtil.memAllocInt
import org.lwjgl.system.MemoryUtil.memFree
import org.lwjgl.system.MemoryUtil.memUTF16
import org.lwjgl.system.Pointer
import org.lwjgl.system.windows.MSG
import org.lwjgl.system.windows.User32
import org.lwjgl.system.windows.WNDCLASSEX
import org.lwjgl.system.windows.WinBase

object RawMouseInput {
    /**
     * Moves from OFF to STARTING in startAsync, to RUNNING once the device is registered, back to
     * OFF when a running loop ends, and to FAILED on any setup error or exception; startAsync acts
     * only from OFF, so FAILED is never left.
     */
    enum class State { OFF, STARTING, RUNNING, FAILED }

    /**
     * Receives motion only while accepting is true.
     */
    @JvmField
    val look = LookAccumulator()

    /**
     * Receives every decoded relative move whatever accepting says.
     */
    @JvmField
    val free = LookAccumulator()

    /**
     * Read by the input thread for each report; motion that arrives while this is false is dropped
     * from look, not deferred.
     */
    @JvmField
    @Volatile
    var accepting = false

    @Volatile var state = RawMouseInput.State.OFF
        private set

    @Volatile var failure = ""
        private set

    /**
     * Counts absolute-position reports and reports with no source device; only the input thread
     * increments it, so the non-atomic ++ has a single writer.
     */
    @Volatile var ignoredReports = 0L
        private set

    /**
     * Nonzero only while the message-only window exists; stop reads it from other threads to know
     * where to post.
     */
    @Volatile
    private var hwnd = 0L

    /**
     * Counted down by the input thread once registration succeeds or setup ends, so start never
     * waits longer than needed.
     */
    private var ready: CountDownLatch? = null

    @JvmStatic
    @Synchronized
    fun startAsync() {
        // Calls while STARTING, RUNNING or FAILED return at once, so repeated starts never spawn a
        // second thread.
        if (this.state != RawMouseInput.State.OFF) {
            return
        }
        if (!LookSource.isWindows) {
            fail(reason = "not Windows")
            return
        }
        this.state = RawMouseInput.State.STARTING
        val latch = CountDownLatch(1)
        this.ready = latch
        // A daemon thread, so a GetMessage call blocked on this thread never keeps the JVM alive.
        val thread = Thread(Runnable { run(latch) }, "obnoria-rawinput")
        thread.setDaemon(true)
        thread.setPriority(10)
        thread.start()
    }

    @JvmStatic
    fun start(): Boolean {
        startAsync()
        // Read under the lock because startAsync assigns ready while synchronized.
        val latch = synchronized(this) {
            this.ready
        }
        // Waits only when a thread was launched; after a one-second timeout the state is set to
        // FAILED.
        if (this.state == RawMouseInput.State.STARTING && latch != null && !latch.await(1L, TimeUnit.SECONDS)) {
            fail(reason = "no answer from the input thread")
        }
        return this.state == RawMouseInput.State.RUNNING
    }

    @JvmStatic
    fun stop() {
        val window = this.hwnd
        if (window != 0L) {
            // The message is picked up by the loop in run, not by a window procedure; while hwnd
            // is zero, as during STARTING, stop does nothing.
            User32.PostMessage(null, window, WM_APP_STOP, 0L, 0L)
        }
    }

    private fun fail(
        reason: String,
    ) {
        this.failure = reason
        this.state = RawMouseInput.State.FAILED
        println("[LookInput] raw input unavailable: $reason")
    }

    private fun run(
        ready: CountDownLatch,
    ) {
        var classAtom: Short = 0
        var className: ByteBuffer? = null
        var wndClass: WNDCLASSEX? = null
        // Holds the single 16-byte RAWINPUTDEVICE record filled in below.
        val device = memAlloc(16)
        val data = memAlloc(RAW_BUFFER_BYTES).order(ByteOrder.nativeOrder())
        val sizeBuffer = memAllocInt(1)
        val message = MSG.calloc()
        try {
            try {
                // These functions are called by raw address through JNI, so a missing export shows
                // up here as a zero address.
                val library = User32.getLibrary()
                val registerFn = library.getFunctionAddress("RegisterRawInputDevices")
                val readFn = library.getFunctionAddress("GetRawInputData")
                val defProc = library.getFunctionAddress("DefWindowProcW")
                if (registerFn == 0L || readFn == 0L || defProc == 0L) {
                    fail(
                        reason = "user32 has no raw input functions",
                    )
                    return@run
                }
                val instance = WinBase.GetModuleHandle(null, null as CharSequence?)
                val name = memUTF16("ObnoriaRawInput")
                className = name
                val wClass = WNDCLASSEX.calloc().cbSize(WNDCLASSEX.SIZEOF).hInstance(instance).lpszClassName(name)
                wndClass = wClass
                // The window procedure is DefWindowProcW itself; messages are read by the loop below.
                MemoryUtil.memPutAddress(wClass.address() + WNDCLASSEX.LPFNWNDPROC, defProc)
                classAtom = User32.RegisterClassEx(null, wClass)
                if (classAtom == 0.toShort()) {
                    fail(reason = "RegisterClassEx failed (" + WinBase.GetLastError() + ")")
                    return@run
                }
                val title = memUTF16("")
                // HWND_MESSAGE makes this a message-only window that is never shown and exists
                // only to receive WM_INPUT and the stop message.
                this.hwnd = User32.CreateWindowEx(null, 0, name, title, 0, 0, 0, 0, 0, HWND_MESSAGE, 0L, instance, 0L)
                memFree(title)
                if (this.hwnd == 0L) {
                    fail(reason = "CreateWindowEx failed (" + WinBase.GetLastError() + ")")
                    return@run
                }
                // RAWINPUTDEVICE: generic desktop usage page, mouse usage, flags, target window
                val base = memAddress(device)
                MemoryUtil.memPutShort(base, 1.toShort())
                MemoryUtil.memPutShort(base + 2, 2.toShort())
                MemoryUtil.memPutInt(base + 4, RIDEV_INPUTSINK)
                MemoryUtil.memPutAddress(base + 8, this.hwnd)
                // Arguments are the record pointer, a device count of one and the record size; a
                // zero result means registration failed.
                if (JNI.callPI(base, 1, 16, registerFn) == 0) {
                    fail(
                        reason = "RegisterRawInputDevices failed (" + WinBase.GetLastError() + ")",
                    )
                    return@run
                }
                this.state = RawMouseInput.State.RUNNING
                println(
                    message = "[LookInput] raw mouse input registered",
                )
                // Lets start return true at once instead of waiting out its timeout.
                ready.countDown()
                val pointerSize = Pointer.POINTER_SIZE
                // RAWINPUTHEADER: dwType, dwSize, hDevice, wParam
                val headerSize = 8 + 2 * pointerSize
                val ptr = memAddress(data)
                val ptrSize = memAddress(sizeBuffer)
                while (true) {
                    // The result is above zero for a message, zero on WM_QUIT and -1 on error; the
                    // last two end the loop just as WM_APP_STOP does.
                    val next = User32.nGetMessage(0L, message.address(), 0L, 0, 0)
                    if (next > 0 && message.message() != WM_APP_STOP) {
                        if (message.message() == WM_INPUT) {
                            // The size argument is in/out, so it is reset to the full buffer
                            // length before every read.
                            sizeBuffer.put(0, RAW_BUFFER_BYTES)
                            // The result is the number of bytes copied; an error or an oversized
                            // report is skipped rather than parsed from a partial buffer.
                            val done = JNI.callPPPI(message.lParam(), RID_INPUT, ptr, ptrSize, headerSize, readFn)
                            if (done > 0 && done <= RAW_BUFFER_BYTES) {
                                handle(data = data, headerSize = headerSize)
                            }
                        }
                        if (message.hwnd() != 0L) {
                            // WM_INPUT is passed on here as well, which lets the system release
                            // the report after it has been read.
                            User32.DefWindowProc(message.hwnd(), message.message(), message.wParam(), message.lParam())
                        }
                        continue
                    }
                    break
                }
                // Unregister the mouse: RIDEV_REMOVE requires a null target window.
                MemoryUtil.memPutInt(base + 4, RIDEV_REMOVE)
                MemoryUtil.memPutAddress(base + 8, 0L)
                // The result is ignored because the thread is exiting either way.
                JNI.callPI(base, 1, 16, registerFn)
            } catch (failed: Throwable) {
                fail(reason = "input thread failed: $failed")
            }
        } finally {
            // A second countDown has no effect after success, and it unblocks start after an early
            // failure or exception.
            ready.countDown()
            if (this.hwnd != 0L) {
                User32.DestroyWindow(null, this.hwnd)
                this.hwnd = 0L
            }
            // FAILED is kept so callers can still read why the thread ended.
            if (this.state == RawMouseInput.State.RUNNING) {
                this.state = RawMouseInput.State.OFF
            }
            message.free()
            memFree(sizeBuffer)
            memFree(data)
            memFree(device)
            if (classAtom != 0.toShort() && wndClass != null && className != null &&
                User32.UnregisterClass(null, className, wndClass.hInstance())
            ) {
                classAtom = 0
            }
            // A registered class keeps pointing at the WNDCLASSEX and its name, so both are freed
            // only when the class was never registered or has been unregistered.
            if (classAtom == 0.toShort()) {
                if (wndClass != null) {
                    wndClass.free()
                }
                if (className != null) {
                    memFree(className)
                }
            }
        }
    }

    /**
     * Scratch output for parse, reused across reports and shared without locking because handle
     * runs only on the input thread.
     */
    private val parsed = IntArray(2)

    const val PARSED_NONE = 0
    const val PARSED_MOVE = 1
    const val PARSED_IGNORED = 2

    private fun handle(data: ByteBuffer, headerSize: Int) {
        val pointerSize = Pointer.POINTER_SIZE
        // PARSED_NONE covers non-mouse reports and zero-motion reports, neither of which is
        // counted.
        when (parse(data = data, header = headerSize, pointerSize = pointerSize, out = parsed)) {
            PARSED_MOVE -> {
                this.free.add(parsed[0], parsed[1])
                if (this.accepting) {
                    this.look.add(parsed[0], parsed[1])
                }
            }
            PARSED_IGNORED -> {
                this.ignoredReports++
            }
            PARSED_NONE -> {}
        }
    }

    @JvmStatic
    fun parse(
        data: ByteBuffer,
        header: Int,
        pointerSize: Int,
        out: IntArray,
    ): Int {
        // data must begin at the RAWINPUTHEADER, whose dwType field sits at offset 0.
        if (data.getInt(0) != RIM_TYPEMOUSE) {
            return PARSED_NONE
        }
        // hDevice follows dwType and dwSize at offset 8 and is pointer-sized.
        val device = if (pointerSize == 8) data.getLong(8) else data.getInt(8).toLong()
        // usFlags is an unsigned 16-bit field, so it is masked to drop sign extension.
        val flags = data.getShort(header).toInt() and 65535
        // Absolute moves and reports without a source device are not relative mouse motion.
        if (flags and MOUSE_MOVE_ABSOLUTE != 0 || device == 0L) {
            return PARSED_IGNORED
        }
        // lLastX and lLastY sit 12 and 16 bytes into RAWMOUSE; with 8-byte pointers headerSize is
        // 24, giving offsets 36 and 40, and with 4-byte pointers 16, giving 28 and 32.
        val dx = data.getInt(header + 12)
        val dy = data.getInt(header + 16)
        if (dx == 0 && dy == 0) {
            return PARSED_NONE
        }
        // out is written only for a move, so after NONE or IGNORED it still holds the previous
        // values.
        out[0] = dx
        out[1] = dy
        return PARSED_MOVE
    }

    private const val RIM_TYPEMOUSE = 0

    private const val MOUSE_MOVE_ABSOLUTE = 1

    private const val RID_INPUT = 268435459

    private const val RIDEV_REMOVE = 1

    private const val RIDEV_INPUTSINK = 256

    private const val HWND_MESSAGE = -3L

    private const val WM_INPUT = 255

    private const val WM_APP_STOP = 32801

    /**
     * Upper bound on one report; larger reports fail the size check in run and are dropped.
     */
    private const val RAW_BUFFER_BYTES = 128
}
