/*
 * Pools containers in a singly linked free list threaded through child, shared across threads
 * under POOL_LOCK. add reuses the head of the pool or builds a new container and sets its entity.
 * release clears the entity and pushes the container back.
 */
package com.allabex.game.runetek5.entity

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class InteractiveEntityContainer {


	@JvmField var interactiveObject: AbstractInteractiveEntity? = null
	@JvmField var child: InteractiveEntityContainer? = null

	fun release() {
		synchronized(POOL_LOCK) {
			// The pool keeps at most 500 containers; beyond that, the released one is not kept.
			if (activeChildCount < 500) {
				interactiveObject = null
				this.child = mainInteractiveWrapper
				mainInteractiveWrapper = this
				activeChildCount++
			}
		}
	}

	companion object {

		private val POOL_LOCK = Any()

		@JvmField var mainInteractiveWrapper: InteractiveEntityContainer? = null
		@JvmField var activeChildCount = 0

		@JvmStatic
		fun add(interactive: AbstractInteractiveEntity): InteractiveEntityContainer {
			val wrapper = synchronized(POOL_LOCK) {
				val container1: InteractiveEntityContainer
				if (mainInteractiveWrapper == null) {
					container1 = InteractiveEntityContainer()
				} else {
					container1 = mainInteractiveWrapper!!
					mainInteractiveWrapper = container1.child
					container1.child = null
					activeChildCount--
				}
				container1
			}

			wrapper.interactiveObject = interactive
			return wrapper
		}
	}
}
