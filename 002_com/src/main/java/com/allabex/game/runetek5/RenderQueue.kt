/*
 * A named queue of render tasks shared between threads. Producers add entity or ground tasks under
 * a lock on the task list, raise a volatile counter, and then call lockNotify on the attached
 * RenderWorker while holding its monitor. A consumer takes nodes from the head with poll. Until
 * setWorker is called, added tasks simply pile up with no notification.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.entity.EntityNode
import com.allabex.game.runetek5.entity.EntityNodeList
import com.allabex.game.runetek5.entity.GroundRenderTask

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

import unnamed.lockNotify

@OriginalClass("client!cia")
public class RenderQueue(
    @OriginalArg(0) @JvmField public val name: String?
) {
    /**
     * Stays null until setWorker runs. While it is null, the add methods skip notification.
     */
    @OriginalMember(owner = "client!cia", name = "m", descriptor = "Lclient!waa;")
    private var worker: RenderWorker? = null

    /**
     * Changed only inside the tasks lock, but volatile so that isEmpty can read it without
     * locking.
     */
    @Volatile
    @OriginalMember(owner = "client!cia", name = "n", descriptor = "I")
    private var size: Int = 0

    /**
     * Acts as both the FIFO storage and the monitor that guards it together with size.
     */
    @OriginalMember(owner = "client!cia", name = "c", descriptor = "Lclient!tca;")
    private val tasks: EntityNodeList<EntityNode> = EntityNodeList()

    @OriginalMember(owner = "client!cia", name = "a", descriptor = "(Lclient!ga;Z)V")
    public fun addEntity(@OriginalArg(0) entity: Entity?) {
        // The flag is set before the entity is queued, so the consumer sees the mode this queue
        // chose. addParticleEntity sets it to true instead.
        entity!!.particlesOnly = false
        synchronized(tasks) {
            // The cast throws ClassCastException for an Entity that is not an EntityNode.
            tasks.offer(entity as EntityNode)
            size++
        }

        worker?.let { worker ->
            synchronized(worker) {
                lockNotify(this.worker)
            }
        }
    }

    @OriginalMember(owner = "client!cia", name = "a", descriptor = "(Lclient!waa;B)V")
    public fun setWorker(@OriginalArg(0) worker: RenderWorker?) {
        this.worker = worker
    }

    @OriginalMember(owner = "client!cia", name = "a", descriptor = "(Lclient!vo;I)V")
    public fun addGroundTask(@OriginalArg(0) task: GroundRenderTask?) {
        synchronized(tasks) {
            tasks.offer(task as EntityNode)
            size++
        }

        worker?.let { worker ->
            synchronized(worker) {
                lockNotify(this.worker)
            }
        }
    }

    @OriginalMember(owner = "client!cia", name = "a", descriptor = "(I)Z")
    public fun isEmpty(): Boolean = size == 0

    @OriginalMember(owner = "client!cia", name = "a", descriptor = "(ILclient!ga;)V")
    public fun addParticleEntity(@OriginalArg(1) entity: Entity?) {
        entity!!.particlesOnly = true

        synchronized(tasks) {
            tasks.offer(entity as EntityNode)
            size++
        }

        worker?.let { worker ->
            synchronized(worker) {
                lockNotify(this.worker)
            }
        }
    }

    @OriginalMember(owner = "client!cia", name = "b", descriptor = "(I)Lclient!cm;")
    public fun poll(): EntityNode? {
        return synchronized(tasks) {
            // Throws when the list is empty, so call this only after isEmpty returns false.
            val node = tasks.first!!
            // Removes the node from the list before it is returned, so the same task is never
            // handed out twice.
            node.unlinkNode()
            size--
            node
        }
    }

    public companion object {
        @JvmField
        @OriginalMember(owner = "client!dba", name = "x", descriptor = "[[Ljava/lang/String;")
        public val QUEUE_NAMES_BY_CORE_COUNT: Array<Array<String>> = arrayOf(
            arrayOf("M1", "M2", "S1", "F"),
            arrayOf("M1", "M2", "M3", "S1", "S2", "F"),
            arrayOf("M1", "M2", "M3", "M4", "S1", "S2", "S3", "F")
        )
    }
}
