package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.light.LightGL

/** A point light on the HD ground: the GL toolkit's light mesh (HdToolkit is an OpenGlToolkit). */
typealias HdLight = LightGL
