/*
 * Caches the decoded interfaces of a resource provider and manages which are mounted as
 * sub-interfaces inside other components. Each interface id indexes two parallel static tables:
 * INTERFACES holds decoded Interface objects and INTERFACES_LOADED marks the ones fully fetched.
 * interfaceLoaded decodes lazily through decodeComponents and must succeed before any method reads
 * a table entry. Opening and closing sub-interfaces edit Client.OPEN_INTERFACES, keyed by the hash
 * of the parent component, then redraw the parent, prune menu entries and run the base window's
 * onSubChange scripts. The remaining methods handle hover processing, option clicks sent as IF_OP
 * packets, menu-entry queries and reordering of component draw order.
 */
package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.HashTableIterator
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.movement.combat.CombatSpellSelection
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.trigger.worldmap.WorldMapTrigger
import com.allabex.game.runetek5.utils.ArrayUtils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

/**
 * One decoded interface: components is indexed by component number (the low 16 bits of an idHash),
 * while subComponents is an optional reordered copy used for drawing.
 */
public class Interface(
    @JvmField public var preventInteraction: Boolean,
    @JvmField public var components: Array<Component?>,
) {
    /**
     * Null until a top-level component is moved to the front or back; after that it holds the draw
     * order, and components keeps its id order so index lookups still work.
     */
    public var subComponents: Array<Component?>? = null

    /**
     * componentId packs the interface id in the high 16 bits and the component index in the low
     * 16; for example 0x00120005 is component 5 of interface 0x12. Throws if the id names a
     * different interface, judged against component 0, so component 0 must be present; null for an
     * index past the interface's components (callers take null as "no such component").
     */
    public fun getComponent(componentId: Int): Component? {
        if (componentId ushr 16 != components[0]!!.idHash ushr 16) {
            throw IllegalArgumentException()
        }
        return components.getOrNull(componentId and 0xFFFF)
    }

    /**
     * The array to draw or process, in order: the reordered copy if one exists, else the decoded
     * array.
     */
    public fun getComponents(): Array<Component?> {
        return subComponents ?: components
    }

    /**
     * Copies components once, on first call; later calls return the same copy, so reorderings
     * build on each other and never touch the id-indexed components array.
     */
    public fun getOrCreateMutableComponents(): Array<Component?> {
        if (subComponents == null) {
            subComponents = arrayOfNulls(components.size)
            System.arraycopy(components, 0, subComponents!!, 0, components.size)
        }
        return subComponents!!
    }

    public companion object {
        /**
         * Indexed by interface id and sized to the archive count by initialize or
         * initializeTables; an entry may be non-null but only partly decoded while its
         * INTERFACES_LOADED flag is false.
         */
        @JvmField
        public var INTERFACES: Array<Interface?>? = null

        /**
         * Parallel to INTERFACES; true means interfaceLoaded will return the cached entry without
         * asking the resource again.
         */
        @JvmField
        public var INTERFACES_LOADED: BooleanArray? = null

        @JvmStatic
        public var interfaceResource: Js5ResourceProvider? = null

        @JvmField
        public var worldMapDragStartX: Int = 0

        @JvmField
        public var preferenceMask: Int = 0

        /**
         * Must run before any lookup: it stores the three providers and sizes both tables from the
         * interface archive count.
         */
        @JvmStatic
        public fun initialize(
            interfacesResource: Js5ResourceProvider,
            meshResource: Js5ResourceProvider,
            spriteResource: Js5ResourceProvider,
        ) {
            interfaceResource = interfacesResource
            Resource.MESH = meshResource
            StaticMethods.SPRITES_INDEX = spriteResource
            Component.packet = spriteResource
            // One slot per archive, so the largest usable interface id is archiveCount - 1.
            INTERFACES = arrayOfNulls(interfaceResource!!.archiveCount)
            INTERFACES_LOADED = BooleanArray(interfaceResource!!.archiveCount)
        }

        @JvmStatic
        public fun initializeTables() {
            INTERFACES = arrayOfNulls(interfaceResource!!.archiveCount)
            INTERFACES_LOADED = BooleanArray(interfaceResource!!.archiveCount)
        }

        @JvmStatic
        public fun interfaceLoaded(interfaceId: Int, xteas: IntArray?): Boolean {
            if (INTERFACES_LOADED!![interfaceId]) {
                return true
            }
            // The cached entry, possibly partly filled, is passed back in, so decodeComponents
            // only fetches the component slots that are still null.
            INTERFACES!![interfaceId] = decodeComponents(interfaceId, xteas, INTERFACES!![interfaceId], false)
            if (INTERFACES!![interfaceId] == null) {
                return false
            }
            // Set only when decodeComponents returns non-null. That happens whenever the archive
            // loads, even if some component files came back null.
            INTERFACES_LOADED!![interfaceId] = true
            return true
        }

        /**
         * The components of a loaded interface, or null when it is not loaded; never loads it.
         */
        @JvmStatic
        public fun peekComponents(interfaceId: Int): Array<Component?>? {
            val interfaces = INTERFACES ?: return null
            return if (interfaceId in interfaces.indices) interfaces[interfaceId]?.components else null
        }

        /**
         * The component with [idHash] if its interface is loaded; never loads it.
         */
        @JvmStatic
        public fun peekComponent(idHash: Int): Component? {
            if (idHash < 0) {
                return null
            }
            val components = peekComponents(idHash ushr 16) ?: return null
            val componentId = idHash and 0xFFFF
            return if (componentId < components.size) components[componentId] else null
        }

        /**
         * The component with [idHash] (interface id in the top 16 bits), loading its interface
         * first when needed; null when the interface cannot be loaded yet.
         */
        public fun getComponent(idHash: Int): Component? {
            val interfaceId = idHash shr 16
            if (!interfaceLoaded(interfaceId, null)) {
                return null
            }
            return INTERFACES!![interfaceId]!!.getComponent(idHash)
        }

        /**
         * Drops the saved component settings of [interfaceId]; see [removeComponentSettings].
         */
        @JvmStatic
        public fun clearInterfaceSettings(interfaceId: Int) {
            removeComponentSettings(interfaceId)
        }

        @JvmStatic
        public fun getInterface(interfaceAndComponent: Int): Interface? {
            return INTERFACES!![interfaceAndComponent shr 16]
        }

        @JvmStatic
        public fun unloadInterface(interfaceId: Int) {
            INTERFACES_LOADED!![interfaceId] = false
            clearComponents(interfaceId)
        }

        @JvmStatic
        @JvmName("open_sub")
        public fun open_sub(interfaceId: Int, scriptMode: Int) {
            if (interfaceLoaded(interfaceId, null)) {
                val loadedInterface = INTERFACES!![interfaceId]!!
                runInterfaceScripts(loadedInterface.components, scriptMode)
            }
        }

        @JvmStatic
        public fun resetComponentSequences(interfaceId: Int, xteas: IntArray?) {
            if (interfaceLoaded(interfaceId, xteas)) {
                val loadedInterface = INTERFACES!![interfaceId]!!
                val components = loadedInterface.components
                var index = 0
                val length = components.size
                while (index < length) {
                    val component = components[index]
                    if (component?.animatingSequence != null) {
                        component.animatingSequence!!.reset()
                    }
                    index++
                }
            }
        }

        @JvmStatic
        public fun clearComponents(interfaceId: Int) {
            if (interfaceId != -1 && !INTERFACES_LOADED!![interfaceId]) {
                interfaceResource!!.clearArchiveFiles(interfaceId)
                INTERFACES!![interfaceId] = null
            }
        }

        @JvmStatic
        public fun closeChildInterface(parentInterface: SubInterface, unload: Boolean, suppressScripts: Boolean) {
            val parentInterfaceId: Int = parentInterface.subInterfaceId
            // The key must be read before unlink, since it identifies the parent component to
            // redraw below.
            val interfaceHash: Int = parentInterface.pointer.toInt()
            parentInterface.unlink()
            // openSub passes false when the same interface is being reopened, keeping its decoded
            // components cached.
            if (unload) {
                unloadInterface(parentInterfaceId)
            }
            removeComponentSettings(parentInterfaceId)
            // Redraws the parent component that the closed interface sat in; the lookup is skipped
            // silently if that component is not loaded.
            val component: Component? = Component.fromHash(interfaceHash)
            if (component != null) {
                Component.redrawComponent(component)
            }
            MiniMenu.removeMatchingEntries()
            // Mode 1 reruns onSubChange hooks across the whole base window so it can react to the
            // closed sub-interface.
            if (!suppressScripts && Client.BASE_WINDOW_ID != -1) {
                open_sub(Client.BASE_WINDOW_ID, 1)
            }
            // Walks every open sub-interface to find ones nested in the interface just closed.
            val openInterfaceIt = HashTableWalk(Client.OPEN_INTERFACES!!)
            var child = openInterfaceIt.first() as SubInterface?
            while (child != null) {
                // A nested close may have unlinked the current node, so restart from the beginning.
                if (!child.linked()) {
                    child = openInterfaceIt.first() as SubInterface?
                    if (child == null) {
                        return
                    }
                }
                // Only nodes with overlay 3 are closed here; their key's top 16 bits name the
                // interface that holds the parent component. For example, key 0x00120004 belongs
                // to interface 18, so closing interface 18 closes it too.
                if (child.overlay == 3) {
                    val uid = child.pointer.toInt()
                    if (uid ushr 16 == parentInterfaceId) {
                        // Nested children are always unloaded. Their own recursive walk can unlink
                        // nodes, which is why the loop re-checks linked() above.
                        closeChildInterface(child, true, suppressScripts)
                    }
                }
                child = openInterfaceIt.next() as SubInterface?
            }
        }

        @JvmStatic
        public fun openSub(
            parentId: Int,
            subInterface: SubInterface,
            xteas: IntArray?,
            suppressScripts: Boolean,
        ): SubInterface {
            val currentSubInterface: SubInterface? = Client.OPEN_INTERFACES!![parentId.toLong()] as SubInterface?
            if (currentSubInterface != null) {
                // The old interface is unloaded only when a different interface replaces it;
                // reopening the same id keeps the cached decode.
                closeChildInterface(
                    currentSubInterface,
                    currentSubInterface.subInterfaceId != subInterface.subInterfaceId,
                    suppressScripts,
                )
            }
            // The new node is keyed by the parent component hash. closeChildInterface and getSub
            // read that key back to find the parent.
            Client.OPEN_INTERFACES!!.put(subInterface, parentId.toLong())
            // This also loads the new interface with the supplied xteas, so the later script run
            // and rendering find it cached.
            resetComponentSequences(subInterface.subInterfaceId, xteas)
            val parentComponent: Component? = Component.fromHash(parentId)
            if (parentComponent != null) {
                Component.redrawComponent(parentComponent)
            }
            // A pending dialogue-continue component is redrawn once and forgotten whenever any
            // sub-interface opens.
            if (Client.activeDialogueContinue != null) {
                Component.redrawComponent(Client.activeDialogueContinue!!)
                Client.activeDialogueContinue = null
            }
            MiniMenu.removeMatchingEntries()
            // Recomputes the parent's layout inside its own interface. The last argument says
            // whether hooks may run, mirroring suppressScripts.
            if (parentComponent != null) {
                val i: Interface = INTERFACES!![parentComponent.idHash ushr 16]!!
                Component.updateEntityLayout(i, parentComponent, !suppressScripts)
            }
            // Scripts of the new interface run before the base window's onSubChange pass below.
            if (!suppressScripts) {
                Component.runScriptsIfLoaded(subInterface.subInterfaceId, xteas)
            }
            if (!suppressScripts && Client.BASE_WINDOW_ID != -1) {
                open_sub(Client.BASE_WINDOW_ID, 1)
            }
            return subInterface
        }

        @JvmStatic
        public fun decodeComponents(
            interfaceId: Int,
            xteas: IntArray?,
            rsInterface: Interface?,
            preventInteraction: Boolean,
        ): Interface? {
            // An archive that is not ready leaves the cache unchanged; the caller retries later.
            if (!interfaceResource!!.loadArchive(interfaceId)) {
                return null
            }
            val componentCount = interfaceResource!!.getArchiveFileCount(interfaceId)
            // An empty archive gives an empty array even when an existing interface is passed in;
            // otherwise the existing array is reused so already decoded slots survive.
            val components: Array<Component?> = when {
                componentCount == 0 -> arrayOfNulls(0)
                rsInterface == null -> arrayOfNulls(componentCount)
                else -> rsInterface.components
            }
            // preventInteraction is overwritten on every decode, even for a reused interface.
            var mutableRsInterface = rsInterface ?: Interface(preventInteraction, components)
            mutableRsInterface.components = components
            mutableRsInterface.preventInteraction = preventInteraction
            var componentIndex = 0
            while (componentIndex < componentCount) {
                // Filled slots are never decoded twice, which makes repeated calls cheap once
                // every file has arrived.
                if (mutableRsInterface.components[componentIndex] == null) {
                    val interfaceData = interfaceResource!!.getFile(interfaceId, componentIndex, xteas)
                    // A null file, for example one not yet fetched, leaves the slot null so a
                    // later call can fill it.
                    if (interfaceData != null) {
                        val component = Component()
                        mutableRsInterface.components[componentIndex] = component
                        // The idHash puts the interface id above the component number: interface
                        // 3, component 7 gives 3 shl 16 plus 7, which is 196615.
                        component.idHash = componentIndex + (interfaceId shl 16)
                        component.decode(Packet(interfaceData))
                    }
                }
                componentIndex++
            }
            return mutableRsInterface
        }

        @JvmStatic
        @JvmName("open_sub")
        public fun open_sub(
            subInterface: SubInterface?,
            subInterfaceId: Int,
            startX: Int,
            startY: Int,
            endX: Int,
            endY: Int,
            offsetX: Int,
            offsetY: Int,
            mouseX: Int,
            mouseY: Int,
        ) {
            if (interfaceLoaded(subInterfaceId, null)) {
                // When a mounted sub-interface is given and its trigger returns false, the
                // interface is closed and unloaded instead of processed.
                if (subInterface != null && !subInterface.executeTrigger()) {
                    closeChildInterface(subInterface, true, false)
                } else {
                    val loadedInterface = INTERFACES!![subInterfaceId]!!
                    // getComponents gives the reordered view, so front and back moves change
                    // processing order. The -1 marks the top level, with no parent component.
                    InterfaceRenderer.processInterfaceCycle(
                        loadedInterface,
                        loadedInterface.getComponents(),
                        -1,
                        startX,
                        startY,
                        endX,
                        endY,
                        offsetX,
                        offsetY,
                        mouseX,
                        mouseY,
                    )
                }
            }
        }

        @JvmStatic
        public fun removeComponentSettings(interfaceId: Int) {
            var node = Client.ICOMPONENT_SETTINGS_SLOTS.first() as IFEvents?
            while (node != null) {
                // The top 16 bits of the node key hold the interface id.
                if (interfaceId == (node.pointer shr 48 and 65535L).toInt()) {
                    node.unlink()
                }
                node = Client.ICOMPONENT_SETTINGS_SLOTS.next() as IFEvents?
            }
        }

        @JvmStatic
        public fun hasActiveMenuEntry(interfaceAndComponent: Int, slotId: Int): Boolean {
            if (!MiniMenu.isOpen) {
                return false
            }
            val interId: Int = interfaceAndComponent shr 16
            val compId: Int = interfaceAndComponent and 0xFFFF
            if (INTERFACES!![interId] != null && INTERFACES!![interId]!!.components[compId] != null) {
                val targetComponent: Component = INTERFACES!![interId]!!.components[compId]!!
                // A container asked about with slot -1 matches any entry whose component is the
                // container itself or lies anywhere inside it.
                if (slotId == -1 && targetComponent.type == ComponentType.CONTAINER) {
                    var menuEntry = MiniMenu.entryList.getFirst() as MiniMenuEntry?
                    while (menuEntry != null) {
                        if (menuEntry.clickType == 58 || menuEntry.clickType == 1007 || menuEntry.clickType == 25 || menuEntry.clickType == 57 || menuEntry.clickType == 30) {
                            // Climbs from the entry's component through getSub, that is through
                            // parent components and then the component a sub-interface is mounted
                            // in, until it reaches the target or runs out of parents.
                            var component2: Component? = Component.fromHash(menuEntry.param1)
                            while (component2 != null) {
                                if (component2.idHash == targetComponent.idHash) {
                                    return true
                                }
                                // Every interface on that chain is assumed to be cached, since its
                                // components were reached through loaded hashes.
                                val i2: Interface = INTERFACES!![component2.idHash shr 16]!!
                                component2 = getSub(
                                    i2,
                                    component2,
                                )
                            }
                        }
                        menuEntry = MiniMenu.entryList.next() as MiniMenuEntry?
                    }
                } else {
                    // Otherwise the entry must name exactly this component and this slot.
                    var menuEntry = MiniMenu.entryList.getFirst() as MiniMenuEntry?
                    while (menuEntry != null) {
                        if (menuEntry.param0 == slotId && targetComponent.idHash == menuEntry.param1 && (menuEntry.clickType == 58 || menuEntry.clickType == 1007 || menuEntry.clickType == 25 || menuEntry.clickType == 57 || menuEntry.clickType == 30)) {
                            return true
                        }
                        menuEntry = MiniMenu.entryList.next() as MiniMenuEntry?
                    }
                }
            }
            return false
        }

        @JvmStatic
        public fun ifHover() {
            if (Client.BASE_WINDOW_ID != -1) {
                var x = MouseRecord.recorder!!.mouseX
                var y = MouseRecord.recorder!!.mouseY
                // When a recorded mouse movement is queued, the first one replaces the live
                // position.
                val record = Client.MOUSE_MOVEMENTS.first() as MouseRecord?
                if (record != null) {
                    x = record.getX()
                    y = record.getY()
                }
                // While dragging inside the selected frame component, the selection area is
                // widened to the full canvas.
                if (Client.draggingComponent != null && Client.frameComponent == Client.selectedComponent) {
                    Client.componentSelected = true
                    Client.selectedComponentX = 0
                    Client.selectedComponentY = 0
                    Client.selectedComponentWidth = GameShell.screenCanvasWidth
                    Client.selectedComponentHeight = GameShell.screenCanvasHeight
                }
                // The base window has no mounted node, so it is never closed here; it is clipped
                // to the full canvas with zero offsets.
                open_sub(
                    null,
                    Client.BASE_WINDOW_ID,
                    0,
                    0,
                    GameShell.screenCanvasWidth,
                    GameShell.screenCanvasHeight,
                    0,
                    0,
                    x,
                    y,
                )
                if (WorldMap.worldmapComponent != null) {
                    WorldMapTrigger.ifWorldmapHover(x, y)
                }
            }
        }

        @JvmStatic
        public fun ifOptionInteract(option: Int, interfaceHash: Int, slotId: Int, optionName: String) {
            val component = Component.listIcomponent(interfaceHash, slotId)
            if (component != null) {
                // The hook runs whenever the component has params, even if the option is disabled
                // by settings.
                if (component.params != null) {
                    val hookRequest = HookRequest()
                    hookRequest.source = component
                    hookRequest.clickedOption = option
                    hookRequest.optionName = optionName
                    hookRequest.params = component.params
                    CS2Executor.executeHookInner(hookRequest)
                }
                // Settings bits are 0-based, so option 3 checks bit index 2.
                if (Client.getComponentSettings(component)!!.clickOptionEnabled(option - 1)) {
                    val connection: BufferedConnectionContext = Client.connectionContext!!
                    // Nothing is sent outside these two game states, but the hook above has
                    // already run.
                    if (Client.gameState == GameState.UNK_0 || Client.gameState == GameState.LOGGED_INGAME) {
                        CombatSpellSelection.hotbarOp(interfaceHash, slotId, option)
                        CombatSpellSelection.spellbookOp(interfaceHash)
                        var packet: TcpPacket? = null
                        // Options 1 to 10 map one to one onto IF_OP1 through IF_OP10, each
                        // carrying the component hash, slot and container item id; any other value
                        // sends nothing.
                        when (option) {
                            1 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP1, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            2 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP2, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            3 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP3, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            4 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP4, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            5 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP5, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            6 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP6, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            7 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP7, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            8 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP8, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            9 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP9, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }

                            10 -> {
                                packet = PacketEncoder.createPacket(ClientProt.IF_OP10, connection.isaac)
                                PacketEncoder.writeInterfaceComponentData(packet, interfaceHash, slotId, component.containerItemId)
                                connection.queuePacket(packet)
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        public fun getSub(inter: Interface, component: Component): Component? {
            // getComponent throws if parentId names another interface, so parentId is expected to
            // belong to inter.
            if (component.parentId != -1) {
                return inter.getComponent(component.parentId)
            }
            // A top-level component of an interface with preventInteraction set is treated as a
            // root and never climbs into a mounted parent.
            if (!inter.preventInteraction) {
                val interfaceId: Int = component.idHash ushr 16
                val subInterfaces = HashTableWalk(Client.OPEN_INTERFACES!!)
                var sub = subInterfaces.first() as SubInterface?
                while (sub != null) {
                    if (interfaceId == sub.subInterfaceId) {
                        // The first open node showing this interface wins, and its key gives the
                        // hosting component; that is null when the host is not loaded.
                        return Component.fromHash(sub.pointer.toInt())
                    }
                    sub = subInterfaces.next() as SubInterface?
                }
            }
            return null
        }

        @JvmStatic
        public fun getUseOptionString(component: Component): String? {
            return if (Client.getComponentSettings(component)!!.useOptionFlags == 0) {
                null
            } else {
                val targetVerb = component.targetVerb
                when {
                    !targetVerb.isNullOrBlank() -> targetVerb
                    Client.DISPLAY_HIDDEN_MENU_OPTIONS -> "Hidden-use"
                    else -> null
                }
            }
        }

        @JvmStatic
        public fun runInterfaceScripts(components: Array<Component?>, scriptMode: Int) {
            var index = 0
            val length = components.size
            while (index < length) {
                val component: Component? = components[index]
                if (component != null) {
                    // Recursion into a mounted sub-interface goes through open_sub, which may load
                    // that interface first.
                    if (component.type == ComponentType.CONTAINER) {
                        if (component.itemSlots != null) {
                            runInterfaceScripts(component.itemSlots!!, scriptMode)
                        }
                        val subInterface: SubInterface? =
                            Client.OPEN_INTERFACES!![component.idHash.toLong()] as SubInterface?
                        if (subInterface != null) {
                            open_sub(subInterface.subInterfaceId, scriptMode)
                        }
                    }
                    if (scriptMode == 0 && component.onSubClose != null) {
                        val hookRequest = HookRequest()
                        hookRequest.source = component
                        hookRequest.params = component.onSubClose
                        CS2Executor.executeHookInner(hookRequest)
                    }
                    if (scriptMode == 1 && component.onSubChange != null) {
                        // A slot child runs its hook only while it still sits at its slot in the
                        // matching component's slotChildren; stale or replaced children are
                        // skipped.
                        if (component.slotId >= 0) {
                            val parentComponent: Component? = Component.fromHash(component.idHash)
                            if (parentComponent == null || parentComponent.slotChildren == null || component.slotId >= parentComponent.slotChildren!!.size || component != parentComponent.slotChildren!![component.slotId]) {
                                // The index must be advanced before continue, since the increment
                                // at the loop end is skipped.
                                index++
                                continue
                            }
                        }
                        val hookRequest = HookRequest()
                        hookRequest.source = component
                        hookRequest.params = component.onSubChange
                        CS2Executor.executeHookInner(hookRequest)
                    }
                }
                index++
            }
        }

        @JvmStatic
        public fun moveComponentToFront(inter: Interface, targetComponent: Component?) {
            if (targetComponent != null) {
                var searchIndex: Int
                if (targetComponent.slotId != -1) {
                    val interfaceComponent: Component? = inter.getComponent(targetComponent.parentId)
                    if (interfaceComponent != null) {
                        // While itemSlots and slotChildren are the same array, a new itemSlots is
                        // made so that slotChildren keeps the slot order runInterfaceScripts
                        // checks against.
                        if (interfaceComponent.itemSlots === interfaceComponent.slotChildren) {
                            interfaceComponent.itemSlots = arrayOfNulls(interfaceComponent.slotChildren!!.size)
                            // For example slotChildren A,B,C,D with target B at slot 1 gives
                            // itemSlots A,C,D,B.
                            interfaceComponent.itemSlots!![interfaceComponent.itemSlots!!.size - 1] = targetComponent
                            ArrayUtils.arrayCopy(
                                interfaceComponent.slotChildren!!,
                                0,
                                interfaceComponent.itemSlots!!,
                                0,
                                targetComponent.slotId,
                            )
                            ArrayUtils.arrayCopy(
                                interfaceComponent.slotChildren!!,
                                targetComponent.slotId + 1,
                                interfaceComponent.itemSlots!!,
                                targetComponent.slotId,
                                interfaceComponent.slotChildren!!.size - targetComponent.slotId - 1,
                            )
                        } else {
                            // Once the orders differ, the target's current place is searched;
                            // entries after it shift left and it goes last. If it is not found,
                            // nothing changes.
                            searchIndex = 0
                            while (searchIndex < interfaceComponent.itemSlots!!.size && interfaceComponent.itemSlots!![searchIndex] != targetComponent) {
                                searchIndex++
                            }
                            if (searchIndex < interfaceComponent.itemSlots!!.size) {
                                ArrayUtils.arrayCopy(
                                    interfaceComponent.itemSlots!!,
                                    searchIndex + 1,
                                    interfaceComponent.itemSlots!!,
                                    searchIndex,
                                    interfaceComponent.itemSlots!!.size - searchIndex - 1,
                                )
                                interfaceComponent.itemSlots!![interfaceComponent.itemSlots!!.size - 1] = targetComponent
                            }
                        }
                    }
                } else {
                    // The id-indexed components array is never reordered, so lookups by number
                    // keep working.
                    val mutableComponents = inter.getOrCreateMutableComponents()
                    searchIndex = 0
                    while (searchIndex < mutableComponents.size && mutableComponents[searchIndex] != targetComponent) {
                        searchIndex++
                    }
                    if (searchIndex < mutableComponents.size) {
                        ArrayUtils.arrayCopy(
                            mutableComponents,
                            searchIndex + 1,
                            mutableComponents,
                            searchIndex,
                            mutableComponents.size - searchIndex - 1,
                        )
                        mutableComponents[mutableComponents.size - 1] = targetComponent
                    }
                }
            }
        }

        @JvmStatic
        public fun moveComponentToBack(inter: Interface, targetComponent: Component?) {
            if (targetComponent != null) {
                var searchIndex: Int
                if (targetComponent.slotId != -1) {
                    // The parent is read directly by component number; unlike getComponent, this
                    // does not check that parentId belongs to inter.
                    val interfaceComponent: Component? = inter.components[targetComponent.parentId and 0xFFFF]
                    if (interfaceComponent != null) {
                        // For a shared array, a new itemSlots is made: with A,B,C,D and target C
                        // at slot 2, the result is C,A,B,D, and slotChildren keeps its order.
                        if (interfaceComponent.slotChildren === interfaceComponent.itemSlots) {
                            interfaceComponent.itemSlots = arrayOfNulls(interfaceComponent.slotChildren!!.size)
                            interfaceComponent.itemSlots!![0] = targetComponent
                            ArrayUtils.arrayCopy(
                                interfaceComponent.slotChildren!!,
                                0,
                                interfaceComponent.itemSlots!!,
                                1,
                                targetComponent.slotId,
                            )
                            ArrayUtils.arrayCopy(
                                interfaceComponent.slotChildren!!,
                                targetComponent.slotId + 1,
                                interfaceComponent.itemSlots!!,
                                targetComponent.slotId + 1,
                                interfaceComponent.slotChildren!!.size - targetComponent.slotId - 1,
                            )
                        } else {
                            searchIndex = 0
                            while (searchIndex < interfaceComponent.itemSlots!!.size && interfaceComponent.itemSlots!![searchIndex] != targetComponent) {
                                searchIndex++
                            }
                            if (searchIndex < interfaceComponent.itemSlots!!.size) {
                                // Entries before the target move one place right, and entries
                                // after it stay where they are.
                                ArrayUtils.arrayCopy(interfaceComponent.itemSlots!!, 0, interfaceComponent.itemSlots!!, 1, searchIndex)
                                interfaceComponent.itemSlots!![0] = targetComponent
                            }
                        }
                    }
                } else {
                    val mutableComponents = inter.getOrCreateMutableComponents()
                    searchIndex = 0
                    while (searchIndex < mutableComponents.size && mutableComponents[searchIndex] != targetComponent) {
                        searchIndex++
                    }
                    if (searchIndex < mutableComponents.size) {
                        // Same shift on the mutable copy; a target not found in it leaves the
                        // order unchanged.
                        ArrayUtils.arrayCopy(mutableComponents, 0, mutableComponents, 1, searchIndex)
                        mutableComponents[0] = targetComponent
                    }
                }
            }
        }
    }
}
