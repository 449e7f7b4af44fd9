/*
 * Implements the component-level operations of the CS2 script executor. Each method pops its
 * arguments from the executor's int, string or long stack, writes them into a Component, and
 * usually calls Component.redrawComponent. Ops with several arguments lower the stack pointer by
 * the argument count and read upward, so the first value the script pushed is read first. Hook
 * setters call popIntArrayParam and then popParamsDynamic, in that order, because the trigger
 * array sits above the hook arguments and script id. Many setters also queue a PulseEventQueue
 * update, but only for components with slotId -1 whose parent interface does not set
 * preventInteraction.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.sequence.InterfaceSequence
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.graphics.sprite.Sprite
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.staticmethods.StaticMethods

import kotlin.jvm.JvmStatic

object CS2SharedOps {

    /**
     * Pops the string first, then lowers the int pointer by two, so the start index is the first
     * int pushed. For "hello" with 1 and 3 it pushes "el". Kotlin's substring throws if the range
     * is out of bounds, and the !! throws on a null string.
     */
    @JvmStatic
    fun substring(executor: CS2Executor) {
        val string = executor.stringStack[--executor.stringStackPtr] as String?
        executor.intStackPtr -= 2
        val start = executor.intStack[executor.intStackPtr]
        val end = executor.intStack[executor.intStackPtr + 1]
        executor.stringStack[executor.stringStackPtr++] = string!!.substring(start, end)
    }

    /**
     * Pops one int and pushes its decimal text onto the string stack, so -5 becomes "-5".
     */
    @JvmStatic
    fun toString(executor: CS2Executor) {
        val int = executor.intStack[--executor.intStackPtr]
        executor.stringStack[executor.stringStackPtr++] = int.toString()
    }

    /**
     * Stores the popped value as spriteScale. setItemIFComp and setModelAngle write the same
     * field, so whichever op runs last wins.
     */
    @JvmStatic
    fun setModelZoom(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.spriteScale = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
        // A component created by createComponent always has a slotId of 0 or more, so only
        // components with slotId -1 reach the queue.
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfangleUpdate(component.idHash)
    }

    /**
     * Sets the trigger character for one op slot, 0 to 10. Slots 0 to 9 come from setOpChar and
     * slot 10 from setOpTChar. The four per-slot arrays are allocated together, 11 entries each,
     * and only on the first positive charCode. A clear on a component without arrays does nothing.
     */
    @JvmStatic
    fun setOpCharSlot(component: Component, opSlot: Int, charCode: Int) {
        if (component.keyCharCodes == null) {
            // A zero or negative code on a component that has no arrays yet leaves it unchanged
            // instead of allocating storage just to hold a cleared slot.
            if (charCode <= 0) return
            component.keyTriggeringAction = arrayOfNulls(11)
            component.keyTriggerParams = arrayOfNulls(11)
            component.cycleSteps = IntArray(11)
            component.keyCharCodes = IntArray(11)
        }
        component.keyCharCodes!![opSlot] = charCode
        // A positive code always enables interaction. Clearing a slot must rescan every slot,
        // because another slot may still hold a key or a char trigger.
        if (charCode > 0) {
            component.hasInteraction = true
        } else {
            component.hasInteraction = false
            for (slot in component.keyTriggeringAction!!.indices) {
                // A slot counts as active if it has key codes from setTriggerKey or a positive
                // char code. The first active slot found sets hasInteraction back to true.
                if (component.keyTriggeringAction!![slot] != null || component.keyCharCodes!![slot] > 0) {
                    component.hasInteraction = true
                    return
                }
            }
        }
    }

    /**
     * Pops x and y, then clamps each into 0 to scrollSize minus visible size. With scrollWidth
     * 300, width 100 and x 250, scrollX becomes 200.
     */
    @JvmStatic
    fun setScrollPos(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 2
        component.scrollX = executor.intStack[executor.intStackPtr]
        if (component.scrollX > component.scrollWidth - component.width) component.scrollX = component.scrollWidth - component.width
        // The lower clamp runs after the upper one, so it wins when the content is narrower than
        // the component. With scrollWidth 50 and width 100 the upper bound is -50, and x ends at
        // 0.
        if (component.scrollX < 0) component.scrollX = 0
        component.scrollY = executor.intStack[executor.intStackPtr + 1]
        if (component.scrollY > component.scrollHeight - component.height) component.scrollY = component.scrollHeight - component.height
        if (component.scrollY < 0) component.scrollY = 0
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfscrollposUpdate(component.idHash)
    }

    /**
     * Hook setter for onMouseOver. Like every hook setter here, it pops the type string, then any
     * trailing int array (discarded here), then the hook arguments and script id. It sets
     * hasScript even when the script id was -1 and the hook was cleared.
     */
    @JvmStatic
    fun setOnMouseEnter(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        // The type string is only trimmed when a non-empty array was returned. A zero-size array
        // leaves the 'Y' for popParamsDynamic to strip.
        component.onMouseOver = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * The script passes op numbers 1 to 10. They map to slots 0 to 9, and anything else throws.
     * Slot 10 is reachable only through setOpTChar.
     */
    @JvmStatic
    fun setOpChar(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 2
        val opSlot = executor.intStack[executor.intStackPtr] - 1
        val charCode = executor.intStack[executor.intStackPtr + 1]
        if (opSlot !in 0..9) throw RuntimeException()
        setOpCharSlot(component, opSlot, charCode)
    }

    /**
     * Hook setter for onHold. Any trailing int array is popped to keep the stack aligned, but it
     * is not stored.
     */
    @JvmStatic
    fun setOnHold(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onHold = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Stores the hook into onMouseMove. The trigger array, if present, is popped and dropped.
     */
    @JvmStatic
    fun setOnMouseRepeat(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onMouseMove = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Same hook parsing as the other setters, but the popped int array is kept as
     * invTransmitFilter. It is null when no array or a zero-size array was given, so an empty
     * array clears any earlier filter.
     */
    @JvmStatic
    fun setOnInvTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        val triggers = popIntArrayParam(paramTypes, executor)
        if (triggers != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onInvTransmit = popParamsDynamic(paramTypes, executor)
        component.invTransmitFilter = triggers
        component.hasScript = true
    }

    /**
     * Hook setter for onSubChange; the trigger array is popped but not kept.
     */
    @JvmStatic
    fun setOnSubchange(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onSubChange = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Any value other than 1 turns horizontal flipping off.
     */
    @JvmStatic
    fun setHFlip(component: Component, executor: CS2Executor) {
        component.flipHorizontal = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Pops two ints: the first pushed becomes originX and the second originY.
     */
    @JvmStatic
    fun setComponentModelOrigin(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 2
        component.originX = executor.intStack[executor.intStackPtr]
        component.originY = executor.intStack[executor.intStackPtr + 1]
        Component.redrawComponent(component)
    }

    /**
     * Hook setter for onClickRepeat; follows the shared pop order of type string, array,
     * arguments, script id.
     */
    @JvmStatic
    fun setOnClickRepeat(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onClickRepeat = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Only the value 1 enables orthogonal rendering; 0, 2 or -1 all disable it.
     */
    @JvmStatic
    fun setModelOrthog(component: Component, executor: CS2Executor) {
        component.usesOrthogonal = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Hook setter for onChatTransmit; the trigger array is popped but not kept.
     */
    @JvmStatic
    fun setOnChatTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onChatTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * The shadow flag is true only when the popped value is exactly 1.
     */
    @JvmStatic
    fun setTextShadow(component: Component, executor: CS2Executor) {
        component.shadow = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Keeps the popped int array as varcStrTransmitFilter alongside the hook. A missing or empty
     * array stores null.
     */
    @JvmStatic
    fun setOnVarcStrTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        val triggers = popIntArrayParam(paramTypes, executor)
        if (triggers != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onVarcStrTransmit = popParamsDynamic(paramTypes, executor)
        component.varcStrTransmitFilter = triggers
        component.hasScript = true
    }

    /**
     * Unlike the boolean setters, spriteShadow keeps the raw int, so any value the script pushes
     * is stored unchanged.
     */
    @JvmStatic
    fun setGraphicShadow(component: Component, executor: CS2Executor) {
        component.spriteShadow = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
    }

    /**
     * Only the value 1 sets filled; every other value clears it.
     */
    @JvmStatic
    fun setFill(component: Component, executor: CS2Executor) {
        component.filled = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Stores the raw colour int with no range check. Top-level components then queue a colour
     * update.
     */
    @JvmStatic
    fun ifSetColor(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.color = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfcolorUpdate(component.idHash)
    }

    /**
     * The hook goes to onVarpTransmit and the trigger array to varps. Both are replaced on every
     * call, so a call without an array clears the old list.
     */
    @JvmStatic
    fun setOnVarTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        val triggers = popIntArrayParam(paramTypes, executor)
        if (triggers != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onVarpTransmit = popParamsDynamic(paramTypes, executor)
        component.varps = triggers
        component.hasScript = true
    }

    /**
     * Hook setter for onStockTransmit; the trigger array is popped and dropped.
     */
    @JvmStatic
    fun setOnStockTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onStockTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Pops four ints in push order: red, green, blue, then scalar.
     */
    @JvmStatic
    fun setModelTint(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 4
        component.modelTintRed = executor.intStack[executor.intStackPtr]
        component.modelTintGreen = executor.intStack[executor.intStackPtr + 1]
        component.modelTintBlue = executor.intStack[executor.intStackPtr + 2]
        component.modelTintScalar = executor.intStack[executor.intStackPtr + 3]
        Component.redrawComponent(component)
    }

    /**
     * Stores the popped int as borderThickness with no clamping.
     */
    @JvmStatic
    fun setOutline(component: Component, executor: CS2Executor) {
        component.borderThickness = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
    }

    /**
     * Hook setter for onTargetLeave; the shared parsing discards the trigger array.
     */
    @JvmStatic
    fun setOnTargetLeave(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onTargetLeave = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Stores the hook into onMouseLeaveScript.
     */
    @JvmStatic
    fun setOnMouseExit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onMouseLeaveScript = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Tiling is enabled only by the value 1.
     */
    @JvmStatic
    fun setTiling(component: Component, executor: CS2Executor) {
        component.tiling = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Keeps the popped int array as varcTransmitFilter. It becomes null when the script supplies
     * none or a zero-size array.
     */
    @JvmStatic
    fun setOnVarcTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        val triggers = popIntArrayParam(paramTypes, executor)
        if (triggers != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onVarcTransmit = popParamsDynamic(paramTypes, executor)
        component.varcTransmitFilter = triggers
        component.hasScript = true
    }

    /**
     * The int id comes from the int stack and the value from the string stack, so the order
     * between the two stacks does not matter. A value equal to the param type's defaultString
     * removes the entry, so only non-default values are kept. An unknown id throws through the !!.
     */
    @JvmStatic
    fun setParamString(component: Component, executor: CS2Executor) {
        val id = executor.intStack[--executor.intStackPtr]
        val value = executor.stringStack[--executor.stringStackPtr] as String
        val type = TypeLists.PARAMS!!.list(id)!!
        if (type.defaultString != value) component.setStringParam(id, value) else component.removeParam(id)
    }

    /**
     * Pops width then height. Containers then rerun Component.updateEntityLayout so their children
     * follow the new scroll area.
     */
    @JvmStatic
    fun setScrollSize(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 2
        component.scrollWidth = executor.intStack[executor.intStackPtr]
        component.scrollHeight = executor.intStack[executor.intStackPtr + 1]
        Component.redrawComponent(component)
        if (component.type == ComponentType.CONTAINER) Component.updateEntityLayout(parentInterface, component, false)
    }

    /**
     * Adds a child of the given type at slotId under the component at parentComponentIndex. It
     * grows the slot arrays as needed, requires slots to be filled without gaps, and records the
     * new child on one of the executor's two hook slots. A type id of 0 is rejected.
     */
    @JvmStatic
    fun createComponent(parentInterface: Interface, parentComponentIndex: Int, componentTypeId: Int, slotId: Int, useSecondaryHook: Boolean, executor: CS2Executor) {
        if (componentTypeId == 0) throw RuntimeException()
        val parentComponent = parentInterface.components[parentComponentIndex]!!
        // On first use both fields point at one shared array. The sharing check below depends on
        // this.
        if (parentComponent.slotChildren == null) {
            parentComponent.slotChildren = arrayOfNulls(slotId + 1)
            parentComponent.itemSlots = parentComponent.slotChildren
        }
        // Grows to exactly slotId + 1 entries. With 2 existing slots and slotId 2, both become 3
        // long with old entries copied.
        if (parentComponent.slotChildren!!.size <= slotId) {
            val slotChildren = arrayOfNulls<Component>(slotId + 1)
            // While the two fields share one array, a single copy is made and assigned to both.
            // Otherwise each is copied on its own so that their different contents survive.
            if (parentComponent.slotChildren == parentComponent.itemSlots) {
                System.arraycopy(parentComponent.slotChildren, 0, slotChildren, 0, parentComponent.slotChildren!!.size)
                parentComponent.slotChildren = slotChildren
                parentComponent.itemSlots = slotChildren
            } else {
                val itemSlots = arrayOfNulls<Component>(slotId + 1)
                for (child in parentComponent.slotChildren!!.indices) {
                    slotChildren[child] = parentComponent.slotChildren!![child]
                    itemSlots[child] = parentComponent.itemSlots!![child]
                }
                parentComponent.slotChildren = slotChildren
                parentComponent.itemSlots = itemSlots
            }
        }
        // Slots must be filled in order. Creating slot 3 while slot 2 is empty throws, with the
        // missing index "2" as the message.
        if (slotId > 0 && parentComponent.slotChildren!![slotId - 1] == null) throw RuntimeException("" + (slotId - 1))
        val newComponent = Component()
        newComponent.type = ComponentType.forId(componentTypeId)
        // The child takes the parent's idHash, so parent and child are told apart only by slotId.
        newComponent.idHash = parentComponent.idHash
        newComponent.parentId = parentComponent.idHash
        newComponent.slotId = slotId
        parentComponent.slotChildren!![slotId] = newComponent
        // When the arrays are separate, the child is written into itemSlots too, so both lists
        // hold the new component.
        if (parentComponent.slotChildren != parentComponent.itemSlots) parentComponent.itemSlots!![slotId] = newComponent
        // useSecondaryHook selects hookedInterface2 instead of hookedInterface1. The chosen slot
        // must already exist, or the !! throws.
        val hookTarget = if (useSecondaryHook) executor.hookedInterface2!! else executor.hookedInterface1!!
        hookTarget.inter = parentInterface
        hookTarget.comp = newComponent
        // The parent is redrawn rather than the new child, which has no size or content yet.
        Component.redrawComponent(parentComponent)
    }

    /**
     * Alpha is on only for the value 1.
     */
    @JvmStatic
    fun setAlpha(component: Component, executor: CS2Executor) {
        val alphaEnabled = executor.intStack[--executor.intStackPtr] == 1
        component.alpha = alphaEnabled
        Component.redrawComponent(component)
    }

    /**
     * Stores the raw drag dead zone without any redraw, since it changes input handling, not
     * appearance.
     */
    @JvmStatic
    fun setDragDeadZone(component: Component, executor: CS2Executor) {
        component.dragDeadzone = executor.intStack[--executor.intStackPtr]
    }

    /**
     * The redraw runs only when the sprite id actually changes, but a top-level component queues
     * its graphic update even when it does not.
     */
    @JvmStatic
    fun setGraphic(component: Component, parentInterface: Interface, executor: CS2Executor) {
        val spriteId = executor.intStack[--executor.intStackPtr]
        if (spriteId != component.spriteId) {
            component.spriteId = spriteId
            Component.redrawComponent(component)
        }
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfgraphicUpdate(component.idHash)
    }

    /**
     * Stores the raw drag dead time; like the dead zone it triggers no redraw.
     */
    @JvmStatic
    fun setDragDeadTime(component: Component, executor: CS2Executor) {
        component.dragDeadTime = executor.intStack[--executor.intStackPtr]
    }

    /**
     * Hook setter for onKeyType; the trigger array is popped and discarded.
     */
    @JvmStatic
    fun setOnKey(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onKeyType = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Pops four ints in push order: skyboxId, then light position x, y and z.
     */
    @JvmStatic
    fun setModelLighting(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 4
        component.skyboxId = executor.intStack[executor.intStackPtr]
        component.lightPositionX = executor.intStack[executor.intStackPtr + 1]
        component.lightPositionY = executor.intStack[executor.intStackPtr + 2]
        component.lightPositionZ = executor.intStack[executor.intStackPtr + 3]
        Component.redrawComponent(component)
    }

    /**
     * Redraws only when visibility flips, while the hide update is queued for top-level components
     * on every call.
     */
    @JvmStatic
    fun setHide(component: Component, parentInterface: Interface, executor: CS2Executor) {
        val hidden = executor.intStack[--executor.intStackPtr] == 1
        if (hidden != component.hidden) {
            component.hidden = hidden
            Component.redrawComponent(component)
        }
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfhide(component.idHash)
    }

    /**
     * Only sprite components take this op. For any other type the int argument is not popped and
     * stays on the stack.
     */
    @JvmStatic
    fun setVideoSprite(component: Component, parentInterface: Interface, executor: CS2Executor) {
        if (component.type == ComponentType.SPRITE) setVideoFileId(component, parentInterface, executor)
    }

    /**
     * Hook setter for onClanSettingsTransmit; the trigger array is popped but not stored.
     */
    @JvmStatic
    fun setOnClanSettingsTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onClanSettingsTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Stores the raw cursor id for mouse-over with no validation.
     */
    @JvmStatic
    fun setMouseOverCursor(component: Component, executor: CS2Executor) {
        component.moveOverCursor = executor.intStack[--executor.intStackPtr]
    }

    /**
     * Hook setter for onMiscTransmit, using the shared type string, array and argument parsing.
     */
    @JvmStatic
    fun setOnMiscTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onMiscTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Counterpart of setOpCharSlot for key-code triggers in slots 0 to 10. It allocates the same
     * four 11-entry arrays together, but only when real keyCodes arrive. A null clear on a
     * component without arrays returns before keyModifiers are stored.
     */
    @JvmStatic
    fun setTriggerKey(component: Component, opSlot: Int, keyCodes: ByteArray?, keyModifiers: ByteArray?) {
        if (component.keyTriggeringAction == null) {
            if (keyCodes == null) return
            component.keyTriggeringAction = arrayOfNulls(11)
            component.keyTriggerParams = arrayOfNulls(11)
            component.cycleSteps = IntArray(11)
            component.keyCharCodes = IntArray(11)
        }
        component.keyTriggeringAction!![opSlot] = keyCodes
        // Clearing a slot rescans all slots for remaining key or char triggers. The break leaves
        // the loop so the modifier write below still runs.
        if (keyCodes == null) {
            component.hasInteraction = false
            for (i in component.keyTriggeringAction!!.indices) {
                if (component.keyTriggeringAction!![i] != null || component.keyCharCodes!![i] > 0) {
                    component.hasInteraction = true
                    break
                }
            }
        } else component.hasInteraction = true
        // The modifiers are stored even when keyCodes is null, so a cleared slot may keep a
        // non-null modifier array.
        component.keyTriggerParams!![opSlot] = keyModifiers
    }

    /**
     * Switches the media to an NPC head and drops any npcCustomisation, so a previous
     * customisation is not applied to the new id.
     */
    @JvmStatic
    fun ifSetNPCHead(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.mediaType = MediaType.NPC_HEAD
        component.npcCustomisation = null
        component.primaryMediaId = executor.intStack[--executor.intStackPtr]
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * The anti-macro flag is set only by the value 1, and top-level components also queue the
     * matching event.
     */
    @JvmStatic
    fun setTextAntimacro(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.textAntiMacro = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedClearIftextantimacro(component.idHash)
    }

    /**
     * Hook setter for onDragComplete; the optional int array is popped and dropped.
     */
    @JvmStatic
    fun setOnDragComplete(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onDragComplete = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * The click mask is enabled only by 1. The change is redrawn and, for top-level components,
     * queued.
     */
    @JvmStatic
    fun setClickmask(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.clickMask = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfclickmaskUpdate(component.idHash)
    }

    /**
     * Hook setter for onTimer; follows the shared parsing and discards any trigger array.
     */
    @JvmStatic
    fun setOnTimer(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onTimer = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Pops an item id and stack size, then copies the item's rotation, offset and zoom from its
     * OBJ type. An id of -1 clears the model instead. wearCol and renderStack come from the
     * caller, not the stack.
     */
    @JvmStatic
    fun setItemIFComp(component: Component, parentInterface: Interface, wearCol: Boolean, renderStack: Component.StackMode, executor: CS2Executor) {
        executor.intStackPtr -= 2
        val itemId = executor.intStack[executor.intStackPtr]
        val stackSize = executor.intStack[executor.intStackPtr + 1]
        // The queue calls run before the fields change, and also when the item is being cleared
        // with -1.
        if (component.slotId == -1 && !parentInterface.preventInteraction) {
            PulseEventQueue.delayedIfitemUpdate(component.idHash)
            PulseEventQueue.delayedIfangleUpdate(component.idHash)
            PulseEventQueue.delayedIfoffsetUpdate(component.idHash)
        }
        if (itemId == -1) {
            component.mediaType = MediaType.RAW_MODEL
            component.primaryMediaId = -1
            component.containerItemId = -1
        } else {
            component.containerItemId = itemId
            component.itemStackSize = stackSize
            component.wearCol = wearCol
            // An item id with no OBJ entry throws through the !!.
            val itemType = TypeLists.OBJ!!.list(itemId)!!
            component.spritePitch = itemType.modelRotationX
            component.spriteRoll = itemType.modelRotationY
            component.spriteYaw = itemType.modelRotationZ
            component.offsetX = itemType.modelOffsetX
            component.offsetY = itemType.modelOffsetY
            component.spriteScale = itemType.modelZoom
            component.renderStack = renderStack
            // Zoom is rescaled against a width of 32, preferring aspectWidth over baseWidth. With
            // modelZoom 2000 and aspectWidth 64 it becomes 1000. Integer division drops fractions,
            // and neither width being positive leaves the raw zoom.
            if (component.aspectWidth > 0) component.spriteScale = component.spriteScale * 32 / component.aspectWidth else if (component.baseWidth > 0) component.spriteScale = component.spriteScale * 32 / component.baseWidth
        }
    }

    /**
     * A null string differs from any non-null text and is stored as an empty string. The redraw
     * runs only on a change, but the text update is queued every time.
     */
    @JvmStatic
    fun setComponentText(component: Component, parentInterface: Interface, executor: CS2Executor) {
        val text = executor.stringStack[--executor.stringStackPtr] as String?
        if (text != component.text) {
            component.text = text ?: ""
            Component.redrawComponent(component)
        }
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIftextUpdate(component.idHash)
    }

    /**
     * Stores the popped string as opBase. With Loader.DEBUG_IF_OPS on, a marker suffix is appended
     * so the text can be seen in menus.
     */
    @JvmStatic
    fun setOpBase(component: Component, executor: CS2Executor) {
        component.opBase = executor.stringStack[--executor.stringStackPtr] as String?
        if (Loader.DEBUG_IF_OPS) component.opBase = component.opBase + "(opBase)"
    }

    /**
     * The cursor id is popped before the op number, so the script pushes the op number first. Op
     * numbers 1 to 10 map to slots 0 to 9, and others are silently ignored.
     */
    @JvmStatic
    fun setOpCursor(component: Component, executor: CS2Executor) {
        val cursorId = executor.intStack[--executor.intStackPtr]
        val opSlot = executor.intStack[--executor.intStackPtr]
        if (opSlot in 1..10) component.addCursor(opSlot - 1, cursorId)
    }

    /**
     * Hook setter for onDrag; the shared parsing drops any trigger array.
     */
    @JvmStatic
    fun setOnDrag(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onDrag = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Pops three ints in push order: horizontal alignment, vertical alignment, then line spacing.
     */
    @JvmStatic
    fun setComponentTextAlign(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 3
        component.textHorizontalAli = executor.intStack[executor.intStackPtr]
        component.textVerticalAli = executor.intStack[executor.intStackPtr + 1]
        component.lineSpacing = executor.intStack[executor.intStackPtr + 2]
        Component.redrawComponent(component)
    }

    /**
     * The hook is stored in onSubClose. As elsewhere, the trigger array is popped but not used.
     */
    @JvmStatic
    fun setOnDialogAbort(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onSubClose = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Writes the char trigger into slot 10, the one slot outside the 0 to 9 range of setOpChar.
     */
    @JvmStatic
    fun setOpTChar(component: Component, executor: CS2Executor) {
        val targetOpSlot = 10
        val charCode = executor.intStack[--executor.intStackPtr]
        setOpCharSlot(component, targetOpSlot, charCode)
    }

    /**
     * Only text components accept this op. For other types the int argument is not popped.
     */
    @JvmStatic
    fun setVideoText(component: Component, parentInterface: Interface, executor: CS2Executor) {
        if (component.type == ComponentType.TEXT) setVideoFileId(component, parentInterface, executor)
    }

    /**
     * Stores the raw 2D angle with no range reduction.
     */
    @JvmStatic
    fun set2DAngle(component: Component, executor: CS2Executor) {
        component.angle2d = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
    }

    /**
     * Keeps the popped int array as clanVarFilter next to the onClanVarTransmit hook. It is null
     * when none or a zero-size array was pushed.
     */
    @JvmStatic
    fun setOnVarClanTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        val triggers = popIntArrayParam(paramTypes, executor)
        if (triggers != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onClanVarTransmit = popParamsDynamic(paramTypes, executor)
        component.clanVarFilter = triggers
        component.hasScript = true
    }

    /**
     * Stores the raw font id, redraws, and queues a font update for top-level components.
     */
    @JvmStatic
    fun setIfFont(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.fontId = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIffontUpdate(component.idHash)
    }

    /**
     * Pops two ints: the first pushed is sunRotationX and the second sunRotationY.
     */
    @JvmStatic
    fun setModelLightingSunRotation(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 2
        component.sunRotationX = executor.intStack[executor.intStackPtr]
        component.sunRotationY = executor.intStack[executor.intStackPtr + 1]
        Component.redrawComponent(component)
    }

    /**
     * Pops x, y and the two aspect types, with each type clamped to 0 to 5 (-1 becomes 0, 7
     * becomes 5). It then recomputes size and position against the parent. Containers also rerun
     * the entity layout, and top-level components queue a position update.
     */
    @JvmStatic
    fun setComponentPosition(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 4
        component.basePositionX = executor.intStack[executor.intStackPtr]
        component.basePositionY = executor.intStack[executor.intStackPtr + 1]
        var aspectXType = executor.intStack[executor.intStackPtr + 2]
        if (aspectXType < 0) aspectXType = 0 else if (aspectXType > 5) aspectXType = 5
        var aspectYType = executor.intStack[executor.intStackPtr + 3]
        if (aspectYType < 0) aspectYType = 0 else if (aspectYType > 5) aspectYType = 5
        component.aspectXType = aspectXType.toByte()
        component.aspectYType = aspectYType.toByte()
        Component.redrawComponent(component)
        relayoutAgainstParent(parentInterface, component)
        if (component.type == ComponentType.CONTAINER) Component.updateEntityLayout(parentInterface, component, false)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfpositionUpdate(component.idHash)
    }

    /**
     * Pops id then value from the int stack. A value equal to the param's defaultInt removes the
     * entry instead of storing it, so only non-default values stay on the component.
     */
    @JvmStatic
    fun setParamInt(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 2
        val id = executor.intStack[executor.intStackPtr]
        val value = executor.intStack[executor.intStackPtr + 1]
        val type = TypeLists.PARAMS!!.list(id)!!
        if (value != type.defaultInt) component.setIntParam(id, value) else component.removeParam(id)
    }

    /**
     * Pops four ints: primary media, secondary media, a flag where 1 selects the female container
     * and any other value the male one, and the wearCol flag.
     */
    @JvmStatic
    fun setModelItemContainer(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 4
        component.primaryMediaId = executor.intStack[executor.intStackPtr]
        component.secondaryMediaId = executor.intStack[executor.intStackPtr + 1]
        component.mediaType = if (executor.intStack[executor.intStackPtr + 2] == 1) MediaType.ITEM_CONTAINER_FEMALE else MediaType.ITEM_CONTAINER_MALE
        component.wearCol = executor.intStack[executor.intStackPtr + 3] == 1
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * Hook setter for onCamFinished; any trigger array is popped and discarded.
     */
    @JvmStatic
    fun setOnCamfinished(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onCamFinished = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Pops base size and two aspect types, clamped to 0 to 4 (a narrower range than the position
     * types). aspectWidth and aspectHeight are reset to 0 before the relayout recomputes them.
     */
    @JvmStatic
    fun setComponentSize(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 4
        component.baseWidth = executor.intStack[executor.intStackPtr]
        component.baseHeight = executor.intStack[executor.intStackPtr + 1]
        component.aspectWidth = 0
        component.aspectHeight = 0
        var aspectWidthType = executor.intStack[executor.intStackPtr + 2]
        if (aspectWidthType < 0) aspectWidthType = 0 else if (aspectWidthType > 4) aspectWidthType = 4
        var aspectHeightType = executor.intStack[executor.intStackPtr + 3]
        if (aspectHeightType < 0) aspectHeightType = 0 else if (aspectHeightType > 4) aspectHeightType = 4
        component.aspectWidthType = aspectWidthType.toByte()
        component.aspectHeightType = aspectHeightType.toByte()
        Component.redrawComponent(component)
        relayoutAgainstParent(parentInterface, component)
        if (component.type == ComponentType.CONTAINER) Component.updateEntityLayout(parentInterface, component, false)
    }

    /**
     * Switches the media to a raw model with the popped id, redraws, and queues a content update
     * when top-level.
     */
    @JvmStatic
    fun setComponentModel(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.mediaType = MediaType.RAW_MODEL
        component.primaryMediaId = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * Pops an index and two ids truncated to Short, so 40000 becomes -25536. Indices outside 0 to
     * 4 are ignored with no redraw or queue.
     */
    @JvmStatic
    fun setRetex(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 3
        val retexIndex = executor.intStack[executor.intStackPtr]
        val srcTexture = executor.intStack[executor.intStackPtr + 1].toShort()
        val dstTexture = executor.intStack[executor.intStackPtr + 2].toShort()
        if (retexIndex in 0..4) {
            component.retexture(retexIndex, srcTexture, dstTexture)
            Component.redrawComponent(component)
            if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfretex(component.idHash, retexIndex)
        }
    }

    /**
     * Hook setter for onResize; callonresize later reads this field to schedule the hook.
     */
    @JvmStatic
    fun setOnResize(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onResize = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Hook setter for onRelease; the trigger array is popped but not stored.
     */
    @JvmStatic
    fun setOnRelease(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onRelease = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Hook setter for onFriendsChatTransmit, with the shared pop order.
     */
    @JvmStatic
    fun setOnFriendsChatTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onFriendsChatTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Stores the popped string as targetVerb. The debug flag appends a marker suffix, as in
     * setOpBase.
     */
    @JvmStatic
    fun setTargetVerb(component: Component, executor: CS2Executor) {
        component.targetVerb = executor.stringStack[--executor.stringStackPtr] as String?
        if (Loader.DEBUG_IF_OPS) component.targetVerb = component.targetVerb + "(targetVerb)"
    }

    /**
     * y is popped before x, so the script pushes x first. Pushes the character index for that
     * point within the component's text, using its width and line spacing. Both the font metrics
     * lookup and the initialised font combos must be non-null, or the !! throws.
     */
    @JvmStatic
    fun getCharIndexAtPos(component: Component, executor: CS2Executor) {
        val fontMetrics = component.getFontMetrics(StaticMethods.initializedFontcombos!!, Client.FONT_PROVIDER)
        val y = executor.intStack[--executor.intStackPtr]
        val x = executor.intStack[--executor.intStackPtr]
        val charIndex = fontMetrics!!.getIndexAtPosition(component.text, component.width, component.lineSpacing, x, y, StaticMedia.nameIconSprites as Array<Sprite>?)
        executor.intStack[executor.intStackPtr++] = charIndex
    }

    /**
     * Shows the local player's head using PlayerUpdate.myPlayerIndex. Nothing is popped, and
     * secondaryMediaId is reset to 0.
     */
    @JvmStatic
    fun setPlayerHeadSelf(component: Component, parentInterface: Interface) {
        component.mediaType = MediaType.PLAYER_HEAD
        component.primaryMediaId = PlayerUpdate.myPlayerIndex
        component.secondaryMediaId = 0
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * Stores the popped string as resumeText, with the debug suffix when Loader.DEBUG_IF_OPS is
     * on.
     */
    @JvmStatic
    fun setResumeText(component: Component, executor: CS2Executor) {
        component.resumeText = executor.stringStack[--executor.stringStackPtr] as String?
        if (Loader.DEBUG_IF_OPS) component.resumeText = component.resumeText + "(resumeText)"
    }

    /**
     * Same as setPlayerHeadSelf but selects the full player model. Nothing is popped from the
     * stacks.
     */
    @JvmStatic
    fun setPlayerModelSelf(component: Component, parentInterface: Interface) {
        component.mediaType = MediaType.PLAYER_MODEL
        component.primaryMediaId = PlayerUpdate.myPlayerIndex
        component.secondaryMediaId = 0
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * Stores the raw line width with no bound.
     */
    @JvmStatic
    fun setLineWid(component: Component, executor: CS2Executor) {
        component.lineWidth = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
    }

    /**
     * Pops six ints in push order: offset x and y, pitch, roll, yaw, then scale. It queues both
     * the angle and offset updates because it changes both groups.
     */
    @JvmStatic
    fun setModelAngle(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 6
        component.offsetX = executor.intStack[executor.intStackPtr]
        component.offsetY = executor.intStack[executor.intStackPtr + 1]
        component.spritePitch = executor.intStack[executor.intStackPtr + 2]
        component.spriteRoll = executor.intStack[executor.intStackPtr + 3]
        component.spriteYaw = executor.intStack[executor.intStackPtr + 4]
        component.spriteScale = executor.intStack[executor.intStackPtr + 5]
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) {
            PulseEventQueue.delayedIfangleUpdate(component.idHash)
            PulseEventQueue.delayedIfoffsetUpdate(component.idHash)
        }
    }

    /**
     * Vertical flip is on only for 1.
     */
    @JvmStatic
    fun setVFlip(component: Component, executor: CS2Executor) {
        component.flipVertical = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Delegates entirely to Component.reset; nothing is popped.
     */
    @JvmStatic
    fun clearScriptHooks(component: Component) {
        component.reset()
    }

    /**
     * Pops a player index for the model instead of using the local player, and leaves
     * secondaryMediaId unchanged.
     */
    @JvmStatic
    fun setPlayerModel(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.mediaType = MediaType.PLAYER_MODEL
        component.primaryMediaId = executor.intStack[--executor.intStackPtr]
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * Line direction is true only for the value 1.
     */
    @JvmStatic
    fun setLineDirection(component: Component, executor: CS2Executor) {
        component.lineDirection = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
    }

    /**
     * Op numbers 1 to 10 map to slots 0 to 9. The string is popped in both branches, so the stack
     * stays aligned either way.
     */
    @JvmStatic
    fun setOp(component: Component, executor: CS2Executor) {
        val opSlot = executor.intStack[--executor.intStackPtr] - 1
        if (opSlot in 0..9) {
            component.addOptionName(opSlot, executor.stringStack[--executor.stringStackPtr] as String?)
        } else {
            // Out-of-range slot: the option text is popped and discarded
            executor.stringStackPtr--
        }
    }

    /**
     * A new sequence id replaces the animation. -1 drops the InterfaceSequence, and any other id
     * reuses the existing object through update. An unchanged id skips the work but still queues
     * the update.
     */
    @JvmStatic
    fun setModelAnim(component: Component, parentInterface: Interface, executor: CS2Executor) {
        val sequenceId = executor.intStack[--executor.intStackPtr]
        if (sequenceId != component.animation) {
            if (sequenceId != -1) {
                if (component.animatingSequence == null) component.animatingSequence = InterfaceSequence()
                component.animatingSequence!!.update(sequenceId)
            } else {
                component.animatingSequence = null
            }
            component.animation = sequenceId
            Component.redrawComponent(component)
        }
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfanimUpdate(component.idHash)
    }

    /**
     * Stores the raw transparency int with no clamping.
     */
    @JvmStatic
    fun setTransparency(component: Component, executor: CS2Executor) {
        component.transparency = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
    }

    /**
     * Hook setter for onClanChannelTransmit; the trigger array is popped and dropped.
     */
    @JvmStatic
    fun setOnClanChannelTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onClanChannelTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Shared by setVideoSprite and setVideoText after their type checks. The redraw runs only on a
     * change, while the queue call runs for top-level components every time.
     */
    @JvmStatic
    fun setVideoFileId(component: Component, parentInterface: Interface, executor: CS2Executor) {
        val videoFileId = executor.intStack[--executor.intStackPtr]
        if (videoFileId != component.videoFileId) {
            component.videoFileId = videoFileId
            Component.redrawComponent(component)
        }
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.queueT17Event(component.idHash)
    }

    /**
     * Stores the raw line limit; zero or negative values are not filtered here.
     */
    @JvmStatic
    fun setMaxLines(component: Component, executor: CS2Executor) {
        component.maxTextLines = executor.intStack[--executor.intStackPtr]
        Component.redrawComponent(component)
    }

    /**
     * Throws once 10 or more hook requests are in flight. Otherwise it queues the component's
     * onResize hook at the front of the pending list with requestId one above the current count.
     * With no onResize hook it does nothing.
     */
    @JvmStatic
    fun callonresize(component: Component, executor: CS2Executor) {
        if (executor.hookRequestCount >= 10) throw RuntimeException()
        if (component.onResize != null) {
            val request = HookRequest()
            request.source = component
            request.params = component.onResize
            request.requestId = executor.hookRequestCount + 1
            Client.PENDING_HOOK_REQUESTS.addFirst(request)
        }
    }

    /**
     * Pops a character index and pushes two ints from the font metrics result, element 0 then
     * element 1. The !! throws if the metrics or the result are null.
     */
    @JvmStatic
    fun getCharPosAtIndex(component: Component, executor: CS2Executor) {
        val fontMetrics = component.getFontMetrics(StaticMethods.initializedFontcombos!!, Client.FONT_PROVIDER)
        val charIndex = executor.intStack[--executor.intStackPtr]
        val charPosition = fontMetrics!!.getPositionAtIndex(component.text, component.width, component.lineSpacing, charIndex, StaticMedia.nameIconSprites as Array<Sprite>?)!!
        executor.intStack[executor.intStackPtr++] = charPosition[0]
        executor.intStack[executor.intStackPtr++] = charPosition[1]
    }

    /**
     * Keeps the popped int array as statTransmitFilter. It is null when no array or a zero-size
     * array was supplied.
     */
    @JvmStatic
    fun setOnStatTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        val triggers = popIntArrayParam(paramTypes, executor)
        if (triggers != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onStatTransmit = popParamsDynamic(paramTypes, executor)
        component.statTransmitFilter = triggers
        component.hasScript = true
    }

    /**
     * Pops aspectX and aspectY, then relays out against the parent. Containers also refresh their
     * entity layout.
     */
    @JvmStatic
    fun setComponentAspect(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 2
        component.aspectX = executor.intStack[executor.intStackPtr]
        component.aspectY = executor.intStack[executor.intStackPtr + 1]
        Component.redrawComponent(component)
        relayoutAgainstParent(parentInterface, component)
        if (component.type == ComponentType.CONTAINER) Component.updateEntityLayout(parentInterface, component, false)
    }

    /**
     * Measures against the component's parent from Interface.getSub, or the screen canvas when
     * there is none. It runs Interface sizing, then position adjustment, both with those same
     * dimensions.
     */
    @JvmStatic
    fun relayoutAgainstParent(parentInterface: Interface, component: Component) {
        val parentComponent = Interface.getSub(parentInterface, component)
        val parentWidth: Int
        val parentHeight: Int
        if (parentComponent == null) {
            parentWidth = GameShell.screenCanvasWidth
            parentHeight = GameShell.screenCanvasHeight
        } else {
            parentWidth = parentComponent.width
            parentHeight = parentComponent.height
        }
        InterfaceRenderer.initSizes(component, parentWidth, parentHeight, false)
        InterfaceComponentRenderer.componentPositionAdjustment(component, parentWidth, parentHeight)
    }

    /**
     * Pops an idHash and slot id. -1 for both clears depthChildOverride, and any other pair is
     * resolved through Component.listIcomponent.
     */
    @JvmStatic
    fun setDepthChild(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 2
        val depthChildIdHash = executor.intStack[executor.intStackPtr]
        val depthChildSlotId = executor.intStack[executor.intStackPtr + 1]
        if (depthChildIdHash == -1 && depthChildSlotId == -1) component.depthChildOverride = null else component.depthChildOverride = Component.listIcomponent(depthChildIdHash, depthChildSlotId)
    }

    /**
     * Stores the hook into hookParams; the trigger array is popped but unused.
     */
    @JvmStatic
    fun setOnOp(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.hookParams = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * The leave cursor is popped first, so the script pushes the over cursor first, then the leave
     * cursor.
     */
    @JvmStatic
    fun setTargetCursors(component: Component, executor: CS2Executor) {
        component.targetLeaveCursor = executor.intStack[--executor.intStackPtr]
        component.targetOverCursor = executor.intStack[--executor.intStackPtr]
    }

    /**
     * Hook setter whose result goes into popupScript.
     */
    @JvmStatic
    fun setOnMouseOver(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.popupScript = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * An id that DragType.forId does not recognise leaves the current dragType unchanged.
     */
    @JvmStatic
    fun setDragRenderBehaviour(component: Component, executor: CS2Executor) {
        val dragType = Component.DragType.forId(executor.intStack[--executor.intStackPtr])
        if (dragType != null) component.dragType = dragType
    }

    /**
     * Stores the hook into params; the trigger array is popped and dropped.
     */
    @JvmStatic
    fun setOnOpt(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.params = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Click-through is blocked only for 1. No redraw is needed, since only input handling changes.
     */
    @JvmStatic
    fun setNoClickThrough(component: Component, executor: CS2Executor) {
        component.preventClickThrough = executor.intStack[--executor.intStackPtr] == 1
    }

    /**
     * Pops a key code and modifier in push order. Each is truncated to a byte and wrapped in a
     * one-element array for slot 10.
     */
    @JvmStatic
    fun setOpTKey(component: Component, executor: CS2Executor) {
        executor.intStackPtr -= 2
        val targetOpSlot = 10
        val keyCodes = byteArrayOf(executor.intStack[executor.intStackPtr].toByte())
        val keyModifiers = byteArrayOf(executor.intStack[executor.intStackPtr + 1].toByte())
        setTriggerKey(component, targetOpSlot, keyCodes, keyModifiers)
    }

    /**
     * The key arrays come from the caller and only the op number is popped. Op numbers 1 to 10 map
     * to slots 0 to 9, and anything else throws.
     */
    @JvmStatic
    fun setOpKey(component: Component, keyCodes: ByteArray?, keyModifiers: ByteArray?, executor: CS2Executor) {
        val opSlot = executor.intStack[--executor.intStackPtr] - 1
        if (opSlot !in 0..9) throw RuntimeException()
        setTriggerKey(component, opSlot, keyCodes, keyModifiers)
    }

    /**
     * Hook setter for onClick, with the shared parsing.
     */
    @JvmStatic
    fun setOnClick(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onClick = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Hook setter for onFriendTransmit; the trigger array is popped but not kept.
     */
    @JvmStatic
    fun setOnFriendTransmit(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onFriendTransmit = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Like ifSetNPCHead but with a full NPC model. It also clears npcCustomisation before taking
     * the popped id.
     */
    @JvmStatic
    fun setNpcModel(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.mediaType = MediaType.NPC_MODEL
        component.npcCustomisation = null
        component.primaryMediaId = executor.intStack[--executor.intStackPtr]
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayIfcontentUpdate(component.idHash)
    }

    /**
     * Drops all option names at once; nothing is popped.
     */
    @JvmStatic
    fun clearOps(component: Component) {
        component.options = null
    }

    /**
     * Hook setter for onTargetEnter; any trigger array is discarded.
     */
    @JvmStatic
    fun setOnTargetEnter(component: Component, executor: CS2Executor) {
        var paramTypes = executor.stringStack[--executor.stringStackPtr] as String?
        if (popIntArrayParam(paramTypes, executor) != null) paramTypes = paramTypes!!.substring(0, paramTypes.length - 1)
        component.onTargetEnter = popParamsDynamic(paramTypes, executor)
        component.hasScript = true
    }

    /**
     * Stores the raw cursor id for target ops.
     */
    @JvmStatic
    fun setTargetOpCursor(component: Component, executor: CS2Executor) {
        component.targetOpCursor = executor.intStack[--executor.intStackPtr]
    }

    /**
     * Same shape as setRetex: an index in 0 to 4 and two Short-truncated colours. Out-of-range
     * indices are ignored without redraw or queue.
     */
    @JvmStatic
    fun setRecol(component: Component, parentInterface: Interface, executor: CS2Executor) {
        executor.intStackPtr -= 3
        val recolorIndex = executor.intStack[executor.intStackPtr]
        val srcColor = executor.intStack[executor.intStackPtr + 1].toShort()
        val dstColor = executor.intStack[executor.intStackPtr + 2].toShort()
        if (recolorIndex in 0..4) {
            component.recolor(recolorIndex, srcColor, dstColor)
            Component.redrawComponent(component)
            if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfrecol(component.idHash, recolorIndex)
        }
    }

    /**
     * Monospacing is enabled only by 1. The change is redrawn and queued for top-level components.
     */
    @JvmStatic
    fun setFontMono(component: Component, parentInterface: Interface, executor: CS2Executor) {
        component.monospaced = executor.intStack[--executor.intStackPtr] == 1
        Component.redrawComponent(component)
        if (component.slotId == -1 && !parentInterface.preventInteraction) PulseEventQueue.delayedIfmonospacedUpdate(component.idHash)
    }

    // A trailing 'Y' in the type string means an int array (size, then elements) sits on the int stack
    @JvmStatic
    fun popIntArrayParam(paramTypes: String?, executor: CS2Executor): IntArray? {
        // Elements are popped in reverse, so triggers[0] is the first value pushed. For pushes 5,
        // 7, then size 2, the result is [5, 7]. A size of 0 or less is still popped but returns
        // null.
        var triggers: IntArray? = null
        if (!paramTypes.isNullOrEmpty() && paramTypes[paramTypes.length - 1] == 'Y') {
            var size = executor.intStack[--executor.intStackPtr]
            if (size > 0) {
                triggers = IntArray(size)
                while (size-- > 0) {
                    triggers[size] = executor.intStack[--executor.intStackPtr]
                }
            }
        }
        return triggers
    }

    // Pops one argument per type char ('s' string, '§' long, else int), then the script id into slot 0
    @JvmStatic
    fun popParamsDynamic(paramTypes: String?, executor: CS2Executor): Array<Any?>? {
        // A trailing 'Y' left on the types marks an empty int array, whose count popIntArrayParam
        // has already popped, so it is no argument.
        val types = (paramTypes ?: return null).removeSuffix("Y")
        // One slot per type character plus slot 0 for the script id. Types "is" give 3 slots.
        var params: Array<Any?>? = arrayOfNulls(types.length + 1)
        var i = params!!.size - 1
        // Fills from the last slot down, because the stacks return the last-pushed argument first.
        // For "is" the string fills slot 2, the int slot 1, and then the script id is popped.
        while (0 < i) {
            if (types[i - 1] == 's') {
                params[i] = executor.stringStack[--executor.stringStackPtr]
            } else if (types[i - 1] == '§') {
                params[i] = executor.longStack[--executor.longStackPtr]
            } else {
                params[i] = executor.intStack[--executor.intStackPtr]
            }
            i--
        }
        val scriptId = executor.intStack[--executor.intStackPtr]
        // A script id of -1 returns null, which clears the hook. A null type string returns before
        // the script id is popped at all.
        if (scriptId != -1) params[0] = scriptId else params = null
        return params
    }
}
