package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCTypeCustomisation
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.rendering.Renderers

import kotlin.jvm.JvmStatic

object InterfaceQueryOps {

    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.IF_GETX -> ifGetx(exec)
            ClientScriptOpCode.IF_GETY -> ifGety(exec)
            ClientScriptOpCode.IF_GETWIDTH -> getCompWidth(exec)
            ClientScriptOpCode.IF_GETHEIGHT -> getCompHeight(exec)
            ClientScriptOpCode.IF_GETHIDE -> getCompHidden(exec)
            ClientScriptOpCode.IF_GETLAYER -> ifGetLayer(exec)
            ClientScriptOpCode.IF_GETPARENTLAYER -> ifGetParentLayer(exec)
            ClientScriptOpCode.IF_GETCOLOUR -> ifGetColour(exec)
            ClientScriptOpCode.IF_GETSCROLLX -> ifGetScrollX(exec)
            ClientScriptOpCode.IF_GETSCROLLY -> ifGetScrollY(exec)
            ClientScriptOpCode.IF_GETTEXT -> getCompText(exec)
            ClientScriptOpCode.IF_GETSCROLLWIDTH -> ifGetScrollWidth(exec)
            ClientScriptOpCode.IF_GETSCROLLHEIGHT -> ifGetScrollHeight(exec)
            ClientScriptOpCode.IF_GETMODELZOOM -> ifGetModelZoom(exec)
            ClientScriptOpCode.IF_GETMODELANGLE_X -> ifGetModelAngleX(exec)
            ClientScriptOpCode.IF_GETMODELANGLE_Z -> ifGetModelAngleZ(exec)
            ClientScriptOpCode.IF_GETMODELANGLE_Y -> ifGetModelAngleY(exec)
            ClientScriptOpCode.IF_GETTRANS -> ifGetTransparency(exec)
            ClientScriptOpCode.IF_GETMODELXOF -> ifGetModelXof(exec)
            ClientScriptOpCode.IF_GETMODELYOF -> ifGetModelYof(exec)
            ClientScriptOpCode.IF_GETGRAPHIC -> ifGetGraphic(exec)
            ClientScriptOpCode.IF_GET2DANGLE -> ifGetAngle2D(exec)
            ClientScriptOpCode.IF_GETMODEL -> ifGetModel(exec)
            ClientScriptOpCode.IF_GETFONTGRAPHIC -> ifGetFontGraphic(exec)
            ClientScriptOpCode.IF_GETGRAPHICDIMENSIONS -> ifGetGraphicDimensions(exec)
            ClientScriptOpCode.IF_GETFONTMETRICS -> ifGetFontMetrics(exec)
            ClientScriptOpCode.IF_GETINVOBJECT -> ifGetInvObject(exec)
            ClientScriptOpCode.IF_GETINVCOUNT -> ifGetInvCount(exec)
            ClientScriptOpCode.IF_HASSUB -> ifGetSubId(exec)
            ClientScriptOpCode.IF_GETNEXTSUBID -> ifGetNextSubId(exec)
            ClientScriptOpCode.IF_HASSUBMODAL -> ifHasSubModal(exec)
            ClientScriptOpCode.IF_HASSUBOVERLAY -> ifHasSubOverlay(exec)
            ClientScriptOpCode.IF_GETTARGETMASK -> ifGetTargetMask(exec)
            ClientScriptOpCode.IF_GETOP -> ifGetOp(exec)
            ClientScriptOpCode.IF_GETOPBASE -> ifGetOpBase(exec)
            ClientScriptOpCode.IF_CALLONRESIZE -> ifCallonresize(exec)
            ClientScriptOpCode.IF_GETCHARINDEXATPOS -> ifGetCharIndexAtPos(exec)
            ClientScriptOpCode.IF_GETCHARPOSATINDEX -> ifGetCharPosAtIndex(exec)
            ClientScriptOpCode.IF_NPC_SETCUSTOMBODYMODEL -> ifNpcSetCustomBodyModel(exec)
            ClientScriptOpCode.CC_NPC_SETCUSTOMBODYMODEL -> ccNpcSetCustomBodyModel(exec)
            ClientScriptOpCode.IF_NPC_SETCUSTOMHEADMODEL -> ifNpcSetCustomHeadModel(exec)
            ClientScriptOpCode.CC_NPC_SETCUSTOMHEADMODEL -> ccNpcSetCustomHeadModel(exec)
            ClientScriptOpCode.IF_NPC_SETCUSTOMRECOL -> ifNpcSetCustomRecol(exec)
            ClientScriptOpCode.CC_NPC_SETCUSTOMRECOL -> ccNpcSetCustomRecol(exec)
            ClientScriptOpCode.IF_NPC_SETCUSTOMRETEX -> ifNpcSetCustomRetex(exec)
            ClientScriptOpCode.CC_NPC_SETCUSTOMRETEX -> ccNpcSetCustomRetex(exec)
            ClientScriptOpCode.MES -> sendMessage(exec)
            else -> throw IllegalStateException("opcode $operation is not handled by InterfaceQueryOps")
        }
    }

    // ============================================================
    // IF_* interface component opcodes
    // ============================================================

    @JvmStatic
    fun ifGetx(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.x
    }

    @JvmStatic
    fun ifGety(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.y
    }

    @JvmStatic
    fun getCompWidth(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.width
    }

    @JvmStatic
    fun getCompHeight(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.height
    }

    @JvmStatic
    fun getCompHidden(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = if (component!!.hidden) 1 else 0
    }

    @JvmStatic
    fun ifGetLayer(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.parentId
    }

    @JvmStatic
    fun ifGetParentLayer(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        // The top 16 bits of a component hash select the interface, e.g. hash 0x00A50003 gives
        // interface 0xA5 (165); the low 16 bits select the component within it.
        val iface = Interface.INTERFACES!![hash ushr 16]
        assert(component != null)
        val parent = Interface.getSub(iface!!, component!!)
        // Pushes -1 when the component is not mounted under any open sub-interface, so scripts can
        // test for a root layer without a separate opcode.
        executor.intStack[executor.intStackPtr++] = if (parent != null) parent.idHash else -1
    }

    @JvmStatic
    fun ifGetModel(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] =
            if (component!!.mediaType === MediaType.RAW_MODEL)
                component.primaryMediaId else -1
    }

    @JvmStatic
    fun ifGetModelZoom(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.spriteScale
    }

    @JvmStatic
    fun ifGetModelAngleX(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.spritePitch
    }

    @JvmStatic
    fun ifGetModelAngleY(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.spriteRoll
    }

    @JvmStatic
    fun ifGetModelAngleZ(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.spriteYaw
    }

    @JvmStatic
    fun ifGetFontGraphic(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.fontId
    }

    @JvmStatic
    fun ifGetAngle2D(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.angle2d
    }

    @JvmStatic
    fun ifGetColour(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.color
    }

    @JvmStatic
    fun ifGetScrollWidth(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.scrollWidth
    }

    @JvmStatic
    fun ifGetScrollHeight(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.scrollHeight
    }

    @JvmStatic
    fun ifGetFontMetrics(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        // Font metrics are reported as the component's font id, the same value IF_GETFONTGRAPHIC
        // pushes.
        executor.intStack[executor.intStackPtr++] = component!!.fontId
    }

    @JvmStatic
    fun ifGetInvObject(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.containerItemId
    }

    @JvmStatic
    fun ifGetInvCount(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        // The stack size is pushed only while an item is present, so an empty slot always reads as
        // count 0 even if a stale size remains.
        if (component!!.containerItemId != -1) {
            executor.intStack[executor.intStackPtr++] = component.itemStackSize
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    @JvmStatic
    fun ifGetSubId(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val openInterfaces: IterableNodeMap<*> = Client.OPEN_INTERFACES!!
        // Only presence in the open-interface map matters here; which interface is mounted is
        // ignored, unlike isInterfaceOpen.
        val subInterface = openInterfaces.get(hash) as SubInterface?
        if (subInterface != null) {
            executor.intStack[executor.intStackPtr++] = 1
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    @JvmStatic
    fun ifHasSubModal(executor: CS2Executor) {
        // Modal and overlay checks share one test, so this pushes the same result as
        // IF_HASSUBOVERLAY for the same operands.
        isInterfaceOpen(executor)
    }

    @JvmStatic
    fun ifHasSubOverlay(executor: CS2Executor) {
        isInterfaceOpen(executor)
    }

    @JvmStatic
    fun ifGetGraphicDimensions(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        var width = -1
        var height = -1
        val toolkit = Renderers.activeToolkit!!
        // Sprite size is measured with the active toolkit; when no sprite is produced both width
        // and height are pushed as -1, keeping the two-value result shape.
        val sprite = component!!.addInteractiveSprite(toolkit)
        if (sprite != null) {
            width = sprite.width
            height = sprite.height
        }
        // Width is pushed before height, so scripts pop height first.
        executor.intStack[executor.intStackPtr++] = width
        executor.intStack[executor.intStackPtr++] = height
    }

    @JvmStatic
    fun ifGetTargetMask(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] =
            Client.getComponentSettings(component!!)!!.useOptionFlags
    }

    @JvmStatic
    fun ifGetOp(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        // script op indices are 1-based
        val index = executor.intStack[--executor.intStackPtr] - 1
        assert(component != null)
        // Out-of-range or empty options yield an empty string rather than an error; an index of 0
        // or less from the script becomes negative here and is not bounds-checked from below.
        if (component!!.options != null && index < component.options!!.size && component.options!![index] != null)
            executor.stringStack[executor.stringStackPtr++] = component.options!![index]
        else
            executor.stringStack[executor.stringStackPtr++] = ""
    }

    @JvmStatic
    fun ifGetOpBase(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        if (component!!.opBase == null)
            executor.stringStack[executor.stringStackPtr++] = ""
        else
            executor.stringStack[executor.stringStackPtr++] = component.opBase
    }

    @JvmStatic
    fun getCompText(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.stringStack[executor.stringStackPtr++] = component!!.text
    }

    @JvmStatic
    fun ifGetTransparency(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.transparency
    }

    @JvmStatic
    fun ifGetModelXof(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.offsetX
    }

    @JvmStatic
    fun ifGetModelYof(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.offsetY
    }

    @JvmStatic
    fun ifGetGraphic(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.spriteId
    }

    @JvmStatic
    fun ifGetScrollX(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.scrollX
    }

    @JvmStatic
    fun ifGetScrollY(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        executor.intStack[executor.intStackPtr++] = component!!.scrollY
    }

    @JvmStatic
    fun ifGetNextSubId(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        if (component!!.slotChildren != null) {
            // Defaults to the array length, so a full slot array reports the next index past its
            // end; the first null slot wins otherwise, e.g. slots [a, null, c] give 1.
            var result = component.slotChildren!!.size
            for (i in component.slotChildren!!.indices) {
                if (component.slotChildren!![i] == null) {
                    result = i
                    break
                }
            }
            executor.intStack[executor.intStackPtr++] = result
        } else {
            // A component with no slot array reports slot 0 as the next free one.
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    @JvmStatic
    fun ifGetCharPosAtIndex(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        CS2SharedOps.getCharPosAtIndex(component!!, executor)
    }

    @JvmStatic
    fun ifGetCharIndexAtPos(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        CS2SharedOps.getCharIndexAtPos(component!!, executor)
    }

    @JvmStatic
    fun ifCallonresize(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        // Unlike the other IF_ handlers there is no assert; a null component fails at the non-null
        // assertion instead.
        CS2SharedOps.callonresize(component!!, executor)
    }

    @JvmStatic
    fun ifNpcSetCustomBodyModel(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        npcSetCustomBodyModel(component!!, executor)
    }

    @JvmStatic
    fun ccNpcSetCustomBodyModel(executor: CS2Executor) {
        // CC_ variants act on the component hooked by the executor rather than one named on the
        // stack; the int operand chooses which of the two hooked slots is used.
        val hooked = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        npcSetCustomBodyModel(hooked!!.comp!!, executor)
    }

    @JvmStatic
    fun ifNpcSetCustomHeadModel(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        npcSetCustomHeadModel(component!!, executor)
    }

    @JvmStatic
    fun ccNpcSetCustomHeadModel(executor: CS2Executor) {
        val hooked = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        npcSetCustomHeadModel(hooked!!.comp!!, executor)
    }

    @JvmStatic
    fun ifNpcSetCustomRecol(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        npcSetCustomRecol(component!!, executor)
    }

    @JvmStatic
    fun ccNpcSetCustomRecol(executor: CS2Executor) {
        val hooked = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        npcSetCustomRecol(hooked!!.comp!!, executor)
    }

    @JvmStatic
    fun ifNpcSetCustomRetex(executor: CS2Executor) {
        val hash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(hash)
        assert(component != null)
        npcSetCustomRetex(component!!, executor)
    }

    @JvmStatic
    fun ccNpcSetCustomRetex(executor: CS2Executor) {
        val hooked = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        npcSetCustomRetex(hooked!!.comp!!, executor)
    }

    // ============================================================
    // Shared component logic (IF_ and CC_ variants)
    // ============================================================

    @JvmStatic
    fun isInterfaceOpen(executor: CS2Executor) {
        // Both operands are popped at once: the component hash sits below the expected interface
        // id, so the hash was pushed first by the script.
        executor.intStackPtr -= 2
        val targetComponentHash = executor.intStack[executor.intStackPtr]
        val interfaceId = executor.intStack[executor.intStackPtr + 1]
        val openInterfaces: IterableNodeMap<*> = Client.OPEN_INTERFACES!!
        val subInterface = openInterfaces.get(targetComponentHash) as SubInterface?
        if (subInterface != null && interfaceId == subInterface.subInterfaceId) {
            executor.intStack[executor.intStackPtr++] = 1
        } else {
            executor.intStack[executor.intStackPtr++] = 0
        }
    }

    @JvmStatic
    fun npcSetCustomBodyModel(component: Component, executor: CS2Executor) {
        // The model id is on top of the stack and the 1-based slot beneath it, so scripts push the
        // slot first.
        val modelId = executor.intStack[--executor.intStackPtr]
        // script slots are 1-based
        val modelIndex = executor.intStack[--executor.intStackPtr] - 1
        // Body customisation only applies to components showing a full NPC model; head components
        // go through npcSetCustomHeadModel.
        if (component.mediaType !== MediaType.NPC_MODEL) {
            throw RuntimeException("")
        }
        val npcType = TypeLists.NPC!!.list(component.primaryMediaId)
        // The customisation is created once from the NPC type and then reused, so later calls edit
        // the same arrays; the flag records body versus head.
        if (component.npcCustomisation == null) {
            component.npcCustomisation = NPCTypeCustomisation(npcType!!, true)
        }
        // A fresh uid is assigned on every call, before the index check, so even a rejected call
        // marks the customisation as changed.
        component.npcCustomisation!!.uid = CS2Executor.generateUniqueId()
        // The slot must fall within the NPC type's own model list, e.g. 3 body models allow script
        // slots 1 to 3 (indices 0 to 2).
        if (modelIndex < 0 || modelIndex >= npcType!!.modelIds!!.size) {
            throw RuntimeException("" + modelIndex)
        }
        component.npcCustomisation!!.modelIds!![modelIndex] = modelId
        // Redraw is requested only after the customisation is updated, so the new model is picked
        // up on the next paint.
        Component.redrawComponent(component)
    }

    @JvmStatic
    fun npcSetCustomHeadModel(component: Component, executor: CS2Executor) {
        val modelId = executor.intStack[--executor.intStackPtr]
        val modelIndex = executor.intStack[--executor.intStackPtr] - 1
        // Head customisation requires an NPC head component; the customisation is created with the
        // head flag false.
        if (component.mediaType !== MediaType.NPC_HEAD) {
            throw RuntimeException("")
        }
        val npcType = TypeLists.NPC!!.list(component.primaryMediaId)
        if (component.npcCustomisation == null) {
            component.npcCustomisation = NPCTypeCustomisation(npcType!!, false)
        }
        component.npcCustomisation!!.uid = CS2Executor.generateUniqueId()
        // Bounds are checked against the head model list, while the write below goes into the
        // customisation's modelIds array.
        if (modelIndex < 0 || modelIndex >= npcType!!.headModels!!.size) {
            throw RuntimeException("")
        }
        component.npcCustomisation!!.modelIds!![modelIndex] = modelId
        Component.redrawComponent(component)
    }

    @JvmStatic
    fun npcSetCustomRecol(component: Component, executor: CS2Executor) {
        val color = executor.intStack[--executor.intStackPtr]
        val recolorIndex = executor.intStack[--executor.intStackPtr] - 1
        // Recolour and retexture accept either NPC model or NPC head components; the body/head
        // flag is derived from the media type.
        if (component.mediaType !== MediaType.NPC_MODEL && component.mediaType !== MediaType.NPC_HEAD) {
            throw RuntimeException("")
        }
        val npcType = TypeLists.NPC!!.list(component.primaryMediaId)
        if (component.npcCustomisation == null) {
            component.npcCustomisation = NPCTypeCustomisation(npcType!!, component.mediaType === MediaType.NPC_MODEL)
        }
        component.npcCustomisation!!.uid = CS2Executor.generateUniqueId()
        // An NPC type without recolour entries rejects every index, since there is no destination
        // colour to override.
        if (npcType!!.recolorDst == null || recolorIndex < 0 || recolorIndex >= npcType.recolorDst!!.size) {
            throw RuntimeException("")
        }
        // The colour is narrowed to a Short, so only its low 16 bits are stored, e.g. 0x12345
        // becomes 0x2345.
        component.npcCustomisation!!.recolorDst!![recolorIndex] = color.toShort()
        Component.redrawComponent(component)
    }

    @JvmStatic
    fun npcSetCustomRetex(component: Component, executor: CS2Executor) {
        val texture = executor.intStack[--executor.intStackPtr]
        val retextureIndex = executor.intStack[--executor.intStackPtr] - 1
        if (component.mediaType !== MediaType.NPC_MODEL && component.mediaType !== MediaType.NPC_HEAD) {
            throw RuntimeException("")
        }
        val npcType = TypeLists.NPC!!.list(component.primaryMediaId)
        if (component.npcCustomisation == null) {
            component.npcCustomisation = NPCTypeCustomisation(npcType!!, component.mediaType === MediaType.NPC_MODEL)
        }
        component.npcCustomisation!!.uid = CS2Executor.generateUniqueId()
        // An NPC type without retexture entries rejects every index, since there is no destination
        // texture to override.
        if (npcType!!.retextureDst == null || retextureIndex < 0 || retextureIndex >= npcType.retextureDst!!.size) {
            throw RuntimeException("")
        }
        // The texture id is narrowed to a Short; values above 32767 wrap to negative.
        component.npcCustomisation!!.retextureDst!![retextureIndex] = texture.toShort()
        Component.redrawComponent(component)
    }

    // ============================================================
    // MES — send message
    // ============================================================

    @JvmStatic
    fun sendMessage(executor: CS2Executor) {
        val message = executor.stringStack[--executor.stringStackPtr] as String?
        ChatBox.writeUnfilterableMessage(message!!)
    }
}
