package com.allabex.game.runetek5.toolkit

/** The native OpenGL toolkit (mode 5) under the name the toolkit factory and older buffers use. */
typealias GlxToolkit = OpenGLNativeToolkit
