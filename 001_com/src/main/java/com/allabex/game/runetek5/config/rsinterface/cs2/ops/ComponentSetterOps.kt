/*
 * Routes component-setter script opcodes to per-opcode handlers, each of which picks the component
 * the running script is hooked to and applies one change to it. dispatch maps each listed
 * ClientScriptOpCode to one handler and throws on any other opcode. Every handler first reads
 * executor.hasIntOperand to choose hookedInterface2 or hookedInterface1, then takes that target's
 * comp and, for some setters, its inter. Most handlers pass the executor on to CS2SharedOps, while
 * ccSetParam and ccSetopKey pop their operands from executor.intStack themselves. The object keeps
 * no state of its own; everything it reads or changes lives in the executor and the component.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode.*

object ComponentSetterOps {
    // The interpreter's entry point: exactly one handler runs per opcode, with no fallthrough
    // between branches. An opcode missing from this list reaches the else branch, where error()
    // throws IllegalStateException naming the opcode. A new setter opcode therefore needs both a
    // branch here and a handler below.
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            CC_SETPOSITION -> ccSetPosition(exec)
            CC_SETSIZE -> ccSetSize(exec)
            CC_SETHIDE -> ccSetHide(exec)
            CC_SETASPECT -> ccSetAspect(exec)
            CC_SETNOCLICKTHROUGH -> ccSetNoClickThrough(exec)
            CC_SETSCROLLPOS -> ccSetScrollPos(exec)
            CC_SETCOLOUR -> ccSetColour(exec)
            CC_SETFILL -> ccSetFill(exec)
            CC_SETTRANS -> ccSetTrans(exec)
            CC_SETLINEWID -> ccSetLineWid(exec)
            CC_SETGRAPHIC -> ccSetGraphic(exec)
            CC_SET2DANGLE -> ccSet2DAngle(exec)
            CC_SETTILING -> ccSetTiling(exec)
            CC_SETMODEL -> ccSetModel(exec)
            CC_SETMODELANGLE -> ccSetModelAngle(exec)
            CC_SETMODELANIM -> ccSetModelAnim(exec)
            CC_SETMODELORTHOG -> ccSetModelOrthog(exec)
            CC_SETMODELTINT -> ccSetModelTint(exec)
            CC_SETTEXT -> setCCText(exec)
            CC_SETTEXTFONT -> setCCFont(exec)
            CC_SETTEXTALIGN -> setCCTextAlign(exec)
            CC_SETTEXTSHADOW -> ccSetTextShadow(exec)
            CC_SETTEXTANTIMACRO -> ccSetTextAntimacro(exec)
            CC_SETOUTLINE -> ccSetOutline(exec)
            CC_SETGRAPHICSHADOW -> ccSetGraphicShadow(exec)
            CC_SETVFLIP -> ccSetVFlip(exec)
            CC_SETHFLIP -> ccSetHFlip(exec)
            CC_SETSCROLLSIZE -> ccSetScrollSize(exec)
            CC_SETALPHA -> ccSetAlpha(exec)
            CC_SETMODELZOOM -> ccSetModelZoom(exec)
            CC_SETLINEDIRECTION -> ccSetLineDirection(exec)
            CC_SETMODELORIGIN -> ccSetModelOrigin(exec)
            CC_SETMAXLINES -> ccSetMaxLines(exec)
            CC_SETPARAM_INT -> ccSetParamInt(exec)
            CC_SETPARAM_STRING -> ccSetParamString(exec)
            CC_SETVIDEO_GRAPHIC -> ccSetVideoGraphic(exec)
            CC_SETVIDEO_TEXT -> ccSetVideoText(exec)
            CC_SETRECOL -> ccSetRecol(exec)
            CC_SETRETEX -> ccSetRetex(exec)
            CC_SETFONTMONO -> ccSetfontMono(exec)
            CC_SETPARAM -> ccSetParam(exec)
            CC_SETCLICKMASK -> ccSetClickmask(exec)
            // The CC_SETOBJECT family (plain, NONUM, ALWAYSNUM and the three WEARCOL forms) all
            // reach CS2SharedOps.setItemIFComp. Their handlers differ only in the boolean and the
            // Component.StackMode they pass.
            CC_SETOBJECT -> ccSetItem(exec)
            CC_SETNPCHEAD -> ccSetNpcHead(exec)
            CC_SETPLAYERHEAD_SELF -> ccSetPlayerHeadSelf(exec)
            CC_SETNPCMODEL -> ccSetNpcModel(exec)
            CC_SETPLAYERMODEL -> ccSetPlayerModel(exec)
            CC_SETOBJECT_NONUM -> ccSetItemNoNum(exec)
            CC_SETMODELLIGHTING -> ccSetModelLighting(exec)
            CC_SETMODELLIGHTING_SUNROTATION -> ccSetModelLightingSunRotation(exec)
            CC_SETOBJECT_WEARCOL -> ccSetItemWearCol(exec)
            CC_SETOBJECT_WEARCOL_NONUM -> ccSetItemWearColNoNum(exec)
            CC_SETMODEL_ITEMCONTAINER -> ccSetModelItemContainer(exec)
            CC_SETPLAYERMODEL_SELF -> ccSetPlayerModelSelf(exec)
            CC_SETOBJECT_ALWAYSNUM -> ccSetItemAlwaysNum(exec)
            CC_SETOBJECT_WEARCOL_ALWAYSNUM -> ccSetItemWearColAlwaysNum(exec)
            CC_SETOP -> ccSetop(exec)
            CC_SETDRAGGABLE -> ccSetDraggable(exec)
            CC_SETDRAGRENDERBEHAVIOUR -> ccSetDragRenderBehaviour(exec)
            CC_SETDRAGDEADZONE -> ccSetDragDeadZone(exec)
            CC_SETDRAGDEADTIME -> ccSetDragDeadTime(exec)
            CC_SETOPBASE -> ccSetOpBase(exec)
            CC_SETTARGETVERB -> ccSetTargetVerb(exec)
            CC_CLEAROPS -> ccClearOps(exec)
            CC_SETTARGETCURSORS -> ccSetTargetCursors(exec)
            CC_SETOPCURSOR -> ccSetopCursor(exec)
            CC_SETPAUSETEXT -> ccSetPauseText(exec)
            CC_SETTARGETOPCURSOR -> ccSetTargetOpCursor(exec)
            CC_SETOPCHAR -> ccSetopChar(exec)
            CC_SETOPTCHAR -> ccSetopTChar(exec)
            CC_SETOPKEY -> ccSetopKey(exec)
            CC_SETOPTKEY -> ccSetopTKey(exec)
            CC_SETMOUSEOVERCURSOR -> ccSetMouseOverCursor(exec)
            CC_SETONCLICK -> ccSetOnClick(exec)
            CC_SETONHOLD -> ccSetOnHold(exec)
            CC_SETONRELEASE -> ccSetOnRelease(exec)
            CC_SETONMOUSEOVER -> ccSetOnMouseOver(exec)
            CC_SETONMOUSELEAVE -> ccSetOnMouseLeave(exec)
            CC_SETONDRAG -> ccSetOnDrag(exec)
            CC_SETONTARGETLEAVE -> ccSetOnTargetLeave(exec)
            CC_SETONVARTRANSMIT -> ccSetOnVarTransmit(exec)
            CC_SETONTIMER -> ccSetOnTimer(exec)
            CC_SETONOP -> ccSetOnOp(exec)
            CC_SETONDRAGCOMPLETE -> ccSetOnDragComplete(exec)
            CC_SETONCLICKREPEAT -> ccSetOnClickRepeat(exec)
            CC_SETONMOUSEREPEAT -> ccSetOnMouseRepeat(exec)
            CC_SETONINVTRANSMIT -> ccSetOnInvTransmit(exec)
            CC_SETONSTATTRANSMIT -> ccSetOnStatTransmit(exec)
            CC_SETONTARGETENTER -> ccSetOnTargetEnter(exec)
            CC_SETONSCROLLWHEEL -> ccSetOnScrollWheel(exec)
            CC_SETONCHATTRANSMIT -> ccSetOnChatTransmit(exec)
            CC_SETONKEY -> ccSetOnKey(exec)
            CC_SETONFRIENDTRANSMIT -> ccSetOnFriendTransmit(exec)
            CC_SETONCLANCHANNELTRANSMIT -> ccSetOnClanchannelTransmit(exec)
            CC_SETONMISCTRANSMIT -> ccSetOnMiscTransmit(exec)
            CC_SETONDIALOGABORT -> ccSetOnDialogAbort(exec)
            CC_SETONSUBCHANGE -> ccSetOnSubchange(exec)
            CC_SETONSTOCKTRANSMIT -> ccSetOnStocktransmit(exec)
            CC_SETONCAMFINISHED -> ccSetOnCamfinished(exec)
            CC_SETONRESIZE -> ccSetOnResize(exec)
            CC_SETONVARCTRANSMIT -> ccSetOnVarcTransmit(exec)
            CC_SETONVARCSTRTRANSMIT -> ccSetOnVarcStrTransmit(exec)
            CC_SETONOPT -> ccSetOnOpt(exec)
            CC_SETONCLANSETTINGSTRANSMIT -> ccSetOnClanSettingsTransmit(exec)
            CC_SETLINKACTIVECLANCHANNEL -> ccSetLinkActiveClanChannel(exec)
            CC_SETONVARCLANTRANSMIT -> ccSetOnVarClanTransmit(exec)
            CC_CLEARSCRIPTHOOKS -> ccClearscripthooks(exec)
            else -> error("opcode $operation is not handled by ComponentSetterOps")
        }
    }

    // Only the component is forwarded; target.inter is read but plays no part in the call.
    @JvmStatic
    fun ccSetOnClanSettingsTransmit(executor: CS2Executor) {
        // hasIntOperand picks the target: true selects hookedInterface2 and false selects
        // hookedInterface1. If the chosen slot is null, !! throws NullPointerException before
        // anything changes. The same choice opens every handler in this object, so hasIntOperand
        // must be set before dispatch runs.
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        // component!! fails fast when the hooked target has no comp, so the shared op never
        // receives null.
        CS2SharedOps.setOnClanSettingsTransmit(component!!, executor)
    }

    // Needs only a non-null comp; the executor is passed whole, so whatever setOpBase reads comes
    // from the executor's current state.
    @JvmStatic
    fun ccSetOpBase(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOpBase(component!!, executor)
    }

    // Both comp and inter must be non-null here, because setTextAntimacro takes the parent
    // interface as well as the component.
    @JvmStatic
    fun ccSetTextAntimacro(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTextAntimacro(component!!, parentInterface!!, executor)
    }

    // A null inter throws in this handler rather than inside setIfFont, because the !! runs before
    // the call.
    @JvmStatic
    fun setCCFont(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setIfFont(component!!, parentInterface!!, executor)
    }

    // Requires a hooked comp but not an interface; a target with a null inter still succeeds here.
    @JvmStatic
    fun ccSetOnHold(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnHold(component!!, executor)
    }

    // Same target choice as above; only the component and executor reach setModelTint.
    @JvmStatic
    fun ccSetModelTint(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelTint(component!!, executor)
    }

    // Text setting needs the parent interface too, so a target with comp set but inter null throws
    // here.
    @JvmStatic
    fun setCCText(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentText(component!!, parentInterface!!, executor)
    }

    // The click mask call takes comp, inter and executor; both target fields must be non-null.
    @JvmStatic
    fun ccSetClickmask(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setClickmask(component!!, parentInterface!!, executor)
    }

    // Only comp must be non-null; inter is not checked, so it may be null.
    @JvmStatic
    fun ccSetTextShadow(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTextShadow(component!!, executor)
    }

    // Requires only the hooked comp; the interface is not forwarded.
    @JvmStatic
    fun ccSetLinkActiveClanChannel(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnClanChannelTransmit(component!!, executor)
    }

    // Component-only delegation; the executor is passed through unchanged.
    @JvmStatic
    fun ccSetOnSubchange(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnSubchange(component!!, executor)
    }

    // No executor is handed to clearScriptHooks, so this handler reads nothing from the script
    // stacks beyond hasIntOperand.
    @JvmStatic
    fun ccClearscripthooks(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.clearScriptHooks(component!!)
    }

    // Plain CC_SETOBJECT: passes false with StackMode.WHEN_MULTIPLE; compare the NONUM and
    // ALWAYS_NUM variants further down.
    @JvmStatic
    fun ccSetItem(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, false, Component.StackMode.WHEN_MULTIPLE, executor)
    }

    // Needs a non-null comp; inter may be null.
    @JvmStatic
    fun ccSetop(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOp(component!!, executor)
    }

    // Component-only delegation, with the same hookedInterface selection as the other handlers.
    @JvmStatic
    fun ccSetOnRelease(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnRelease(component!!, executor)
    }

    // Only comp is forwarded; the local parentInterface plays no part in the call.
    @JvmStatic
    fun ccSetOnOpt(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnTargetLeave(component!!, executor)
    }

    // Component-only delegation; a missing comp throws NullPointerException before the shared op
    // runs.
    @JvmStatic
    fun ccSetOnMouseLeave(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnMouseExit(component!!, executor)
    }

    // The aspect call takes the parent interface, so both target fields must be present.
    @JvmStatic
    fun ccSetAspect(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentAspect(component!!, parentInterface!!, executor)
    }

    // Needs both comp and inter non-null; the executor is forwarded with them.
    @JvmStatic
    fun ccSetPlayerModel(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setPlayerModel(component!!, parentInterface!!, executor)
    }

    // Passes comp, inter and executor; a null in either target field throws here.
    @JvmStatic
    fun ccSetNpcHead(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.ifSetNPCHead(component!!, parentInterface!!, executor)
    }

    // Both comp and inter are required, as for the other video setter, ccSetVideoText.
    @JvmStatic
    fun ccSetVideoGraphic(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setVideoSprite(component!!, parentInterface!!, executor)
    }

    // The scroll-size call takes the parent interface, so inter must be non-null as well as comp.
    @JvmStatic
    fun ccSetScrollSize(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setScrollSize(component!!, parentInterface!!, executor)
    }

    // Only comp must be present for the alpha call.
    @JvmStatic
    fun ccSetAlpha(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setAlpha(component!!, executor)
    }

    // Component-only delegation for the model origin; inter is not forwarded.
    @JvmStatic
    fun ccSetModelOrigin(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentModelOrigin(component!!, executor)
    }

    // Requires a hooked comp; nothing else from the target is used.
    @JvmStatic
    fun ccSetOnCamfinished(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnCamfinished(component!!, executor)
    }

    // Handles CC_SETPARAM without CS2SharedOps: it pops a param id and a value from the int stack
    // and either stores that param on the component or clears it. target.inter is never read.
    @JvmStatic
    fun ccSetParam(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        // Both ints are popped at once by lowering the pointer, and the id is the deeper of the
        // two. Example: with intStackPtr at 10, the pointer becomes 8, paramId is intStack[8] and
        // paramValue is intStack[9].
        executor.intStackPtr -= 2
        val paramId = executor.intStack[executor.intStackPtr]
        val paramValue = executor.intStack[executor.intStackPtr + 1]
        // The param type is fetched only for its defaultInt. Either !! throws if the PARAMS list
        // is unset or has no entry for paramId, and by then both operands have already been
        // popped.
        val paramType = TypeLists.PARAMS!!.list(paramId)!!
        // a value equal to the param's default removes the param instead of storing it
        if (paramValue != paramType.defaultInt) {
            // Example: with a defaultInt of 0, a value of 7 is stored here through setIntParam,
            // while a value of 0 takes the removeParam branch.
            component!!.setIntParam(paramId, paramValue)
        } else {
            component!!.removeParam(paramId)
        }
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetLineWid(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setLineWid(component!!, executor)
    }

    // Retexturing takes comp, inter and executor; both target fields must be non-null.
    @JvmStatic
    fun ccSetRetex(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setRetex(component!!, parentInterface!!, executor)
    }

    // Needs only the hooked comp.
    @JvmStatic
    fun ccSetFill(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setFill(component!!, executor)
    }

    // Component-only delegation; the executor is forwarded so the shared op sees the same stacks.
    @JvmStatic
    fun ccSetMouseOverCursor(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setMouseOverCursor(component!!, executor)
    }

    // WEARCOL with NONUM: passes true and StackMode.NONUM to setItemIFComp.
    @JvmStatic
    fun ccSetItemWearColNoNum(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, true, Component.StackMode.NONUM, executor)
    }

    // Only comp is forwarded; the local parentInterface goes unused in the call.
    @JvmStatic
    fun ccSetModelLightingSunRotation(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelLightingSunRotation(component!!, executor)
    }

    // Requires a non-null comp; the interface is not passed on.
    @JvmStatic
    fun ccSetOnClanchannelTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnFriendsChatTransmit(component!!, executor)
    }

    // Component-only delegation with the shared target choice.
    @JvmStatic
    fun ccSetTrans(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTransparency(component!!, executor)
    }

    // WEARCOL with the default stack mode: passes true and StackMode.WHEN_MULTIPLE.
    @JvmStatic
    fun ccSetItemWearCol(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, true, Component.StackMode.WHEN_MULTIPLE, executor)
    }

    // The graphic call takes the parent interface, so a null inter throws here.
    @JvmStatic
    fun ccSetGraphic(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setGraphic(component!!, parentInterface!!, executor)
    }

    // Builds key bindings for CC_SETOPKEY from ten popped ints, read as five (keycode, modifier)
    // pairs, then passes the two arrays to CS2SharedOps.setOpKey. target.inter is not read.
    @JvmStatic
    fun ccSetopKey(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        // All ten slots are popped before scanning, so the pointer always drops by exactly 10,
        // however many pairs are in use.
        executor.intStackPtr -= 10
        var keycodes: ByteArray? = null
        var keymods: ByteArray? = null
        // up to five (keycode, modifier) pairs; a negative keycode ends the list
        var i = 0
        // i counts ints, not pairs: it steps by 2 while the keycode at even offset i is
        // non-negative, and it stops at 10; modifiers are never tested. Example: slots 13, 0, 27,
        // 2, -1, ... stop the scan at i = 4, giving two pairs.
        while (i < 10 && executor.intStack[i + executor.intStackPtr] >= 0) {
            i += 2
        }
        // If the first keycode is negative, i stays 0 and both arrays remain null, so setOpKey
        // receives null rather than empty arrays.
        if (i > 0) {
            keycodes = ByteArray(i / 2)
            keymods = ByteArray(i / 2)
            // The arrays are filled from the last pair back to the first. Continuing the example,
            // i starts at 2, giving keycodes[1] = 27 and keymods[1] = 2, then i = 0 gives
            // keycodes[0] = 13 and keymods[0] = 0.
            i -= 2
            while (i >= 0) {
                // toByte keeps only the low 8 bits, so a value above 127 is stored as a negative
                // byte; for example, 200 becomes -56.
                keycodes[i / 2] = executor.intStack[i + executor.intStackPtr].toByte()
                keymods[i / 2] = executor.intStack[i + executor.intStackPtr + 1].toByte()
                i -= 2
            }
        }
        CS2SharedOps.setOpKey(component!!, keycodes, keymods, executor)
    }

    // No executor is passed: setPlayerHeadSelf receives only the component and its interface, and
    // both must be non-null.
    @JvmStatic
    fun ccSetPlayerHeadSelf(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setPlayerHeadSelf(component!!, parentInterface!!)
    }

    // Model setting needs both comp and inter; the executor is forwarded with them.
    @JvmStatic
    fun ccSetModel(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentModel(component!!, parentInterface!!, executor)
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetModelOrthog(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelOrthog(component!!, executor)
    }

    // Both comp and inter are required, as in ccSetVideoGraphic.
    @JvmStatic
    fun ccSetVideoText(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setVideoText(component!!, parentInterface!!, executor)
    }

    // Only comp is forwarded; unlike ccSetParam, this handler leaves all stack access to
    // CS2SharedOps.
    @JvmStatic
    fun ccSetParamString(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setParamString(component!!, executor)
    }

    // Requires a hooked comp; the interface is not forwarded.
    @JvmStatic
    fun ccSetOnTargetLeave(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnOp(component!!, executor)
    }

    // Component-only delegation with the executor passed through.
    @JvmStatic
    fun ccSetOnChatTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnChatTransmit(component!!, executor)
    }

    // Needs only comp; the vertical counterpart, ccSetVFlip, follows the same shape.
    @JvmStatic
    fun ccSetHFlip(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setHFlip(component!!, executor)
    }

    // Component-only delegation; a missing comp throws before the call.
    @JvmStatic
    fun ccSetOutline(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOutline(component!!, executor)
    }

    // Only comp and executor reach setModelLighting; the sun-rotation handler above follows the
    // same shape.
    @JvmStatic
    fun ccSetModelLighting(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelLighting(component!!, executor)
    }

    // Requires a non-null comp; the local parentInterface is not used in the call.
    @JvmStatic
    fun ccSetOnOp(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnOpt(component!!, executor)
    }

    // Unlike the text and font setters, text alignment needs only comp, so a null inter does not
    // throw here.
    @JvmStatic
    fun setCCTextAlign(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentTextAlign(component!!, executor)
    }

    // Component-only delegation; ccSetDragDeadTime follows the same shape.
    @JvmStatic
    fun ccSetDragDeadZone(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setDragDeadZone(component!!, executor)
    }

    // Needs only the hooked comp.
    @JvmStatic
    fun ccSetOnTargetEnter(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnTargetEnter(component!!, executor)
    }

    // Component-only delegation with the shared target choice.
    @JvmStatic
    fun ccSetOnStatTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnStatTransmit(component!!, executor)
    }

    // Model animation takes the parent interface too, so both target fields must be non-null.
    @JvmStatic
    fun ccSetModelAnim(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelAnim(component!!, parentInterface!!, executor)
    }

    // Only comp is forwarded, with the executor.
    @JvmStatic
    fun ccSetOnVarcTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnVarcTransmit(component!!, executor)
    }

    // Hiding takes comp, inter and executor; a null in either target field throws here.
    @JvmStatic
    fun ccSetHide(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setHide(component!!, parentInterface!!, executor)
    }

    // Both comp and inter are required for the colour call.
    @JvmStatic
    fun ccSetColour(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.ifSetColor(component!!, parentInterface!!, executor)
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetLineDirection(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setLineDirection(component!!, executor)
    }

    // Needs only a non-null comp; the executor is passed through unchanged.
    @JvmStatic
    fun ccSetDraggable(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setDepthChild(component!!, executor)
    }

    // Component-only delegation with the shared target choice.
    @JvmStatic
    fun ccSetNoClickThrough(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setNoClickThrough(component!!, executor)
    }

    // Size setting takes the parent interface, so both target fields must be present, as in
    // ccSetPosition.
    @JvmStatic
    fun ccSetSize(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentSize(component!!, parentInterface!!, executor)
    }

    // Requires a hooked comp only.
    @JvmStatic
    fun ccSetOnDrag(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnDrag(component!!, executor)
    }

    // Component-only delegation; the interface is not forwarded.
    @JvmStatic
    fun ccSetOnFriendTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnFriendTransmit(component!!, executor)
    }

    // Needs only comp; inter is read but not used.
    @JvmStatic
    fun ccSetDragRenderBehaviour(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setDragRenderBehaviour(component!!, executor)
    }

    // Component-only delegation for the 2D angle.
    @JvmStatic
    fun ccSet2DAngle(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.set2DAngle(component!!, executor)
    }

    // Only comp must be non-null; the executor is forwarded.
    @JvmStatic
    fun ccSetMaxLines(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setMaxLines(component!!, executor)
    }

    // Unlike most handlers, this one never reads target.inter; only comp and the executor are
    // used.
    @JvmStatic
    fun ccSetopChar(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        CS2SharedOps.setOpChar(component!!, executor)
    }

    // Component-only delegation; a missing comp throws before the call.
    @JvmStatic
    fun ccSetGraphicShadow(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setGraphicShadow(component!!, executor)
    }

    // Needs only a hooked comp.
    @JvmStatic
    fun ccSetPauseText(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setResumeText(component!!, executor)
    }

    // The mono-font call takes the parent interface as well, so both fields must be non-null.
    @JvmStatic
    fun ccSetfontMono(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setFontMono(component!!, parentInterface!!, executor)
    }

    // Component-only delegation with the executor passed through.
    @JvmStatic
    fun ccSetTargetVerb(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTargetVerb(component!!, executor)
    }

    // Only comp is forwarded; unlike ccSetopKey, this handler leaves all operand handling to
    // CS2SharedOps.
    @JvmStatic
    fun ccSetopTKey(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOpTKey(component!!, executor)
    }

    // Position setting takes comp, inter and executor; both target fields must be present.
    @JvmStatic
    fun ccSetPosition(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setComponentPosition(component!!, parentInterface!!, executor)
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetOnResize(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnResize(component!!, executor)
    }

    // Needs only the hooked comp.
    @JvmStatic
    fun ccSetOnVarClanTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnVarClanTransmit(component!!, executor)
    }

    // Requires a non-null comp; the local parentInterface is not used in the call.
    @JvmStatic
    fun ccSetOnScrollWheel(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnMouseRepeat(component!!, executor)
    }

    // Component-only delegation with the shared target choice.
    @JvmStatic
    fun ccSetopCursor(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOpCursor(component!!, executor)
    }

    // Only comp is forwarded; all stack reading for this opcode happens in
    // CS2SharedOps.setParamInt.
    @JvmStatic
    fun ccSetParamInt(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setParamInt(component!!, executor)
    }

    // The NPC model call needs both comp and inter.
    @JvmStatic
    fun ccSetNpcModel(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setNpcModel(component!!, parentInterface!!, executor)
    }

    // Model angle takes the parent interface too, so a null inter throws here.
    @JvmStatic
    fun ccSetModelAngle(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelAngle(component!!, parentInterface!!, executor)
    }

    // Component-only delegation; the executor is forwarded.
    @JvmStatic
    fun ccSetOnClick(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnClick(component!!, executor)
    }

    // Needs only a hooked comp.
    @JvmStatic
    fun ccSetOnDragComplete(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnDragComplete(component!!, executor)
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetOnKey(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnKey(component!!, executor)
    }

    // The item-container model call needs both comp and inter non-null.
    @JvmStatic
    fun ccSetModelItemContainer(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelItemContainer(component!!, parentInterface!!, executor)
    }

    // Requires a non-null comp; the interface is not forwarded.
    @JvmStatic
    fun ccSetOnMouseRepeat(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnMouseOver(component!!, executor)
    }

    // Component-only delegation with the shared target choice.
    @JvmStatic
    fun ccSetOnVarTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnVarTransmit(component!!, executor)
    }

    // Needs only comp and the executor.
    @JvmStatic
    fun ccSetOnStocktransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnStockTransmit(component!!, executor)
    }

    // Component-only delegation; a missing comp throws before the call.
    @JvmStatic
    fun ccSetOnMiscTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnMiscTransmit(component!!, executor)
    }

    // Only comp is forwarded, with the executor.
    @JvmStatic
    fun ccSetOnInvTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnInvTransmit(component!!, executor)
    }

    // Plain item with NONUM: passes false and StackMode.NONUM.
    @JvmStatic
    fun ccSetItemNoNum(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, false, Component.StackMode.NONUM, executor)
    }

    // Needs only a hooked comp.
    @JvmStatic
    fun ccSetOnMouseOver(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnMouseEnter(component!!, executor)
    }

    // Like ccClearscripthooks, clearOps receives no executor; only the component is passed.
    @JvmStatic
    fun ccClearOps(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.clearOps(component!!)
    }

    // No executor is passed; setPlayerModelSelf gets comp and inter, and both must be non-null.
    @JvmStatic
    fun ccSetPlayerModelSelf(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setPlayerModelSelf(component!!, parentInterface!!)
    }

    // Scroll position takes the parent interface, so both target fields are required, as in
    // ccSetScrollSize.
    @JvmStatic
    fun ccSetScrollPos(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setScrollPos(component!!, parentInterface!!, executor)
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetTiling(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTiling(component!!, executor)
    }

    // Needs only the hooked comp and the executor.
    @JvmStatic
    fun ccSetOnVarcStrTransmit(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnVarcStrTransmit(component!!, executor)
    }

    // Like ccSetopChar, this handler never reads target.inter.
    @JvmStatic
    fun ccSetopTChar(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        CS2SharedOps.setOpTChar(component!!, executor)
    }

    // Component-only delegation, matching ccSetHFlip.
    @JvmStatic
    fun ccSetVFlip(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setVFlip(component!!, executor)
    }

    // WEARCOL with ALWAYS_NUM: passes true and StackMode.ALWAYS_NUM.
    @JvmStatic
    fun ccSetItemWearColAlwaysNum(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, true, Component.StackMode.ALWAYS_NUM, executor)
    }

    // Recolouring takes comp, inter and executor, like ccSetRetex.
    @JvmStatic
    fun ccSetRecol(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setRecol(component!!, parentInterface!!, executor)
    }

    // Component-only delegation with the shared target choice.
    @JvmStatic
    fun ccSetOnDialogAbort(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnDialogAbort(component!!, executor)
    }

    // Model zoom needs the parent interface too, so both fields must be non-null.
    @JvmStatic
    fun ccSetModelZoom(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setModelZoom(component!!, parentInterface!!, executor)
    }

    // Needs only a hooked comp.
    @JvmStatic
    fun ccSetTargetOpCursor(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTargetOpCursor(component!!, executor)
    }

    // Component-only delegation; inter may be null.
    @JvmStatic
    fun ccSetTargetCursors(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setTargetCursors(component!!, executor)
    }

    // Only comp and the executor reach the shared op.
    @JvmStatic
    fun ccSetOnClickRepeat(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnClickRepeat(component!!, executor)
    }

    // Component-only delegation, matching ccSetDragDeadZone.
    @JvmStatic
    fun ccSetDragDeadTime(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setDragDeadTime(component!!, executor)
    }

    // Requires a non-null comp; the interface is not forwarded.
    @JvmStatic
    fun ccSetOnTimer(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setOnTimer(component!!, executor)
    }

    // Plain item with ALWAYS_NUM: passes false and StackMode.ALWAYS_NUM, completing the set of six
    // setItemIFComp combinations.
    @JvmStatic
    fun ccSetItemAlwaysNum(executor: CS2Executor) {
        val target = (if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1)!!
        val component = target.comp
        val parentInterface = target.inter
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, false, Component.StackMode.ALWAYS_NUM, executor)
    }
}
