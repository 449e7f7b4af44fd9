/*
 * Keeps an undecorated window laid exactly over a container of the game frame and drives its show,
 * hide and fade cycle. Owner and container events, plus a 33 ms timer, all funnel into align,
 * which sizes the window to the container's screen rectangle or hides it. showOverlay and
 * hideOverlay only set requestedVisible and start or stop the timer; the timer then steps the
 * opacity fade and runs the pending hide callback when it ends. Keyboard focus is pulled back to
 * the surface whenever it lands in the game container, and disposeOverlay detaches every listener
 * that init registers.
 */
package com.obnoria.pregame

import java.awt.Canvas
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.IllegalComponentStateException
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.beans.PropertyChangeListener
import java.io.File
import javax.imageio.ImageIO
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Undecorated overlay window owned by the game frame. It is kept aligned over
 * the target container and fades in and out when translucency is supported.
 */
class NewSchool99Window(
    private val gameOwner: Frame,
    private val targetContainer: Container,
    private val onAction: (PregameAction) -> Unit,
) : JWindow(gameOwner) {
    private val surface = PregameSurface(onAction)
    private var requestedVisible = false
    private var closed = false
    private var iconInstalled = false
    /**
     * False when the default screen lacks per-window translucency, when that query throws, or when
     * ns99.qa is set; opacity is then never changed and fades finish on the next tick.
     */
    private val translucent = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)
    }.getOrDefault(false) && !java.lang.Boolean.getBoolean("ns99.qa")
    /**
     * Opacity runs from fadeFrom to fadeTo over fadeMillis, starting at fadeStart; afterFade runs
     * once when the fade completes.
     */
    private var fadeFrom = 1f
    private var fadeTo = 1f
    private var fadeStart = 0L
    private var fadeMillis = 1L
    private var afterFade: (() -> Unit)? = null
    /**
     * True only while a hide fade is in progress, which makes align and focus reclaiming back off.
     */
    private val fadingOut get() = fadeTo == 0f && afterFade != null

    private val positionListener = object : ComponentAdapter() {
        override fun componentMoved(event: ComponentEvent) = align()
        override fun componentResized(event: ComponentEvent) = align()
        override fun componentShown(event: ComponentEvent) = align()
        // requestedVisible stays set, so the next shown, moved or timer event makes align show the
        // overlay again.
        override fun componentHidden(event: ComponentEvent) = setVisible(false)
    }
    private val ownerListener = object : WindowAdapter() {
        override fun windowIconified(event: WindowEvent) = setVisible(false)
        override fun windowDeiconified(event: WindowEvent) {
            align()
            reclaimOverlayFocus()
        }

        override fun windowActivated(event: WindowEvent) = reclaimOverlayFocus()
        override fun windowGainedFocus(event: WindowEvent) = reclaimOverlayFocus()
        override fun windowClosing(event: WindowEvent) = disposeOverlay()
        override fun windowClosed(event: WindowEvent) = disposeOverlay()
        // Calls align on a later EDT pass instead of inside the state-change event.
        override fun windowStateChanged(event: WindowEvent) = SwingUtilities.invokeLater { align() }
    }

    private val overlayFocusListener = object : WindowAdapter() {
        override fun windowGainedFocus(event: WindowEvent) = reclaimOverlayFocus()
    }
    /**
     * Folds repeated reclaim requests into a single queued task.
     */
    private var focusRestoreQueued = false

    /**
     * Whenever keyboard focus moves to any component inside the target container, focus is pulled
     * back to the overlay.
     */
    private val focusGuard = PropertyChangeListener {
        val owner = it.newValue as? Component ?: return@PropertyChangeListener
        if (SwingUtilities.isDescendingFrom(owner, targetContainer)) reclaimOverlayFocus()
    }

    /**
     * Each tick steps the fade, re-aligns while a show is requested, sets the frame icon once the
     * surface has a logo, and animates the surface while it is visible.
     */
    private val frameTimer = Timer(33) {
        stepFade()
        if (requestedVisible) align()
        if (!iconInstalled) {
            surface.logoImage()?.let {
                gameOwner.iconImage = it
                iconInstalled = true
            }
        }
        if (isVisible) surface.animate()
    }

    init {
        check(SwingUtilities.isEventDispatchThread()) { "Create the pregame window on the EDT" }
        name = "New School 99 pregame"
        // Focus is never taken automatically on show; reclaimOverlayFocus decides when to take it.
        focusableWindowState = !java.lang.Boolean.getBoolean("ns99.qa")
        isAutoRequestFocus = false
        background = Pal.INK
        contentPane = surface

        gameOwner.addComponentListener(positionListener)
        targetContainer.addComponentListener(positionListener)
        gameOwner.addWindowListener(ownerListener)
        gameOwner.addWindowStateListener(ownerListener)
        gameOwner.addWindowFocusListener(ownerListener)
        addWindowFocusListener(overlayFocusListener)
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .addPropertyChangeListener("focusOwner", focusGuard)

        // Escape cancels login during authenticating, connecting and queue, does nothing during
        // boot and both loading stages, and on any other stage navigates to LOBBY when
        // authenticated, otherwise to LOGIN.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel")
        rootPane.actionMap.put("cancel", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                val stage = surface.snapshot.stage
                if (stage in setOf(PregameStage.AUTHENTICATING, PregameStage.CONNECTING, PregameStage.QUEUE)) {
                    onAction(PregameAction.CancelLogin)
                } else if (stage !in setOf(PregameStage.BOOT, PregameStage.LOADING, PregameStage.WORLD_LOADING)) {
                    onAction(PregameAction.Navigate(
                        if (surface.snapshot.authenticated) PregameStage.LOBBY else PregameStage.LOGIN))
                }
            }
        })
    }

    fun update(snapshot: PregameSnapshot) = onEdt { if (!closed) surface.updateSnapshot(snapshot) }

    fun showOverlay() = onEdt {
        if (closed) return@onEdt
        // True only when moving from not requested to requested, so focus is reclaimed once per
        // show.
        val firstShow = !requestedVisible
        requestedVisible = true
        // A show during a hide fade drops the pending hide and fades back to full opacity from the
        // current value over 250 ms.
        if (fadingOut) {
            afterFade = null
            fade(1f, 250)
        }
        frameTimer.start()
        align()
        if (firstShow) reclaimOverlayFocus()
    }

    fun hideOverlay(onHidden: (() -> Unit)? = null) = onEdt {
        // Focus is handed back to the canvas only when the overlay or the game frame is the active
        // window.
        val ownedFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow.let {
            it == this || it == gameOwner
        }
        val wasVisible = isVisible
        requestedVisible = false
        surface.clearPasswords()
        // Hand keyboard focus back to the game canvas once the overlay goes
        // away. QA mode leaves focus alone.
        if (wasVisible && ownedFocus && !java.lang.Boolean.getBoolean("ns99.qa")) {
            findCanvas(targetContainer)?.let {
                SwingUtilities.invokeLater {
                    if (gameOwner.isShowing && it.isDisplayable) it.requestFocusInWindow()
                }
            }
        }
        // Opacity is reset to 1 so a later show without a fade starts opaque; onHidden runs after
        // the window is hidden.
        val finish: () -> Unit = {
            isVisible = false
            frameTimer.stop()
            setOpacitySafely(1f)
            onHidden?.invoke()
        }
        // A visible overlay with translucency fades out over 520 ms and stepFade calls finish at
        // the end; otherwise finish runs at once.
        if (wasVisible && translucent) {
            afterFade = finish
            fade(0f, 520)
            frameTimer.start()
        } else {
            finish()
        }
    }

    /**
     * Idempotent through closed, so the owner's closing and closed events can both call it.
     */
    fun disposeOverlay(): Unit = onEdt {
        if (closed) return@onEdt
        closed = true
        requestedVisible = false
        afterFade = null
        frameTimer.stop()
        surface.clearPasswords()
        gameOwner.removeComponentListener(positionListener)
        targetContainer.removeComponentListener(positionListener)
        gameOwner.removeWindowListener(ownerListener)
        gameOwner.removeWindowStateListener(ownerListener)
        gameOwner.removeWindowFocusListener(ownerListener)
        removeWindowFocusListener(overlayFocusListener)
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .removePropertyChangeListener("focusOwner", focusGuard)
        dispose()
    }

    /** Renders the surface to a PNG file on the EDT, waiting for it when called from another thread. */
    fun captureScreenshot(file: File) {
        val capture = Runnable {
            // Nothing is written when the overlay is closed or the surface has no area.
            if (closed || surface.width <= 0 || surface.height <= 0) return@Runnable
            val image = BufferedImage(surface.width, surface.height, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            surface.printAll(graphics)
            graphics.dispose()
            file.parentFile?.mkdirs()
            ImageIO.write(image, "png", file)
        }
        // invokeAndWait blocks the calling thread until the file has been written.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) capture.run()
        else javax.swing.SwingUtilities.invokeAndWait(capture)
    }

    /** Runtime-QA hooks. They do nothing unless the ns99.qa system property is set. */
    fun qaSubmitLogin(username: String, password: String) {
        // The property is checked on the calling thread before anything is queued.
        if (!java.lang.Boolean.getBoolean("ns99.qa")) return
        onEdt { surface.qaSubmitLogin(username, password) }
    }
    fun qaEnterWorld() {
        if (!java.lang.Boolean.getBoolean("ns99.qa")) return
        onEdt { surface.qaEnterWorld() }
    }
    fun qaSubmitSignup(email: String, password: String, age: Int = 18) {
        if (!java.lang.Boolean.getBoolean("ns99.qa")) return
        onEdt { surface.qaSubmitSignup(email, password, age) }
    }
    fun qaSubmitDisplayName(name: String) {
        if (!java.lang.Boolean.getBoolean("ns99.qa")) return
        onEdt { surface.qaSubmitDisplayName(name) }
    }

    /** Reclaims the deliberate app-owned focus target only from the overlay or game owner. */
    private fun reclaimOverlayFocus() {
        if (focusRestoreQueued) return
        focusRestoreQueued = true
        SwingUtilities.invokeLater {
            focusRestoreQueued = false
            // Gives up when the overlay is closed, not requested, not showing or fading out, when
            // either window cannot take focus, or in QA mode.
            if (closed || !requestedVisible || !isShowing || fadingOut ||
                !focusableWindowState || !gameOwner.focusableWindowState ||
                java.lang.Boolean.getBoolean("ns99.qa")) return@invokeLater
            val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
            // Acts only while the app's own windows are active, so focus is not taken from other
            // applications.
            if (manager.activeWindow !== gameOwner && manager.activeWindow !== this) return@invokeLater
            val focusedWindow = manager.focusedWindow
            if (focusedWindow != null && focusedWindow !== gameOwner && focusedWindow !== this) return@invokeLater
            val focusOwner = manager.focusOwner
            // A usable component inside the surface already has focus, so it is left there.
            if (focusOwner != null && focusOwner !== surface && focusOwner.isShowing &&
                focusOwner.isEnabled && focusOwner.isFocusable &&
                SwingUtilities.isDescendingFrom(focusOwner, surface)) return@invokeLater
            if (focusedWindow !== this) requestFocus()
            surface.restoreFocus()
        }
    }

    private fun fade(target: Float, millis: Int) {
        // The fade starts from the current opacity, or 1 when that cannot be read; millis is
        // raised to at least 1 so the division in stepFade never divides by zero.
        fadeFrom = runCatching { opacity }.getOrDefault(1f)
        fadeTo = target
        fadeStart = System.nanoTime()
        fadeMillis = millis.toLong().coerceAtLeast(1L)
    }

    private fun stepFade() {
        if (!translucent) {
            afterFade?.let { callback -> afterFade = null; callback() }
            return
        }
        // Linear progress is clamped to 0..1 and eased with t²(3−2t); at 130 ms of a 520 ms
        // fade-out, t is 0.25, eased is 0.15625 and the opacity is 0.84375.
        val linear = ((System.nanoTime() - fadeStart) / 1_000_000.0 / fadeMillis).toFloat().coerceIn(0f, 1f)
        val eased = linear * linear * (3 - 2 * linear)
        if (fadeFrom != fadeTo) setOpacitySafely(fadeFrom + (fadeTo - fadeFrom) * eased)
        if (linear >= 1f) {
            // Setting fadeFrom to fadeTo stops later ticks from changing the opacity until the
            // next fade.
            fadeFrom = fadeTo
            afterFade?.let { callback -> afterFade = null; callback() }
        }
    }

    private fun setOpacitySafely(value: Float) {
        // Any failure while setting opacity is ignored.
        if (translucent) runCatching { opacity = value.coerceIn(0f, 1f) }
    }

    private fun align() {
        // The window is neither moved nor re-shown while it is fading out.
        if (fadingOut) return
        try {
            // An iconified owner is detected through the ICONIFIED bit of the extended state.
            if (closed || !requestedVisible || !gameOwner.isShowing ||
                !targetContainer.isShowing || (gameOwner.extendedState and Frame.ICONIFIED) != 0) {
                isVisible = false
                return
            }
            // locationOnScreen throws IllegalComponentStateException when the container is not on
            // screen; the catch below hides the window.
            val origin = targetContainer.locationOnScreen
            val target = Rectangle(origin, targetContainer.size)
            // A zero-size container leaves the previous bounds and visibility unchanged.
            if (target.width <= 0 || target.height <= 0) return

            if (bounds != target) {
                bounds = target
                validate()
                // Repaint right away so the resized overlay is not shown blank.
                surface.paintImmediately(0, 0, surface.width, surface.height)
            }
            // Focus is reclaimed each time align makes the window visible.
            if (!isVisible) {
                isVisible = true
                reclaimOverlayFocus()
            }
        } catch (_: IllegalComponentStateException) {
            isVisible = false
        }
    }

    /**
     * Runs the action inline on the EDT, otherwise queues it without waiting.
     */
    private fun onEdt(action: () -> Unit) {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) action()
        else SwingUtilities.invokeLater(action)
    }

    /**
     * Depth-first search that returns the first Canvas in component order, or null.
     */
    private fun findCanvas(container: Container): Canvas? {
        for (child in container.components) {
            if (child is Canvas) return child
            if (child is Container) findCanvas(child)?.let { return it }
        }
        return null
    }
}
