package com.allabex.game.runetek5.graphics

/**
 * The active renderer's vendor, name, version, device and driver version.
 */
typealias Renderer = com.allabex.game.runetek5.rendering.RenderInfo
