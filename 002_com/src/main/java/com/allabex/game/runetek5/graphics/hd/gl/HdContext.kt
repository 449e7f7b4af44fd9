package com.allabex.game.runetek5.graphics.hd.gl

import com.allabex.game.runetek5.client.features.RenderStats
import java.awt.AWTError
import java.awt.Canvas
import prinevio.GlContext
import org.lwjgl.opengl.GL33C

/**
 * 634HD's OpenGL 3.3 core context. Each thread that issues GL calls must first attach the context, which
 * records that thread as its owner in [HdGl]'s per-thread table and installs this context's [GlState].
 *
 * [init] fails loudly with a fully-populated [RuntimeException] describing why the context is unusable.
 */
class HdContext {
    private var context: GlContext? = null
    private var state: GlState? = null

    /** Whether PBuffers can stand in for the context surface; they never can here. */
    fun arePbuffersAvailable(): Boolean = false

    /** Adopt a (possibly recreated) window surface. Nothing needs to be rebuilt, so this is a no-op. */
    fun surfaceResized(handle: Long) {
    }

    fun init(canvas: Canvas?, red: Int, green: Int, blue: Int, depth: Int, stencil: Int, samples: Int): Long {
        // A second init without release would replace the live context, so it is refused with
        // IllegalStateException.
        check(context == null) { "already initialised" }
        if (FORCED_FAILURE == "context") throw RuntimeException("no OpenGL 3.3 core context (forced by client.test.hdFail)")
        val created = try {
            GlContext.create(canvas!!, red, green, blue, depth, stencil, samples, true)
        } catch (ex: Exception) {
            throw RuntimeException("no OpenGL 3.3 core context: ${ex.message}", ex)
        } catch (ex: LinkageError) {
            throw RuntimeException("no OpenGL 3.3 core context: $ex", ex)
        } catch (ex: AWTError) {
            throw RuntimeException("no OpenGL 3.3 core context: $ex", ex)
        }
        context = created
        // Made current only while the driver is queried and the state is set up; detached again before returning.
        if (!created.attach()) {
            // release clears context, so a later init can pass the already-initialised check.
            release()
            throw RuntimeException("the OpenGL 3.3 core context cannot be made current")
        }
        try {
            description = "${GL33C.glGetString(GL33C.GL_VERSION)} (${GL33C.glGetString(GL33C.GL_RENDERER)})"
            val major = GL33C.glGetInteger(GL33C.GL_MAJOR_VERSION)
            val minor = GL33C.glGetInteger(GL33C.GL_MINOR_VERSION)
            // Version 3.2 fails and 3.3 or 4.0 passes; the minor version only matters when major
            // is exactly 3.
            if (major < 3 || (major == 3 && minor < 3)) {
                throw RuntimeException("OpenGL $major.$minor is below 3.3")
            }
            val newState = HdGl.createState()
            HdGl.setState(newState)
            state = newState
            HdGl.resetWindowState(canvas.width, canvas.height)
        } catch (ex: RuntimeException) {
            // The context is still current here, so it is detached before release to leave no
            // thread holding a released context.
            created.detach()
            release()
            // description is assigned first in the try block, so it may still be empty if
            // glGetString failed.
            throw RuntimeException("634HD cannot start on $description: ${ex.message}", ex)
        } catch (ex: Error) {
            created.detach()
            release()
            throw RuntimeException("634HD cannot start on $description: $ex", ex)
        }
        created.detach()
        return created.mainHandle
    }

    /**
     * Returns -1 when no context exists.
     */
    fun prepareSurface(canvas: Canvas?): Long = context?.prepareSurface(canvas!!) ?: -1L

    fun setSurface(handle: Long): Boolean = context?.setSurface(handle) ?: false

    fun setSwapInterval(interval: Int) {
        context?.setSwapInterval(interval)
    }

    /** Makes the context current on [Thread.currentThread] and records that thread as its owner. */
    @Synchronized
    fun attachToThread(): Boolean {
        val gl = context ?: return false
        if (!gl.attach()) return false
        val current = Thread.currentThread()
        val previous = HdGl.sharedTable.put(current, this)
        // Moving a context onto this thread takes it from whatever context was current here, so
        // that context's owner is cleared and its detachFromThread from this thread then returns
        // false.
        if (previous != null && previous !== this) previous.owner = null
        owner = current
        HdGl.setState(state!!)
        return true
    }

    @Synchronized
    fun detachFromThread(): Boolean {
        // Only the owning thread may detach; a call from any other thread changes nothing and
        // returns false.
        if (owner !== Thread.currentThread()) return false
        context?.detach()
        HdGl.sharedTable.remove(owner)
        owner = null
        return true
    }

    private var owner: Thread? = null

    fun swapBuffers() {
        // Pending immediate-mode work is flushed only after init has installed a state; otherwise
        // only the frame is counted and the buffers swapped.
        if (state != null) HdGl.flushImmediate()
        RenderStats.frameEnded()
        context?.swapBuffers()
    }

    fun hasExtension(extension: String?): Boolean = HdGl.hasExtension(extension)

    var description: String = ""
        private set

    fun releaseSurface(canvas: Canvas?, handle: Long) {
        context?.releaseSurface(handle)
    }

    /**
     * Fields are cleared before the GL release so that a failing release still leaves this object
     * uninitialised.
     */
    fun release() {
        val gl = context
        context = null
        state = null
        gl?.release()
    }

    companion object {
        // test hook: the value "context" makes init fail as if no context could be created
        val FORCED_FAILURE: String? = System.getProperty("client.test.hdFail")
    }
}
