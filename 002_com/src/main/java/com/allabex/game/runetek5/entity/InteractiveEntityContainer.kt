/*
 * Keeps a free list of reusable containers, each pairing one interactive entity with a link to the
 * next container. obtain takes the list head, or allocates a new container when the list is empty,
 * then attaches the given entity. release clears the entity and pushes the container back onto the
 * head, so a caller must stop using a container once it has released it.
 */
package com.allabex.game.runetek5.entity

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!oga")
class InteractiveEntityContainer {
    companion object {
        @OriginalMember(owner = "client!kg", name = "g", descriptor = "I")
        const val poolSize = 52

        @OriginalMember(owner = "client!hfa", name = "b", descriptor = "Lclient!oga;")
        @JvmField
        var mainInteractiveWrapper: InteractiveEntityContainer? = null

        /**
         * Counts the containers waiting in the free list, not the ones in use: release adds one
         * and obtain removes one.
         */
        @OriginalMember(owner = "client!qo", name = "xe", descriptor = "I")
        @JvmField
        var activeChildCount = 0

        @OriginalMember(owner = "client!gha", name = "a", descriptor = "(Lclient!jb;I)Lclient!oga;")
        @JvmStatic
        fun obtain(@OriginalArg(0) positionEntity: AbstractInteractiveEntity?): InteractiveEntityContainer {
            val positionEntityNode: InteractiveEntityContainer = if (mainInteractiveWrapper == null) {
                InteractiveEntityContainer()
            } else {
                val tmpMainPositionEntityWrapper: InteractiveEntityContainer = mainInteractiveWrapper!!
                // Unlinks the head; clearing its link on the next line keeps the returned
                // container from still pointing into the free list.
                mainInteractiveWrapper = tmpMainPositionEntityWrapper.child
                tmpMainPositionEntityWrapper.child = null
                activeChildCount--
                tmpMainPositionEntityWrapper
            }

            positionEntityNode.interactiveObject = positionEntity

            return positionEntityNode
        }
    }

    @OriginalMember(owner = "client!oga", name = "b", descriptor = "Lclient!oga;")
    @JvmField
    var child: InteractiveEntityContainer? = null

    @OriginalMember(owner = "client!oga", name = "d", descriptor = "Lclient!jb;")
    @JvmField
    var interactiveObject: AbstractInteractiveEntity? = null

    @OriginalMember(owner = "client!oga", name = "a", descriptor = "(B)V")
    fun release() {
        // Caps the free list at 500; beyond that the container is not recycled and keeps its
        // entity reference.
        if (activeChildCount < 500) {
            interactiveObject = null
            child = mainInteractiveWrapper
            mainInteractiveWrapper = this
            activeChildCount++
        }
    }
}
