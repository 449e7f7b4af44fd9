package com.allabex.game.runetek5.scene.ground

/** The OpenGL toolkit's ground (the toolkit's createGround builds it; lights and shadows draw over it). */
typealias GroundGL = GlGround
