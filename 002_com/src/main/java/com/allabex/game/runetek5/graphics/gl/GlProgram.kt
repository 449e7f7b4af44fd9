package com.allabex.game.runetek5.graphics.gl

/**
 * A linked GLSL program of the OpenGL toolkit.
 */
typealias GlProgram = com.allabex.game.runetek5.graphics.shader.OpenGLShaderManager
