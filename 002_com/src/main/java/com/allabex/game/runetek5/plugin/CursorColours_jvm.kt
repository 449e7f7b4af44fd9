package com.allabex.game.runetek5.plugin

import java.awt.GraphicsEnvironment
import java.awt.Toolkit

// A headless JVM has no display to ask, so the answer there is 0 ("none").
fun maximumCursorColours(): Int =
    if (GraphicsEnvironment.isHeadless()) 0 else Toolkit.getDefaultToolkit().maximumCursorColors
