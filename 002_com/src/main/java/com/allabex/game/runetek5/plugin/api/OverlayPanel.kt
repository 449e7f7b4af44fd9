package com.allabex.game.runetek5.plugin.api

/**
 * Base class for overlays that draw a [PanelComponent].
 *
 * Add [PanelChild] components to [panelComponent] each frame; [render] draws it and returns the size
 * of the panel. When [preferredWidth] or [preferredHeight] is set, they are applied to the component while drawing.
 *
 * The component's children are cleared after each render unless [clearChildren] is false.
 */
abstract class OverlayPanel(name: String) : PanelOverlay(name) {
	/** The component the panel draws. Add components to it to change its content each frame. */
	@JvmField val panelComponent = PanelComponent()
	@JvmField var clearChildren = true

	init {
		resizable = true;
	}

	override fun render(g: Graphics, view: Viewport): Size? {
		// apply background colour and bounds, when its not set by the overlay
		val oldWidth = panelComponent.preferredWidth
		val oldHeight = panelComponent.preferredHeight
		// The panel's own bounds override the component's only when at least one is positive.
		// Otherwise the component keeps what the overlay set.
		if (this.preferredWidth > 0 || this.preferredHeight > 0) {
			panelComponent.preferredWidth = this.preferredWidth
			panelComponent.preferredHeight = this.preferredHeight
		}

		val oldBackground = panelComponent.background
		// backgroundColour is applied only when the component still holds this exact value. Any
		// other colour set by the overlay is kept.
		if (oldBackground == -1673118414) {
			panelComponent.background = this.backgroundColour
		}

		var size: Size? = null

		// Children are cleared in finally, so a render that throws does not leave stale children
		// for the next frame.
		try {
			size = panelComponent.render(g, 0, 0)
		} finally {
			// clear and restore the component state
			if (clearChildren) {
				panelComponent.children.clear()
			}
		}

		// The size and background are restored after rendering, so the overrides only apply during
		// this render.
		panelComponent.preferredWidth = oldWidth;
		panelComponent.preferredHeight = oldHeight;
		panelComponent.background = oldBackground;

		return size
	}
}
