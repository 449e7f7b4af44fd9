/*
 * Draws the asset-loading progress screen onto the game canvas. On the first draw it splits
 * Client.loginScreenImageResourceNames on commas into 23 fields: layout flags, offsets and sizes,
 * a font, a colour, nine image resource names and an animation speed. It then loads those images
 * and blocks until they are ready. Each draw composes a frame in the shared companion canvasImage
 * and copies it to the canvas in one call. Any failure sets resourcesUnavailable, and later draws
 * go to the companion drawPlainLoadingBar, which also uses canvasImage; cleanup clears that image
 * and the shared bold font.
 */
package com.allabex.game.runetek5.graphics.loginscreen

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.utils.Utils

import java.awt.Canvas
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Image
import java.awt.MediaTracker
import java.awt.Toolkit
import java.io.InputStream

/**
 * Sizes and offsets are in pixels. The images fill null until the first draw parses the resource
 * string. Nothing in this class resets resourcesUnavailable, so once it is set every later draw
 * takes the plain-bar path.
 */
public class LegacyAssetLoadingScreen : LoginScreenComponent {
	var resourcesUnavailable: Boolean = false
	var drawInCenterX: Boolean = false
	var drawInCenterY: Boolean = false
	var candyBarOffsetX: Int = 0
	var candyBarOffsetY: Int = 0
	var candyBarWidth: Int = 0
	var candyBarHeight: Int = 0
	var loadBarCenterX: Int = 0
	var loadBarOffsetY: Int = 0
	var loadBarWidth: Int = 0
	var textOffsetY: Int = 0
	var font: Font? = null
	var fontMetrics: FontMetrics? = null
	var color: Color? = null
	var candyBarMiddle: Image? = null
	var candyBarBack: Image? = null
	var candyBarOutlineLeft: Image? = null
	var candyBarOutlineRight: Image? = null
	var candyBarOutlineTop: Image? = null
	var candyBarOutlineBottom: Image? = null
	var loadbarBodyLeft: Image? = null
	var loadbarBodyRight: Image? = null
	var loadbarBodyFill: Image? = null
	/**
	 * Scales how fast the candy bar's middle tiles scroll with the renderer cycle (field 22 of the
	 * resource string).
	 */
	var candyBarElementCount: Int = 0
	/**
	 * Created once at the first draw's inner width and reused on later draws, so later changes to
	 * the candy bar size or outline widths are not applied to it.
	 */
	var candyBarImage: Image? = null
	override fun cleanup() {
		cleanupPlainLoadingbarResources()
	}
	/**
	 * Reads a resource through the class loader of GameShell.suppliedApplet. It returns null when
	 * the resource is missing or when anything throws, including a null applet.
	 */
	fun getImageFromResource(resourceName: String): Image? {
		try {
			val suppliedApplet: Loader = GameShell.suppliedApplet!!
			val classLoader: ClassLoader = suppliedApplet.javaClass.classLoader
			val resourceAsStream: InputStream? = classLoader.getResourceAsStream(resourceName)
			// Resource bytes are copied into this array, which starts at 4000 bytes and doubles
			// when full, and the whole array is passed to createImage.
			var buffer: ByteArray = ByteArray(4000)
			if (resourceAsStream == null) {
				return null
			} else {
				resourceAsStream.use { inputstream ->
					var index: Int = 0
					var data = inputstream.read()
					while (data != -1) {
						if (index == buffer.size) {
							// A 9000-byte resource grows the buffer from 4000 to 8000 and then to
							// 16000 bytes.
							buffer = buffer.copyOf(buffer.size * 2)
						}
						buffer[index++] = data.toByte()
						data = inputstream.read();
					}
				}
				return Toolkit.getDefaultToolkit().createImage(buffer)
			}
		} catch (exception: Exception) {
			return null
		}
	}
	override fun initialize() {
	}
	/**
	 * This component has no loading work of its own: it always reports 100 percent, is finished at
	 * once and asks for no delay between updates.
	 */
	override fun calculateLoadingPercent(): Int {
		return 100
	}
	override fun finished(elapsed: Long): Boolean {
		return true
	}
	override fun timeBetweenUpdatesMs(): Int {
		return 0
	}
	override fun draw() {
		// The font doubles as an "already parsed" marker. Parsing runs once, unless it fails, in
		// which case the flag stops any retry.
		if (!resourcesUnavailable && font == null) {
			try {
				val loginScreenImageResourceNames = Client.loginScreenImageResourceNames!!
				val resourceNames: Array<String> = Utils.split(
					loginScreenImageResourceNames,
					','
				)

				// A count other than 23 marks the screen unavailable. With fewer fields, an index
				// below throws and the catch sets the same flag.
				if (resourceNames.size != 23)
				{
					resourcesUnavailable = true
				}
				drawInCenterX = resourceNames[0].toBoolean()
				drawInCenterY = resourceNames[1].toBoolean()
				candyBarOffsetX = Utils.parseInt(resourceNames[2])
				candyBarOffsetY = Utils.parseInt(resourceNames[3])
				candyBarWidth = Utils.parseInt(resourceNames[4])
				candyBarHeight = Utils.parseInt(resourceNames[5])
				loadBarCenterX = Utils.parseInt(resourceNames[6])
				loadBarOffsetY = Utils.parseInt(resourceNames[7])
				loadBarWidth = Utils.parseInt(resourceNames[8])
				textOffsetY = Utils.parseInt(resourceNames[9])
				val fontName: String = resourceNames[10]
				val size: Int = Utils.parseInt(resourceNames[11])
				// The first two characters of field 12 are dropped before it is parsed as the RGB
				// value for Color.
				val s: String = resourceNames[12].substring(2)
				val rgb: Int = Utils.parse_int(s)
				// Style 0 is Font.PLAIN.
				font = Font(fontName, 0, size)
				val gameCanvas: Canvas = GameShell.gameCanvas!!
				fontMetrics = gameCanvas.getFontMetrics(font)
				color = Color(rgb)
				val gameCanvas1: Canvas = GameShell.gameCanvas!!
				// Each image is registered under its own ID from 0 to 8, and waitForAll blocks
				// this draw until all of them are loaded. Any exception here, including an
				// interruption, falls to the catch below.
				val mediatracker: MediaTracker = MediaTracker(gameCanvas1)
				candyBarMiddle = getImageFromResource(resourceNames[13])
				mediatracker.addImage(candyBarMiddle, 0)
				candyBarBack = getImageFromResource(resourceNames[14])
				mediatracker.addImage(candyBarBack, 1)
				candyBarOutlineLeft = getImageFromResource(resourceNames[15])
				mediatracker.addImage(candyBarOutlineLeft, 2)
				candyBarOutlineRight = getImageFromResource(resourceNames[16])
				mediatracker.addImage(candyBarOutlineRight, 3)
				candyBarOutlineTop = getImageFromResource(resourceNames[17])
				mediatracker.addImage(candyBarOutlineTop, 4)
				candyBarOutlineBottom = getImageFromResource(resourceNames[18])
				mediatracker.addImage(candyBarOutlineBottom, 5)
				loadbarBodyLeft = getImageFromResource(resourceNames[19])
				mediatracker.addImage(loadbarBodyLeft, 6)
				loadbarBodyRight = getImageFromResource(resourceNames[20])
				mediatracker.addImage(loadbarBodyRight, 7)
				loadbarBodyFill = getImageFromResource(resourceNames[21])
				mediatracker.addImage(loadbarBodyFill, 8)
				mediatracker.waitForAll()
				candyBarElementCount = Utils.parseInt(resourceNames[22])
			} catch (exception: Exception) {
				resourcesUnavailable = true
			}
		}
		// The flag may have been set just above, so the same call already falls back to the plain
		// bar.
		if (resourcesUnavailable) {
			drawPlainLoadingBar()
		} else {
			val gameCanvas: Canvas = GameShell.gameCanvas!!
			val graphics: Graphics? = gameCanvas.graphics
			// The canvas has no Graphics yet, for example before it is displayed, so a repaint is
			// requested instead.
			if (graphics != null) {
				try {
					val plainLoginScreenRenderer = LoadingStage.plainLoginScreenRenderer!!
					val loadPercentage = plainLoginScreenRenderer.loadingPercentage
					val plainLoginScreenRenderer1 = LoadingStage.plainLoginScreenRenderer!!
					val loadText = plainLoginScreenRenderer1.loadingText
					// canvasImage is shared with the plain-bar path and sized from the screen at
					// creation. It is only recreated after cleanup nulls it.
					if (canvasImage == null) {
						val gameCanvas1: Canvas = GameShell.gameCanvas!!
						canvasImage = gameCanvas1.createImage(GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
					}
					val canvasImage: Image = canvasImage!!
					val canvasImgGraphics: Graphics = canvasImage.getGraphics()
					canvasImgGraphics.setColor(Color.BLACK)
					// The frame is cleared to black on every draw because the off-screen image is
					// reused.
					canvasImgGraphics.fillRect(0, 0, GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
					val loadbarLeftWidth: Int = loadbarBodyLeft!!.getWidth(null)
					val loadbarRightWidth: Int = loadbarBodyRight!!.getWidth(null)
					val loadbarFillWidth: Int = loadbarBodyFill!!.getWidth(null)
					val loadbarLeftHeight: Int = loadbarBodyLeft!!.getHeight(null)
					val loadbarRightHeight: Int = loadbarBodyRight!!.getHeight(null)
					val loadbarFillHeight: Int = loadbarBodyFill!!.getHeight(null)
					// With loadBarCenterX 100 and loadBarWidth 200, the left cap starts at 0 and
					// the right cap at 200, before the centring shift from getDrawX.
					canvasImgGraphics.drawImage(
						loadbarBodyLeft,
						getDrawX(loadbarLeftWidth) + loadBarCenterX - loadBarWidth / 2,
						getDrawY(loadbarLeftHeight) + loadBarOffsetY,
						null
					)
					val i13: Int = loadBarCenterX - loadBarWidth / 2 + loadbarLeftWidth
					val i14: Int = loadBarWidth / 2 + loadBarCenterX
					// Fill tiles run from the end of the left cap up to and including the right
					// cap's x. The right cap is drawn afterwards, so it covers any tile that
					// overhangs it.
					var i15: Int = i13
					while (i15 <= i14) {
						canvasImgGraphics.drawImage(
							loadbarBodyFill,
							getDrawX(loadbarLeftWidth) + i15,
							getDrawY(loadbarFillHeight) + loadBarOffsetY,
							null
						)
						i15 += loadbarFillWidth
					}
					canvasImgGraphics.drawImage(
						loadbarBodyRight,
						getDrawX(loadbarRightWidth) + loadBarCenterX + loadBarWidth / 2,
						getDrawY(loadbarRightHeight) + loadBarOffsetY,
						null
					)
					val candyLeftWidth: Int = candyBarOutlineLeft!!.getWidth(null)
					val candyLeftHeight: Int = candyBarOutlineLeft!!.getHeight(null)
					val candyRightWidth: Int = candyBarOutlineRight!!.getWidth(null)
					val candyRightHeight: Int = candyBarOutlineRight!!.getHeight(null)
					val candyBottomHeight: Int = candyBarOutlineBottom!!.getHeight(null)
					val candyTopWidth: Int = candyBarOutlineTop!!.getWidth(null)
					val candyTopHeight: Int = candyBarOutlineTop!!.getHeight(null)
					val candyBottomWidth: Int = candyBarOutlineBottom!!.getWidth(null)
					val candyMiddleWidth: Int = candyBarMiddle!!.getWidth(null)
					val candyBackWidth: Int = candyBarBack!!.getWidth(null)
					// This is the candy bar's top-left corner. The side outlines are centred
					// vertically within candyBarHeight.
					val candyBarX: Int = getDrawX(candyBarWidth) + candyBarOffsetX
					val candyBarY: Int = getDrawY(candyBarHeight) + candyBarOffsetY
					canvasImgGraphics.drawImage(
						candyBarOutlineLeft,
						candyBarX,
						candyBarY + (candyBarHeight - candyLeftHeight) / 2,
						null
					)
					canvasImgGraphics.drawImage(
						candyBarOutlineRight,
						candyBarX + candyBarWidth - candyRightWidth,
						candyBarY + (candyBarHeight - candyRightHeight) / 2,
						null
					)
					if (candyBarImage == null) {
						val gameCanvas1: Canvas = GameShell.gameCanvas!!
						// The inner strip excludes both side outlines. For example, a 300-wide bar
						// with 10-pixel sides gives 280.
						candyBarImage = gameCanvas1.createImage(candyBarWidth - candyLeftWidth - candyRightWidth, candyBarHeight)
					}
					val candyBarImage: Image = candyBarImage!!
					val candyGraphics: Graphics = candyBarImage.getGraphics()
					var x: Int = 0
					while (x < candyBarWidth - candyLeftWidth - candyRightWidth) {
						candyGraphics.drawImage(candyBarOutlineTop, x, 0, null)
						x += candyTopWidth
					}

					x = 0
					while (x < candyBarWidth - candyLeftWidth - candyRightWidth) {
						candyGraphics.drawImage(candyBarOutlineBottom, x, candyBarHeight - candyBottomHeight, null)
						x += candyBottomWidth
					}

					// With a 280-pixel inner width at 50 percent, 140 pixels show the moving
					// middle tiles and the remaining 140 show the back tiles.
					val completionWidth: Int = loadPercentage * (candyBarWidth - candyLeftWidth - candyRightWidth) / 100
					if (completionWidth > 0) {
						val gameCanvas1: Canvas = GameShell.gameCanvas!!
						// The middle tiles are drawn into a temporary image exactly
						// completionWidth wide, so the last tile is clipped instead of spilling
						// into the unfinished part.
						val image29: Image = gameCanvas1.createImage(completionWidth, candyBarHeight - candyTopHeight - candyBottomHeight)
						val i30: Int = image29.getWidth(null)
						val graphics31: Graphics = image29.getGraphics()
						// With an element count of 5, cycle 37 and 20-pixel middle tiles: 5*37/10
						// = 18, and 18 % 20 = 18. Tiling therefore starts at x = -2, so the left
						// edge is always covered while the pattern shifts as the cycle advances.
						val i32: Int = candyBarElementCount * getCandyBarCycle() / 10 % candyMiddleWidth
						x = i32 - candyMiddleWidth
						while (x < i30) {
							graphics31.drawImage(candyBarMiddle, x, 0, null)
							x += candyMiddleWidth
						}
						candyGraphics.drawImage(image29, 0, candyTopHeight, null)
					}

					val i38: Int = completionWidth
					val remainingWidth: Int = candyBarWidth - candyLeftWidth - candyRightWidth - completionWidth
					if (remainingWidth > 0) {
						val gameCanvas1: Canvas = GameShell.gameCanvas!!
						val completionImage: Image = gameCanvas1.createImage(remainingWidth, candyBarHeight - candyTopHeight - candyBottomHeight)
						val completionImageWidth: Int = completionImage.getWidth(null)
						val completionGraphics: Graphics = completionImage.getGraphics()
						x = 0
						while (x < completionImageWidth) {
							completionGraphics.drawImage(candyBarBack, x, 0, null)
							x += candyBackWidth
						}
						// The back tiles start where the completed part ends, between the top and
						// bottom outlines.
						candyGraphics.drawImage(completionImage, i38, candyTopHeight, null)
					}

					canvasImgGraphics.drawImage(candyBarImage, candyBarX + candyLeftWidth, candyBarY, null)
					canvasImgGraphics.setFont(font)
					canvasImgGraphics.setColor(color)
					val candyBarWidth: Int = candyBarWidth
					val fontMetrics: FontMetrics = fontMetrics!!
					// The text is centred horizontally on the whole bar using the parsed font's
					// metrics. Its baseline sits 4 pixels plus textOffsetY below the bar's
					// vertical middle.
					canvasImgGraphics.drawString(loadText, candyBarX + (candyBarWidth - fontMetrics.stringWidth(loadText)) / 2, candyBarHeight / 2 + candyBarY + textOffsetY + 4)
					graphics.drawImage(canvasImage, 0, 0, null)
				} catch (exception43: Exception) {
					// A failure during drawing also switches every later draw to the plain bar.
					resourcesUnavailable = true
				}
			} else {
				val gameCanvas: Canvas = GameShell.gameCanvas!!
				gameCanvas.repaint()
			}
		}
	}
	/**
	 * Passes the renderer's progress, with null text treated as empty, and the debug colours
	 * chosen by Client.DEBUG_DISPLAY_COLOR_INDEX.
	 */
	fun drawPlainLoadingBar() {
		Companion.drawPlainLoadingBar(
			LoadingStage.plainLoginScreenRenderer!!.loadingPercentage,
			LoadingStage.plainLoginScreenRenderer!!.loadingText ?: "",
			Client.DEBUG_LOAD_COLOR[Client.DEBUG_DISPLAY_COLOR_INDEX],
			Client.DEBUG_BG_COLOR[Client.DEBUG_DISPLAY_COLOR_INDEX],
			Client.DEBUG_TEXT_COLOR[Client.DEBUG_DISPLAY_COLOR_INDEX]
		)
	}
	/**
	 * The offset that centres an item of the given width when drawInCenterX is set, otherwise 0.
	 * On a 765-wide screen, width 200 gives 282.
	 */
	fun getDrawX(width: Int): Int {
		return if (drawInCenterX) (GameShell.screenCanvasWidth - width) / 2 else 0
	}
	fun getDrawY(height: Int): Int {
		return if (drawInCenterY) (GameShell.screenCanvasHeight - height) / 2 else 0
	}
	public companion object {
		@JvmField
		var canvasImage: Image? = null
		@JvmStatic
		fun getCandyBarCycle(): Int {
			val plainLoginScreenRenderer = LoadingStage.plainLoginScreenRenderer!!
			return plainLoginScreenRenderer.cycle
		}
		@JvmStatic
		fun cleanupPlainLoadingbarResources() {
			canvasImage = null
			FontManager.helvetaBold13Font = null
		}
		@JvmStatic
		fun drawPlainLoadingBar(loadingPercentage: Int, rectText: String, innerRectColor: Color?, rectBackgroundColor: Color?, textColor: Color?) {
			var innerColor: Color? = innerRectColor
			var bgColor: Color? = rectBackgroundColor
			var txtColor: Color? = textColor
			try {
				val gameCanvas: Canvas = GameShell.gameCanvas!!
				val canvasGraphics = gameCanvas.graphics
				if (FontManager.helvetaBold13Font == null) {
					// Style 1 is Font.BOLD.
					FontManager.helvetaBold13Font = Font("Helvetica", 1, 13)
				}
				// Null colours fall back to a dark red fill and outline and white text.
				if (innerColor == null) {
					innerColor = Color(140, 17, 17)
				}
				if (bgColor == null) {
					bgColor = Color(140, 17, 17)
				}
				if (txtColor == null) {
					txtColor = Color(255, 255, 255)
				}
				try {
					if (canvasImage == null) {
						val gameCanvas1: Canvas = GameShell.gameCanvas!!
						canvasImage = gameCanvas1.createImage(GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
					}
					val canvasImage: Image = canvasImage!!
					val imageGraphics: Graphics = canvasImage.getGraphics()
					imageGraphics.setColor(Color.black)
					imageGraphics.fillRect(0, 0, GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
					// On a 765 by 503 screen the box starts at x = 230 and y = 233.
					val x: Int = GameShell.screenCanvasWidth / 2 - 152
					val y: Int = GameShell.screenCanvasHeight / 2 - 18
					imageGraphics.setColor(bgColor)
					imageGraphics.drawRect(x, y, 303, 33)
					imageGraphics.setColor(innerColor)
					imageGraphics.fillRect(x + 2, y + 2, loadingPercentage * 3, 30)
					imageGraphics.setColor(Color.black)
					imageGraphics.drawRect(x + 1, y + 1, 301, 31)
					imageGraphics.fillRect(x + loadingPercentage * 3 + 2, y + 2, 300 - loadingPercentage * 3, 30)
					imageGraphics.setFont(FontManager.helvetaBold13Font)
					imageGraphics.setColor(txtColor)
					// Centring assumes 6 pixels per character. For example, "Loading" (7
					// characters) starts 131 pixels into the box.
					imageGraphics.drawString(rectText, x + (304 - rectText.length * 6) / 2, y + 22)
					if (GameShell.translatedLoadingText != null) {
						imageGraphics.setFont(FontManager.helvetaBold13Font)
						imageGraphics.setColor(txtColor)
						val translatedLoadingText: String? = GameShell.translatedLoadingText
						val i: Int = GameShell.screenCanvasWidth / 2
						val translatedLoadingText1: String = GameShell.translatedLoadingText!!
						// The optional translated text is centred above the box, with its baseline
						// 8 pixels above the box's top edge.
						imageGraphics.drawString(translatedLoadingText, i - translatedLoadingText1.length * 6 / 2, GameShell.screenCanvasHeight / 2 - 26)
					}
					canvasGraphics.drawImage(canvasImage, 0, 0, null)
				} catch (exception10: Exception) {
					canvasGraphics.setColor(Color.black)
					canvasGraphics.fillRect(0, 0, GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
					val x: Int = GameShell.screenCanvasWidth / 2 - 152
					val y: Int = GameShell.screenCanvasHeight / 2 - 18
					canvasGraphics.setColor(bgColor)
					canvasGraphics.drawRect(x, y, 303, 33)
					canvasGraphics.setColor(innerColor)
					canvasGraphics.fillRect(x + 2, y + 2, loadingPercentage * 3, 30)
					canvasGraphics.setColor(Color.black)
					canvasGraphics.drawRect(x + 1, y + 1, 301, 31)
					canvasGraphics.fillRect(x + loadingPercentage * 3 + 2, y + 2, 300 - loadingPercentage * 3, 30)
					canvasGraphics.setFont(FontManager.helvetaBold13Font)
					canvasGraphics.setColor(txtColor)
					if (GameShell.translatedLoadingText != null) {
						canvasGraphics.setFont(FontManager.helvetaBold13Font)
						canvasGraphics.setColor(txtColor)
						val translatedLoadingText: String? = GameShell.translatedLoadingText
						val i: Int = GameShell.screenCanvasWidth / 2
						val translatedLoadingText1: String = GameShell.translatedLoadingText!!
						canvasGraphics.drawString(translatedLoadingText, i - translatedLoadingText1.length * 6 / 2, GameShell.screenCanvasHeight / 2 - 26)
					}
					canvasGraphics.drawString(rectText, x + (304 - rectText.length * 6) / 2, y + 22)
				}
			} catch (exception: Exception) {
				// This also catches a null canvas Graphics, in which case a repaint is requested.
				val gameCanvas: Canvas = GameShell.gameCanvas!!
				gameCanvas.repaint()
			}
		}
	}
}
