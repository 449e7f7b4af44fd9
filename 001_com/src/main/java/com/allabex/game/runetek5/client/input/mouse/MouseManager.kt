/*
 * Turns AWT mouse events on one canvas into game-pixel positions, a held-button mask and a queue
 * of typed actions for the game loop. The synchronized listener methods update the live position
 * and clickMask and push MouseActionClient entries onto clientMouseActions. syncMouseState then
 * copies these into the snapshot fields and swaps the queues, so getMouseX, getMouseY, the
 * ButtonDown checks and nextSubmission all read the state as of the last sync. While MouseLook is
 * capturing, clicks and moves are reported at its centre point. setCanvas attaches the listeners,
 * and resetCanvasListeners detaches them and clears the positions, buttons and queues.
 */
package com.allabex.game.runetek5.client.input.mouse

import com.obnoria.duel.DuelInvite
import com.obnoria.graphics.autodetect.GraphicsAutodetect
import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.camera.ThirdPersonCamera
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.powers.PowerInput
import com.allabex.game.runetek5.sanctum.SanctumFlyby
import com.allabex.game.runetek5.sanctum.SanctumTour
import com.allabex.game.runetek5.utils.Utils

import java.awt.Component
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

import org.openrs2.deob.annotation.OriginalMember

/**
 * Mouse button numbers of the side buttons; a press of either requests a roll instead of queuing a
 * click.
 */
private const val SIDE_BUTTON_BACK = 4

private const val SIDE_BUTTON_FORWARD = 5

class MouseManager(component: Component) : AbstractMouseManager(), MouseListener, MouseMotionListener, MouseWheelListener {

    companion object {
        @OriginalMember(owner = "client!ed", name = "U", descriptor = "I")
        @JvmField
        var lastSentMouseX: Int = -1

        @OriginalMember(owner = "client!afa", name = "o", descriptor = "I")
        @JvmField
        var lastSentMouseY: Int = -1

        @OriginalMember(owner = "client!hda", name = "h", descriptor = "J")
        @JvmField
        var lastClickTime: Long = -1L

        @OriginalMember(owner = "client!jb", name = "E", descriptor = "Lclient!uh;")
        @JvmField
        val MOUSE_MOVEMENTS: Deque = Deque()
    }

    /**
     * Bits of the buttons the listeners currently see as held: 1 left, 2 middle, 4 right, as built
     * by getClickmask; set in mousePressed and cleared in mouseReleased.
     */
    @JvmField
    var clickMask = 0

    // The listeners queue actions into clientMouseActions; syncMouseState swaps
    // the two queues so the collected actions can be drained from
    // pendingMouseActions through nextSubmission.
    @JvmField
    var pendingMouseActions: NodeCollection? = NodeCollection()
    @JvmField
    var clientMouseActions: NodeCollection? = NodeCollection()

    /**
     * Assigned only after setCanvas in the constructor returns; changePosition queues no move
     * action while it is still false.
     */
    @JvmField
    val canvasInitialized: Boolean
    /**
     * The snapshot fields hold the values copied at the last syncMouseState; the game-side getters
     * read these, not the live values.
     */
    @JvmField
    var snapshotMouseX = 0
    @JvmField
    var snapshotMouseY = 0
    @JvmField
    var snapshotClickMask = 0
    /**
     * Live position between syncs, already in game pixels or pinned to the MouseLook centre.
     */
    @JvmField
    var currentMouseX = 0
    @JvmField
    var currentMouseY = 0

    /** While true the position stays where [smokeMoveTo] put it; real moves are ignored. */
    @JvmField
    var smokePinned = false

    @JvmField
    var canvasComponent: Component? = null

    init {
        setCanvas(component)
        canvasInitialized = true
    }

    @Synchronized
    override fun mouseReleased(event: MouseEvent) {
        // The canvas is in screen pixels; the game reads game pixels, which the client's scale
        // enlarges.
        val mouseEvent = ClientFeatures.unscaleEvent(event)!!
        // A release of a button that is not held falls back to the whole held mask, so every held
        // button gets a release. For example, with clickMask 1 a button-3 release gives mask 4,
        // and 1 and 4 is 0, so mask becomes 1 and a left release (type 3) is queued. With nothing
        // held, mask ends at 0 and nothing is queued.
        var mask = getClickmask(mouseEvent)
        if (clickMask and mask == 0) {
            mask = clickMask
        }
        val mouseXClick = if (MouseLook.capturing) MouseLook.centreX else mouseEvent.x
        val mouseYClick = if (MouseLook.capturing) MouseLook.centreY else mouseEvent.y
        // Release action types are the matching press types offset by 3
        if (mask and 0x1 != 0) {
            queueAction(3, mouseXClick, mouseYClick, mouseEvent.clickCount)
        }
        if (mask and 0x4 != 0) {
            queueAction(5, mouseXClick, mouseYClick, mouseEvent.clickCount)
        }
        if (mask and 0x2 != 0) {
            queueAction(4, mouseXClick, mouseYClick, mouseEvent.clickCount)
        }
        // Clears only the released bits, so other buttons stay held.
        clickMask = clickMask and mask.inv()
        if (mouseEvent.isPopupTrigger) {
            mouseEvent.consume()
        }
    }

    @Synchronized
    override fun mouseClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.isPopupTrigger) {
            mouseEvent.consume()
        }
    }

    @Synchronized
    override fun syncMouseState() {
        snapshotMouseX = currentMouseX
        snapshotMouseY = currentMouseY
        snapshotClickMask = clickMask
        val swap = pendingMouseActions
        pendingMouseActions = clientMouseActions
        clientMouseActions = swap
        // After the swap this clears the queue that was pending before, so any actions the game
        // did not drain with nextSubmission since the previous sync are dropped.
        clientMouseActions!!.remove_all()
    }

    /**
     * Records the new live position and, once construction has finished, queues a move action of
     * type -1 with meta 0.
     */
    fun changePosition(x: Int, y: Int) {
        currentMouseX = x
        currentMouseY = y
        if (canvasInitialized) {
            queueAction(-1, x, y, 0)
        }
    }

    override fun rightButtonDown(): Boolean {
        // Bit 4 is set for button 3 and also for button 1 pressed with meta held.
        return snapshotClickMask and 0x4 != 0
    }

    override fun leftButtonDown(): Boolean {
        return snapshotClickMask and 0x1 != 0
    }

    @Synchronized
    override fun mouseMoved(mouseEvent: MouseEvent) {
        follow(mouseEvent)
    }

    @Synchronized
    fun pinTo(x: Int, y: Int) {
        // Queues a move only when the position changes, so repeated motion events while held at
        // the centre add no duplicate move actions.
        if (currentMouseX != x || currentMouseY != y) {
            changePosition(x, y)
        }
    }

    /**
     * Puts the pointer at (x, y) and keeps it there against real mouse moves; a negative x lets the
     * real mouse move it again.
     */
    @Synchronized
    fun smokeMoveTo(x: Int, y: Int) {
        smokePinned = false
        // A negative x only clears the pin and leaves the position as it is; a non-negative x
        // moves first and then pins.
        if (x >= 0) {
            changePosition(x, y)
        }
        smokePinned = x >= 0
    }

    private fun follow(event: MouseEvent) {
        val mouseEvent = ClientFeatures.unscaleEvent(event)!!
        // Real mouse movement is ignored while the position is pinned by smokeMoveTo
        if (smokePinned) {
            return
        }
        // While capturing, the pointer is held at the MouseLook centre instead of following the
        // event position.
        if (MouseLook.capturing) pinTo(MouseLook.centreX, MouseLook.centreY) else changePosition(mouseEvent.x, mouseEvent.y)
    }

    override fun middleButtonDown(): Boolean {
        return snapshotClickMask and 0x2 != 0
    }

    fun setCanvas(canvasComponent: Component) {
        resetCanvasListeners()
        // The queues may have been nulled by resetCanvasListeners, so they are recreated before
        // any listener can queue into them.
        if (pendingMouseActions == null) pendingMouseActions = NodeCollection()
        if (clientMouseActions == null) clientMouseActions = NodeCollection()
        this.canvasComponent = canvasComponent
        this.canvasComponent!!.addMouseListener(this)
        this.canvasComponent!!.addMouseMotionListener(this)
        this.canvasComponent!!.addMouseWheelListener(this)
    }

    override fun getMouseX(): Int {
        return snapshotMouseX
    }

    override fun reset() {
        resetCanvasListeners()
    }

    fun resetCanvasListeners() {
        // Does nothing when no canvas is attached; otherwise it zeroes the position and click-mask
        // fields and drops both queues, which setCanvas recreates.
        if (canvasComponent != null) {
            canvasComponent!!.removeMouseWheelListener(this)
            canvasComponent!!.removeMouseMotionListener(this)
            canvasComponent!!.removeMouseListener(this)
            canvasComponent = null
            snapshotClickMask = 0
            snapshotMouseY = 0
            snapshotMouseX = 0
            clickMask = 0
            currentMouseY = 0
            currentMouseX = 0
            pendingMouseActions = null
            clientMouseActions = null
        }
    }

    @Synchronized
    override fun mouseEntered(mouseEvent: MouseEvent) {
        follow(mouseEvent)
    }

    override fun nextSubmission(): MouseRecord? {
        // Returns null once the pending queue is empty; it holds only what the last syncMouseState
        // swapped in.
        return pendingMouseActions!!.popHead() as MouseRecord?
    }

    fun getClickmask(mouseEvent: MouseEvent): Int {
        // Button 1 with meta down counts as the right button, so its press and release are handled
        // as right clicks; buttons other than 1 to 3 give 0.
        return if (mouseEvent.button == 1) {
            if (mouseEvent.isMetaDown) 4 else 1
        } else if (mouseEvent.button == 2) {
            2
        } else if (mouseEvent.button == 3) {
            4
        } else {
            0
        }
    }

    @JvmOverloads
    fun queueAction(type: Int, x: Int, y: Int, meta: Int, aimedInteraction: Boolean = false) {
        // Stamps the action with Utils.time(); meta carries the click count for clicks and the
        // wheel rotation for type 6.
        val clickMouseAction = MouseActionClient.insert(type, x, y, Utils.time(), meta)
        clickMouseAction.aimedInteraction = aimedInteraction
        clientMouseActions!!.addFirst(clickMouseAction)
    }

    @Synchronized
    override fun mousePressed(event: MouseEvent) {
        val mouseEvent = ClientFeatures.unscaleEvent(event)!!
        // These three are told of each press before any handler below can consume it.
        PanelCursor.mousePressed()
        SanctumFlyby.mousePressed()
        SanctumTour.mousePressed(mouseEvent.x, mouseEvent.y)
        // A press claimed by the duel invite or graphics autodetect handlers, or taken by
        // MouseLook as a focus click, queues nothing and leaves clickMask unchanged.
        if (DuelInvite.mousePressed(mouseEvent.x, mouseEvent.y, mouseEvent.button) ||
            GraphicsAutodetect.mousePressed(mouseEvent.x, mouseEvent.y, mouseEvent.button)
        ) {
            mouseEvent.consume()
        } else if (MouseLook.consumeFocusClick()) {
            mouseEvent.consume()
        } else if (mouseEvent.button != SIDE_BUTTON_BACK && mouseEvent.button != SIDE_BUTTON_FORWARD) {
            val mask = getClickmask(mouseEvent)
            var aimedInteraction = false
            var mouseXClick = mouseEvent.x
            var mouseYClick = mouseEvent.y
            if (MouseLook.capturing) {
                // While capturing, a middle press is dropped without setting its clickMask bit, so
                // its later release falls back to whatever is held.
                if (mouseEvent.button == 2) {
                    mouseEvent.consume()
                    return
                }
                if (mouseEvent.button == 3 || mouseEvent.isMetaDown) {
                    if (KeyboardMovement.enabled) {
                        // With keyboard movement on, a right press first tries to cancel an aim;
                        // if that succeeds the press is swallowed, otherwise it is queued flagged
                        // as aimed. Without keyboard movement it asks MouseLook for a menu and is
                        // queued unflagged.
                        if (PowerInput.cancelAim()) {
                            mouseEvent.consume()
                            return
                        }
                        aimedInteraction = true
                    } else {
                        MouseLook.requestMenu()
                    }
                }
                mouseXClick = MouseLook.centreX
                mouseYClick = MouseLook.centreY
            }
            // Press types are 0 left, 1 middle and 2 right; a mask of 0 from an unknown button
            // queues nothing and leaves clickMask unchanged.
            when (mask) {
                1 -> queueAction(0, mouseXClick, mouseYClick, mouseEvent.clickCount)
                2 -> queueAction(1, mouseXClick, mouseYClick, mouseEvent.clickCount)
                4 -> queueAction(
                    2,
                    mouseXClick,
                    mouseYClick,
                    mouseEvent.clickCount,
                    aimedInteraction
                )
            }
            clickMask = clickMask or mask
            if (mouseEvent.isPopupTrigger) {
                mouseEvent.consume()
            }
        } else {
            KeyboardMovement.requestRoll()
            mouseEvent.consume()
        }
    }

    @Synchronized
    override fun mouseWheelMoved(event: MouseWheelEvent) {
        val wheelEvent = ClientFeatures.unscaleEvent(event) as MouseWheelEvent
        val x = wheelEvent.x
        val y = wheelEvent.y
        val rotation = wheelEvent.wheelRotation
        // Third-person zoom takes the wheel while capturing or with Control held, and then no
        // wheel action is queued.
        if (ThirdPersonCamera.enabled && (MouseLook.capturing || wheelEvent.isControlDown)) {
            ThirdPersonCamera.zoom(rotation)
            wheelEvent.consume()
            return
        }
        if (wheelEvent.isControlDown) {
            // Control-wheel steps Camera.cameraZoom by 30 only for a rotation of exactly 1 or -1.
            // The bound is checked before the step, so going down it stops at -80 (from -50), and
            // going up it can reach 1729 (from 1699). The wheel action is still queued afterwards.
            if (wheelEvent.wheelRotation == -1 && Camera.cameraZoom >= -50) {
                Camera.cameraZoom -= 30
            }
            if (wheelEvent.wheelRotation == 1 && Camera.cameraZoom < 1700) {
                Camera.cameraZoom += 30
            }
        }
        queueAction(6, x, y, rotation)
        wheelEvent.consume()
    }

    override fun getMouseY(): Int {
        return snapshotMouseY
    }

    @Synchronized
    override fun mouseExited(mouseEvent: MouseEvent) {
        follow(mouseEvent)
    }

    @Synchronized
    override fun mouseDragged(mouseEvent: MouseEvent) {
        follow(mouseEvent)
    }
}
