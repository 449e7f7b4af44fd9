package prinevio

import java.awt.AWTException
import java.awt.Canvas
import java.io.File

import org.lwjgl.opengl.CGL
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GLCapabilities
import org.lwjgl.opengl.GLXEXTSwapControl
import org.lwjgl.opengl.WGLEXTSwapControl
import org.lwjgl.opengl.awt.AWTGLCanvas
import org.lwjgl.opengl.awt.GLData
import org.lwjgl.opengl.awt.PlatformGLCanvas
import org.lwjgl.opengl.awt.PlatformLinuxGLCanvas
import org.lwjgl.opengl.awt.PlatformMacOSXGLCanvas
import org.lwjgl.system.Configuration
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.Platform

/**
 * Owns an OpenGL context and the canvas surfaces it can render to, each known by a handle.
 */
class GlContext private constructor(private val data: GLData, main: Surface) {

    /**
     * One platform canvas and the context used to draw into it.
     */
    class Surface(
        val canvas: Canvas,
        val platform: PlatformGLCanvas,
        /** Platform-specific context handle. */
        val context: Long,
        /** Whether the context is deleted together with this surface. */
        val ownsContext: Boolean,
    )

    /** Platform-specific shared context handle. **/
    val context: Long = main.context

    /** The thread the context is current on, if any. */
    private var owner: Thread? = null

    /** Every live surface by a client-facing handle, with [mainHandle] the surface the context was created on. */
    private val surfaces: HashMap<Long, Surface> = hashMapOf()
    val mainHandle: Long
    private var nextHandle: Long = 1
    private fun add(surface: Surface): Long {
        val handle = nextHandle++
        surfaces[handle] = surface
        return handle
    }

    lateinit var capabilities: GLCapabilities
        private set

    private var current: Surface = main

    init { mainHandle = add(main) }

    /** Make [surface] current (locking its canvas) and bind GL to it. */
    private fun bind(surface: Surface): Boolean {
        // The canvas lock must be held while making the context current, and it is released even
        // when makeCurrent throws.
        surface.platform.lock()
        try {
            if (!surface.platform.makeCurrent(surface.context)) return false
        } finally {
            surface.platform.unlock()
        }
        // Capabilities are thread-local in LWJGL, so each bind installs them on the calling
        // thread.
        GL.setCapabilities(capabilities)
        current = surface
        return true
    }

    /** Bind the context, and remember that this thread owns it. */
    @Synchronized
    fun attach(): Boolean {
        val thread = Thread.currentThread()
        // Another thread owning the context makes this fail rather than take it over; the owner
        // may attach again.
        if (owner != null && owner !== thread) return false
        val ok = try {
            bind(current)
        } catch (e: AWTException) {
            return false
        }
        if (!ok) return false
        owner = thread
        return true
    }

    /** Release the context from the calling thread. */
    @Synchronized
    fun detach() {
        // Only the owning thread may release the context; calls from other threads do nothing.
        if (owner !== Thread.currentThread()) return
        try {
            current.platform.lock()
            try {
                current.platform.makeCurrent(0L)
            } finally {
                current.platform.unlock()
            }
        } catch (e: AWTException) {
        }
        // Clearing the thread's capabilities keeps later GL calls on this thread from using a
        // context that is no longer current.
        GL.setCapabilities(null)
        owner = null
    }

    /**
     * Bind the surface with [handle] (from [prepareSurface]) as the render target. Only the
     * attached thread may do so.
     *
     * @return whether the surface was bound; false for unknown handles or other threads.
     */
    @Synchronized
    fun setSurface(handle: Long): Boolean {
        val surface = surfaces[handle] ?: return false
        // The handle is checked before the thread, so an unknown handle fails the same way on
        // every thread.
        if (owner !== Thread.currentThread()) return false
        return try {
            bind(surface)
        } catch (e: AWTException) {
            return false
        }
    }

    /**
     * Prepare an AWT canvas as a surface and return its handle, or -1 on failure.
     *
     * - On macOS the surface gets a context of its own, sharing objects with the main one.
     * - Elsewhere it draws with the main context, after a throwaway context has set the canvas up.
     */
    @Synchronized
    fun prepareSurface(canvas: Canvas): Long {
        val platform = newPlatformCanvas()
        return if (Platform.get() == Platform.MACOSX) {
            try {
                // The share handle is set on a copy, so the stored settings never carry a share
                // context into later surfaces.
                val lendShares = copy(data)
                lendShares.shareContext = ShareHandle(context)
                add(Surface(canvas, platform, platform.create(canvas, lendShares, GLData()), ownsContext = true))
            } catch (ex: AWTException) {
                -1L
            }
        } else {
            try {
                // Creating a context sets up the canvas's pixel format; the context itself is not
                // kept, and drawing uses the main one.
                val throwaway = platform.create(canvas, data, GLData())
                platform.deleteContext(throwaway)
                add(Surface(canvas, platform, context, ownsContext = false))
            } catch (e: AWTException) {
                -1L
            }
        }
    }

    /** Dispose a [prepareSurface] handle. The main one is kept. */
    @Synchronized
    fun releaseSurface(handle: Long) {
        val surface = surfaces[handle] ?: return
        // The main surface holds the shared context and lives until release.
        if (handle == mainHandle) return
        // Removing the bound surface rebinds the main one first; if that fails the thread
        // detaches, so no deleted context stays current.
        if (surface === current) {
            // A surface whose own context is still current on another thread is kept.
            if (surface.ownsContext && owner != null && owner !== Thread.currentThread()) return
            val mainSurface = surfaces.getValue(mainHandle)
            if (owner === Thread.currentThread()) {
                val rebound = try {
                    bind(mainSurface)
                } catch (e: AWTException) {
                    false
                }
                if (!rebound) detach()
            }
            // Set even when this thread is not the owner, so the next attach binds the main
            // surface.
            current = mainSurface
        }
        surfaces.remove(handle)
        dispose(surface)
    }

    @Synchronized
    fun swapBuffers() {
        val platform = current.platform
        try {
            // Swapping is skipped when the canvas cannot be locked.
            platform.lock()
        } catch (e: AWTException) {
            return
        }
        try {
            platform.swapBuffers()
        } finally {
            platform.unlock()
        }
    }

    /**
     * Errors and missing native entry points are ignored, so a platform without swap control keeps
     * its current interval.
     */
    @Synchronized
    fun setSwapInterval(interval: Int) {
        try {
            when (val platform = current.platform) {
                is PlatformLinuxGLCanvas -> GLXEXTSwapControl.glXSwapIntervalEXT(
                    platform.display, platform.drawable, interval,
                )

                is WglCanvas -> WGLEXTSwapControl.wglSwapIntervalEXT(interval)

                is PlatformMacOSXGLCanvas -> MemoryStack.stackPush().use { stack ->
                    CGL.CGLSetParameter(current.context, CGL.kCGLCPSwapInterval, stack.ints(interval))
                }
            }
        } catch (e: Exception) {
        } catch (e: LinkageError) {
        }
    }

    /**
     * While another thread holds the context, nothing is deleted and every surface stays
     * registered.
     */
    @Synchronized
    fun release() {
        val holder = owner
        if (holder != null && holder !== Thread.currentThread()) {
            System.err.println("prinevio: the OpenGL context is still current on ${holder.name}; not deleted")
            return
        }
        detach()
        // Surfaces with contexts of their own go first, then those drawing with the main context.
        surfaces.values.filter { it.ownsContext }.forEach(::dispose)
        // Shared-context surfaces go last, since the owning contexts share objects with the main
        // one.
        surfaces.values.filter { !it.ownsContext }.forEach(::dispose)
        surfaces.clear()
    }

    private fun dispose(surface: Surface) {
        try {
            if (surface.ownsContext) surface.platform.deleteContext(surface.context)
            surface.platform.dispose()
        } catch (e: Exception) {
        }
    }

    /**
     * Exists only to carry a native context handle as GLData.shareContext; it never draws.
     */
    private class ShareHandle(handle: Long) : AWTGLCanvas() {
        init {
            context = handle
        }
        override fun initGL() {}
        override fun paintGL() {}
    }

    /**
     * The defaults are set once, before any context is created, and only where no system property
     * already chooses a value.
     */
    companion object {
        init {
            if (System.getProperty("org.lwjgl.system.SharedLibraryExtractPath") == null)
                Configuration.SHARED_LIBRARY_EXTRACT_PATH.set(File(System.getProperty("user.home"), ".lwjgl/634-client").path)
            if (System.getProperty("org.lwjgl.opengl.contextAPI") == null)
                Configuration.OPENGL_CONTEXT_API.set("native")
        }

        /**
         * Create the context with the requested depth-buffer [depth] bits, [stencil] bits, and
         * [samples] of multi-sampling (0 disables it), optionally as a [core] profile context.
         */
        @JvmOverloads
        fun create(canvas: Canvas, red: Int, green: Int, blue: Int, depth: Int, stencil: Int, samples: Int, core: Boolean = false): GlContext {
            val data = GLData().also {
                if (core) {
                    // macOS, or the forced test setting, asks for GL 4.1 core; everything else for 3.3 core.
                    val wantsGl41 = System.getProperty("os.name", "").lowercase().contains("mac") || System.getProperty("client.test.hdGlVersion") == "4.1"
                    it.majorVersion = if (wantsGl41) 4 else 3
                    it.minorVersion = if (wantsGl41) 1 else 3
                    it.profile = GLData.Profile.CORE
                    it.forwardCompatible = true
                }
                it.redSize = red; it.greenSize = green; it.blueSize = blue; it.alphaSize = 0
                it.depthSize = depth
                it.stencilSize = stencil
                it.doubleBuffer = true
                // Zero or negative samples leave multi-sampling off.
                if (samples > 0) {
                    it.sampleBuffers = 1
                    it.samples = samples
                }
                it.swapInterval = 0
            }
            val platform = newPlatformCanvas()
            // Retry without a swap interval when the platform rejects it.
            val context = try { platform.create(canvas, data, GLData()) } catch (ce: AWTException) {
                // Only failures whose message mentions "wap", matching "swap" or "Swap", are
                // retried; others propagate.
                if (ce.message?.contains("wap") == true) {
                    data.swapInterval = null
                    platform.create(canvas, data, GLData())
                } else throw ce
            }
            val gl = GlContext(data, Surface(canvas, platform, context, ownsContext = true))
            try {
                platform.lock()
                try {
                    // Capabilities can only be read while the context is current, so failing to
                    // bind aborts creation.
                    if (!platform.makeCurrent(context)) {
                        val detail = if (platform is WglCanvas) " (error ${platform.lastError})" else ""
                        throw AWTException("cannot make the context current" + detail)
                    }
                    gl.capabilities = GL.createCapabilities()
                    // The context is unbound again so that attach, not creation, decides which
                    // thread owns it.
                    platform.makeCurrent(0L)
                } finally {
                    platform.unlock()
                }
            } catch (ce: Exception) {
                // On failure the new context and canvas are deleted before rethrowing, so nothing
                // is leaked.
                gl.dispose(gl.current)
                throw ce
            } catch (le: LinkageError) {
                gl.dispose(gl.current)
                throw le
            } finally {
                // Runs on success as well, so the creating thread never keeps capabilities for an
                // unbound context.
                GL.setCapabilities(null)
            }
            return gl
        }

        private fun newPlatformCanvas(): PlatformGLCanvas = when (Platform.get()) {
            Platform.WINDOWS -> WglCanvas()
            Platform.MACOSX -> PlatformMacOSXGLCanvas()
            else -> PlatformLinuxGLCanvas()
        }

        /**
         * A copy of the pixel format and version settings of [from].
         */
        private fun copy(from: GLData) = GLData().also {
            it.redSize = from.redSize
            it.greenSize = from.greenSize
            it.blueSize = from.blueSize
            it.alphaSize = from.alphaSize
            it.depthSize = from.depthSize
            it.stencilSize = from.stencilSize
            it.doubleBuffer = from.doubleBuffer
            it.sampleBuffers = from.sampleBuffers
            it.samples = from.samples
            it.swapInterval = from.swapInterval
            it.majorVersion = from.majorVersion
            it.minorVersion = from.minorVersion
            it.profile = from.profile
            it.forwardCompatible = from.forwardCompatible
        }
    }
}
