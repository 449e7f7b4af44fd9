/*
 * Switches the client between fixed, resizable and full-screen window modes and lays out the game
 * canvas inside whichever container is active. A WindowMode instance wraps one full-screen-capable
 * GraphicsDevice: setGraphicsDeviceDisplayMode puts a frame in full screen and changes the display
 * mode, keeping the previous mode in displayMode so that destroy can put it back. The companion
 * holds the shared state (the full-screen frame and its size, the measured container size and the
 * resizable flag), and getWindowMode derives the mode id from it: 3 for full screen, 2 for
 * resizable, 1 for fixed. requestWindowMode first disposes of or creates the full-screen frame,
 * then measures the container, sizes the canvas, and finally updates interfaces and the server.
 * adjustActiveWindow repeats the measuring and layout after a window resize, and fillWindowRect
 * paints the borders around the canvas black.
 */
package com.allabex.game.runetek5.client.window

import com.allabex.game.runetek5.cinematic.IntroMoviePlayback
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.tools.Browser
import com.allabex.game.runetek5.utils.ArrayUtils

import java.awt.Color
import java.awt.Container
import java.awt.DisplayMode
import java.awt.Frame
import java.awt.Graphics
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.lang.reflect.Field

import kotlin.math.abs
import kotlin.math.min

/**
 * Construction throws a bare Exception when no screen device supports full screen, so callers must
 * treat a failed construction as full screen being unavailable.
 */
public class WindowMode @Throws(Exception::class) constructor() {
	/**
	 * The display mode that was in effect before setGraphicsDeviceDisplayMode switched it. It is
	 * non-null while a switch is outstanding, and destroy restores it and then clears it.
	 */
	public var displayMode: DisplayMode? = null

	/**
	 * Starts as the default screen; the init block replaces it when that screen cannot go full
	 * screen.
	 */
	public var graphicsDevice: GraphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice

	init {
		// Fall back to the first screen device that supports full screen mode
		if (!graphicsDevice.isFullScreenSupported) {
			val device = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
				.firstOrNull { it != null && it.isFullScreenSupported }
			if (device == null) {
				throw Exception()
			}
			graphicsDevice = device
		}
	}

	/**
	 * Packs each mode into four consecutive ints (width, height, bit depth, refresh rate), so mode
	 * i starts at i shl 2 = 4 * i. For example, 3 modes give 12 ints, and mode 2 occupies indices
	 * 8 to 11.
	 */
	public fun getDisplayModes(): IntArray {
		val displayModes: Array<DisplayMode> = graphicsDevice.getDisplayModes()
		val displayModeDetails = IntArray(displayModes.size shl 2)
		val length = displayModes.size
		for (displayModeIndex in 0 until length) {
			displayModeDetails[displayModeIndex shl 2] = displayModes[displayModeIndex].width
			displayModeDetails[(displayModeIndex shl 2) + 1] = displayModes[displayModeIndex].height
			displayModeDetails[(displayModeIndex shl 2) + 2] = displayModes[displayModeIndex].bitDepth
			displayModeDetails[(displayModeIndex shl 2) + 3] = displayModes[displayModeIndex].refreshRate
		}
		return displayModeDetails
	}

	/**
	 * Saves the current mode, takes the frame full screen, then asks for the requested size and
	 * depth at the refresh rate that is listed for that exact size and depth and is closest to the
	 * current rate.
	 */
	public fun setGraphicsDeviceDisplayMode(
		frame: Frame,
		displayWidth: Int,
		displayHeight: Int,
		currentBitDepth: Int
	) {
        var newRefreshRate = 0
		displayMode = graphicsDevice.getDisplayMode()
		if (displayMode == null) {
			throw NullPointerException()
		}
		// Both calls come before the frame is shown full screen; AWT only allows setUndecorated
		// while the frame is not displayable.
		frame.setUndecorated(true)
		frame.enableInputMethods(false)
		setGraphicsDeviceFullscreen(frame)
		val refreshRate = displayMode!!.refreshRate
		val allDisplayModes = graphicsDevice.getDisplayModes()
		var replaceRefreshRate = false
		val length = allDisplayModes.size

		for (modeIndex in 0 until length) {
			if (allDisplayModes[modeIndex].width == displayWidth && allDisplayModes[modeIndex].height == displayHeight) {
				if (allDisplayModes[modeIndex].bitDepth == currentBitDepth) {
					val displayModeRefreshRate = allDisplayModes[modeIndex].refreshRate
					// While replaceRefreshRate is false no candidate has been seen, so the first
					// match is taken unconditionally. The strict comparison keeps the earlier mode
					// on ties. Example: with a current rate of 60 and candidates 59, 75, 60, the
					// method picks 59 (difference 1), rejects 75, and then replaces it with 60
					// (difference 0).
					if (!replaceRefreshRate || abs(displayModeRefreshRate - refreshRate) < abs(newRefreshRate - refreshRate)) {
						newRefreshRate = displayModeRefreshRate
						replaceRefreshRate = true
					}
				}
			}
		}
		// When no listed mode matches the size and depth, the current refresh rate is kept as is.
		if (!replaceRefreshRate) {
			newRefreshRate = refreshRate
		}
		graphicsDevice.setDisplayMode(DisplayMode(displayWidth, displayHeight, currentBitDepth, newRefreshRate))
	}

	/**
	 * Passing null takes the device out of full screen. Around setFullScreenWindow, the private
	 * valid field of the Windows device class is set to false and then set back to true, but only
	 * if it was true before.
	 */
	public fun setGraphicsDeviceFullscreen(frame: Frame?) {
		var invalidated = false
		var isValid: Field?
		try {
			isValid = java.lang.Class.forName("sun.awt.Win32GraphicsDevice").getDeclaredField("valid")
			isValid.setAccessible(true)
			val setInvalid = isValid.get(graphicsDevice) as Boolean
			if (setInvalid) {
				isValid[graphicsDevice] = false
				invalidated = true
			}
		} catch (throwable: Throwable) {
			throwable.printStackTrace()
		}
		try {
			graphicsDevice.setFullScreenWindow(frame)
			if (invalidated) {
				try {
					isValid = java.lang.Class.forName("sun.awt.Win32GraphicsDevice").getDeclaredField("valid")
					isValid.setAccessible(true)
					isValid[graphicsDevice] = true
				} catch (throwable: Throwable) {
					throwable.printStackTrace()
				}
			}
		} catch (exception: Exception) {
			if (invalidated) {
				try {
					val valid = java.lang.Class.forName("sun.awt.Win32GraphicsDevice").getDeclaredField("valid")
					valid.setAccessible(true)
					valid[graphicsDevice] = true
				} catch (throwable: Throwable) {
					throwable.printStackTrace()
				}
			}
		}
	}

	/**
	 * Puts the saved mode back only if the device still lists an equal mode; otherwise it clears
	 * the private defaultDisplayMode field by reflection. The display mode is handled before full
	 * screen is left.
	 */
	public fun destroy() {
		if (this.displayMode != null) {
			val displayModes = graphicsDevice.getDisplayModes()
			var modeAdjusted = false
			for (mode in displayModes) {
				if (mode == this.displayMode) {
					val device = this.graphicsDevice
					val currentDisplayMode = this.displayMode
					device.setDisplayMode(currentDisplayMode!!)
					modeAdjusted = true
					break
				}
			}
			if (!modeAdjusted) {
				try {
					val defaultDisplayMode = java.lang.Class.forName("sun.awt.Win32GraphicsDevice")
						.getDeclaredField("defaultDisplayMode")
					defaultDisplayMode.setAccessible(true)
					defaultDisplayMode[this.graphicsDevice] = null
				} catch (throwable: Throwable) {
					throwable.printStackTrace()
				}
			}
			this.displayMode = null
		}
		setGraphicsDeviceFullscreen(null)
	}

	public companion object {
		@JvmField
		public var resizableScreenWidth: Int = 0
		@JvmField
		public var fullScreenSupported: Boolean = true
		@JvmField
		public var fullScreenFrame: Frame? = null
		@JvmField
		public var nextDimensionUpdateCheck: Long = 0L
		@JvmField
		public var resizableScreenHeight: Int = 0

		/**
		 * A bitDepth of 0 means the deepest bit depth listed for that exact size is used; for
		 * example, if 1024x768 is listed at 16 and 32, the method uses 32. Returns null, without
		 * touching the display, when the size is not listed at all.
		 */
		@JvmStatic
		public fun calculateFullscreenFrame(
			windowMode: WindowMode,
			displayWidth: Int,
			displayHeight: Int,
			bitDepth: Int
		): Frame? {
            var bitDepthLocal = bitDepth
            if (bitDepthLocal == 0) {
				val totalDetails = DisplayModeDetails.forWindowMode(windowMode)
				var found = false
				val length = totalDetails.size
				for (index in 0 until length) {
					if (totalDetails[index].width == displayWidth && displayHeight == totalDetails[index].height) {
						if (!found || totalDetails[index].bitDepth > bitDepthLocal) {
							bitDepthLocal = totalDetails[index].bitDepth
							found = true
						}
					}
				}
				if (!found) {
					return null
				}
			}
			// The frame is made non-resizable before setGraphicsDeviceDisplayMode makes it
			// undecorated and full screen.
			val frame = Frame("Jagex Full Screen")
			frame.setResizable(false)
			windowMode.setGraphicsDeviceDisplayMode(frame, displayWidth, displayHeight, bitDepthLocal)
			return frame
		}

		@JvmField
		public var fullScreenWidth: Int = 0

		@JvmField
		public var fullScreenHeight: Int = 0

		@JvmField
		public var activeWindowMode: WindowMode? = null

		@JvmField
		@Volatile
		public var hasFocus: Boolean = true

		@JvmField
		public var fullScreenWindowMode: Boolean = false

		@JvmStatic
		internal var activeDisplayModeDetails: Array<DisplayModeDetails>? = null

		@JvmStatic
		public fun getActiveDisplayModeDetails(): Array<DisplayModeDetails> {
			if (activeDisplayModeDetails == null) {
				val windowMode = activeWindowMode
				val allDetails = DisplayModeDetails.forWindowMode(windowMode!!)
				val allDetailsRebuilt = arrayOfNulls<DisplayModeDetails>(allDetails.size)
				var detailCount = 0
				val preferences = PreferenceManager.preferences!!
				val maxScreenSize = preferences.maxScreenSize
				val screenSizeType = maxScreenSize?.value!!
                val length = allDetails.size
				for (detailIndex in 0 until length) {
					val displayDetails = allDetails[detailIndex]
					if ((displayDetails.bitDepth <= 0 || displayDetails.bitDepth >= 24) && displayDetails.width >= 800 && displayDetails.height >= 600 && (screenSizeType != 2 || displayDetails.width <= 800 && displayDetails.height <= 600) && (screenSizeType != 1 || displayDetails.width <= 1024 && displayDetails.height <= 768)) {
						var index = 0
						val i = detailCount
						// Linear scan of the entries kept so far: a size already kept is replaced
						// only by a deeper mode, and a new size is appended at detailCount.
						while (true) {
							if (index >= i) {
								allDetailsRebuilt[detailCount] = displayDetails
								++detailCount
								break
							}
							val details = allDetailsRebuilt[index]!!
							if (displayDetails.width == details.width && displayDetails.height == details.height) {
								if (displayDetails.bitDepth > details.bitDepth) {
									allDetailsRebuilt[index] = displayDetails
								}
								break
							}
							++index
						}
					}
				}
				activeDisplayModeDetails = Array(detailCount) { allDetailsRebuilt[it]!! }
				val detailsArray: Array<DisplayModeDetails> = activeDisplayModeDetails!!
				val displayDimensions = IntArray(detailsArray.size)
				val detailsLength = detailsArray.size
				var index = 0

				while (index < detailsLength) {
					val details = detailsArray[index]
					// Each pixel area (for example 1024 * 768 = 786432) is a sort key handed to
					// ArrayUtils.quicksort together with the details array.
					displayDimensions[index] = details.height * details.width
					++index
				}
				ArrayUtils.quicksort(displayDimensions, detailsArray)
			}
			return activeDisplayModeDetails!!
		}

		@JvmField
		@Volatile
		public var redrawWindowBackground: Boolean = true

		@JvmStatic
		@Suppress("LiftReturnOrAssignment")
		public fun requestWindowMode(
			activeCurrentMode: Int,
			requestedWindowMode: Int,
			width: Int,
			height: Int,
			isFixed: Boolean
		) {
			// An existing full-screen frame survives only a repeated full-screen request at the
			// same size. Otherwise disposeFrame restores the display mode before anything else
			// happens.
			if (fullScreenSupported && fullScreenFrame != null) {
				if (requestedWindowMode != 3 || width != fullScreenWidth || height != fullScreenHeight) {
					disposeFrame(activeWindowMode!!, fullScreenFrame!!)
					fullScreenFrame = null
				}
			}
			println("Mode: $requestedWindowMode")
            if (fullScreenSupported && requestedWindowMode == 3 && fullScreenFrame == null) {
				// Passing 0 lets calculateFullscreenFrame choose the deepest bit depth. The size
				// is only remembered, and preferences only saved, when a frame was created.
				fullScreenFrame = calculateFullscreenFrame(activeWindowMode!!, width, height, 0)
				if (fullScreenFrame != null) {
					fullScreenWidth = width
					fullScreenHeight = height
					PreferenceManager.savePreferences()
				}
			}
            // Full screen could not be entered, so the request falls back to the fixed screen
            // preference with width and height of -1. That preference is 3 itself where it
            // defaults to full screen (ARM), so the resizable mode (2) is taken then.
            if (requestedWindowMode == 3 && (!fullScreenSupported || fullScreenFrame == null)) {
				val preferences = PreferenceManager.preferences!!
				val fixedScreen = preferences.fixedScreen
				val windowMode = fixedScreen?.value!!
                // The recursion ends after one level, because the mode passed down is never 3.
                requestWindowMode(activeCurrentMode, if (windowMode == 3) 2 else windowMode, -1, -1, true)
			} else {
				val container = getActiveContainer()
                // A full-screen frame uses the requested size as is. The engine frame subtracts
                // its insets and converts to game pixels. The applet's size is used raw.
                if (fullScreenFrame != null) {
					resizableScreenWidth = width
					resizableScreenHeight = height
				} else if (GameShell.engineFrame != null) {
					val engineFrame = GameShell.engineFrame
					val insets = engineFrame!!.insets
					val widthDelta = insets.left + insets.right
					resizableScreenWidth = engineFrame.size.width - widthDelta
					val heightDelta = insets.bottom + insets.top
					resizableScreenHeight = engineFrame.size.height - heightDelta
					// The layout works in game pixels, which the client's scale enlarges on screen.
					resizableScreenWidth = ClientFeatures.unscale(resizableScreenWidth)
					resizableScreenHeight = ClientFeatures.unscale(resizableScreenHeight)
				} else {
					resizableScreenWidth = container.size.width
					resizableScreenHeight = container.size.height
				}
				// Clamped to 1 so that no layout below works with a zero or negative size.
				if (resizableScreenWidth <= 0) {
					resizableScreenWidth = 1
				}
				if (resizableScreenHeight <= 0) {
					resizableScreenHeight = 1
				}
				// Fixed mode uses the game's fixed size, centred horizontally: a container 100
				// pixels wider than GAME_WIDTH gives gameCanvasX = 50. The offset is negative when
				// the container is narrower.
				if (requestedWindowMode == 1 && !IntroMoviePlayback.coversWorld()) {
					GameShell.screenCanvasWidth = Client.GAME_WIDTH
					GameShell.gameCanvasX = (resizableScreenWidth - Client.GAME_WIDTH) / 2
					GameShell.screenCanvasHeight = Client.GAME_HEIGHT
					GameShell.gameCanvasY = 0
				} else {
					canvasAdjustment()
				}
				if (ServerEnvironment.SERVER_ENVIRONMENT != ServerEnvironment.LIVE && GameShell.screenCanvasWidth < 1024) {
					val screenCanvasHeight = GameShell.screenCanvasHeight
				}
				// When isFixed is false, the canvas is resized and then placed in screen pixels,
				// scaled back up and offset by the frame insets. Otherwise exitFullscreen rebuilds
				// or reloads the canvas.
				if (!isFixed) {
					GameShell.gameCanvas!!.setSize(
						GameShell.screenCanvasWidth,
						GameShell.screenCanvasHeight
					)
					val activeToolkit = Renderers.activeToolkit
					val gameCanvas = GameShell.gameCanvas
					activeToolkit!!.resizeGameCanvas(
						gameCanvas!!,
						GameShell.screenCanvasWidth,
						GameShell.screenCanvasHeight
					)
					if (container == GameShell.engineFrame) {
						val engineFrame = GameShell.engineFrame
						val insets = engineFrame!!.insets
						GameShell.gameCanvas!!.setLocation(
							insets.left + ClientFeatures.scale(GameShell.gameCanvasX),
							insets.top + ClientFeatures.scale(GameShell.gameCanvasY)
						)
					} else {
						GameShell.gameCanvas!!
							.setLocation(ClientFeatures.scale(GameShell.gameCanvasX), ClientFeatures.scale(GameShell.gameCanvasY))
					}
				} else {
					exitFullscreen()
				}
				// Any request of mode 2 or higher sets the resizable flag, and a mode 3 request
				// counts as one.
				fullScreenWindowMode = requestedWindowMode >= 2
				if (Client.BASE_WINDOW_ID != -1) {
					interfaceResize(true)
				}
				// The server is told of the new mode only while connected and while the game state
				// renders the scene.
				if (Client.GAME_CONNECTION_CONTEXT.connection != null && GameState.isRenderingScene(Client.gameState)) {
					PacketEncoder.sendWindowmodePreferenceToServer()
				}
				// Sets entries 0 through 106 of IS_COMPONENT_ON_TOP, and then asks for the window
				// background to be drawn again.
				for (componentIndex in 0..106) {
					Client.IS_COMPONENT_ON_TOP[componentIndex] = true
				}
				redrawWindowBackground = true
			}
		}

		@JvmStatic
		public fun interfaceResize(hasBaseWindowId: Boolean) {
			InterfaceRenderer.updateInterfaceDimensions(
				Client.BASE_WINDOW_ID,
				GameShell.screenCanvasWidth,
				GameShell.screenCanvasHeight,
				hasBaseWindowId
			)
		}

		@JvmStatic
		public fun getActiveContainer(): Container {
			val container: Container

            if (fullScreenFrame != null) {
				container = fullScreenFrame!!
			} else if (GameShell.engineFrame != null) {
				container = GameShell.engineFrame!!
			} else {
				container = GameShell.suppliedApplet!!
			}
			return container
		}

		@JvmStatic
		public fun notifyError() {
			if (fullScreenSupported && fullScreenFrame != null) {
				val preferences = PreferenceManager.preferences
				val fixedScreen = preferences!!.fixedScreen
				val windowMode = fixedScreen!!.value
				requestWindowMode(windowMode, -1, -1, false)
			}
			if (GameShell.Companion.getApplicationType() != ApplicationType.APPLET) {
				PacketEncoder.writeVarcPreferences()
				println("[WindowMode] Exit")
				java.lang.System.exit(0)
			} else {
				Browser.openBrowserErrorscreenOpenjs()
			}
		}

		@JvmStatic
		public fun requestWindowMode(requestedMode: Int, width: Int, height: Int, isFixed: Boolean) {
			nextDimensionUpdateCheck = 0L
			var isFixedLocal = isFixed
			val activeMode = getWindowMode()
			if (requestedMode == 3 || activeMode == 3) {
				isFixedLocal = true
			}
			if (!Renderers.activeToolkit!!.forceFixedScreenmode()) {
				isFixedLocal = true
			}
			requestWindowMode(activeMode, requestedMode, width, height, isFixedLocal)
		}

		@JvmStatic
		public fun disposeFrame(windowMode: WindowMode, frame: Frame) {
			windowMode.destroy()
			frame.setVisible(false)
			frame.dispose()
		}

		/** The window mode as a type (fixed, resizable, full screen); [getWindowMode] gives its id. */
		@JvmStatic
		@get:JvmName("windowModeType")
		public val windowMode: WindowModeType
			get() = WindowModeType.fromId(getWindowMode())

		/** Resizable (mode 2) rather than fixed (mode 1) when not in full screen. */
		@JvmStatic
		public var resizableMode: Boolean
			get() = fullScreenWindowMode
			set(value) {
				fullScreenWindowMode = value
			}

		/** Set when the canvas and interfaces must be laid out again; it is [Client.needsResize]. */
		@JvmStatic
		public var needsResize: Boolean
			get() = Client.needsResize
			set(value) {
				Client.needsResize = value
			}

		/** The container the client is shown in. */
		@JvmStatic
		@get:JvmName("activeContainerValue")
		public val activeContainer: Container
			get() = getActiveContainer()

		/** Replaces the full-screen modes on offer (null: worked out again when next asked). */
		@JvmStatic
		public fun setActiveDisplayModeDetails(details: Array<DisplayModeDetails>?) {
			activeDisplayModeDetails = details
		}

		@JvmStatic
		public fun getWindowMode(): Int {
            return if (fullScreenSupported && fullScreenFrame != null) {
                3
            } else {
                if (fullScreenWindowMode) 2 else 1
            }
        }

		@JvmStatic
		public fun exitFullscreen() {
			if (Renderers.activeToolkit!!.replaceCanvasOnDisplayUpdate()) {
				Renderers.activeToolkit!!.removeCanvas(GameShell.gameCanvas!!)
				Client.buildCanvasComponents()
				val canvasDimension = GameShell.gameCanvas!!.size
				Renderers.activeToolkit!!.ensureImageproducerCreated(GameShell.gameCanvas!!, ClientFeatures.unscale(canvasDimension.width), ClientFeatures.unscale(canvasDimension.height))
				Renderers.activeToolkit!!.setActiveCanvas(GameShell.gameCanvas!!)
			} else {
				val preferences = PreferenceManager.preferences
				val activeToolkit = preferences!!.activeToolkit
				Client.loadAssets(activeToolkit!!.value, false)
			}
			GameShell.Companion.setComponentsOnTop()
		}

		@JvmStatic
		public fun fillWindowRect() {
			if (fullScreenFrame == null) {
				val canvasX = GameShell.gameCanvasX
				val canvasY = GameShell.gameCanvasY
				val deltaX = resizableScreenWidth - GameShell.screenCanvasWidth - canvasX
				val deltaY = resizableScreenHeight - GameShell.screenCanvasHeight - canvasY
				if (canvasX > 0 || deltaX > 0 || canvasY > 0 || deltaY > 0) {
					try {
						val activeContainer: Container = getActiveContainer()
						var x = 0
						var y = 0
						if (activeContainer == GameShell.engineFrame) {
							val engineFrame = GameShell.engineFrame
							val frameInsets = engineFrame!!.insets
							x = frameInsets.left
							y = frameInsets.top
						}
						val activeGraphics: Graphics = activeContainer.graphics
						activeGraphics.setColor(Color.black)
						if (canvasX > 0) {
							activeGraphics.fillRect(x, y, canvasX, resizableScreenHeight)
						}
						if (canvasY > 0) {
							activeGraphics.fillRect(x, y, resizableScreenWidth, canvasY)
						}
						if (deltaX > 0) {
							activeGraphics.fillRect(
								x + resizableScreenWidth - deltaX,
								y,
								deltaX,
								resizableScreenHeight
							)
						}
						if (deltaY > 0) {
							activeGraphics.fillRect(
								x,
								y + resizableScreenHeight - deltaY,
								resizableScreenWidth,
								deltaY
							)
						}
					} catch (_: Exception) {
					}
				}
			}
		}

		@JvmStatic
		public fun adjustActiveWindow() {
			synchronized(ClientStartup.activeClient!!) {
				if (fullScreenFrame == null) {
					val container = getActiveContainer()
					if (container != null) {
						resizableScreenWidth = container.size.width
						resizableScreenHeight = container.size.height
						if (container == GameShell.engineFrame) {
							val engineFrame = GameShell.engineFrame
							val insets = engineFrame!!.insets
							resizableScreenWidth -= insets.left + insets.right
							resizableScreenHeight -= insets.bottom + insets.top
							resizableScreenWidth = ClientFeatures.unscale(resizableScreenWidth)
							resizableScreenHeight = ClientFeatures.unscale(resizableScreenHeight)
						}
						if (resizableScreenWidth <= 0) {
							resizableScreenWidth = 1
						}
						if (resizableScreenHeight <= 0) {
							resizableScreenHeight = 1
						}
						if (getWindowMode() == 1 && !IntroMoviePlayback.coversWorld()) {
							GameShell.screenCanvasWidth = Client.GAME_WIDTH
							GameShell.gameCanvasX = (resizableScreenWidth - Client.GAME_WIDTH) / 2
							GameShell.screenCanvasHeight = Client.GAME_HEIGHT
							GameShell.gameCanvasY = 0
						} else {
							canvasAdjustment()
						}
						if (ServerEnvironment.SERVER_ENVIRONMENT != ServerEnvironment.LIVE && GameShell.screenCanvasWidth < 1024) {
							val screenCanvasHeight = GameShell.screenCanvasHeight
						}
						GameShell.gameCanvas!!.setSize(
							GameShell.screenCanvasWidth,
							GameShell.screenCanvasHeight
						)
						val toolkit = Renderers.activeToolkit
						if (toolkit != null) {
							toolkit.resizeGameCanvas(
								GameShell.gameCanvas!!,
								GameShell.screenCanvasWidth,
								GameShell.screenCanvasHeight
							)
						}
						if (container == GameShell.engineFrame) {
							val engineFrame = GameShell.engineFrame
							val insets = engineFrame!!.insets
							GameShell.gameCanvas!!.setLocation(
								insets.left + ClientFeatures.scale(GameShell.gameCanvasX),
								insets.top + ClientFeatures.scale(GameShell.gameCanvasY)
							)
						} else {
							GameShell.gameCanvas!!
								.setLocation(ClientFeatures.scale(GameShell.gameCanvasX), ClientFeatures.scale(GameShell.gameCanvasY))
						}
						if (Client.BASE_WINDOW_ID != -1) {
							interfaceResize(true)
						}
						fillWindowRect()
					}
				}
			}
		}

		@JvmStatic
		public fun canvasAdjustment() {
			val preferences = PreferenceManager.preferences
			var screensizePreference: Int
			screensizePreference = if (preferences == null || IntroMoviePlayback.coversWorld()) {
				0
			} else {
                val maxScreenSize = preferences.maxScreenSize
                maxScreenSize?.value!!
            }

			when (screensizePreference) {
				1 -> {
                    val preferedWidth = min(1024, resizableScreenWidth)
                    val preferedHeight = min(768, resizableScreenHeight)
					GameShell.screenCanvasWidth = preferedWidth
					GameShell.gameCanvasX = (resizableScreenWidth - preferedWidth) / 2
					GameShell.screenCanvasHeight = preferedHeight
					GameShell.gameCanvasY = 0
				}
				2 -> {
                    val preferedWidth = min(800, resizableScreenWidth)
                    val preferedHeight = min(600, resizableScreenHeight)
					GameShell.screenCanvasWidth = preferedWidth
					GameShell.gameCanvasX = (resizableScreenWidth - preferedWidth) / 2
					GameShell.screenCanvasHeight = preferedHeight
					GameShell.gameCanvasY = 0
				}
				else -> {
					GameShell.screenCanvasWidth = resizableScreenWidth
					GameShell.gameCanvasX = 0
					GameShell.screenCanvasHeight = resizableScreenHeight
					GameShell.gameCanvasY = 0
				}
			}
		}
	}
}
