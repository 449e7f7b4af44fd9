/*
 * Abstract Binding that holds the fixed array of components describing a vertex layout.
 */
package com.allabex.game.runetek5.toolkit.vertexdeclaration

import com.allabex.game.runetek5.toolkit.companion.Binding

import kotlin.jvm.JvmField

abstract class VertexDeclaration protected constructor(@JvmField val vertexDeclarationComponents: Array<VertexDeclarationComponent>) : Binding
