package com.allabex.game.runetek5.client.input.mouse

import java.awt.Component
import java.awt.Cursor
import java.awt.Point
import java.awt.Toolkit
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.nio.ByteBuffer
import org.lwjgl.system.JNI
import org.lwjgl.system.Library
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.Pointer
import org.lwjgl.system.SharedLibrary
import org.lwjgl.system.linux.X11

/**
 * ARGB cursors on Linux, built by libXcursor from premultiplied ARGB pixels
 * on a display connection of their own.
 *
 * Anything that fails while setting up is reported once and leaves the caller
 * with `null`, so AWT's own cursors stay in use.
 */
public class X11ArgbCursors private constructor(
    private val xcursor: SharedLibrary,
    private val display: Long,
    private val setPData: Method,
    private val componentPeer: Field?,
    private val peerWindow: Method?,
) {
    private val imageCreate: Long = xcursor.getFunctionAddress("XcursorImageCreate")
    private val imageLoadCursor: Long = xcursor.getFunctionAddress("XcursorImageLoadCursor")
    private val imageDestroy: Long = xcursor.getFunctionAddress("XcursorImageDestroy")
    private val sync: Long = X11.getLibrary().getFunctionAddress("XSync")
    private val flush: Long = X11.getLibrary().getFunctionAddress("XFlush")
    private val defineCursor: Long = X11.getLibrary().getFunctionAddress("XDefineCursor")
    private val undefineCursor: Long = X11.getLibrary().getFunctionAddress("XUndefineCursor")

    /**
     * [argb] packed 0xAARRGGBB, straight alpha. `null` for an unusable size or hot spot,
     * or when Xcursor cannot build the image or cursor.
     */
    public fun create(argb: IntArray, width: Int, height: Int, hotspot: Point): Cursor? {
        // The hot spot has to fall inside the image, so a 32x32 cursor takes x and y from 0 to 31.
        if (width <= 0 || height <= 0 || hotspot.x !in 0 until width || hotspot.y !in 0 until height) {
            return null
        }
        val image = JNI.invokeP(width, height, imageCreate)
        if (image == 0L) return null
        val handle = try {
            MemoryUtil.memPutInt(image + XHOT_OFFSET, hotspot.x)
            MemoryUtil.memPutInt(image + YHOT_OFFSET, hotspot.y)
            val pixels = MemoryUtil.memIntBuffer(
                MemoryUtil.memGetAddress(image + PIXELS_OFFSET),
                width * height,
            )
            for (i in 0 until width * height) {
                pixels.put(i, premultiply(argb[i]))
            }
            // The image is destroyed in the finally block whether or not loading throws, and the
            // loaded cursor does not depend on it afterwards.
            JNI.invokePPN(display, image, imageLoadCursor)
        } finally {
            JNI.invokePV(image, imageDestroy)
        }
        if (handle == 0L) return null
        // Syncing makes the server create the cursor before AWT or define can refer to the handle.
        JNI.invokePI(display, 0, sync)
        // setPData stores the X cursor handle in the AWT Cursor, so AWT can set it through its own
        // path as well.
        return ArgbCursor(handle).also { setPData.invoke(it, handle) }
    }

    /**
     * Points the X window under [component] straight at the X cursor. A `null` cursor
     * undefines it again; cursors not made by [create] are ignored.
     */
    public fun define(component: Component, cursor: Cursor?) {
        val window = windowOf(component)
        if (window == 0L) return
        when (cursor) {
            is ArgbCursor -> JNI.invokePNNI(display, window, cursor.handle, defineCursor)
            null -> JNI.invokePJI(display, window, undefineCursor)
            else -> return
        }
        // Without a flush the define or undefine can sit in the client buffer and the pointer does
        // not change.
        JNI.invokePI(display, flush)
    }

    private fun windowOf(component: Component): Long {
        // A component with no peer yet, or no reachable peer field, gives 0 and define does
        // nothing.
        val peer = componentPeer?.get(component) ?: return 0L
        return try {
            (peerWindow?.invoke(peer) as? Long) ?: 0L
        } catch (_: ReflectiveOperationException) {
            0L
        }
    }

    private class ArgbCursor(val handle: Long) : Cursor("client-argb")

    public companion object {
        // Byte offsets of xhot, yhot and pixels in Xcursor's XcursorImage struct.
        private const val XHOT_OFFSET = 16L
        private const val YHOT_OFFSET = 20L
        private const val PIXELS_OFFSET = 32L

        /** `null` on anything that is not a 64bit X session, or when libXcursor will not cooperate. */
        public fun createOrNull(): X11ArgbCursors? {
            // The struct offsets below assume 64bit pointers, and window lookup goes through
            // XToolkit classes.
            if (!Pointer.BITS64 || Toolkit.getDefaultToolkit().javaClass.name != "sun.awt.X11.XToolkit") return null

            return try {
                val setPData = Cursor::class.java.getDeclaredMethod("setPData", java.lang.Long.TYPE)
                    .apply { isAccessible = true }
                val xcursor = Library.loadNative(
                    X11ArgbCursors::class.java,
                    "org.lwjgl",
                    "libXcursor.so.1",
                )
                val display = X11.XOpenDisplay(null as ByteBuffer?)
                // The library is freed here because no instance will own it.
                if (display == 0L) {
                    xcursor.free()
                    return null
                }
                X11ArgbCursors(xcursor, display, setPData, peerField(), peerWindowMethod())
            } catch (t: Throwable) {
                System.err.println("ARGB cursors unavailable, using AWT's two-colour cursors: $t")
                null
            }
        }

        private fun peerField(): Field? = try {
            Component::class.java.getDeclaredField("peer").apply { isAccessible = true }
        } catch (_: RuntimeException) {
            null
        }

        private fun peerWindowMethod(): Method? = try {
            Class.forName("sun.awt.X11.XBaseWindow").getMethod("getWindow")
                .apply { isAccessible = true }
        } catch (t: Exception) {
            System.err.println("Cursor updates follow AWT only, the canvas window is not reachable: $t")
            null
        }

        /** Xcursor takes premultiplied alpha. */
        private fun premultiply(argb: Int): Int {
            val a = argb ushr 24
            // Opaque and fully transparent pixels skip the multiply; every transparent pixel
            // becomes 0.
            if (a == 255) return argb
            if (a == 0) return 0
            // Each channel is scaled by a/255 and rounded down, so 0xFF at alpha 0x80 becomes
            // 0x80.
            val r = ((argb shr 16) and 0xFF) * a / 255
            val g = ((argb shr 8) and 0xFF) * a / 255
            val b = (argb and 0xFF) * a / 255
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}
