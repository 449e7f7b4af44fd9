package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.scene.Scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.jClass

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A mirror of `mk.java`
 */
@OriginalClass("client!mk")
class ChangeLocationRequest : Node<Any>() {

    @OriginalMember(owner = "client!mk", name = "o", descriptor = "I")
    @JvmField var srcRotation = 0

    @OriginalMember(owner = "client!mk", name = "r", descriptor = "I")
    @JvmField var dstShape = 0

    @OriginalMember(owner = "client!mk", name = "s", descriptor = "I")
    @JvmField var y = 0

    @OriginalMember(owner = "client!mk", name = "v", descriptor = "I")
    @JvmField var plane = 0

    @OriginalMember(owner = "client!mk", name = "w", descriptor = "I")
    @JvmField var dstRotation = 0

    @OriginalMember(owner = "client!mk", name = "y", descriptor = "I")
    @JvmField var srcId = 0

    @OriginalMember(owner = "client!mk", name = "z", descriptor = "I")
    @JvmField var srcShape = 0

    @OriginalMember(owner = "client!mk", name = "A", descriptor = "I")
    @JvmField var layer = 0

    @OriginalMember(owner = "client!mk", name = "B", descriptor = "I")
    @JvmField var x = 0

    @OriginalMember(owner = "client!mk", name = "D", descriptor = "I")
    @JvmField var dstId = 0

    /**
     * The default of -1 is kept unless set elsewhere.
     */
    @OriginalMember(owner = "client!mk", name = "p", descriptor = "I")
    @JvmField var revertDelay = -1

    @OriginalMember(owner = "client!mk", name = "q", descriptor = "I")
    @JvmField var spawnDelay = 0

    companion object {

        @JvmStatic
        @OriginalMember(owner = "client!qea", name = "a", descriptor = "(ILclient!mk;)V")
        fun fillSourceLocation(@OriginalArg(1) changeLocationRequest: ChangeLocationRequest?) {
            if (Scene.aClass100ArrayArrayArray3 == null) {
                return
            }
            var location: GameObject? = null
            // Throws if the request is null, but only after the scene check has passed.
            changeLocationRequest!!
            if (changeLocationRequest.layer == 0) {
                location = Scene.getWall(changeLocationRequest.plane, changeLocationRequest.x, changeLocationRequest.y) as GameObject?
            }
            if (changeLocationRequest.layer == 1) {
                location = Scene.getWallDecoration(changeLocationRequest.plane, changeLocationRequest.x, changeLocationRequest.y) as GameObject?
            }
            if (changeLocationRequest.layer == 2) {
                location = Scene.getInteractiveOfType(changeLocationRequest.plane, changeLocationRequest.x, changeLocationRequest.y, GameObject::class.jClass) as GameObject?
            }
            if (changeLocationRequest.layer == 3) {
                location = Scene.getGroundDecoration(changeLocationRequest.plane, changeLocationRequest.x, changeLocationRequest.y) as GameObject?
            }
            // An empty tile, or a layer outside 0..3, is recorded as srcId -1 with shape and
            // rotation 0.
            if (location == null) {
                changeLocationRequest.srcRotation = 0
                changeLocationRequest.srcId = -1
                changeLocationRequest.srcShape = 0
            } else {
                changeLocationRequest.srcId = location.id
                changeLocationRequest.srcShape = location.shape
                changeLocationRequest.srcRotation = location.rotation
            }
        }
    }
}
