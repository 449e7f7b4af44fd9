package com.allabex.game.runetek5.client.periodic

import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.obnoria.bot.SETTING_VARC_DEBUG_ENABLED
import com.obnoria.bot.UI

/**
 * Contains methods for queueing [PulseEvent] that will be processed in an event queue.
 */
object PulseEventQueue {
    /**
     * Queue a [PulseEventType.CLIENT_SETVARC] event with low priority.
     *
     * @param varId The id of the variable we are going to set.
     */
    @JvmStatic
    fun delayedClientvarcUpdate(varId: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.CLIENT_SETVARC,
            varId.toLong()
        )
        // The low priority variant carries only the type and key. No value is set here.
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue a [PulseEventType.CLIENT_SETVARC] event with high priority.
     *
     * @param varId The id of the variable we are going to set.
     * @param value The value that we're going to set the variable to.
     */
    @JvmStatic
    fun priorityClientvarcUpdate(varId: Int, value: Int) {
        if (SETTING_VARC_DEBUG_ENABLED) UI.addVarcTableEntry("varc", varId, VarcTypeList.VARC_INT?.getOrNull(varId) ?: 0, value)
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.CLIENT_SETVARC,
            varId.toLong()
        )
        pulseEvent.queueHighPriority()
        // The value is written into primary after the event is queued.
        pulseEvent.primary = value
    }

    /**
     * Queues an [PulseEventType.CLIENT_SETVARCSTR] event with low priority.
     *
     * @param varId The id of the variable we are going to set.
     */
    @JvmStatic
    fun delayedVarcstringUpdate(varId: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.CLIENT_SETVARCSTR,
            varId.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue a [PulseEventType.CLIENT_SETVARCSTR] event with high priority.
     *
     * @param varId The id of the variable we are going to set.
     * @param value The value that we're going to set the variable to.
     */
    @JvmStatic
    fun priorityVarcstringUpdate(varId: Int, value: String?) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.CLIENT_SETVARCSTR,
            varId.toLong()
        )
        pulseEvent.queueHighPriority()
        // A null value is passed through unchanged into string.
        pulseEvent.string = value
    }

    /**
     * Queue a [PulseEventType.IF_SETTEXT] event with low priority.
     *
     * @param componentIdHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIftextUpdate(componentIdHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETTEXT,
            componentIdHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue a [PulseEventType.IF_SETTEXT] event with high priority.
     *
     * @param componentIdHash The id of the component we are going to set.
     * @param text The text we're going to set.
     */
    @JvmStatic
    fun priorityIftextUpdate(componentIdHash: Int, text: String?) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETTEXT,
            componentIdHash.toLong()
        )
        pulseEvent.queueHighPriority()
        // A null text is passed through unchanged into string.
        pulseEvent.string = text
    }

    /**
     * Queue an [PulseEventType.IF_SETCONTENT] event with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayIfcontentUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETCONTENT,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETCONTENT] event with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param modelType The type of the model.
     * @param primaryModelId The model id we are going to update with
     * @param secondaryModelId The secondary model id we are going to update with
     */
    @JvmStatic
    fun priorityIfcontentUpdate(
        componentHash: Int,
        modelType: Int,
        primaryModelId: Int,
        secondaryModelId: Int
    ) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETCONTENT,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        // The model type goes in primary, the primary model id in secondary, and the secondary
        // model id in tertiary. Readers of this event must use the same order.
        pulseEvent.primary = modelType
        pulseEvent.secondary = primaryModelId
        pulseEvent.tertiary = secondaryModelId
    }

    /**
     * Queue an [PulseEventType.IF_SETANIM] event with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfanimUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETANIM,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETANIM] event with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param animId The id of the animation we are going to set to.
     */
    @JvmStatic
    fun priorityIfanimUpdate(componentHash: Int, animId: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETANIM,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = animId
    }

    /**
     * Queues an [PulseEventType.IF_SETCOLOR] with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfcolorUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETCOLOR,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETCOLOR] with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param color The color we are going to set to.
     */
    @JvmStatic
    fun priorityIfcolorUpdate(componentHash: Int, color: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETCOLOR,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = color
    }

    /**
     * Queue an [PulseEventType.IF_SETHIDE] event with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfhide(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETHIDE,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETHIDE] event with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param hidden The hidden state we are going to set.
     */
    @JvmStatic
    fun priorityIfhide(componentHash: Int, hidden: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETHIDE,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = hidden
    }

    /**
     * Queue an [PulseEventType.IF_SETANGLE] with low priority
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfangleUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETANGLE,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETANGLE] with high priority
     *
     * @param interfaceHash The id of the component we are going to set.
     * @param pitch The pitch we are going to set.
     * @param roll The roll we are going to set.
     * @param scale The scale we are going to set.
     */
    @JvmStatic
    fun priorityIfangleUpdate(
        interfaceHash: Int,
        pitch: Int,
        roll: Int,
        scale: Int
    ) {
        val event = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETANGLE,
            interfaceHash.toLong()
        )
        event.queueHighPriority()
        // Pitch goes in primary, roll in secondary and scale in tertiary.
        event.primary = pitch
        event.secondary = roll
        event.tertiary = scale
    }

    /**
     * Queue an [PulseEventType.IF_SETITEM] with low priority.
     *
     * @param componentHash The id of the component we are going to set
     */
    @JvmStatic
    fun delayedIfitemUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETITEM,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETITEM] with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param itemId The id of the item we're going to set.
     * @param amount The amount of the item we're going to set.
     */
    @JvmStatic
    fun priorityIfitemUpdate(componentHash: Int, itemId: Int, amount: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETITEM,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        // The item id goes in primary and the amount in secondary.
        pulseEvent.primary = itemId
        pulseEvent.secondary = amount
    }

    /**
     * Queue a [PulseEventType.IF_SETOFFSET] event with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfoffsetUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETOFFSET,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue a [PulseEventType.IF_SETOFFSET] with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param x The x offset that we are going to set.
     * @param y The y offset we are going to set.
     * @param z The z offset we are going to set.
     */
    @JvmStatic
    fun priorityIfoffsetUpdate(
        componentHash: Int,
        x: Int,
        y: Int,
        z: Int
    ) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETOFFSET,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        // The x offset goes in primary, y in secondary and z in tertiary.
        pulseEvent.primary = x
        pulseEvent.secondary = y
        pulseEvent.tertiary = z
    }

    /**
     * Queue a [PulseEventType.IF_SETPOSITION] event with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfpositionUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETPOSITION,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue a [PulseEventType.IF_SETPOSITION] event with high priority.
     *
     * @param component The id of the component we are going to set.
     * @param x The x position that we are going to set
     * @param y The y position we are going to set.
     */
    @JvmStatic
    fun priorityIfpositionUpdate(component: Int, x: Int, y: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETPOSITION,
            component.toLong()
        )
        pulseEvent.queueHighPriority()
        // The x position goes in primary and the y position in secondary.
        pulseEvent.primary = x
        pulseEvent.secondary = y
    }

    /**
     * Queue an [PulseEventType.IF_SETSCROLLPOS] event with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfscrollposUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETSCROLLPOS,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETSCROLLPOS] with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param scrollPos The scroll position we're going to set.
     */
    @JvmStatic
    fun priorityIfscrollposUpdate(componentHash: Int, scrollPos: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETSCROLLPOS,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = scrollPos
    }

    /**
     * Queue a [PulseEventType.T13] with high priority.
     *
     * @param componentHash The id of the component.
     * @param value The new value.
     */
    @JvmStatic
    fun priorityT13Update(componentHash: Int, value: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.T13,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = value
    }

    /**
     * Queue a [PulseEventType.IF_SETGRAPHIC] with low priority.
     *
     * @param componentHash The id of component we are going to set.
     */
    @JvmStatic
    fun delayedIfgraphicUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETGRAPHIC,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETGRAPHIC] with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param graphicId The graphic id we are going to set.
     */
    @JvmStatic
    fun priorityIfgraphicUpdate(componentHash: Int, graphicId: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETGRAPHIC,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = graphicId
    }

    /**
     * Queue an [PulseEventType.MINIMAP_FLAG] with low priority.
     */
    @JvmStatic
    fun delayedClearMinimapFlagUpdate() {
        // The minimap flag is not tied to a component, so the key is always 0 and every minimap
        // flag event shares that one key.
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.MINIMAP_FLAG,
            0L
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.MINIMAP_FLAG] with high priority.
     *
     * @param flagX The x position we're going to set.
     * @param flagY The y position we're going to set.
     */
    @JvmStatic
    fun priorityMinimapFlagUpdate(flagX: Int, flagY: Int) {
        // The key is 0, the same as in delayedClearMinimapFlagUpdate, so both calls refer to the
        // same single flag.
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.MINIMAP_FLAG,
            0L
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = flagX
        // The y coordinate goes in secondary and the x coordinate in primary.
        pulseEvent.secondary = flagY
    }

    /**
     * Queue an [PulseEventType.IF_SETFONT] with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIffontUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETFONT,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETFONT] with high priority.
     *
     * @param componentHash The id of the component we are going to set.
     * @param fontId The id of the font we are going to set.
     */
    @JvmStatic
    fun priorityIffontUpdate(componentHash: Int, fontId: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETFONT,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = fontId
    }

    /**
     * Queue a [PulseEventType.T17] with low priority.
     *
     * @param componentHash The id of the component.
     */
    @JvmStatic
    fun queueT17Event(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.T17,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue a [PulseEventType.T17] with high priority.
     *
     * @param componentHash The id of the component.
     * @param value The new value.
     */
    @JvmStatic
    fun priorityT17Update(componentHash: Int, value: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.T17,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        pulseEvent.primary = value
    }

    /**
     * Queue an [PulseEventType.IF_SETRECOL] with low priority.
     *
     * @param componentHash The id of the component.
     * @param recolorIndex The index of the recolor.
     */
    @JvmStatic
    fun delayedIfrecol(componentHash: Int, recolorIndex: Int) {
        // The key packs the recolor index into the upper 32 bits and the component hash into the
        // lower 32, so each recolor slot of a component gets its own key. For example,
        // recolorIndex 2 and componentHash 5 give 0x0000000200000005. componentHash must be
        // non-negative, because toLong() sign-extends a negative Int and would set every upper
        // bit, hiding the index.
        val key = (recolorIndex.toLong() shl 32
            or componentHash.toLong()).toLong()
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETRECOL,
            key
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETRECOL] with high priority.
     *
     * @param componentHash The id of the component.
     * @param recolorIndex The index of the recolor.
     * @param srcColor The source color.
     * @param dstColor The target color.
     */
    @JvmStatic
    fun priorityIfrecol(
        componentHash: Int,
        recolorIndex: Int,
        srcColor: Int,
        dstColor: Int
    ) {
        // This uses the same packing as delayedIfrecol, so the high and low priority events for
        // one recolor slot share a key. For example, index 1 and hash 7 give 0x0000000100000007.
        // The hash must be non-negative to keep the index bits intact.
        val key = (recolorIndex.toLong() shl 32
            or componentHash.toLong()).toLong()
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETRECOL,
            key
        )
        pulseEvent.queueHighPriority()
        // The source color goes in primary and the target color in secondary.
        pulseEvent.primary = srcColor
        pulseEvent.secondary = dstColor
    }

    /**
     * Queue an [PulseEventType.IF_SETRETEX] with low priority.
     *
     * @param componentHash The id of the component.
     * @param retexIndex The index of the retex.
     */
    @JvmStatic
    fun delayedIfretex(componentHash: Int, retexIndex: Int) {
        // The retex index goes into the upper 32 bits and the component hash into the lower 32, so
        // each retex slot is keyed apart. For example, retexIndex 3 and componentHash 9 give
        // 0x0000000300000009. A negative hash would sign-extend over the index bits.
        val key = (retexIndex.toLong() shl 32
            or componentHash.toLong()).toLong()
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETRETEX,
            key
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETRETEX] with high priority.
     *
     * @param componentHash The id of the component.
     * @param retexIndex The index of the retex.
     * @param srcTexture The source texture.
     * @param dstTexture The target texture.
     */
    @JvmStatic
    fun priorityIfretex(
        componentHash: Int,
        retexIndex: Int,
        srcTexture: Int,
        dstTexture: Int
    ) {
        // This packing matches delayedIfretex, so both priorities address the same retex slot. The
        // hash must be non-negative, or the upper half is overwritten with ones.
        val key = (retexIndex.toLong() shl 32
            or componentHash.toLong()).toLong()
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETRETEX,
            key
        )
        pulseEvent.queueHighPriority()
        // The source texture goes in primary and the target texture in secondary.
        pulseEvent.primary = srcTexture
        pulseEvent.secondary = dstTexture
    }

    /**
     * Queue an [PulseEventType.IF_SETMONOSPACED] with low priority
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfmonospacedUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETMONOSPACED,
            componentHash.toLong()
        )
        // This event has only a low priority form here. No value field is set.
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETCLICKMASK] with low priority.
     *
     * @param componentHash The id of the component we are going to set.
     */
    @JvmStatic
    fun delayedIfclickmaskUpdate(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETCLICKMASK,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETCLICKMASK] with high priority.
     *
     * @param clickMask The id of the component we are going to set.
     * @param enabled If the clickmask is enabled.
     */
    @JvmStatic
    fun priorityIfclickmaskUpdate(clickMask: Int, enabled: Boolean) {
        // The key is the clickMask argument widened to Long, and it is used in the same way as the
        // component hash in delayedIfclickmaskUpdate.
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETCLICKMASK,
            clickMask.toLong()
        )
        pulseEvent.queueHighPriority()
        // The Boolean is stored as an Int, with true as 1 and false as 0, because primary holds an
        // Int.
        pulseEvent.primary = if (enabled) 1 else 0
    }

    /**
     * Queues a [PulseEventType.IF_SETTEXTANTIMACRO] event with low priority.
     *
     * @param componentHash The id of the component we are going to update.
     */
    @JvmStatic
    fun delayedClearIftextantimacro(componentHash: Int) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETTEXTANTIMACRO,
            componentHash.toLong()
        )
        pulseEvent.queueLowPriority()
    }

    /**
     * Queue an [PulseEventType.IF_SETTEXTANTIMACRO] event with high priority.
     *
     * @param componentHash The id of the component we are going to update.
     * @param enabled If the text antimacro is enabled.
     */
    @JvmStatic
    fun prioritySetIftextantimacro(componentHash: Int, enabled: Boolean) {
        val pulseEvent = PulseEventHandler.createPulseEvent(
            PulseEventType.IF_SETTEXTANTIMACRO,
            componentHash.toLong()
        )
        pulseEvent.queueHighPriority()
        // The Boolean is stored as an Int, with true as 1 and false as 0, because primary holds an
        // Int.
        pulseEvent.primary = if (enabled) 1 else 0
    }
}
