/*
 * GL vertex declaration that keeps its components and releases nothing on deallocate.
 */
package com.allabex.game.runetek5.toolkit.vertexdeclaration

class VertexDeclarationGL(components: Array<VertexDeclarationComponent>) :
    VertexDeclaration(components) {

    override fun deallocate() = Unit
}
