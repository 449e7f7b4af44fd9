/*
 * Lays out and animates interface components, and handles fullscreen frames, canvas sizing, drag
 * starts and amount formatting. Sizing and animation both walk a flat component array by parentId,
 * starting at -1 for an interface's root components. Each walk recurses into containers, and the
 * animation walk also enters slot children and any sub-interface that OPEN_INTERFACES maps to a
 * container. Both walks run only after loadInterface reports the interface ready. Sizing records
 * the game viewport in gameScreenComponent and appends resize hooks to PENDING_HOOK_REQUESTS,
 * while fullscreen calls poll SignLink resource status until it leaves 0.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.IFEvents
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.core.util.TimeUtils
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.sign.SignLink
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.Utils

import java.awt.Frame

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sin

object InterfaceManager {

    /**
     * Written by initSizes for each sized component with GAME_WINDOW content, so the last one
     * sized wins; nothing here clears it.
     */
    @JvmField
    var gameScreenComponent: Component? = null

    @JvmField
    var activeDialogueContinue: Component? = null

    /**
     * Only initSizes appends here, and only when a hook-enabled component's size actually changed;
     * nothing in this object removes entries.
     */
    @JvmField
    val PENDING_HOOK_REQUESTS: Deque = Deque()

    @JvmField
    var loadedInterfaces: BooleanArray? = null

    /**
     * When true, initSizes forces a minimum 5-pixel size on containers and on components whose
     * settings hash is non-zero.
     */
    @JvmField
    var qaOpTest = false

    @JvmField
    var lastMiscUpdateTick = 0

    @JvmField
    var interfaceDebugMode = 0

    /**
     * Keyed by a container's idHash; updateComponentAnimations reads a SubInterface entry to
     * animate the interface opened inside that container.
     */
    @JvmField
    var OPEN_INTERFACES = IterableHashTable(8)

    /**
     * Each axis is computed separately by its aspect type: 0 copies the base size, 1 subtracts the
     * base from the parent, and 2 treats the base as a fraction of 16384 (base 8192 with parent
     * 800 gives 400). Type 4 then derives one axis from the other, and any other type leaves the
     * axis unchanged.
     */
    @JvmStatic
    fun initSizes(parentWidth: Int, component: Component?, fireResizeHooks: Boolean, parentHeight: Int) {
        // The old size is kept so a resize hook is queued only on a real change.
        val previousWidth = component!!.width
        val previousHeight = component.height
        if (component.aspectWidthType.toInt() == 0) {
            component.width = component.baseWidth
        } else if (component.aspectWidthType.toInt() == 1) {
            component.width = parentWidth - component.baseWidth
        } else if (component.aspectWidthType.toInt() == 2) {
            component.width = component.baseWidth * parentWidth shr 14
        }
        if (component.aspectHeightType.toInt() == 0) {
            component.height = component.baseHeight
        } else if (component.aspectHeightType.toInt() == 1) {
            component.height = parentHeight - component.baseHeight
        } else if (component.aspectHeightType.toInt() == 2) {
            component.height = component.baseHeight * parentHeight shr 14
        }
        if (component.aspectWidthType.toInt() == 4) {
            // Integer division truncates: height 100 with aspect 4:3 gives width 133. Width is
            // handled first, so a height of type 4 uses the width just computed.
            component.width = component.height * component.aspectX / component.aspectY
        }
        if (component.aspectHeightType.toInt() == 4) {
            component.height = component.width * component.aspectY / component.aspectX
        }
        if (qaOpTest) {
            val componentSettings = getComponentSettings(component)
            if (componentSettings!!.settingsHash != 0 || component.type == ComponentType.CONTAINER) {
                // If both axes are under 5, both become 5. Otherwise only a non-positive axis is
                // raised, so a 3x20 component stays 3x20.
                if (component.height < 5 && component.width < 5) {
                    component.height = 5
                    component.width = 5
                } else {
                    if (component.height <= 0) {
                        component.height = 5
                    }
                    if (component.width <= 0) {
                        component.width = 5
                    }
                }
            }
        }
        // content type 1337 marks the main game viewport
        if (component.contentType == ComponentContentType.GAME_WINDOW) {
            gameScreenComponent = component
        }
        // relayoutAgainstParent passes false here, so its relayouts never queue hooks.
        if (fireResizeHooks && component.onResize != null && (component.width != previousWidth || component.height != previousHeight)) {
            val hookRequest = HookRequest()
            hookRequest.source = component
            hookRequest.params = component.onResize
            PENDING_HOOK_REQUESTS.addLast(hookRequest as Node<*>)
        }
    }

    /**
     * Takes height before width. It scans every display mode for an exact resolution match and
     * keeps the highest matching bit depth, ignoring the passed value. With no match it returns
     * null. Otherwise it asks SignLink to enter fullscreen and polls every 10 ms while the status
     * is 0.
     */
    @JvmStatic
    fun calculateFullscreenFrame(height: Int, width: Int, signLink: SignLink?, bitDepth: Int): Frame? {
        var bitDepth = bitDepth
        if (!signLink!!.isFullscreenSupported) {
            return null
        }
        val displayModes = SignLink.getDisplayModes(signLink)
        if (displayModes == null) {
            return null
        }
        var found = false
        var i = 0
        while (true) {
            if (i >= displayModes.size) {
                if (!found) {
                    return null
                }
                val signedResource = signLink.enterFullscreen(height, bitDepth, width)
                while (signedResource.status == 0) {
                    TimeUtils.sleep(10L)
                }
                val frame = signedResource.result as Frame?
                if (frame == null) {
                    return null
                }
                // A frame returned with status 2 is released through disposeFrame rather than
                // handed back.
                if (signedResource.status == 2) {
                    disposeFrame(frame, signLink)
                    return null
                } else {
                    return frame
                }
            }
            // pick the highest bit depth available for the requested resolution
            if (width == displayModes[i]!!.width && displayModes[i]!!.height == height && (!found || bitDepth < displayModes[i]!!.bitDepth)) {
                bitDepth = displayModes[i]!!.bitDepth
                found = true
            }
            ++i
        }
    }

    /**
     * Acts only on LOCAL_PLAYER_MODEL components. It copies the local player's moving-sequence
     * frame state onto the component so the model shows the same pose.
     */
    @JvmStatic
    fun prepareSequenceOnInterface(component: Component?) {
        if (component!!.contentType != ComponentContentType.LOCAL_PLAYER_MODEL) {
            return
        }
        val localPlayer = PlayerUpdate.MY_PLAYER
        // Without a display name only the two media ids are zeroed; all other fields keep their
        // previous values.
        if (localPlayer!!.displayName == null) {
            component.secondaryMediaId = 0
            component.primaryMediaId = 0
        } else {
            component.spritePitch = 150
            // The roll swings with the client cycle and is masked to 11 bits, so negative values
            // wrap: -256 becomes 1792.
            component.spriteRoll = (sin(ClientState.clientCycle / 40.0) * 256.0).toInt() and 0x7FF
            component.mediaType = MediaType.PLAYER_MODEL
            component.primaryMediaId = PlayerUpdate.myPlayerIndex
            val displayName = localPlayer.displayName
            component.secondaryMediaId = Utils.hashString(displayName!!)
            val movingSequence = localPlayer.movingSequence
            component.animation = movingSequence!!.sequenceId
            // The duration restarts at 0, so updateComponentAnimations counts the copied frame
            // from its beginning.
            component.currentFrameDuration = 0
            component.nextFrameId = movingSequence.nextFrameId
            component.currentFrameId = movingSequence.currentFrameId
            // An animation of -1 means none; the sound is played only when a sequence resolves.
            val seqType: SeqType? = if (component.animation == -1) null else TypeLists.SEQ!!.list(component.animation)
            if (seqType != null) {
                SoundManager.playInterfaceSequenceSound(component.currentFrameId, seqType)
            }
        }
    }

    /**
     * A drag starts only if no drag is active, the mini menu is closed and the component has a
     * drag parent. isDragging starts false and the tick count restarts at 0.
     */
    @JvmStatic
    fun startDragging(component: Component?, offsetX: Int, offsetY: Int) {
        if (InterfaceDrag.component == null && !MiniMenu.isOpen && component != null && InterfaceDrag.getDragParent(component) != null) {
            InterfaceDrag.component = component
            InterfaceDrag.dragParent = InterfaceDrag.getDragParent(component)
            InterfaceRenderer.dragTickCount = 0
            InterfaceDrag.dragOffsetY = offsetY
            InterfaceDrag.dragOffsetX = offsetX
            InterfaceDrag.isDragging = false
        }
    }

    /**
     * Preference 1 caps the canvas at 1024x768 and 2 at 800x600; anything else, including missing
     * preferences (read as 0), uses the full resizable size. Capped canvases are centred
     * horizontally with Y at 0: a window 1280 wide under preference 1 gives width 1024 and x 128.
     */
    @JvmStatic
    fun canvasAdjustment() {
        var screenSizePreference = 0
        if (GamePreferences.uid != null) {
            screenSizePreference = GamePreferences.uid!!.maxScreenSize!!.value
        }
        var preferredWidth = 0
        var preferredHeight = 0
        when (screenSizePreference) {
            1 -> {
                preferredWidth = if (WindowMode.resizableScreenWidth <= 1024) WindowMode.resizableScreenWidth else 1024
                MiniMenu.gameCanvasX = (WindowMode.resizableScreenWidth - preferredWidth) / 2
                preferredHeight = if (WindowMode.resizableScreenHeight <= 768) WindowMode.resizableScreenHeight else 768
                GameShell.screenCanvasWidth = preferredWidth
                GameShell.gameCanvasY = 0
                GameShell.screenCanvasHeight = preferredHeight
            }
            2 -> {
                preferredWidth = if (WindowMode.resizableScreenWidth <= 800) WindowMode.resizableScreenWidth else 800
                GameShell.screenCanvasWidth = preferredWidth
                MiniMenu.gameCanvasX = (WindowMode.resizableScreenWidth - preferredWidth) / 2
                preferredHeight = if (WindowMode.resizableScreenHeight <= 600) WindowMode.resizableScreenHeight else 600
                GameShell.screenCanvasHeight = preferredHeight
                GameShell.gameCanvasY = 0
            }
            else -> {
                GameShell.gameCanvasY = 0
                GameShell.screenCanvasHeight = WindowMode.resizableScreenHeight
                MiniMenu.gameCanvasX = 0
                GameShell.screenCanvasWidth = WindowMode.resizableScreenWidth
            }
        }
    }

    /**
     * Commas go in every three digits from the right, so 1234567 becomes "1,234,567". The length
     * of that formatted text then picks the style, and every result starts with a space.
     */
    @JvmStatic
    fun formatAmount(amount: Int): String? {
        var amountString = amount.toString()
        // insert thousands separators
        var i = amountString.length - 3
        while (i > 0) {
            val prefix = amountString.substring(0, i)
            val suffix = amountString.substring(i)
            amountString = "$prefix,$suffix"
            i -= 3
        }
        // More than 9 characters means at least 10,000,000: dropping the last 8 characters turns
        // "12,345,678" into "12" plus the millions suffix, in green.
        if (amountString.length > 9) {
            val millions = amountString.substring(0, amountString.length - 8)
            return " <col=00ff80>" + millions + LocalizedText.MILLIONS_SUFFIX.get(ClientState.language) + " (" + amountString + ")</col>"
        } else if (amountString.length > 6) {
            val thousands = amountString.substring(0, amountString.length - 4)
            return " <col=ffffff>" + thousands + LocalizedText.THOUSANDS_SUFFIX.get(ClientState.language) + " (" + amountString + ")</col>"
        } else {
            return " <col=ffff00>$amountString</col>"
        }
    }

    /**
     * Repeats exitFullscreen until a request ends with status 1. It polls every 10 ms while the
     * status is 0 and waits 100 ms after any other outcome, so it loops forever if status 1 never
     * arrives. Only then is the frame hidden and disposed.
     */
    @JvmStatic
    fun disposeFrame(frame: Frame?, signLink: SignLink?) {
        while (true) {
            val signedResource = signLink!!.exitFullscreen(frame)
            while (signedResource.status == 0) {
                TimeUtils.sleep(10L)
            }
            if (signedResource.status == 1) {
                frame!!.isVisible = false
                frame.dispose()
                return
            }
            TimeUtils.sleep(100L)
        }
    }

    @JvmStatic
    fun getComponentSettings(component: Component?): IFEvents? {
        // The key puts idHash in the upper 32 bits and adds slotId, so idHash 5 with slot 3 gives
        // (5 shl 32) + 3. A server-set entry overrides the component's own targetParams.
        val serverActiveProperties = Client.ICOMPONENT_SETTINGS_SLOTS.get((component!!.idHash.toLong() shl 32) + component.slotId.toLong()) as IFEvents?
        return serverActiveProperties ?: component.targetParams
    }

    /**
     * Callers skip sizing or animating when this returns false.
     */
    @JvmStatic
    fun loadInterface(interfaceId: Int): Boolean {
        // The one component table is Interface's; it decodes the group once it is ready.
        return Interface.interfaceLoaded(interfaceId, null)
    }

    @JvmStatic
    fun resetInterfaces() {
        Interface.initializeTables()
    }

    /**
     * Visits only non-null, non-hidden components whose parentId equals idHash, so -1 covers the
     * roots. A hidden container skips its whole subtree. A container recurses into its children in
     * the same array, its slot children, and any sub-interface opened in it.
     */
    @JvmStatic
    fun updateComponentAnimations(idHash: Int, components: Array<Component?>?) {
        var i = 0
        while (true) {
            if (i >= components!!.size) {
                return
            }
            val component = components[i]
            if (component != null && idHash == component.parentId && !InterfaceRenderer.isComponentHidden(component)) {
                if (component.type == ComponentType.CONTAINER) {
                    updateComponentAnimations(component.idHash, components)
                    val slotChildren = component.slotChildren
                    if (slotChildren != null) {
                        updateComponentAnimations(component.idHash, slotChildren)
                    }
                    val subInterface = OPEN_INTERFACES[component.idHash.toLong()] as SubInterface?
                    if (subInterface != null) {
                        loadAndAnimateInterface(subInterface.interfaceId)
                    }
                }
                if (component.type == ComponentType.MODEL && component.animation != -1) {
                    val seqType = TypeLists.SEQ!!.list(component.animation)
                    if (seqType != null) {
                        // The step is added, then frames advance while the accumulated time
                        // exceeds the current frame's duration. With durations [3,5], time 0 and
                        // step 4: 4 > 3, so 3 is subtracted, leaving 1 on frame 1, and 1 <= 5
                        // stops the loop.
                        component.currentFrameDuration += ClientState.animatingStep
                        // The starting frame is kept so the frame sound plays only when the frame
                        // changed.
                        val animation = component.currentFrameId
                        while (true) {
                            val durations = seqType.durations!!
                            if (component.currentFrameDuration <= durations[component.currentFrameId]) {
                                break
                            }
                            component.currentFrameDuration -= durations[component.currentFrameId]
                            ++component.currentFrameId
                            if (component.currentFrameId >= seqType.frames!!.size) {
                                // Running past the last frame steps back by replayInterval. With 6
                                // frames and replayInterval 2, frame 6 becomes 4, and any
                                // out-of-range result becomes 0.
                                component.currentFrameId -= seqType.replayInterval
                                if (component.currentFrameId < 0 || seqType.frames!!.size <= component.currentFrameId) {
                                    component.currentFrameId = 0
                                }
                            }
                            // The following frame wraps the same way but becomes -1 instead of 0
                            // when out of range.
                            component.nextFrameId = component.currentFrameId + 1
                            if (seqType.frames!!.size <= component.nextFrameId) {
                                component.nextFrameId -= seqType.replayInterval
                                if (component.nextFrameId < 0 || component.nextFrameId >= seqType.frames!!.size) {
                                    component.nextFrameId = -1
                                }
                            }
                            // Redraw is requested on every frame advanced, not once per call.
                            Component.redrawComponent(component)
                        }
                        if (animation != component.currentFrameId) {
                            SoundManager.playInterfaceSequenceSound(component.currentFrameId, seqType)
                        }
                    }
                }
            }
            ++i
        }
    }

    /**
     * Each child of idHash is sized and positioned against the parent, then scroll is clamped into
     * [0, scrollSize - size]. Sizing comes first because the clamp uses the new size, and
     * containers then lay out their own children.
     */
    @JvmStatic
    fun updateInterfaceDimensions(idHash: Int, parentWidth: Int, fireResizeHooks: Boolean, parentHeight: Int, components: Array<Component?>?) {
        var i = 0
        while (true) {
            if (i >= components!!.size) {
                return
            } else {
                val component = components[i]
                if (component != null && idHash == component.parentId) {
                    initSizes(parentWidth, component, fireResizeHooks, parentHeight)
                    Component.updatePosition(parentWidth, parentHeight, component)
                    // The lower clamp runs last and wins when the content is smaller than the
                    // component: scrollWidth 50 with width 100 gives scrollX 0.
                    if (component.scrollX > component.scrollWidth - component.width) {
                        component.scrollX = component.scrollWidth - component.width
                    }
                    if (component.scrollX < 0) {
                        component.scrollX = 0
                    }
                    if (component.scrollY > component.scrollHeight - component.height) {
                        component.scrollY = component.scrollHeight - component.height
                    }
                    if (component.scrollY < 0) {
                        component.scrollY = 0
                    }
                    if (component.type == ComponentType.CONTAINER) {
                        Component.layoutChildren(fireResizeHooks, component)
                    }
                }
                ++i
            }
        }
    }

    /**
     * Sizes against the parent layer, or the screen canvas when there is none, and never queues
     * resize hooks.
     */
    @JvmStatic
    fun relayoutAgainstParent(component: Component?) {
        val component2 = Component.getParentLayer(component)
        var inputWidth = 0
        var inputHeight = 0
        if (component2 == null) {
            inputHeight = GameShell.screenCanvasHeight
            inputWidth = GameShell.screenCanvasWidth
        } else {
            inputHeight = component2.height
            inputWidth = component2.width
        }
        initSizes(inputWidth, component, false, inputHeight)
        Component.updatePosition(inputWidth, inputHeight, component)
    }

    /**
     * Note the argument order: height, id, hook flag, width. It starts the walk at the root
     * parentId -1 and does nothing until the interface is ready.
     */
    @JvmStatic
    fun updateInterfaceDimensions(parentHeight: Int, interfaceId: Int, fireResizeHooks: Boolean, parentWidth: Int) {
        if (loadInterface(interfaceId)) {
            updateInterfaceDimensions(-1, parentWidth, fireResizeHooks, parentHeight, Interface.peekComponents(interfaceId))
        }
    }

    /**
     * Also reached recursively from updateComponentAnimations for sub-interfaces opened inside
     * containers.
     */
    @JvmStatic
    fun loadAndAnimateInterface(interfaceId: Int) {
        if (loadInterface(interfaceId)) {
            updateComponentAnimations(-1, Interface.peekComponents(interfaceId))
        }
    }
}
