/*
 * Creates and drives WGL OpenGL contexts on a Windows AWT Canvas. `create` gets the window handle
 * through `windowOf`, takes a device context with `GetDC`, and sets a pixel format if the window
 * has none yet. For that format, `choosePixelFormat` tries the ARB path when multisampling is
 * asked for and otherwise builds a GDI descriptor. It then creates a plain context, or a versioned
 * one through `createVersioned` when the major version is 3 or higher. `hdc` and `hwnd` are shared
 * by every method: `create` must come before `makeCurrent` and `swapBuffers`, and `dispose` resets
 * both to zero so `create` can run again.
 */
package prinevio

import java.awt.AWTException
import java.awt.Canvas
import org.lwjgl.opengl.WGL
import org.lwjgl.opengl.WGLARBCreateContext
import org.lwjgl.opengl.WGLARBCreateContextProfile
import org.lwjgl.opengl.WGLARBMultisample
import org.lwjgl.opengl.WGLARBPixelFormat
import org.lwjgl.opengl.awt.GLData
import org.lwjgl.opengl.awt.PlatformGLCanvas
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.jawt.JAWT
import org.lwjgl.system.jawt.JAWTFunctions
import org.lwjgl.system.jawt.JAWTWin32DrawingSurfaceInfo
import org.lwjgl.system.windows.GDI32
import org.lwjgl.system.windows.PIXELFORMATDESCRIPTOR
import org.lwjgl.system.windows.User32

/**
 * WGL implementation of [PlatformGLCanvas] for a Windows AWT canvas.
 * The canvas's window handle is resolved through JAWT, and this class
 * obtains its own device context for it with `GetDC`, released again
 * in [dispose]. `lock()`/`unlock()` do nothing.
 */
class WglCanvas : PlatformGLCanvas {

    /** Obtained via `GetDC(hwnd)`; non-zero while this canvas is created. */
    private var hdc: Long = 0

    /** The window [hdc] was obtained from — `dispose()` needs it for
     *  `ReleaseDC`. */
    private var hwnd: Long = 0

    override fun create(canvas: Canvas, data: GLData, effective: GLData): Long {
        if (hdc != 0L) {
            // This check sits outside the try below, so a repeated create throws without releasing
            // the DC the first create obtained.
            throw AWTException("already created")
        }
        // If windowOf throws, GetDC never runs and hdc stays 0, so nothing needs releasing.
        hwnd = windowOf(canvas)
        hdc = User32.GetDC(hwnd)
        if (hdc == 0L) {
            throw AWTException("GetDC failed")
        }
        // An AWTException from pixel-format or context setup releases the DC through dispose
        // before it is rethrown.
        try {
            MemoryStack.stackPush().use { stack ->
                val err = stack.mallocInt(1)
                // Set the window's pixel format only if it has none yet;
                // a context can't be created on the DC before that.
                var pf = GDI32.GetPixelFormat(err, hdc)
                // An existing format is kept as it is, even if it doesn't match data.
                if (pf == 0) {
                    pf = choosePixelFormat(data)
                    val desc = PIXELFORMATDESCRIPTOR.calloc(stack)
                    // If DescribePixelFormat returns 0, SetPixelFormat is skipped and err holds
                    // DescribePixelFormat's error code.
                    if (GDI32.DescribePixelFormat(err, hdc, pf, desc) == 0
                        || !GDI32.SetPixelFormat(err, hdc, pf, desc)) {
                        throw AWTException("SetPixelFormat failed (error ${err.get(0)})")
                    }
                }
                // For example, 3.3 goes through createVersioned, while 2.1 uses wglCreateContext,
                // which takes no version or profile.
                if (data.majorVersion >= 3) {
                    return createVersioned(data)
                }
                val context = WGL.wglCreateContext(err, hdc)
                if (context == 0L) {
                    throw AWTException("wglCreateContext failed (error ${err.get(0)})")
                }
                return context
            }
        } catch (ex: AWTException) {
            dispose()
            throw ex
        }
    }

    /**
     * Creates a context of the requested version and profile with
     * wglCreateContextAttribsARB, sharing with no other context.
     */
    private fun createVersioned(data: GLData): Long {
        var flags = 0
        if (data.forwardCompatible) {
            // The forward-compatible bit is the only flag this method sets.
            flags = flags or WGLARBCreateContext.WGL_CONTEXT_FORWARD_COMPATIBLE_BIT_ARB
        }
        // Any profile other than CORE asks for a compatibility profile.
        val profile = if (data.profile == GLData.Profile.CORE)
            WGLARBCreateContextProfile.WGL_CONTEXT_CORE_PROFILE_BIT_ARB
        else
            WGLARBCreateContextProfile.WGL_CONTEXT_COMPATIBILITY_PROFILE_BIT_ARB

        // Key/value pairs. For a forward-compatible 3.3 core request this is MAJOR 3, MINOR 3,
        // FLAGS forward-compatible bit, PROFILE_MASK core bit, then 0.
        val attribs = intArrayOf(
            WGLARBCreateContext.WGL_CONTEXT_MAJOR_VERSION_ARB, data.majorVersion,
            WGLARBCreateContext.WGL_CONTEXT_MINOR_VERSION_ARB, data.minorVersion,
            WGLARBCreateContext.WGL_CONTEXT_FLAGS_ARB, flags,
            WGLARBCreateContextProfile.WGL_CONTEXT_PROFILE_MASK_ARB, profile,
            0 // terminator
        )
        val versioned = try {
            // A share context of 0L means no object sharing.
            WGLARBCreateContext.wglCreateContextAttribsARB(hdc, 0L, attribs)
        } catch (e: Exception) {
            // The exception is rewrapped as an AWTException so that create's catch releases the
            // DC.
            throw AWTException("wglCreateContextAttribsARB is unavailable: $e")
        }
        if (versioned == 0L) {
            throw AWTException("no OpenGL ${data.majorVersion}.${data.minorVersion} context (wglCreateContextAttribsARB)")
        }
        return versioned
    }

    /**
     * With samples 0 the ARB query is skipped. With samples 4 it runs first, and the GDI
     * descriptor is used only if it returns 0.
     */
    private fun choosePixelFormat(data: GLData): Int {
        // Multisampling needs the ARB path; fall back to GDI if it finds nothing.
        if (data.samples > 0) {
            val arbFormat = choosePixelFormatARB(data)
            if (arbFormat != 0) {
                return arbFormat
            }
        }
        // The GDI path has no multisample field, so data.samples is ignored from here on.
        MemoryStack.stackPush().use { stack ->
            var flags = GDI32.PFD_SUPPORT_OPENGL or GDI32.PFD_DRAW_TO_WINDOW
            if (data.doubleBuffer) {
                flags = flags or GDI32.PFD_DOUBLEBUFFER
            }
            // cColorBits is the sum of red, green and blue, not counting alpha; for example 8+8+8
            // gives 24. Each size is narrowed to a byte.
            val desc = PIXELFORMATDESCRIPTOR.calloc(stack)
                .nSize(PIXELFORMATDESCRIPTOR.SIZEOF.toShort())
                .nVersion(1)
                .dwFlags(flags)
                .iPixelType(GDI32.PFD_TYPE_RGBA.toByte())
                .cColorBits((data.redSize + data.greenSize + data.blueSize).toByte())
                .cRedBits(data.redSize.toByte())
                .cGreenBits(data.greenSize.toByte())
                .cBlueBits(data.blueSize.toByte())
                .cAlphaBits(data.alphaSize.toByte())
                .cDepthBits(data.depthSize.toByte())
                .cStencilBits(data.stencilSize.toByte())
                .dwLayerMask(0)
            val err = stack.mallocInt(1)
            // ChoosePixelFormat returns the closest format it supports, which need not match every
            // requested size; 0 means failure.
            val pf = GDI32.ChoosePixelFormat(err, hdc, desc)
            if (pf == 0) {
                throw AWTException("ChoosePixelFormat failed (error ${err.get(0)})")
            }
            return pf
        }
    }

    /** Returns a matching multisampled pixel format, or 0 if none is found
     *  or `wglChoosePixelFormatARB` can't be called. */
    private fun choosePixelFormatARB(data: GLData): Int {
        // Key/value pairs ending in 0. A fully accelerated format is required, and unlike the GDI
        // path no alpha size is requested.
        val attribs = intArrayOf(
            WGLARBPixelFormat.WGL_DRAW_TO_WINDOW_ARB, 1,
            WGLARBPixelFormat.WGL_SUPPORT_OPENGL_ARB, 1,
            WGLARBPixelFormat.WGL_DOUBLE_BUFFER_ARB, if (data.doubleBuffer) 1 else 0,
            WGLARBPixelFormat.WGL_PIXEL_TYPE_ARB, WGLARBPixelFormat.WGL_TYPE_RGBA_ARB,
            WGLARBPixelFormat.WGL_ACCELERATION_ARB, WGLARBPixelFormat.WGL_FULL_ACCELERATION_ARB,
            WGLARBPixelFormat.WGL_RED_BITS_ARB, data.redSize,
            WGLARBPixelFormat.WGL_GREEN_BITS_ARB, data.greenSize,
            WGLARBPixelFormat.WGL_BLUE_BITS_ARB, data.blueSize,
            WGLARBPixelFormat.WGL_DEPTH_BITS_ARB, data.depthSize,
            WGLARBPixelFormat.WGL_STENCIL_BITS_ARB, data.stencilSize,
            WGLARBMultisample.WGL_SAMPLE_BUFFERS_ARB, 1,
            WGLARBMultisample.WGL_SAMPLES_ARB, data.samples,
            0 // terminator
        )
        val format = IntArray(1)
        val count = IntArray(1)
        return try {
            // Only the first format written is used, and only when the reported count is positive.
            if (WGLARBPixelFormat.wglChoosePixelFormatARB(hdc, attribs, null, format, count) && count[0] > 0)
                format[0]
            else
                0
        } catch (e: Exception) {
            // An exception, such as the function not being callable, also yields 0, so
            // choosePixelFormat falls back to GDI.
            0
        }
    }

    override fun deleteContext(context: Long): Boolean {
        // No error buffer is passed, so no error code is recorded for this call.
        return WGL.wglDeleteContext(null, context)
    }

    override fun makeCurrent(context: Long): Boolean {
        MemoryStack.stackPush().use { stack ->
            val err = stack.mallocInt(1)
            if (context == 0L) {
                // Passing 0 detaches whatever context is current on the calling thread.
                return WGL.wglMakeCurrent(err, 0L, 0L)
            }
            // A failed attempt is retried once before giving up.
            if (WGL.wglMakeCurrent(err, hdc, context)
                || WGL.wglMakeCurrent(err, hdc, context)) {
                return true
            }
            // Only the second attempt's error is stored. A later successful call doesn't clear it.
            lastError = err.get(0)
            return false
        }
    }

    /** Last wglMakeCurrent error code seen by [makeCurrent] when it
     *  failed. */
    var lastError: Int = 0
        private set

    override fun isCurrent(context: Long): Boolean {
        // Compares against the calling thread's current context, so isCurrent(0) is true when none
        // is current.
        return WGL.wglGetCurrentContext(null) == context
    }

    override fun swapBuffers(): Boolean {
        // Presents the back buffer of the DC taken in create; after dispose hdc is 0.
        return GDI32.SwapBuffers(null, hdc)
    }

    // Not supported on this path.
    override fun delayBeforeSwapNV(seconds: Float): Boolean = false

    // No lock/unlock bracket is needed: the DC is owned via GetDC.
    override fun lock() { }

    override fun unlock() { }

    /**
     * Releases only the DC; contexts made on it must be deleted through deleteContext. Calling it
     * again does nothing, and afterwards create can be called again.
     */
    override fun dispose() {
        if (hdc != 0L) {
            User32.ReleaseDC(hwnd, hdc)
        }
        hdc = 0
        hwnd = 0
    }

    companion object {
        /** The JAWT handle, acquired once.
         *  @throws IllegalStateException if JAWT is unavailable. */
        private val awt: JAWT by lazy {
            // Shared by every canvas instance.
            val j = JAWT.calloc()
            j.version(JAWTFunctions.JAWT_VERSION_1_4)
            // A throwing lazy initializer is retried on the next access. This happens before GetDC
            // in create, so no DC is left held.
            if (!JAWTFunctions.JAWT_GetAWT(j)) {
                throw IllegalStateException("JAWT_GetAWT failed")
            }
            j
        }

        /** Resolves [canvas]'s Win32 window handle (the HWND) inside a
         *  balanced Lock/GetDrawingSurfaceInfo/FreeDrawingSurfaceInfo/Unlock
         *  bracket. */
        private fun windowOf(canvas: Canvas): Long {
            // Each JAWT resource taken below is freed in reverse order by the nested finally
            // blocks, even when a later step throws.
            val ds = JAWTFunctions.JAWT_GetDrawingSurface(canvas, awt.GetDrawingSurface())
                ?: throw AWTException("no JAWT drawing surface (is the canvas displayable?)")
            try {
                val lock = JAWTFunctions.JAWT_DrawingSurface_Lock(ds, ds.Lock())
                // The lock result is a bitmask; only the error bit is checked here.
                if ((lock and JAWTFunctions.JAWT_LOCK_ERROR) != 0)
                    throw AWTException("JAWT lock failed")
                try {
                    val dsi = JAWTFunctions.JAWT_DrawingSurface_GetDrawingSurfaceInfo(ds, ds.GetDrawingSurfaceInfo())
                        ?: throw AWTException("no JAWT drawing surface info")
                    try {
                        val w = JAWTWin32DrawingSurfaceInfo.create(dsi.platformInfo())
                        // The handle is read inside the bracket but used by create after every
                        // lock and info struct has been freed.
                        return w.hwnd().takeIf { it != 0L }
                            ?: throw AWTException("JAWT gave no window")
                    } finally {
                        JAWTFunctions.JAWT_DrawingSurface_FreeDrawingSurfaceInfo(dsi, ds.FreeDrawingSurfaceInfo())
                    }
                } finally {
                    JAWTFunctions.JAWT_DrawingSurface_Unlock(ds, ds.Unlock())
                }
            } finally {
                JAWTFunctions.JAWT_FreeDrawingSurface(ds, awt.FreeDrawingSurface())
            }
        }
    }
}
