/*
 * Abstract base fixing Node's type parameter to NativeMemoryNode for native memory types.
 */
package com.allabex.game.runetek5.buffer

import com.allabex.game.runetek5.cache.node.Node

abstract class NativeMemoryNode : Node<NativeMemoryNode>()
