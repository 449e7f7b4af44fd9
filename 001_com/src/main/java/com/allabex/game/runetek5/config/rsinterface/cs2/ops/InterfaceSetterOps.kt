/*
 * Routes the interface-setter opcodes of the client script interpreter to handlers. Each handler
 * finds one target component from the executor's int stack and passes it to a CS2SharedOps setter.
 * dispatch maps each listed ClientScriptOpCode to its handler and throws IllegalStateException for
 * any other opcode. Every handler except ifSetopKey pops exactly one int, the component hash, by
 * decrementing executor.intStackPtr and reading the slot it then points at. All but three handlers
 * also look up a parent through Interface.INTERFACES at index idHash shr 16. The object keeps no
 * state of its own; only the executor's stack and pointer pass between handlers, so the hash must
 * be the last int pushed before the opcode runs.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode

object InterfaceSetterOps {

    /**
     * Entry point for this group of opcodes. The same executor instance goes to every branch, so
     * any change a handler makes to intStackPtr is still in place after dispatch returns.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        // Matches the opcode exactly; an opcode not listed falls to the else branch and throws, so
        // the caller must send only these opcodes here.
        when (operation) {
            ClientScriptOpCode.IF_SETPOSITION -> ifSetPosition(exec)
            ClientScriptOpCode.IF_SETSIZE -> ifSetSize(exec)
            // IF_SETHIDE is handled by hideComp, which ends in CS2SharedOps.setHide with both the
            // component and its parent interface.
            ClientScriptOpCode.IF_SETHIDE -> hideComp(exec)
            ClientScriptOpCode.IF_SETASPECT -> ifSetAspect(exec)
            ClientScriptOpCode.IF_SETNOCLICKTHROUGH -> ifSetNoClickThrough(exec)
            ClientScriptOpCode.IF_SETSCROLLPOS -> ifSetScrollPos(exec)
            ClientScriptOpCode.IF_SETCOLOUR -> ifSetColour(exec)
            ClientScriptOpCode.IF_SETFILL -> ifSetFill(exec)
            ClientScriptOpCode.IF_SETTRANS -> setCompTransparency(exec)
            ClientScriptOpCode.IF_SETLINEWID -> ifSetLineWid(exec)
            // IF_SETGRAPHIC goes to setCompSprite; handler names do not always echo the opcode
            // name, so trace a change by the opcode rather than by the method name.
            ClientScriptOpCode.IF_SETGRAPHIC -> setCompSprite(exec)
            ClientScriptOpCode.IF_SET2DANGLE -> ifSet2DAngle(exec)
            ClientScriptOpCode.IF_SETTILING -> ifSetTiling(exec)
            ClientScriptOpCode.IF_SETMODEL -> ifSetModel(exec)
            ClientScriptOpCode.IF_SETMODELANGLE -> ifSetModelAngle(exec)
            ClientScriptOpCode.IF_SETMODELANIM -> animateComp(exec)
            ClientScriptOpCode.IF_SETMODELORTHOG -> ifSetModelOrthog(exec)
            ClientScriptOpCode.IF_SETMODELTINT -> ifSetModelTint(exec)
            ClientScriptOpCode.IF_SETTEXT -> setCompText(exec)
            // IF_SETTEXTFONT and, further down, IF_SETFONTMONO are separate handlers that call
            // setIfFont and setFontMono; both pass the parent interface as well.
            ClientScriptOpCode.IF_SETTEXTFONT -> ifSetfont(exec)
            ClientScriptOpCode.IF_SETTEXTALIGN -> setIfTextAlign(exec)
            ClientScriptOpCode.IF_SETTEXTSHADOW -> ifSetTextShadow(exec)
            ClientScriptOpCode.IF_SETTEXTANTIMACRO -> ifSetTextAntimacro(exec)
            ClientScriptOpCode.IF_SETOUTLINE -> ifSetOutline(exec)
            ClientScriptOpCode.IF_SETGRAPHICSHADOW -> ifSetGraphicShadow(exec)
            ClientScriptOpCode.IF_SETVFLIP -> ifSetVFlip(exec)
            ClientScriptOpCode.IF_SETHFLIP -> ifSetHFlip(exec)
            ClientScriptOpCode.IF_SETSCROLLSIZE -> ifSetScrollSize(exec)
            ClientScriptOpCode.IF_SETALPHA -> ifSetAlpha(exec)
            ClientScriptOpCode.IF_SETMODELZOOM -> ifSetModelZoom(exec)
            ClientScriptOpCode.IF_SETLINEDIRECTION -> ifSetLineDirection(exec)
            ClientScriptOpCode.IF_SETMODELORIGIN -> ifSetModelOrigin(exec)
            ClientScriptOpCode.IF_SETMAXLINES -> ifSetMaxLines(exec)
            // The two param opcodes both pop only the component hash here before calling
            // setParamInt or setParamString.
            ClientScriptOpCode.IF_SETPARAM_INT -> ifSetParamInt(exec)
            ClientScriptOpCode.IF_SETPARAM_STRING -> ifSetParamString(exec)
            ClientScriptOpCode.IF_SETVIDEO_GRAPHIC -> ifSetVideoGraphic(exec)
            ClientScriptOpCode.IF_SETVIDEO_TEXT -> ifSetVideoText(exec)
            ClientScriptOpCode.IF_SETRECOL -> ifSetRecol(exec)
            ClientScriptOpCode.IF_SETRETEX -> ifSetRetex(exec)
            ClientScriptOpCode.IF_SETFONTMONO -> ifSetfontMono(exec)
            ClientScriptOpCode.IF_SETCLICKMASK -> ifSetClickmask(exec)
            // IF_SETOBJECT is one of six object opcodes, together with _NONUM, _WEARCOL,
            // _WEARCOL_NONUM, _ALWAYSNUM and _WEARCOL_ALWAYSNUM. All six end in
            // CS2SharedOps.setItemIFComp and differ only in a boolean (true for the WEARCOL forms)
            // and a Component.StackMode.
            ClientScriptOpCode.IF_SETOBJECT -> ifSetItem(exec)
            ClientScriptOpCode.IF_SETNPCHEAD -> ifSetNpcHead(exec)
            ClientScriptOpCode.IF_SETPLAYERHEAD_SELF -> ifSetPlayerHeadSelf(exec)
            ClientScriptOpCode.IF_SETNPCMODEL -> ifSetNpcModel(exec)
            ClientScriptOpCode.IF_SETPLAYERMODEL -> ifSetPlayerModel(exec)
            ClientScriptOpCode.IF_SETOBJECT_NONUM -> ifSetItemNoNum(exec)
            ClientScriptOpCode.IF_SETMODELLIGHTING -> ifSetModelLighting(exec)
            ClientScriptOpCode.IF_SETMODELLIGHTING_SUNROTATION -> ifSetModelLightingSunRotation(exec)
            ClientScriptOpCode.IF_SETOBJECT_WEARCOL -> ifSetItemWearCol(exec)
            ClientScriptOpCode.IF_SETOBJECT_WEARCOL_NONUM -> ifSetObjectWearColNoNum(exec)
            ClientScriptOpCode.IF_SETMODEL_ITEMCONTAINER -> ifSetModelItemContainer(exec)
            ClientScriptOpCode.IF_SETPLAYERMODEL_SELF -> ifSetPlayerModelSelf(exec)
            ClientScriptOpCode.IF_SETOBJECT_ALWAYSNUM -> ifSetItemAlwaysNum(exec)
            ClientScriptOpCode.IF_SETOBJECT_WEARCOL_ALWAYSNUM -> ifSetObjectWearColAlwaysNum(exec)
            // The op-related opcodes from here to IF_SETOPTKEY each pop the hash and pass the
            // component to an op setter in CS2SharedOps. IF_SETOPKEY is the one that pops three
            // ints.
            ClientScriptOpCode.IF_SETOP -> ifSetop(exec)
            ClientScriptOpCode.IF_SETDRAGGABLE -> ifSetDraggable(exec)
            ClientScriptOpCode.IF_SETDRAGRENDERBEHAVIOUR -> ifSetDragRenderBehaviour(exec)
            ClientScriptOpCode.IF_SETDRAGDEADZONE -> ifSetDragDeadZone(exec)
            ClientScriptOpCode.IF_SETDRAGDEADTIME -> ifSetDragDeadTime(exec)
            ClientScriptOpCode.IF_SETOPBASE -> ifSetopBase(exec)
            ClientScriptOpCode.IF_SETTARGETVERB -> ifSetTargetVerb(exec)
            // IF_CLEAROPS and IF_CLEARSCRIPTHOOKS take only the component; neither of their
            // CS2SharedOps calls is given the executor.
            ClientScriptOpCode.IF_CLEAROPS -> ifClearOps(exec)
            ClientScriptOpCode.IF_SETTARGETCURSORS -> ifSetTargetCursors(exec)
            ClientScriptOpCode.IF_SETOPCURSOR -> ifSetopCursor(exec)
            ClientScriptOpCode.IF_SETPAUSETEXT -> ifSetPauseText(exec)
            ClientScriptOpCode.IF_SETTARGETOPCURSOR -> ifSetTargetOpCursor(exec)
            ClientScriptOpCode.IF_SETOPCHAR -> ifSetopChar(exec)
            ClientScriptOpCode.IF_SETOPTCHAR -> ifSetopTChar(exec)
            ClientScriptOpCode.IF_SETOPKEY -> ifSetopKey(exec)
            ClientScriptOpCode.IF_SETOPTKEY -> ifSetopTKey(exec)
            ClientScriptOpCode.IF_SETMOUSEOVERCURSOR -> ifSetMouseOverCursor(exec)
            // From here to IF_SETONVARCLANTRANSMIT every handler passes the component and executor
            // to a CS2SharedOps setOn* method. None of them asserts first, so a missing component
            // fails at !!.
            ClientScriptOpCode.IF_SETONCLICK -> ifSetOnClick(exec)
            ClientScriptOpCode.IF_SETONHOLD -> ifSetOnHold(exec)
            ClientScriptOpCode.IF_SETONRELEASE -> ifSetOnRelease(exec)
            ClientScriptOpCode.IF_SETONMOUSEOVER -> ifSetOnMouseOver(exec)
            ClientScriptOpCode.IF_SETONMOUSELEAVE -> ifSetOnMouseLeave(exec)
            ClientScriptOpCode.IF_SETONDRAG -> ifSetOnDrag(exec)
            ClientScriptOpCode.IF_SETONTARGETLEAVE -> ifSetOnTargetLeave(exec)
            ClientScriptOpCode.IF_SETONVARTRANSMIT -> ifSetOnVarTransmit(exec)
            ClientScriptOpCode.IF_SETONTIMER -> ifSetOnTimer(exec)
            ClientScriptOpCode.IF_SETONOP -> ifSetOnOp(exec)
            ClientScriptOpCode.IF_SETONDRAGCOMPLETE -> ifSetOnDragComplete(exec)
            ClientScriptOpCode.IF_SETONCLICKREPEAT -> ifSetOnClickRepeat(exec)
            ClientScriptOpCode.IF_SETONMOUSEREPEAT -> ifSetOnMouseRepeat(exec)
            ClientScriptOpCode.IF_SETONINVTRANSMIT -> ifSetOnInvTransmit(exec)
            ClientScriptOpCode.IF_SETONSTATTRANSMIT -> ifSetOnStatTransmit(exec)
            ClientScriptOpCode.IF_SETONTARGETENTER -> ifSetOnTargetEnter(exec)
            ClientScriptOpCode.IF_SETONSCROLLWHEEL -> ifSetOnScrollWheel(exec)
            ClientScriptOpCode.IF_SETONCHATTRANSMIT -> ifSetOnChatTransmit(exec)
            ClientScriptOpCode.IF_SETONKEY -> ifSetOnKey(exec)
            ClientScriptOpCode.IF_SETONFRIENDTRANSMIT -> ifSetOnFriendTransmit(exec)
            ClientScriptOpCode.IF_SETONCLANTRANSMIT -> ifSetOnClanTransmit(exec)
            ClientScriptOpCode.IF_SETONMISCTRANSMIT -> ifSetOnMiscTransmit(exec)
            ClientScriptOpCode.IF_SETONDIALOGABORT -> ifSetOnDialogAbort(exec)
            ClientScriptOpCode.IF_SETONSUBCHANGE -> ifSetOnSubchange(exec)
            ClientScriptOpCode.IF_SETONSTOCKTRANSMIT -> ifSetOnStocktransmit(exec)
            ClientScriptOpCode.IF_SETONCAMFINISHED -> ifSetOnCamfinished(exec)
            ClientScriptOpCode.IF_SETONRESIZE -> ifSetOnResize(exec)
            ClientScriptOpCode.IF_SETONVARCTRANSMIT -> ifSetOnVarcTransmit(exec)
            ClientScriptOpCode.IF_SETONVARCSTRTRANSMIT -> ifSetOnVarcStrTransmit(exec)
            ClientScriptOpCode.IF_SETONOPT -> ifSetOnOpt(exec)
            ClientScriptOpCode.IF_SETONCLANSETTINGSTRANSMIT -> ifSetOnClanSettingsTransmit(exec)
            ClientScriptOpCode.IF_SETONCLANCHANNELTRANSMIT -> ifSetOnClanChannelTransmit(exec)
            ClientScriptOpCode.IF_SETONVARCLANTRANSMIT -> ifSetOnVarClanTransmit(exec)
            // Last handled opcode; anything after this in the enum reaches the else branch below.
            ClientScriptOpCode.IF_CLEARSCRIPTHOOKS -> ifClearscripthooks(exec)
            else -> throw IllegalStateException("opcode $operation is not handled by InterfaceSetterOps")
        }
    }


    /**
     * Handles IF_SETPARAM_INT. It pops the hash, resolves the component and passes only the
     * component and executor to setParamInt. There is no assert, so an unresolved hash shows up as
     * a NullPointerException at the !!.
     */
    @JvmStatic fun ifSetParamInt(executor: CS2Executor) {
        // Caches the array reference only; the pointer is still read and written through executor,
        // so the new value persists past this method.
        val intStack = executor.intStack
        // intStackPtr marks the next free slot, so decrementing first makes it index the top
        // value. For example, with the pointer at 5 the hash is read from intStack[4] and the
        // pointer is left at 4.
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        // fromHash is nullable here; every handler below turns null into an exception at the !! on
        // its shared-op call.
        val component = Component.fromHash(idHash)
        // shr is an arithmetic shift that keeps the bits above the low 16. A hash of 0x00A40005
        // gives index 0xA4 (164), and a negative hash gives a negative index. INTERFACES!! throws
        // if the table is null, so it must be loaded before this handler runs.
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        // Runs only after the pop, so the executor it receives already has the hash removed from
        // the top of the int stack.
        CS2SharedOps.setParamInt(component!!, executor)
    }


    /**
     * Pops and resolves only the component and never touches Interface.INTERFACES, so unlike most
     * handlers it does not depend on the interface table being loaded.
     */
    @JvmStatic fun ifSetopChar(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)

        // Receives the executor with the pointer already one below where it was when the opcode
        // started.
        CS2SharedOps.setOpChar(component!!, executor)
    }


    /**
     * Single-pop handler for IF_SETOPTKEY. The interface lookup runs, but only the component and
     * the executor reach setOpTKey.
     */
    @JvmStatic fun ifSetopTKey(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOpTKey(component!!, executor)
    }


    /**
     * setScrollSize takes both the component and its parent interface, so both lookups must
     * succeed. parentInterface!! throws if the slot chosen by idHash shr 16 holds null.
     */
    @JvmStatic fun ifSetScrollSize(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        // Kotlin's assert is checked only when JVM assertions are on (-ea). Then a null component
        // fails here with AssertionError; otherwise the !! below throws NullPointerException
        // instead.
        assert(component != null)

        CS2SharedOps.setScrollSize(component!!, parentInterface!!, executor)
    }


    /**
     * The colour setter receives the parent interface as well as the component; the parent comes
     * from INTERFACES at idHash shr 16 and must be non-null.
     */
    @JvmStatic fun ifSetColour(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.ifSetColor(component!!, parentInterface!!, executor)
    }


    /**
     * Sets an NPC model through setNpcModel, passing the component, parent interface and executor
     * in that order; both lookups must succeed.
     */
    @JvmStatic fun ifSetNpcModel(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setNpcModel(component!!, parentInterface!!, executor)
    }


    /**
     * Fill needs only the component and executor; the parent is still looked up, so a null
     * INTERFACES table fails here too.
     */
    @JvmStatic fun ifSetFill(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setFill(component!!, executor)
    }


    /**
     * Line width goes through setLineWid with the component and executor only. The assert guards
     * the component when assertions are enabled.
     */
    @JvmStatic fun ifSetLineWid(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setLineWid(component!!, executor)
    }


    /**
     * Hook setter for IF_SETONTARGETENTER, passing the component and executor to setOnTargetEnter.
     */
    @JvmStatic fun ifSetOnTargetEnter(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnTargetEnter(component!!, executor)
    }


    /**
     * Hook setter for the varc string transmit event; after the pop the executor's pointer sits
     * below the hash when setOnVarcStrTransmit is called.
     */
    @JvmStatic fun ifSetOnVarcStrTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnVarcStrTransmit(component!!, executor)
    }


    /**
     * IF_SETOP handler; the component must resolve, or setOp is never reached because the !!
     * throws first.
     */
    @JvmStatic fun ifSetop(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOp(component!!, executor)
    }


    /**
     * NPC head setter; both component and parent interface are forwarded to ifSetNPCHead, so both
     * !! checks apply.
     */
    @JvmStatic fun ifSetNpcHead(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.ifSetNPCHead(component!!, parentInterface!!, executor)
    }


    /**
     * Consumes only the hash. clearOps is not given the executor, so the hash is the only operand
     * this handler takes from it.
     */
    @JvmStatic fun ifClearOps(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.clearOps(component!!)
    }


    /**
     * IF_SETHIDE handler; setHide receives the parent interface as well as the component, both
     * resolved from the same hash.
     */
    @JvmStatic fun hideComp(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setHide(component!!, parentInterface!!, executor)
    }


    /**
     * Scroll position setter; setScrollPos takes the component, the parent at idHash shr 16 and
     * the executor.
     */
    @JvmStatic fun ifSetScrollPos(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setScrollPos(component!!, parentInterface!!, executor)
    }


    /**
     * Item-container model setter; the parent interface is required, so an empty INTERFACES slot
     * fails at parentInterface!!.
     */
    @JvmStatic fun ifSetModelItemContainer(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        // Called straight after the assert, with the same argument order as the other
        // parent-taking setters: component, interface, executor.
        CS2SharedOps.setModelItemContainer(component!!, parentInterface!!, executor)
    }


    /**
     * Vertical flip setter, forwarding the component and executor only.
     */
    @JvmStatic fun ifSetVFlip(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setVFlip(component!!, executor)
    }


    /**
     * Hook setter for IF_SETONCAMFINISHED; the component must exist or the !! throws before
     * setOnCamfinished runs.
     */
    @JvmStatic fun ifSetOnCamfinished(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnCamfinished(component!!, executor)
    }


    /**
     * Text antimacro setter; one of the handlers that passes the parent interface along with the
     * component.
     */
    @JvmStatic fun ifSetTextAntimacro(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setTextAntimacro(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for clicks, forwarding the component and executor to setOnClick once the hash
     * has been popped.
     */
    @JvmStatic fun ifSetOnClick(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnClick(component!!, executor)
    }


    /**
     * Pops the component hash and hands the component and executor to a CS2SharedOps hook setter.
     * No assert guards this path.
     */
    @JvmStatic fun ifSetOnTargetLeave(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnOp(component!!, executor)
    }


    /**
     * Target op cursor setter, using the component only; the assert applies only with assertions
     * enabled.
     */
    @JvmStatic fun ifSetTargetOpCursor(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setTargetOpCursor(component!!, executor)
    }


    /**
     * Video graphic setter; setVideoSprite takes the component, the parent interface and the
     * executor.
     */
    @JvmStatic fun ifSetVideoGraphic(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setVideoSprite(component!!, parentInterface!!, executor)
    }


    /**
     * Model lighting setter taking the component and executor; the interface lookup still runs
     * first and still needs INTERFACES to be non-null.
     */
    @JvmStatic fun ifSetModelLighting(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setModelLighting(component!!, executor)
    }


    /**
     * IF_SETPOSITION handler; setComponentPosition receives the parent interface too, so both the
     * component and its parent must resolve.
     */
    @JvmStatic fun ifSetPosition(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setComponentPosition(component!!, parentInterface!!, executor)
    }


    /**
     * Pause text handler that forwards the component and executor to setResumeText.
     */
    @JvmStatic fun ifSetPauseText(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setResumeText(component!!, executor)
    }


    /**
     * Click mask setter; setClickmask receives component, parent interface and executor.
     */
    @JvmStatic fun ifSetClickmask(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setClickmask(component!!, parentInterface!!, executor)
    }


    /**
     * Alpha setter forwarding the component and executor only.
     */
    @JvmStatic fun ifSetAlpha(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setAlpha(component!!, executor)
    }


    /**
     * Pops the hash for IF_SETONOP and passes the component and executor to a CS2SharedOps hook
     * setter without an assert.
     */
    @JvmStatic fun ifSetOnOp(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnOpt(component!!, executor)
    }


    /**
     * Mouse-over cursor setter using only the component and executor.
     */
    @JvmStatic fun ifSetMouseOverCursor(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setMouseOverCursor(component!!, executor)
    }


    /**
     * Drag dead time setter; component only, after the usual single-int pop.
     */
    @JvmStatic fun ifSetDragDeadTime(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setDragDeadTime(component!!, executor)
    }


    /**
     * IF_SETGRAPHIC handler; setGraphic gets the parent interface in addition to the component.
     */
    @JvmStatic fun setCompSprite(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setGraphic(component!!, parentInterface!!, executor)
    }


    /**
     * Op base setter; the component alone reaches setOpBase along with the executor.
     */
    @JvmStatic fun ifSetopBase(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setOpBase(component!!, executor)
    }


    /**
     * Player head setter for the local player. setPlayerHeadSelf receives the component and parent
     * but not the executor, so the hash is the only operand this handler takes from it.
     */
    @JvmStatic fun ifSetPlayerHeadSelf(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setPlayerHeadSelf(component!!, parentInterface!!)
    }


    /**
     * Recolour setter; no assert here, and both component!! and parentInterface!! must pass before
     * setRecol is called.
     */
    @JvmStatic fun ifSetRecol(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setRecol(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for the dialog-abort event, passing the component and executor.
     */
    @JvmStatic fun ifSetOnDialogAbort(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnDialogAbort(component!!, executor)
    }


    /**
     * Video text setter taking component, parent interface and executor.
     */
    @JvmStatic fun ifSetVideoText(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setVideoText(component!!, parentInterface!!, executor)
    }


    /**
     * Text alignment setter forwarding the component and executor.
     */
    @JvmStatic fun setIfTextAlign(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setComponentTextAlign(component!!, executor)
    }


    /**
     * Object setter with the boolean true and StackMode.ALWAYS_NUM; it differs from
     * ifSetItemAlwaysNum only in that boolean.
     */
    @JvmStatic fun ifSetObjectWearColAlwaysNum(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        // setItemIFComp's third and fourth arguments are the only thing that tells the six object
        // handlers apart, so changing one pair changes exactly one opcode's behaviour.
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, true, Component.StackMode.ALWAYS_NUM, executor)
    }


    /**
     * Pops the component hash for IF_SETDRAGGABLE and passes the component and executor to a
     * CS2SharedOps setter, with no assert.
     */
    @JvmStatic fun ifSetDraggable(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setDepthChild(component!!, executor)
    }


    /**
     * Hook setter for the hold event.
     */
    @JvmStatic fun ifSetOnHold(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnHold(component!!, executor)
    }


    /**
     * Model origin setter; component and executor only.
     */
    @JvmStatic fun ifSetModelOrigin(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setComponentModelOrigin(component!!, executor)
    }


    /**
     * Hook setter for key input, forwarding the component and executor to setOnKey.
     */
    @JvmStatic fun ifSetOnKey(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnKey(component!!, executor)
    }


    /**
     * Like ifSetopChar, it skips the interface lookup entirely, so it works even when INTERFACES
     * is null.
     */
    @JvmStatic fun ifSetopTChar(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)

        CS2SharedOps.setOpTChar(component!!, executor)
    }


    /**
     * Maximum line count setter; component and executor only.
     */
    @JvmStatic fun ifSetMaxLines(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setMaxLines(component!!, executor)
    }


    /**
     * Hook setter for inventory transmit events.
     */
    @JvmStatic fun ifSetOnInvTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnInvTransmit(component!!, executor)
    }


    /**
     * Hook setter for clan settings transmit events.
     */
    @JvmStatic fun ifSetOnClanSettingsTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnClanSettingsTransmit(component!!, executor)
    }


    /**
     * Aspect setter; setComponentAspect takes the parent interface as well as the component.
     */
    @JvmStatic fun ifSetAspect(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setComponentAspect(component!!, parentInterface!!, executor)
    }


    /**
     * Outline setter forwarding the component and executor.
     */
    @JvmStatic fun ifSetOutline(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setOutline(component!!, executor)
    }


    /**
     * Hook setter for stat transmit events.
     */
    @JvmStatic fun ifSetOnStatTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnStatTransmit(component!!, executor)
    }


    /**
     * IF_SETMODELANIM handler; setModelAnim is passed the component, parent interface and
     * executor.
     */
    @JvmStatic fun animateComp(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setModelAnim(component!!, parentInterface!!, executor)
    }


    /**
     * IF_SETTRANS handler delegating to setTransparency with the component only.
     */
    @JvmStatic fun setCompTransparency(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setTransparency(component!!, executor)
    }


    /**
     * Hook setter for var transmit events.
     */
    @JvmStatic fun ifSetOnVarTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnVarTransmit(component!!, executor)
    }


    /**
     * IF_SETSIZE handler; setComponentSize receives the parent interface as well, so both lookups
     * must resolve.
     */
    @JvmStatic fun ifSetSize(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setComponentSize(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for miscellaneous transmit events.
     */
    @JvmStatic fun ifSetOnMiscTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnMiscTransmit(component!!, executor)
    }


    /**
     * Font setter; setIfFont takes component, parent interface and executor.
     */
    @JvmStatic fun ifSetfont(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setIfFont(component!!, parentInterface!!, executor)
    }


    /**
     * Orthographic model setter using the component and executor.
     */
    @JvmStatic fun ifSetModelOrthog(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setModelOrthog(component!!, executor)
    }


    /**
     * Pops the hash for IF_SETONMOUSEREPEAT and hands the component and executor to a CS2SharedOps
     * hook setter.
     */
    @JvmStatic fun ifSetOnMouseRepeat(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnMouseOver(component!!, executor)
    }


    /**
     * Line direction setter forwarding the component and executor.
     */
    @JvmStatic fun ifSetLineDirection(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setLineDirection(component!!, executor)
    }


    /**
     * Text shadow setter forwarding the component and executor.
     */
    @JvmStatic fun ifSetTextShadow(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setTextShadow(component!!, executor)
    }


    /**
     * Pops the hash for IF_SETONOPT and passes the component and executor to a CS2SharedOps hook
     * setter, with no assert.
     */
    @JvmStatic fun ifSetOnOpt(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnTargetLeave(component!!, executor)
    }


    /**
     * Model tint setter; component and executor only.
     */
    @JvmStatic fun ifSetModelTint(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setModelTint(component!!, executor)
    }


    /**
     * Player model setter; setPlayerModel gets the component, parent interface and executor.
     */
    @JvmStatic fun ifSetPlayerModel(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setPlayerModel(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for the release event.
     */
    @JvmStatic fun ifSetOnRelease(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnRelease(component!!, executor)
    }


    /**
     * Drag render behaviour setter. It has no assert, so a missing component shows up only as the
     * NullPointerException from !!.
     */
    @JvmStatic fun ifSetDragRenderBehaviour(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setDragRenderBehaviour(component!!, executor)
    }


    /**
     * Hook setter for mouse-leave, forwarding to setOnMouseExit.
     */
    @JvmStatic fun ifSetOnMouseLeave(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnMouseExit(component!!, executor)
    }


    /**
     * Retexture setter; like ifSetRecol it requires the parent interface and has no assert.
     */
    @JvmStatic fun ifSetRetex(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setRetex(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for timer events.
     */
    @JvmStatic fun ifSetOnTimer(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnTimer(component!!, executor)
    }


    /**
     * Sun-rotation lighting setter; component and executor only.
     */
    @JvmStatic fun ifSetModelLightingSunRotation(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setModelLightingSunRotation(component!!, executor)
    }


    /**
     * Hook setter for clan var transmit events.
     */
    @JvmStatic fun ifSetOnVarClanTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnVarClanTransmit(component!!, executor)
    }


    /**
     * Object setter with false and StackMode.NONUM, the non-wearcol counterpart of
     * ifSetObjectWearColNoNum.
     */
    @JvmStatic fun ifSetItemNoNum(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, false, Component.StackMode.NONUM, executor)
    }


    /**
     * Model angle setter; setModelAngle takes the parent interface too.
     */
    @JvmStatic fun ifSetModelAngle(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setModelAngle(component!!, parentInterface!!, executor)
    }


    /**
     * Model zoom setter; component, parent interface and executor are all passed.
     */
    @JvmStatic fun ifSetModelZoom(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setModelZoom(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for clan channel transmit events.
     */
    @JvmStatic fun ifSetOnClanChannelTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnClanChannelTransmit(component!!, executor)
    }


    /**
     * Target verb setter forwarding the component and executor.
     */
    @JvmStatic fun ifSetTargetVerb(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setTargetVerb(component!!, executor)
    }


    /**
     * The only handler that pops three ints itself: key code, key modifiers and the component
     * hash, with the hash on top.
     */
    @JvmStatic fun ifSetopKey(executor: CS2Executor) {
        // Drops the pointer by three in one step and then reads upward. For example, with the
        // pointer at 10, slot 7 is the key code, slot 8 the modifiers, slot 9 the hash, and the
        // pointer stays at 7.
        executor.intStackPtr -= 3
        // toByte keeps only the low 8 bits, so a value outside -128..127 wraps; for example 300
        // becomes 44. The result is wrapped in a one-element array.
        val keyCodes = byteArrayOf(executor.intStack[executor.intStackPtr].toByte())
        // The modifiers are narrowed to a byte the same way as the key code.
        val keyModifiers = byteArrayOf(executor.intStack[executor.intStackPtr + 1].toByte())
        // Top of the three popped values; it is read last, even though the caller pushed it last.
        val idHash = executor.intStack[executor.intStackPtr + 2]
        // No interface lookup here, so the handler does not depend on INTERFACES being loaded.
        val component = Component.fromHash(idHash)

        // Receives the byte arrays directly, so setOpKey does not read these three values from the
        // stack itself.
        CS2SharedOps.setOpKey(component!!, keyCodes, keyModifiers, executor)
    }


    /**
     * Local-player model setter; like ifSetPlayerHeadSelf it passes no executor, so only the hash
     * is consumed.
     */
    @JvmStatic fun ifSetPlayerModelSelf(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setPlayerModelSelf(component!!, parentInterface!!)
    }


    /**
     * IF_SETOBJECT handler, calling setItemIFComp with false and StackMode.WHEN_MULTIPLE.
     */
    @JvmStatic fun ifSetItem(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, false, Component.StackMode.WHEN_MULTIPLE, executor)
    }


    /**
     * Hook setter for drag completion.
     */
    @JvmStatic fun ifSetOnDragComplete(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnDragComplete(component!!, executor)
    }


    /**
     * IF_SETMODEL handler; setComponentModel takes component, parent interface and executor.
     */
    @JvmStatic fun ifSetModel(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setComponentModel(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for mouse-over, forwarding to setOnMouseEnter.
     */
    @JvmStatic fun ifSetOnMouseOver(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnMouseEnter(component!!, executor)
    }


    /**
     * Horizontal flip setter, the counterpart of ifSetVFlip, using only the component.
     */
    @JvmStatic fun ifSetHFlip(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setHFlip(component!!, executor)
    }


    /**
     * Tiling setter forwarding the component and executor.
     */
    @JvmStatic fun ifSetTiling(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setTiling(component!!, executor)
    }


    /**
     * Hook setter for chat transmit events.
     */
    @JvmStatic fun ifSetOnChatTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnChatTransmit(component!!, executor)
    }


    /**
     * IF_SETTEXT handler. The component hash is still taken from the int stack, and
     * setComponentText is passed the parent interface as well.
     */
    @JvmStatic fun setCompText(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        
        CS2SharedOps.setComponentText(component!!, parentInterface!!, executor)
    }


    /**
     * Pops the hash for IF_SETONCLANTRANSMIT and passes the component and executor to a
     * CS2SharedOps hook setter.
     */
    @JvmStatic fun ifSetOnClanTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnFriendsChatTransmit(component!!, executor)
    }


    /**
     * Clears the component's script hooks; like ifClearOps, the executor is not passed on, so the
     * hash is the only operand used.
     */
    @JvmStatic fun ifClearscripthooks(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.clearScriptHooks(component!!)
    }


    /**
     * Object setter with true and StackMode.NONUM.
     */
    @JvmStatic fun ifSetObjectWearColNoNum(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, true, Component.StackMode.NONUM, executor)
    }


    /**
     * Hook setter for varc transmit events.
     */
    @JvmStatic fun ifSetOnVarcTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnVarcTransmit(component!!, executor)
    }


    /**
     * Even for the string-param opcode, the component hash comes off the int stack; only
     * intStackPtr moves in this handler.
     */
    @JvmStatic fun ifSetParamString(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]

        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setParamString(component!!, executor)
    }


    /**
     * 2D angle setter forwarding the component and executor.
     */
    @JvmStatic fun ifSet2DAngle(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.set2DAngle(component!!, executor)
    }


    /**
     * No-click-through setter; component and executor only.
     */
    @JvmStatic fun ifSetNoClickThrough(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setNoClickThrough(component!!, executor)
    }


    /**
     * Monospace font setter; setFontMono takes the parent interface too.
     */
    @JvmStatic fun ifSetfontMono(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setFontMono(component!!, parentInterface!!, executor)
    }


    /**
     * Hook setter for repeated clicks.
     */
    @JvmStatic fun ifSetOnClickRepeat(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnClickRepeat(component!!, executor)
    }


    /**
     * Graphic shadow setter forwarding the component and executor.
     */
    @JvmStatic fun ifSetGraphicShadow(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)

        CS2SharedOps.setGraphicShadow(component!!, executor)
    }


    /**
     * Object setter with true and StackMode.WHEN_MULTIPLE, the wearcol form of ifSetItem.
     */
    @JvmStatic fun ifSetItemWearCol(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, true, Component.StackMode.WHEN_MULTIPLE, executor)
    }


    /**
     * Object setter with false and StackMode.ALWAYS_NUM.
     */
    @JvmStatic fun ifSetItemAlwaysNum(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setItemIFComp(component!!, parentInterface!!, false, Component.StackMode.ALWAYS_NUM, executor)
    }


    /**
     * Hook setter for friend transmit events.
     */
    @JvmStatic fun ifSetOnFriendTransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnFriendTransmit(component!!, executor)
    }


    /**
     * Hook setter for the subchange event.
     */
    @JvmStatic fun ifSetOnSubchange(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnSubchange(component!!, executor)
    }


    /**
     * Target cursors setter; component and executor only.
     */
    @JvmStatic fun ifSetTargetCursors(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        assert(component != null)
        CS2SharedOps.setTargetCursors(component!!, executor)
    }


    /**
     * Hook setter for drag events.
     */
    @JvmStatic fun ifSetOnDrag(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnDrag(component!!, executor)
    }


    /**
     * Op cursor setter. It has no assert, so a missing component fails only at the !!.
     */
    @JvmStatic fun ifSetopCursor(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOpCursor(component!!, executor)
    }


    /**
     * Hook setter for stock transmit events.
     */
    @JvmStatic fun ifSetOnStocktransmit(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnStockTransmit(component!!, executor)
    }


    /**
     * Hook setter for resize events.
     */
    @JvmStatic fun ifSetOnResize(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnResize(component!!, executor)
    }


    /**
     * Pops the hash for IF_SETONSCROLLWHEEL and passes the component and executor to a
     * CS2SharedOps hook setter.
     */
    @JvmStatic fun ifSetOnScrollWheel(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]

        CS2SharedOps.setOnMouseRepeat(component!!, executor)
    }


    /**
     * Drag dead zone setter; component and executor only, following the same single-int pop as the
     * rest.
     */
    @JvmStatic fun ifSetDragDeadZone(executor: CS2Executor) {
        val intStack = executor.intStack
        executor.intStackPtr--
        val idHash = intStack[executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]
        
        assert(component != null)
        CS2SharedOps.setDragDeadZone(component!!, executor)
    }
}
