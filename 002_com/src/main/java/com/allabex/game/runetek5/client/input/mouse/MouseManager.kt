package com.allabex.game.runetek5.client.input.mouse

import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.utils.Utils

import java.awt.Component
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Collects AWT mouse events under the instance lock and exposes them once per frame: mainLogic
 * copies the live position and button state into the values the getters return, and hands over the
 * events logged since the previous call.
 */
@OriginalClass("client!aea")
public class MouseManager : AbstractMouseManager, MouseListener, MouseMotionListener, MouseWheelListener {
    @OriginalMember(owner = "client!aea", name = "d", descriptor = "I")
    private var mouseY: Int = 0

    @OriginalMember(owner = "client!aea", name = "e", descriptor = "I")
    private var mouseX: Int = 0

    @OriginalMember(owner = "client!aea", name = "g", descriptor = "I")
    private var clickMask: Int = 0

    @OriginalMember(owner = "client!aea", name = "i", descriptor = "I")
    private var snapshotMouseY: Int = 0

    @OriginalMember(owner = "client!aea", name = "j", descriptor = "I")
    private var clickState: Int = 0

    @OriginalMember(owner = "client!aea", name = "k", descriptor = "I")
    private var snapshotMouseX: Int = 0

    @OriginalMember(owner = "client!aea", name = "l", descriptor = "Z")
    private val canvasInitialized: Boolean

    @OriginalMember(owner = "client!aea", name = "m", descriptor = "Ljava/awt/Component;")
    private var canvasComponent: Component? = null

    @OriginalMember(owner = "client!aea", name = "f", descriptor = "Lclient!uh;")
    private var pendingMouseActions: Deque? = Deque()

    @OriginalMember(owner = "client!aea", name = "h", descriptor = "Lclient!uh;")
    private var logged: Deque? = Deque()

    private var smokePinned = false

    @OriginalMember(owner = "client!aea", name = "<init>", descriptor = "(Ljava/awt/Component;Z)V")
    public constructor(component: Component?, canvasInitialized: Boolean) : super() {
        this.listen(component)
        this.canvasInitialized = canvasInitialized
    }

    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(I)Z")
    public override fun isMiddleButtonDown(): Boolean = (this.clickMask and 2) != 0

    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(IIIIZ)V")
    private fun log(y: Int, clickType: Int, meta: Int, eventY: Int) {
        val log = CompleteMouseLog()
        log.mouseY = eventY
        log.clickType = clickType
        log.extra = y
        log.time = Utils.currentTimeMillis()
        log.meta = meta
        this.logged!!.addLast(log)
    }

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseReleased", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mouseReleased(mouseEvent: MouseEvent) {
        var buttonMask = this.getClickMask(mouseEvent)
        // When the released button is not among the held buttons, every held button is released,
        // so the state cannot stay stuck.
        if ((buttonMask and this.clickState) == 0) {
            buttonMask = this.clickState
        }
        if ((buttonMask and 1) != 0) {
            this.log(mouseEvent.x, 3, mouseEvent.clickCount, mouseEvent.y)
        }
        if ((buttonMask and 4) != 0) {
            this.log(mouseEvent.x, 5, mouseEvent.clickCount, mouseEvent.y)
        }
        if ((buttonMask and 2) != 0) {
            this.log(mouseEvent.x, 4, mouseEvent.clickCount, mouseEvent.y)
        }
        this.clickState = this.clickState and buttonMask.inv()
        if (mouseEvent.isPopupTrigger) {
            mouseEvent.consume()
        }
    }

    @OriginalMember(owner = "client!aea", name = "b", descriptor = "(B)I")
    public override fun getMouseY(): Int = this.mouseY

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(III)V")
    public fun smokeMoveTo(x: Int, y: Int) {
        this.smokePinned = false
        this.setPosition(x, y)
        this.smokePinned = x >= 0
    }

    /**
     * The first parameter is the x coordinate and the second is y.
     */
    private fun setPosition(snapshotMouseX: Int, x: Int) {
        // Real mouse movement is ignored while the position is pinned by smokeMoveTo
        if (this.smokePinned) {
            return
        }
        this.snapshotMouseY = x
        this.snapshotMouseX = snapshotMouseX
        // Moves are logged only when canvasInitialized is true.
        if (this.canvasInitialized) {
            this.log(snapshotMouseX, -1, 0, x)
        }
    }

    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(B)Z")
    public override fun isRightButtonDown(): Boolean = (this.clickMask and 4) != 0

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mousePressed", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mousePressed(mouseEvent: MouseEvent) {
        val buttonMask = this.getClickMask(mouseEvent)
        // A mask of 0 from an unknown button logs nothing and leaves clickState unchanged.
        when (buttonMask) {
            1 -> this.log(mouseEvent.x, 0, mouseEvent.clickCount, mouseEvent.y)

            2 -> this.log(mouseEvent.x, 1, mouseEvent.clickCount, mouseEvent.y)

            4 -> this.log(mouseEvent.x, 2, mouseEvent.clickCount, mouseEvent.y)
        }
        this.clickState = this.clickState or buttonMask
        // Consuming a popup trigger keeps the platform from acting on the right click as well.
        if (mouseEvent.isPopupTrigger) {
            mouseEvent.consume()
        }
    }

    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(Z)I")
    public override fun getMouseX(): Int = this.mouseX

    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(Ljava/awt/event/MouseEvent;I)I")
    private fun getClickMask(mouseEvent: MouseEvent): Int =
        if (mouseEvent.button == 1) {
            if (mouseEvent.isMetaDown) {
                4
            } else {
                1
            }
        } else if (mouseEvent.button == 2) {
            2
        } else if (mouseEvent.button == 3) {
            4
        } else {
            0
        }

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseEntered", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mouseEntered(mouseEvent: MouseEvent) {
        this.setPosition(mouseEvent.x, mouseEvent.y)
    }

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseClicked", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mouseClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.isPopupTrigger) {
            mouseEvent.consume()
        }
    }

    @OriginalMember(owner = "client!aea", name = "e", descriptor = "(I)Z")
    public override fun isLeftButtonDown(): Boolean = (this.clickMask and 1) != 0

    @OriginalMember(owner = "client!aea", name = "f", descriptor = "(I)Lclient!bu;")
    public override fun nextSubmission(): MouseRecord? = this.pendingMouseActions!!.removeFirst() as MouseRecord?

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseMoved", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mouseMoved(mouseEvent: MouseEvent) {
        this.setPosition(mouseEvent.x, mouseEvent.y)
    }

    /**
     * Detaches from the component and drops both deques. A second call does nothing, because the
     * component is then null.
     */
    @OriginalMember(owner = "client!aea", name = "g", descriptor = "(I)V")
    private fun reset() {
        if (this.canvasComponent == null) {
            return
        }
        this.canvasComponent!!.removeMouseWheelListener(this)
        this.canvasComponent!!.removeMouseMotionListener(this)
        this.canvasComponent!!.removeMouseListener(this)
        this.canvasComponent = null
        this.snapshotMouseY = 0.also { this.clickState = it }
        this.snapshotMouseX = 0
        this.mouseY = 0.also { this.clickMask = it }
        this.mouseX = 0
        this.pendingMouseActions = null
        this.logged = null
    }

    @OriginalMember(owner = "client!aea", name = "b", descriptor = "(I)V")
    @Synchronized
    public override fun mainLogic() {
        this.mouseY = this.snapshotMouseY
        this.mouseX = this.snapshotMouseX
        this.clickMask = this.clickState

        val deque = this.pendingMouseActions
        this.pendingMouseActions = this.logged
        this.logged = deque
        this.logged!!.clear()
    }

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseWheelMoved", descriptor = "(Ljava/awt/event/MouseWheelEvent;)V")
    public override fun mouseWheelMoved(mouseWheelEvent: MouseWheelEvent) {
        val x = mouseWheelEvent.x
        val y = mouseWheelEvent.y
        val wheelRotation = mouseWheelEvent.wheelRotation
        this.log(x, 6, wheelRotation, y)
        mouseWheelEvent.consume()
    }

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseExited", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mouseExited(mouseEvent: MouseEvent) {
        this.setPosition(mouseEvent.x, mouseEvent.y)
    }

    @Synchronized
    @OriginalMember(owner = "client!aea", name = "mouseDragged", descriptor = "(Ljava/awt/event/MouseEvent;)V")
    public override fun mouseDragged(mouseEvent: MouseEvent) {
        this.setPosition(mouseEvent.x, mouseEvent.y)
    }

    @OriginalMember(owner = "client!aea", name = "c", descriptor = "(I)V")
    public override fun remove() {
        this.reset()
    }

    @OriginalMember(owner = "client!aea", name = "a", descriptor = "(ILjava/awt/Component;)V")
    private fun listen(component: Component?) {
        // reset runs first so the old component stops delivering events. A null component throws
        // at the add calls.
        this.reset()
        this.canvasComponent = component
        this.canvasComponent!!.addMouseListener(this)
        this.canvasComponent!!.addMouseMotionListener(this)
        this.canvasComponent!!.addMouseWheelListener(this)
    }

    public companion object {
        @OriginalMember(owner = "client!ed", name = "U", descriptor = "I")
        @JvmField
        public var lastSentMouseX: Int = -1

        @OriginalMember(owner = "client!afa", name = "o", descriptor = "I")
        @JvmField
        public var lastSentMouseY: Int = -1

        @OriginalMember(owner = "client!hda", name = "h", descriptor = "J")
        @JvmField
        public var lastClickTime: Long = -1L

        @OriginalMember(owner = "client!jb", name = "E", descriptor = "Lclient!uh;")
        @JvmField
        public val MOUSE_MOVEMENTS: Deque = Deque()
    }
}
