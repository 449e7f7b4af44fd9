package com.allabex.game.runetek5.graphics.gl

/**
 * A frame buffer object of the OpenGL toolkit, with its colour and depth attachments.
 */
typealias GlFramebuffer = com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
