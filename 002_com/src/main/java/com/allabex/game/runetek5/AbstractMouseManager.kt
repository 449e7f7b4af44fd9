package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import java.awt.Component
import kotlin.jvm.JvmStatic

/**
 * The mouse as the game reads it: the position and buttons captured at the last
 * [syncMouseState] (so they hold for a whole pulse) and the queue of mouse actions since then.
 */
public abstract class AbstractMouseManager {

    public abstract fun getMouseX(): Int

    public abstract fun getMouseY(): Int

    public abstract fun leftButtonDown(): Boolean

    public abstract fun rightButtonDown(): Boolean

    public abstract fun middleButtonDown(): Boolean

    /** Takes the position, the buttons and the queued actions as they are now, for this pulse. */
    public abstract fun syncMouseState()

    /** Stops listening to the component and forgets all state. */
    public abstract fun reset()

    /** The next queued action of this pulse, or null. */
    public abstract fun nextSubmission(): MouseRecord?

    @get:JvmName("mouseXValue")
    public val mouseX: Int
        get() = getMouseX()

    /**
     * Both getters get other JVM names so they do not clash with the abstract getMouseX and
     * getMouseY, which already take those signatures.
     */
    @get:JvmName("mouseYValue")
    public val mouseY: Int
        get() = getMouseY()

    public fun isLeftButtonDown(): Boolean = leftButtonDown()

    public fun isRightButtonDown(): Boolean = rightButtonDown()

    public fun isMiddleButtonDown(): Boolean = middleButtonDown()

    /**
     * This uses the same three abstract accessors as the isXButtonDown methods, so it agrees with
     * them within a pulse.
     */
    public val isAnyButtonDown: Boolean
        get() = leftButtonDown() || rightButtonDown() || middleButtonDown()

    /** The pulse's start: the same as [syncMouseState]. */
    public fun mainLogic() {
        syncMouseState()
    }

    /** The same as [reset]. */
    public fun remove() {
        reset()
    }

    /**
     * create throws NullPointerException on a null component, because MouseManager is given one to
     * listen to.
     */
    public companion object {
        /** A mouse manager listening to [component]. */
        @JvmStatic
        public fun create(component: Component?): AbstractMouseManager = MouseManager(component!!)
    }
}
