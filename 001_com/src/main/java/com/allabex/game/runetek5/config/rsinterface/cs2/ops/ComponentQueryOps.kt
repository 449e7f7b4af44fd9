/*
 * Answers client script queries about one UI component by reading a property of it and pushing the
 * result onto the executor's int or string stack. dispatch routes each component-query opcode to
 * its handler, and every handler first picks its component from hookedInterface2 when
 * hasIntOperand is set and from hookedInterface1 otherwise, so that flag and the hooked targets
 * must be set before dispatch runs. Most handlers push one value, but ccGetGraphicDimensions
 * pushes two, and ccGetOp and ccParam first pop an int argument. The character-position and resize
 * queries pass the component to CS2SharedOps, which does their stack work. A missing hooked target
 * or component ends the call with a NullPointerException from the !! checks.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.rendering.Renderers

import kotlin.jvm.JvmStatic

object ComponentQueryOps {

    /**
     * Maps each component-query opcode to its handler; any other opcode reaches the else branch,
     * where error throws IllegalStateException, so callers must send only opcodes listed here.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.CC_GETX -> ccGetx(exec)
            ClientScriptOpCode.CC_GETY -> ccGety(exec)
            ClientScriptOpCode.CC_GETWIDTH -> ccGetWidth(exec)
            ClientScriptOpCode.CC_GETHEIGHT -> ccGetHeight(exec)
            ClientScriptOpCode.CC_GETHIDE -> ccGetHide(exec)
            ClientScriptOpCode.CC_GETLAYER -> ccGetLayer(exec)
            // CC_GETPARENTLAYER is answered by ccGetSubId, which pushes the idHash found through
            // Interface.getSub; the parentId field is what CC_GETLAYER pushes.
            ClientScriptOpCode.CC_GETPARENTLAYER -> ccGetSubId(exec)
            ClientScriptOpCode.CC_GETCOLOUR -> ccGetColour(exec)
            ClientScriptOpCode.CC_GETSCROLLX -> ccGetScrollX(exec)
            ClientScriptOpCode.CC_GETSCROLLY -> ccGetScrollY(exec)
            ClientScriptOpCode.CC_GETTEXT -> ccGetText(exec)
            ClientScriptOpCode.CC_GETSCROLLWIDTH -> ccGetScrollWidth(exec)
            ClientScriptOpCode.CC_GETSCROLLHEIGHT -> ccGetScrollHeight(exec)
            ClientScriptOpCode.CC_GETMODELZOOM -> ccGetModelZoom(exec)
            // The handlers read spritePitch for angle X, spriteYaw for angle Z and spriteRoll for
            // angle Y.
            ClientScriptOpCode.CC_GETMODELANGLE_X -> ccGetModelAngleX(exec)
            ClientScriptOpCode.CC_GETMODELANGLE_Z -> ccGetModelAngleZ(exec)
            ClientScriptOpCode.CC_GETMODELANGLE_Y -> ccGetModelAngleY(exec)
            ClientScriptOpCode.CC_GETTRANS -> ccGetTrans(exec)
            ClientScriptOpCode.CC_GETMODELXOF -> ccGetModelXof(exec)
            ClientScriptOpCode.CC_GETMODELYOF -> ccGetModelYof(exec)
            ClientScriptOpCode.CC_GETGRAPHIC -> ccGetSpriteId(exec)
            ClientScriptOpCode.CC_PARAM -> ccParam(exec)
            ClientScriptOpCode.CC_GET2DANGLE -> ccGetAngle2D(exec)
            ClientScriptOpCode.CC_GETMODEL -> ccGetModel(exec)
            ClientScriptOpCode.CC_GETFONTGRAPHIC -> ccGetFontGraphic(exec)
            ClientScriptOpCode.CC_GETGRAPHICDIMENSIONS -> ccGetGraphicDimensions(exec)
            // CC_GETFONTMETRICS and CC_GETFONTGRAPHIC both push the component's fontId.
            ClientScriptOpCode.CC_GETFONTMETRICS -> ccGetFontMetrics(exec)
            ClientScriptOpCode.CC_GETINVOBJECT -> ccGetInvObject(exec)
            ClientScriptOpCode.CC_GETINVCOUNT -> ccGetInvCount(exec)
            ClientScriptOpCode.CC_GETID -> ccGetId(exec)
            ClientScriptOpCode.CC_GETTARGETMASK -> ccGetTargetMask(exec)
            ClientScriptOpCode.CC_GETOP -> ccGetOp(exec)
            ClientScriptOpCode.CC_GETOPBASE -> ccGetOpBase(exec)
            ClientScriptOpCode.CC_CALLONRESIZE -> ccCallonresize(exec)
            ClientScriptOpCode.CC_GETCHARINDEXATPOS -> ccGetCharIndexAtPos(exec)
            ClientScriptOpCode.CC_GETCHARPOSATINDEX -> ccGetCharPosAtIndex(exec)
            else -> error("opcode $operation is not handled by ComponentQueryOps")
        }
    }

    /**
     * Pushes spritePitch as one int.
     */
    @JvmStatic
    fun ccGetModelAngleX(executor: CS2Executor) {
        // hasIntOperand chooses the second hooked target over the first; every handler below opens
        // with this same choice, so one flag steers all of them.
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        // Incrementing first and then writing at intStackPtr - 1 stores at the old top and leaves
        // the pointer one past it: with intStackPtr at 3 the value lands in slot 3 and the pointer
        // becomes 4. Every push in this object follows this pattern.
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.spritePitch
    }

    /**
     * Pushes opBase as one string, or an empty string when opBase is null, so the string stack
     * grows by exactly one either way.
     */
    @JvmStatic
    fun ccGetOpBase(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp!!
        val stack = executor.stringStack
        if (com.opBase == null) {
            executor.stringStackPtr++
            stack[executor.stringStackPtr - 1] = ""
        } else {
            executor.stringStackPtr++
            stack[executor.stringStackPtr - 1] = com.opBase
        }
    }

    /**
     * Pushes the component's y as one int.
     */
    @JvmStatic
    fun ccGety(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.y
    }

    /**
     * Pushes scrollX as one int.
     */
    @JvmStatic
    fun ccGetScrollX(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.scrollX
    }

    /**
     * Pushes primaryMediaId only when mediaType is RAW_MODEL; any other media type pushes -1, so
     * -1 here means the component holds no raw model.
     */
    @JvmStatic
    fun ccGetModel(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = if (com!!.mediaType == MediaType.RAW_MODEL) com.primaryMediaId else -1
    }

    /**
     * Pushes containerItemId as one int.
     */
    @JvmStatic
    fun ccGetInvObject(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.containerItemId
    }

    /**
     * Pops one int, a 1-based option number, and pushes the matching entry of options as a string.
     */
    @JvmStatic
    fun ccGetOp(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        // Popping decrements first and then reads at the new top, the reverse of the push pattern.
        executor.intStackPtr--
        var idx = stack[executor.intStackPtr]
        // Converts the script's 1-based number to an array index: a script asking for option 1
        // reads options[0].
        idx--
        val options = com!!.options
        // Pushes an empty string when options is null, when the index is past its end or when that
        // slot is null; with three options, asking for option 5 gives index 4, which fails the
        // size check.
        if (options != null && idx < options.size && options[idx] != null) {
            val sStack = executor.stringStack
            executor.stringStackPtr++
            sStack[executor.stringStackPtr - 1] = options[idx]
        } else {
            val sStack = executor.stringStack
            executor.stringStackPtr++
            sStack[executor.stringStackPtr - 1] = ""
        }
    }

    /**
     * Pushes scrollY as one int.
     */
    @JvmStatic
    fun ccGetScrollY(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.scrollY
    }

    /**
     * Pushes scrollHeight as one int.
     */
    @JvmStatic
    fun ccGetScrollHeight(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.scrollHeight
    }

    /**
     * CS2SharedOps.getCharPosAtIndex takes the resolved component and the executor, so any popping
     * and pushing for this query happens there.
     */
    @JvmStatic
    fun ccGetCharPosAtIndex(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        CS2SharedOps.getCharPosAtIndex(com!!, executor)
    }

    /**
     * Pushes useOptionFlags from the settings that Client.getComponentSettings returns for the
     * component; a null result throws NullPointerException before anything is pushed.
     */
    @JvmStatic
    fun ccGetTargetMask(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = Client.getComponentSettings(com!!)!!.useOptionFlags
    }

    /**
     * Pushes spriteId as one int.
     */
    @JvmStatic
    fun ccGetSpriteId(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.spriteId
    }

    /**
     * CS2SharedOps.getCharIndexAtPos receives the component and the executor, and it handles this
     * query's stack work.
     */
    @JvmStatic
    fun ccGetCharIndexAtPos(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        CS2SharedOps.getCharIndexAtPos(com!!, executor)
    }

    /**
     * Pushes the component's x as one int.
     */
    @JvmStatic
    fun ccGetx(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.x
    }

    /**
     * Pushes width as one int.
     */
    @JvmStatic
    fun ccGetWidth(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.width
    }

    /**
     * Uses both halves of the hooked target: comp is the component and inter is passed to
     * Interface.getSub as the parent.
     */
    @JvmStatic
    fun ccGetSubId(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        // A null inter throws at the !! on the next line, even though a missing sub result is
        // allowed.
        val parent = target.inter
        val child = Interface.getSub(parent!!, com!!)
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = child?.idHash ?: -1
    }

    /**
     * Pushes offsetX as one int.
     */
    @JvmStatic
    fun ccGetModelXof(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.offsetX
    }

    /**
     * Pushes two ints, width first and then height, so a script pops height before width.
     */
    @JvmStatic
    fun ccGetGraphicDimensions(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        var w = -1
        var h = -1
        // Passes the active rendering toolkit to addInteractiveSprite, and the toolkit must be
        // non-null here. When the call returns a sprite its size is used.
        val sprite = com!!.addInteractiveSprite(Renderers.activeToolkit!!)
        if (sprite != null) {
            w = sprite.width
            h = sprite.height
        }
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = w
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = h
    }

    /**
     * Pushes hidden as 1 for true and 0 for false.
     */
    @JvmStatic
    fun ccGetHide(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = if (com!!.hidden) 1 else 0
    }

    /**
     * Pushes scrollWidth as one int.
     */
    @JvmStatic
    fun ccGetScrollWidth(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.scrollWidth
    }

    /**
     * Pushes offsetY as one int.
     */
    @JvmStatic
    fun ccGetModelYof(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.offsetY
    }

    /**
     * Pushes parentId as one int.
     */
    @JvmStatic
    fun ccGetLayer(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.parentId
    }

    /**
     * Pushes spriteRoll as one int.
     */
    @JvmStatic
    fun ccGetModelAngleY(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.spriteRoll
    }

    /**
     * Pushes spriteScale as one int.
     */
    @JvmStatic
    fun ccGetModelZoom(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.spriteScale
    }

    /**
     * Pushes color as one int.
     */
    @JvmStatic
    fun ccGetColour(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.color
    }

    /**
     * Pushes fontId as one int.
     */
    @JvmStatic
    fun ccGetFontGraphic(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.fontId
    }

    /**
     * Pushes spriteYaw as one int.
     */
    @JvmStatic
    fun ccGetModelAngleZ(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.spriteYaw
    }

    /**
     * Pushes transparency as one int.
     */
    @JvmStatic
    fun ccGetTrans(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.transparency
    }

    /**
     * Passes the component to CS2SharedOps.callonresize together with the executor; this handler
     * itself neither pops nor pushes.
     */
    @JvmStatic
    fun ccCallonresize(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        CS2SharedOps.callonresize(com!!, executor)
    }

    /**
     * Pushes text onto the string stack as it is stored, without the empty-string replacement that
     * ccGetOpBase applies.
     */
    @JvmStatic
    fun ccGetText(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.stringStack
        executor.stringStackPtr++
        stack[executor.stringStackPtr - 1] = com!!.text
    }

    /**
     * Pushes angle2d as one int.
     */
    @JvmStatic
    fun ccGetAngle2D(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.angle2d
    }

    /**
     * Pushes slotId as one int.
     */
    @JvmStatic
    fun ccGetId(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.slotId
    }

    /**
     * Pushes the item count for the component's slot, or 0 when there is no item.
     */
    @JvmStatic
    fun ccGetInvCount(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp!!
        val stack = executor.intStack
        // A containerItemId of -1 pushes 0 whatever itemStackSize holds; any other id pushes
        // itemStackSize as it is.
        if (com.containerItemId != -1) {
            executor.intStackPtr++
            stack[executor.intStackPtr - 1] = com.itemStackSize
        } else {
            executor.intStackPtr++
            stack[executor.intStackPtr - 1] = 0
        }
    }

    /**
     * Pushes the same fontId value as ccGetFontGraphic.
     */
    @JvmStatic
    fun ccGetFontMetrics(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.fontId
    }

    /**
     * Pushes height as one int.
     */
    @JvmStatic
    fun ccGetHeight(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        executor.intStackPtr++
        stack[executor.intStackPtr - 1] = com!!.height
    }

    /**
     * Pops a param id from the int stack and pushes the component's value for that param onto the
     * int or string stack, depending on the param's type.
     */
    @JvmStatic
    fun ccParam(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        val com = target!!.comp
        val stack = executor.intStack
        // The param id is popped before any lookup, so the int stack shrinks by one even if a
        // later !! throws.
        executor.intStackPtr--
        val paramId = stack[executor.intStackPtr]
        // PARAMS must be loaded and must hold an entry for this id; otherwise a
        // NullPointerException is thrown and nothing is pushed.
        val paramType = TypeLists.PARAMS!!.list(paramId)!!
        // The param's type decides which stack gets the result: string params push one string and
        // all others push one int.
        if (paramType.isString) {
            val sStack = executor.stringStack
            executor.stringStackPtr++
            sStack[executor.stringStackPtr - 1] = com!!.getStringParam(paramId, paramType.defaultString!!)
        } else {
            val iStack = executor.intStack
            executor.intStackPtr++
            iStack[executor.intStackPtr - 1] = com!!.getIntParam(paramType.defaultInt, paramId)
        }
    }
}
