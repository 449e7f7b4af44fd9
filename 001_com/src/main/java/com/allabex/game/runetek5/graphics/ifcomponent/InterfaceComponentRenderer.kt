/*
 * Draws interface component trees to the active toolkit each frame and keeps their layout in step
 * with their parents. drawComponents walks a flat component array and picks the children of one
 * parent id. It recurses into containers, their item slots and any sub-interface opened on them,
 * narrowing the clip box and shifting the offset by the scroll at each level. For each component
 * it first tries special content types such as the game window, minimap, compass, world map and
 * debug panel, then draws by component type. All passes share the toolkit clip rectangle, which is
 * re-applied after every special draw, and the Client slot tables INTERFACE_BG_COMPONENTS,
 * IS_COMPONENT_ON_TOP and PREV_COMPONENT_ON_TOP indexed by cacheRef. Item sprites that are not
 * ready are queued in Component.ITEMS by drawObjSprite and later turned into sprites by
 * renderItems.
 */
package com.allabex.game.runetek5.graphics.ifcomponent

import com.obnoria.duel.DuelInvite
import com.obnoria.hud.OrbitHud
import com.obnoria.hud.VitalsHud
import com.obnoria.onboarding.OnboardingClient
import com.obnoria.onboarding.hints.HintsChannel
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.cinematic.CinematicOverlay
import com.allabex.game.runetek5.cinematic.IntroMoviePlayback
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.input.mouse.PanelCursor
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.pathingentity.EntityUpdating
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapOverview
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.movement.combat.powers.PowerPreview
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sanctum.SanctumFlyby
import com.allabex.game.runetek5.sanctum.SanctumTour
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders

import java.awt.Canvas

import kotlin.jvm.JvmField
import unnamed.InterfaceRootDraw
import kotlin.jvm.JvmStatic

/**
 * Draws individual interface components (sprites, models, text, minimap, etc.) to the canvas.
 */
object InterfaceComponentRenderer {
    /**
     * Set when a dragged component is reached in an ordinary pass and is skipped there: the array
     * it came from, stored together with the two offsets below.
     */
    @JvmField
    var deferredDragComponents: Array<Component?>? = null
    /**
     * Horizontal offset that was in effect when the dragged component was skipped, stored so it
     * can later be placed where the ordinary pass would have put it.
     */
    @JvmField
    var deferredDragOffsetX: Int = 0
    @JvmField
    var deferredDragOffsetY: Int = 0
    /**
     * Component and position stored by setChatDisplay; the coordinates are -1 until that method is
     * called.
     */
    @JvmField
    var chatDisplayComponent: Component? = null
    @JvmField
    var chatDisplayX: Int = -1
    @JvmField
    var chatDisplayY: Int = -1
    /**
     * Fade colour at the start of the current cutscene fade. Each channel is weighted by (1 -
     * progress) while Client.cycles is below cutsceneFadeEndCycle.
     */
    @JvmField
    var prevCutsceneFadeAlpha: Int = 0
    @JvmField
    var prevCutsceneFadeRed: Int = 0
    @JvmField
    var prevCutsceneFadeGreen: Int = 0
    @JvmField
    var prevCutsceneFadeBlue: Int = 0
    /**
     * Target fade colour. It is weighted by progress during the fade and used alone once cycles
     * reach cutsceneFadeEndCycle.
     */
    @JvmField
    var cutsceneFadeAlpha: Int = 0
    @JvmField
    var cutsceneFadeRed: Int = 0
    @JvmField
    var cutsceneFadeGreen: Int = 0
    @JvmField
    var cutsceneFadeBlue: Int = 0
    /**
     * Cycle at which the fade reaches its target; with cycleCutsceneFadeStarted it sets the length
     * of the linear blend in drawComponents.
     */
    @JvmField
    var cutsceneFadeEndCycle: Int = 0
    @JvmField
    var cycleCutsceneFadeStarted: Int = 0

    /** Cancels an active interface selection, runs its hook and restores the default cursor. */
    @JvmStatic
    fun cancelInterfaceSelection() {
        // Does nothing unless a selection is active, so calling it twice in a row is harmless.
        if (Client.interfaceSelectionActive) {
            val component = Component.listIcomponent(Client.selectedComponentHash, Client.selectedSlotId)
            // The selection hook runs only when the selected component still resolves and carries
            // hookParams; the state below is cleared either way.
            if (component != null && component.hookParams != null) {
                val request = HookRequest()
                request.source = component
                request.params = component.hookParams
                CS2Executor.executeHookInner(request)
            }
            // Clearing the cursor, the selected item and the active flag together leaves no
            // half-cancelled selection behind, even when the component lookup returned null.
            Client.defaultMenuCursor = -1
            Client.selectedItemId = -1
            Client.interfaceSelectionActive = false
            // The component is redrawn so any highlight tied to the selection disappears on the
            // next frame.
            if (component != null) {
                Component.redrawComponent(component)
            }
        }
    }

    /**
     * Draws the overhead interface of every player and npc in the update lists, the same ones the
     * logic pass cycles for the game window.
     */
    private fun drawOverheadInterfaces(cacheRef: Int, startX: Int, startY: Int, endX: Int, endY: Int, drawX: Int, drawY: Int) {
        // Only the first NUM_OUT_PLAYER_INDICES entries of OUT_PLAYER_INDICES are read; null
        // player slots are skipped by the safe call.
        for (i in 0..<PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
            PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[i]]?.drawOverheadInterface(cacheRef, startX, startY, endX, endY, drawX, drawY)
        }
        for (i in 0..<Client.NPC_UPDATE_INDEX) {
            // NPCs are looked up by index in NPC_MAP; a missing node or value skips that index
            // instead of failing.
            val node = Client.NPC_MAP[Client.NPC_UPDATE_INDICES[i]] as ObjectNode?
            (node?.value as PathingEntity?)?.drawOverheadInterface(cacheRef, startX, startY, endX, endY, drawX, drawY)
        }
    }

    /** Queues the component's item for sprite rendering when its sprite is not available yet. */
    @JvmStatic
    fun drawObjSprite(toolkit: AbstractToolkit, component: Component) {
        val objTypeList = TypeLists.OBJ!!
        val itemId = component.containerItemId
        val quantity = component.itemStackSize
        val borderThickness = component.borderThickness
        // Forces the top byte to be fully set whatever spriteShadow holds, for example 0x333333
        // becomes 0xFF333333; the queued Item below is built with the same value.
        val spriteShadow = 0xFF000000.toInt() or component.spriteShadow
        val stackMode = component.renderStack
        // The local player's appearance is passed only for wearCol components; otherwise null is
        // passed.
        val playerAppearance: PlayerAppearance? = if (component.wearCol) PlayerUpdate.MY_PLAYER!!.playerAppearance else null
        val sprite = objTypeList.createNativeSprite(
            toolkit, itemId, quantity, borderThickness, spriteShadow, stackMode, playerAppearance
        )
        // A null sprite means the item cannot be drawn yet. The request goes to the front of
        // Component.ITEMS with the same id, stack, outline, shadow, stack mode and appearance
        // flag, so renderItems can build it, and the component is marked for redraw.
        if (sprite == null) {
            Component.ITEMS.addFirst(
                Item(
                    component.containerItemId, component.itemStackSize,
                    component.borderThickness, 0xFF000000.toInt() or component.spriteShadow,
                    component.renderStack, component.wearCol
                )
            )
            Component.redrawComponent(component)
        }
    }

    /**
     * Draws all components under [parentId] in the given [components] array.
     * Recursively handles container nesting, scroll offsets, clipping, cutscene fades.
     */
    @JvmStatic
    fun drawComponents(
        components: Array<Component?>, parentId: Int,
        clippingLeft: Int, clippingTop: Int, clippingRight: Int, clippingBottom: Int,
        offsetX: Int, offsetY: Int, parentCacheReference: Int, isTopLevelLayer: Boolean
    ) {
        val toolkit = Renderers.activeToolkit!!
        // The clip box is set once on entry. Every recursive call and most special draws change
        // it, which is why the loop re-applies these four bounds after them.
        toolkit.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
        val componentCount = components.size

        for (i in 0 until componentCount) {
            val component = components[i]
            if (component == null) continue
            // Only children of parentId are drawn. A call with parentId -1412584499 also accepts
            // the current dragging component whatever its real parent is.
            if (component.parentId != parentId && (parentId != -1412584499 || component !== Client.draggingComponent)) continue

            // OrbitHud prepares the component before any of the skip checks below, so it sees
            // every child of this parent, including ones that are then skipped.
            OrbitHud.prepareComponent(component, offsetX, offsetY)
            if (OrbitHud.skipRender(component)) continue
            if (OnboardingClient.skipsComponent(component)) continue
            if (VitalsHud.skipsComponent(component)) continue
            if (SanctumFlyby.skipsComponent(component)) continue
            if (SanctumTour.skipsComponent(component)) continue

            var cacheRef: Int
            // A top-level call (parentCacheReference -1) gives each component its own slot. For
            // example, with componentBackgroundCount 5, slot 5 gets this component's screen
            // bounds, the count becomes 6 and cacheRef is 5. Nested calls pass that slot down, so
            // a whole subtree shares one slot.
            if (parentCacheReference == -1) {
                val bgComp = Client.INTERFACE_BG_COMPONENTS[Client.componentBackgroundCount]!!
                bgComp.setBounds(component.x + offsetX, component.y + offsetY, component.width, component.height)
                Client.componentBackgroundCount += 1
                cacheRef = Client.componentBackgroundCount - 1
            } else {
                cacheRef = parentCacheReference
            }

            // cacheReference and lastRenderedCycle are written before the hidden check, so a
            // hidden component still records its slot and the cycle it was visited.
            component.cacheReference = cacheRef
            component.lastRenderedCycle = Client.cycles
            if (InterfaceRenderer.isComponentHidden(component)) continue

            // Components with a content type get their interface sequence prepared before anything
            // is drawn.
            if (component.contentType != null) {
                InterfaceManager.prepareSequenceOnInterface(component)
            }

            // drawX/drawY is the layout position. Only the dragged component can end up with a
            // different drawPosX/drawPosY below.
            val drawX = component.x + offsetX
            val drawY = component.y + offsetY
            SanctumTour.noteComponent(component, drawX, drawY)
            HintsChannel.noteComponent(component, drawX, drawY)
            DuelInvite.noteComponent(component, drawX, drawY)
            VitalsHud.noteComponent(component, drawX, drawY)
            var transparency = component.transparency

            // With DISPLAY_HIDDEN_MENU_OPTIONS on, containers and components whose settingsHash is
            // non-zero have transparency capped at 127. Since alpha is 255 - transparency, they
            // never drop below alpha 128.
            if (Client.DISPLAY_HIDDEN_MENU_OPTIONS) {
                val compSettings = Client.getComponentSettings(component)!!
                if ((compSettings.settingsHash != 0 || component.type == ComponentType.CONTAINER)
                    && transparency > 127
                ) {
                    transparency = 127
                }
            }

            var drawPosX: Int
            var drawPosY: Int
            if (component === Client.draggingComponent) {
                // In an ordinary pass, a dragged component of drag type UNK_2 or UNK_0, or one
                // whose settings ignore depth flags, is not drawn. Its array and offsets are
                // stored in the deferred fields instead.
                if (parentId != -1412584499) {
                    if (component.dragType === Component.DragType.UNK_2 || component.dragType === Component.DragType.UNK_0) {
                        deferredDragComponents = components
                        deferredDragOffsetX = offsetX
                        deferredDragOffsetY = offsetY
                        continue
                    }
                    val compSettings = Client.getComponentSettings(component)!!
                    if (compSettings.ignoresDepthFlags()) {
                        deferredDragComponents = components
                        deferredDragOffsetX = offsetX
                        deferredDragOffsetY = offsetY
                        continue
                    }
                }

                // Once the drag threshold is met and a component is selected, the component
                // follows the mouse minus the grab offset. It is clamped inside the selected area.
                // For example, with selectedComponentX 100, selectedComponentWidth 200 and
                // component width 50, a raw x of 280 overflows 300 and becomes 250.
                if (Client.isDragThresholdMet && Client.isComponentSelected) {
                    drawPosX = MouseRecord.recorder!!.getMouseX() - InterfaceDrag.dragOffsetX
                    drawPosY = MouseRecord.recorder!!.getMouseY() - InterfaceDrag.dragOffsetY
                    if (drawPosX < Client.selectedComponentX) drawPosX = Client.selectedComponentX
                    if (drawPosX + component.width > Client.selectedComponentX + Client.selectedComponentWidth) {
                        drawPosX = Client.selectedComponentX + Client.selectedComponentWidth - component.width
                    }
                    if (drawPosY < Client.selectedComponentY) drawPosY = Client.selectedComponentY
                    if (drawPosY + component.height > Client.selectedComponentY + Client.selectedComponentHeight) {
                        drawPosY = Client.selectedComponentHeight + Client.selectedComponentY - component.height
                    }
                    val compSettings = Client.getComponentSettings(component)!!
                    // For components that ignore depth flags, every slot whose bounds overlap the
                    // dragged rectangle is marked on top.
                    if (compSettings.ignoresDepthFlags()) {
                        inboundsComponentToTop(drawPosX, drawPosY, component.width, component.height)
                    }
                } else {
                    drawPosX = drawX
                    drawPosY = drawY
                }

                // UNK_0 drags are drawn with transparency 128, which is alpha 127, about half
                // opacity.
                if (component.dragType === Component.DragType.UNK_0) {
                    transparency = 128
                }
            } else {
                drawPosX = drawX
                drawPosY = drawY
            }

            val endX: Int
            val endY: Int
            // TYPE_2 components take the whole incoming clip box whatever their own position and
            // size. Other types are cut to their own rectangle. LINE gets one extra pixel so its
            // end point at x + width, y + height lies inside the clip.
            if (component.type == ComponentType.TYPE_2) {
                endX = clippingRight
                endY = clippingBottom
            } else {
                val rawEndX = drawPosX + component.width + (if (component.type == ComponentType.LINE) 1 else 0)
                val rawEndY = drawPosY + component.height + (if (component.type == ComponentType.LINE) 1 else 0)
                endX = Math.min(rawEndX, clippingRight)
                endY = Math.min(rawEndY, clippingBottom)
            }

            val clippedStartX = if (component.type == ComponentType.TYPE_2) clippingLeft else Math.max(drawPosX, clippingLeft)
            val clippedStartY = if (component.type == ComponentType.TYPE_2) clippingTop else Math.max(drawPosY, clippingTop)
            // Nothing is drawn and nothing recurses when the clipped area is empty. This also
            // prunes whole subtrees that are scrolled fully out of view.
            if (clippedStartX >= endX || clippedStartY >= endY) continue

            PanelCursor.observe(component, drawX, drawY)

            // While the cinematic director locks the UI, only game-window style content draws,
            // under the cinematic overlay. Other non-container components are skipped. Containers
            // still fall through so their children are visited.
            if (CinematicDirector.uiLocked()) {
                if (component.contentType === ComponentContentType.GAME_WINDOW ||
                    component.contentType === ComponentContentType.CONTENT_TYPE_1403
                ) {
                    CinematicOverlay.drawScreen(1.0)
                    Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    // The world itself is not drawn while the intro movie covers it; the viewport
                    // overlay is still drawn on top.
                    if (!IntroMoviePlayback.coversWorld()) {
                        Client.drawGameArea(drawPosX, drawPosY, component.width, component.height,
                            component.contentType === ComponentContentType.CONTENT_TYPE_1403)
                    }
                    CinematicDirector.drawViewportOverlay(Client.hintArrowOffsetX, Client.hintArrowOffsetY,
                        Client.gameAreaWidth, Client.gameAreaHeight)
                    Renderers.activeToolkit!!.calculateViewportCenter()
                    Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    // Marks this slot on top for the current frame, as each game-window, world map
                    // and debug branch does.
                    Client.IS_COMPONENT_ON_TOP[cacheRef] = true
                    continue
                }
                if (component.type != ComponentType.CONTAINER) continue
            }

            if (component.contentType != null) {
                if (component.contentType === ComponentContentType.GAME_WINDOW ||
                    component.contentType === ComponentContentType.CONTENT_TYPE_1403
                ) {
                    // When a HUD-hiding mode is active, the full-screen overlay is drawn first.
                    // Clipping is then reset, because the game area must be drawn inside this
                    // component's clip box.
                    if (OnboardingClient.hudHidden || SanctumFlyby.hidesHud() || SanctumTour.hidesHud()) {
                        CinematicOverlay.drawScreen(1.0)
                        Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    }
                    Client.drawGameArea(drawPosX, drawPosY, component.width, component.height,
                        component.contentType === ComponentContentType.CONTENT_TYPE_1403)
                    // Overhead interfaces of players and NPCs are drawn right after the world,
                    // clipped to the visible part of this component and anchored at its draw
                    // position.
                    drawOverheadInterfaces(cacheRef, clippedStartX, clippedStartY, endX, endY, drawPosX, drawPosY)
                    Renderers.activeToolkit!!.calculateViewportCenter()
                    Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    Client.IS_COMPONENT_ON_TOP[cacheRef] = true
                    continue
                }

                // The minimap draws only when MAP_LOADING_STAGE is 1 and the component yields an
                // interactive sprite; in every other case the component is skipped without drawing
                // anything.
                if (component.contentType === ComponentContentType.MINIMAP && Client.MAP_LOADING_STAGE == 1) {
                    val activeToolkit = Renderers.activeToolkit!!
                    if (component.addInteractiveSprite(activeToolkit) != null) {
                        SoundEffectPlayer.updatePlayers()
                        ComponentMinimap.drawMinimap(activeToolkit, component, drawPosX, drawPosY)
                        OrbitHud.minimapDrawn(component)
                        // Only the component with idHash 48890046 also draws the OrbitHud after
                        // the minimap.
                        if (component.idHash == 48890046) {
                            OrbitHud.draw(activeToolkit)
                        }
                        activeToolkit.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    }
                    continue
                }

                if (component.contentType === ComponentContentType.COLOR_PICKER) {
                    ColorPicker.drawColorPicker(Renderers.activeToolkit!!, drawPosX, drawPosY, component)
                    continue
                }

                if (component.contentType === ComponentContentType.CONTENT_TYPE_1409) {
                    // The component colour modulo 64 is passed as the fading rectangle's argument.
                    AbstractToolkit.Companion.drawFadingFilledRectangle(Renderers.activeToolkit!!, drawPosX, drawPosY, component, component.color % 64)
                    continue
                }

                if (component.contentType === ComponentContentType.COMPASS) {
                    val activeToolkit = Renderers.activeToolkit!!
                    if (component.addInteractiveSprite(activeToolkit) != null) {
                        ComponentMinimap.drawCompass(component, drawPosX, drawPosY)
                        activeToolkit.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    }
                    continue
                }

                if (component.contentType === ComponentContentType.WORLDMAP) {
                    WorldMap.drawWorldmap(Renderers.activeToolkit!!, TypeLists.MATERIALS!!, drawPosX, drawPosY,
                        component.width, component.height)
                    Client.IS_COMPONENT_ON_TOP[cacheRef] = true
                    Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    continue
                }

                if (component.contentType === ComponentContentType.WORLD_MAP_OVERVIEW) {
                    WorldMapOverview.drawWorldmapOverview(Renderers.activeToolkit!!, drawPosX, drawPosY,
                        component.width, component.height)
                    Client.IS_COMPONENT_ON_TOP[cacheRef] = true
                    Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    continue
                }

                // POWER_PREVIEW has no continue: after the preview is drawn, the component goes on
                // to the container and type-based drawing below.
                if (component.contentType === ComponentContentType.POWER_PREVIEW) {
                    PowerPreview.draw(drawPosX, drawPosY, component.width, component.height,
                        clippingLeft, clippingTop, clippingRight, clippingBottom)
                }

                if (component.contentType === ComponentContentType.DEBUG_INFORMATION) {
                    // The debug panel is skipped entirely unless DRAW_DEBUG or DEBUG_MODE is set.
                    if (!Client.DRAW_DEBUG && !Client.DEBUG_MODE) continue
                    SystemInfo.drawDebugInformation(drawPosX, drawPosY, component)
                    Client.IS_COMPONENT_ON_TOP[cacheRef] = true
                    continue
                }
            }

            if (component.type == ComponentType.CONTAINER) {
                // For CUTSCENE_FADE containers, bloom capture starts before the children are drawn
                // and is composited after them, so the bloom brackets the whole subtree.
                if (component.contentType === ComponentContentType.CUTSCENE_FADE) {
                    val activeToolkit = Renderers.activeToolkit!!
                    if (activeToolkit.bloomEnabled()) {
                        Renderers.activeToolkit!!.beginBloomCapture(GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
                    }
                }

                // Children are searched in the same flat array by this container's idHash. The
                // clip box narrows to the visible part of the container, and the offset subtracts
                // the scroll so scrolled content moves up and left.
                drawComponents(components, component.idHash, clippedStartX, clippedStartY, endX, endY,
                    drawPosX - component.scrollX, drawPosY - component.scrollY, cacheRef, isTopLevelLayer)

                // Item slots are drawn after the regular children, with the same clip, offset and
                // slot, so they appear above them.
                if (component.itemSlots != null) {
                    drawComponents(component.itemSlots!!, component.idHash, clippedStartX, clippedStartY, endX, endY,
                        drawPosX - component.scrollX, drawPosY - component.scrollY, cacheRef, isTopLevelLayer)
                }

                // A sub-interface opened on this container is drawn last, inside the same clip
                // box. Its offset is drawPosX/drawPosY without the scroll.
                val openInterface = Client.OPEN_INTERFACES!!.get(component.idHash.toLong()) as SubInterface?
                if (openInterface != null) {
                    InterfaceRootDraw.drawInterface(
                        interfaceId = openInterface.subInterfaceId, clipStartX = clippedStartX, clipStartY = clippedStartY,
                        clipEndX = endX, clipEndY = endY, offsetX = drawPosX, offsetY = drawPosY, layerIndex = cacheRef,
                    )
                }

                if (component.contentType === ComponentContentType.CUTSCENE_FADE) {
                    val activeToolkit = Renderers.activeToolkit!!
                    if (activeToolkit.bloomEnabled()) {
                        Renderers.activeToolkit!!.compositeBloomEffects()
                    }
                    // The fade overlay is drawn only when MAP_LOADING_STAGE is 4. Each channel
                    // blends linearly. For example, started 100, end 150 and cycle 125 give
                    // progress 0.5, so prev alpha 0 and target 200 produce alpha 100.
                    if (Client.MAP_LOADING_STAGE == 4) {
                        val fadeAlpha: Int
                        val fadeRed: Int
                        val fadeGreen: Int
                        val fadeBlue: Int
                        if (Client.cycles < cutsceneFadeEndCycle) {
                            val progress = 1.0f * (Client.cycles - cycleCutsceneFadeStarted) / (cutsceneFadeEndCycle - cycleCutsceneFadeStarted)
                            fadeAlpha = (progress * cutsceneFadeAlpha + (1.0f - progress) * prevCutsceneFadeAlpha).toInt()
                            fadeRed = (progress * cutsceneFadeRed + (1.0f - progress) * prevCutsceneFadeRed).toInt()
                            fadeGreen = (progress * cutsceneFadeGreen + (1.0f - progress) * prevCutsceneFadeGreen).toInt()
                            fadeBlue = (progress * cutsceneFadeBlue + (1.0f - progress) * prevCutsceneFadeBlue).toInt()
                        } else {
                            fadeAlpha = cutsceneFadeAlpha
                            fadeRed = cutsceneFadeRed
                            fadeGreen = cutsceneFadeGreen
                            fadeBlue = cutsceneFadeBlue
                        }
                        // Alpha 0 draws nothing. Otherwise the channels are packed as ARGB and the
                        // clipped visible rectangle of the container is filled, with width endX -
                        // clippedStartX.
                        if (fadeAlpha > 0) {
                            val color = (fadeAlpha shl 24) or (fadeRed shl 16) or (fadeGreen shl 8) or fadeBlue
                            Renderers.activeToolkit!!.clearPixels(clippedStartX, clippedStartY, endX - clippedStartX, endY - clippedStartY, color)
                        }
                    }
                }

                // Restores this level's clip box, which the recursion and the sub-interface draw
                // replaced.
                Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
            }

            // The primitive types below draw only if this slot was marked in
            // PREV_COMPONENT_ON_TOP, or when interfaceDebugMode is above 1. The current pass
            // writes IS_COMPONENT_ON_TOP instead.
            if (!(Client.PREV_COMPONENT_ON_TOP[cacheRef] || Client.interfaceDebugMode > 1)) continue

            if (component.type == ComponentType.FIGURE) {
                // Transparency 0 uses the raw colour with mode 0. Otherwise the alpha is 255 -
                // (transparency and 255) with mode 1. For example, transparency 64 gives alpha
                // 191, so the colour 0x00FF00 becomes 0xBF00FF00.
                if (transparency == 0) {
                    if (component.filled) {
                        Renderers.activeToolkit!!.drawFilledRectangle(drawPosX, drawPosY, component.width, component.height, component.color, 0)
                    } else {
                        Renderers.activeToolkit!!.drawRectangleOutline(drawPosX, drawPosY, component.width, component.height, component.color, 0)
                    }
                } else if (component.filled) {
                    Renderers.activeToolkit!!.drawFilledRectangle(drawPosX, drawPosY, component.width, component.height,
                        ((255 - (transparency and 255)) shl 24) or (component.color and 0xFFFFFF), 1)
                } else {
                    Renderers.activeToolkit!!.drawRectangleOutline(drawPosX, drawPosY, component.width, component.height,
                        ((255 - (transparency and 255)) shl 24) or (component.color and 0xFFFFFF), 1)
                }
            } else if (component.type == ComponentType.TEXT) {
                val fontRenderer = component.getFontRenderer(Renderers.activeToolkit)
                // Without a font the text is skipped for this frame. A redraw is requested only
                // when Component.missingMedia is set.
                if (fontRenderer == null) {
                    if (Component.missingMedia) {
                        Component.redrawComponent(component)
                    }
                    continue
                }

                var displayText: String?
                var textColor = component.color
                // An item-bound text shows the item name, or the literal "null" if it has none. A
                // stack suffix is added when the item is stackable or the stack is not 1, but
                // never when the stack is -1.
                if (component.containerItemId != -1) {
                    val objType = TypeLists.OBJ!!.list(component.containerItemId)!!
                    displayText = objType.name ?: "null"
                    if ((objType.stackable == 1 || component.itemStackSize != 1) && component.itemStackSize != -1) {
                        displayText = TextUtils.setTextColor(16748608) + displayText + "</col> x" + TextUtils.formatStackSize(component.itemStackSize)
                    }
                } else {
                    displayText = component.text
                }

                // Later overrides win: a video id replaces any text with its subtitle (empty if
                // none), and the active dialogue-continue component always shows the translated
                // please-wait text.
                if (component.videoFileId != -1) {
                    displayText = SoundResourceManager.getVideoSubtitleText(component.videoFileId) ?: ""
                }
                if (component === Client.activeDialogueContinue) {
                    displayText = LocalizedText.PLEASE_WAIT.translate(Client.CURRENT_LANGUAGE!!)
                    textColor = component.color
                }

                // With CLIP_INTERFACES on, clipping is widened to the component bounds for the
                // text draw and the level's clip box is restored afterwards.
                if (Client.CLIP_INTERFACES) {
                    Renderers.activeToolkit!!.expandClipping(drawPosX, drawPosY, drawPosX + component.width, drawPosY + component.height)
                }

                if (component.textAntiMacro) {
                    // The shadow colour carries only the computed alpha over black, and -1 is
                    // passed when the shadow flag is off. The anti-macro path takes the client
                    // randomizer, seed and bounds instead of line spacing and line limit.
                    fontRenderer.renderTextAntiMacro(displayText!!, drawPosX, drawPosY, component.width, component.height,
                        ((255 - (transparency and 255)) shl 24) or textColor,
                        if (component.shadow) ((255 - (transparency and 255)) shl 24) else -1,
                        component.textHorizontalAli, component.textVerticalAli,
                        Client.RANDOMIZER, Client.randomSeed, Client.ANTI_MACRO_TEXT_BOUNDS,
                        StaticMedia.nameIconSprites, null
                    )
                } else {
                    fontRenderer.renderText(displayText!!, drawPosX, drawPosY, component.width, component.height,
                        ((255 - (transparency and 255)) shl 24) or textColor,
                        if (component.shadow) ((255 - (transparency and 255)) shl 24) else -1,
                        component.textHorizontalAli, component.textVerticalAli,
                        component.lineSpacing, component.maxTextLines,
                        StaticMedia.nameIconSprites, null, null, 0, 0
                    )
                }

                if (Client.CLIP_INTERFACES) {
                    Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                }
            } else if (component.type == ComponentType.SPRITE) {
                // A skybox component renders its lit skybox, with sun rotations shifted left by 3,
                // and skips all sprite handling.
                if (component.skyboxId >= 0) {
                    val skybox = component.calculateLighting(TypeLists.SKYBOX!!, TypeLists.SUN!!)!!
                    skybox.render(Renderers.activeToolkit!!, drawPosX, drawPosY, component.width, component.height,
                        component.sunRotationX shl 3, component.sunRotationY shl 3)
                    continue
                }

                var sprite: NativeSprite? = null
                // Sprite source, in priority order: the contained item, then the current video
                // frame, then the component's own sprite.
                if (component.containerItemId != -1) {
                    val contAppearance: PlayerAppearance? = if (component.wearCol) PlayerUpdate.MY_PLAYER!!.playerAppearance else null
                    sprite = TypeLists.OBJ!!.createNativeSprite(Renderers.activeToolkit!!, component.containerItemId,
                        component.itemStackSize, component.borderThickness,
                        0xFF000000.toInt() or component.spriteShadow,
                        component.renderStack, contAppearance)
                } else if (component.videoFileId != -1) {
                    sprite = VorbisNode.getVideoFrame(Renderers.activeToolkit!!, component.videoFileId)
                } else {
                    sprite = component.draw(Renderers.activeToolkit!!)
                }

                if (sprite != null) {
                    val spriteW = sprite.getSpriteWidth()
                    val spriteH = sprite.getSpriteHeight()
                    // The tint is the component colour if non-zero, otherwise white, under the
                    // transparency alpha. For example, colour 0 and transparency 0 give
                    // 0xFFFFFFFF.
                    val colorWithAlpha = ((255 - (transparency and 255)) shl 24) or
                        (if (component.color != 0) component.color and 0xFFFFFF else 0xFFFFFF)

                    if (component.tiling) {
                        Renderers.activeToolkit!!.expandClipping(drawPosX, drawPosY, drawPosX + component.width, drawPosY + component.height)
                        if (component.angle2d != 0) {
                            // Tile counts round up so the area is fully covered. For example,
                            // sprite width 32 and component width 100 give (31 + 100) / 32 = 4
                            // columns, and the excess is clipped by the widened clip box.
                            val tiledX = (spriteW - 1 + component.width) / spriteW
                            val tiledY = (spriteH - 1 + component.height) / spriteH
                            for (tx in 0 until tiledX) {
                                for (ty in 0 until tiledY) {
                                    if (component.color != 0) {
                                        sprite.drawRotatedCenterColored(
                                            (drawPosX + tx * spriteW).toFloat() + spriteW / 2.0f,
                                            spriteH / 2.0f + (drawPosY + spriteH * ty),
                                            4096, component.angle2d, colorWithAlpha
                                        )
                                    } else {
                                        sprite.drawRotatedCenter(
                                            (drawPosX + spriteW * tx).toFloat() + spriteW / 2.0f,
                                            (drawPosY + spriteH * ty).toFloat() + spriteH / 2.0f,
                                            4096, component.angle2d
                                        )
                                    }
                                }
                            }
                        } else {
                            // Without rotation, an untinted opaque sprite uses drawTiled. Any tint
                            // or transparency goes through drawScaledColored with the computed
                            // colour.
                            if (component.color == 0 && transparency == 0) {
                                sprite.drawTiled(drawPosX, drawPosY, component.width, component.height)
                            } else {
                                sprite.drawScaledColored(drawPosX, drawPosY, component.width, component.height, 0, colorWithAlpha, 1)
                            }
                        }
                        Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    } else {
                        if (component.color == 0 && transparency == 0) {
                            // A rotated untiled sprite is centred in the component with scale
                            // width * 4096 / spriteW. For example, width 64 and sprite 32 give
                            // 8192, twice the 4096 used per tile above.
                            if (component.angle2d != 0) {
                                sprite.drawRotatedCenter(component.width / 2.0f + drawPosX,
                                    (drawPosY + component.height / 2.0f),
                                    component.width * 4096 / spriteW, component.angle2d)
                            } else {
                                // A sprite that already matches the component size is drawn at its
                                // native size; otherwise drawCircle is given the component's width
                                // and height.
                                if (spriteW == component.width && spriteH == component.height) {
                                    sprite.draw(drawPosX, drawPosY)
                                } else {
                                    sprite.drawCircle(drawPosX, drawPosY, component.width, component.height)
                                }
                            }
                        } else {
                            if (component.angle2d != 0) {
                                sprite.drawRotatedCenterColored(component.width / 2.0f + drawPosX,
                                    component.height / 2.0f + drawPosY,
                                    component.width * 4096 / spriteW, component.angle2d, colorWithAlpha)
                            } else {
                                if (spriteW == component.width && spriteH == component.height) {
                                    sprite.draw(drawPosX, drawPosY, 0, colorWithAlpha, 1)
                                } else {
                                    sprite.drawCircle(drawPosX, drawPosY, component.width, component.height, 0, colorWithAlpha, 1)
                                }
                            }
                        }
                    }
                } else if (Component.missingMedia) {
                    Component.redrawComponent(component)
                }
            } else if (component.type == ComponentType.MODEL) {
                // Lights are prepared before any model is built or drawn.
                Resource.mapRegion!!.getEnvironmentManager().prepareLights()
                var model: Model? = null
                var modelCenterOffset = 0

                // The base function mask is 2048. Bit 0x80000 is added only for tinted components,
                // matching the tint call below.
                var modelFunctionMask = 2048
                if (component.modelTintScalar != 0) {
                    modelFunctionMask = modelFunctionMask or 0x80000
                }

                if (component.containerItemId != -1) {
                    val objType = TypeLists.OBJ!!.list(component.containerItemId)
                    if (objType != null) {
                        val stackAltType = objType.getStackSizeAlt(component.itemStackSize)
                        val contAppearance: PlayerAppearance? = if (component.wearCol) PlayerUpdate.MY_PLAYER!!.playerAppearance else null
                        model = stackAltType.getAnimatedModel(Renderers.activeToolkit!!, modelFunctionMask, 1,
                            contAppearance, component.animatingSequence, 0, 0, 0, 0)
                        if (model != null) {
                            // Half the negated minimum Y is used as a vertical shift. For example,
                            // minY -200 gives 100, which is added to the translation in the
                            // non-origin path.
                            modelCenterOffset = -model.getMinY() shr 1
                        } else {
                            Component.redrawComponent(component)
                        }
                    }
                } else if (component.mediaType === MediaType.PLAYER_HEAD) {
                    val playerIndex = component.primaryMediaId
                    // Player media draws only for an index in 0..2047 with a present player. That
                    // player must be the local one, or the Utils.stringToInt value of its display
                    // name must equal secondaryMediaId.
                    if (playerIndex in 0 until 2048) {
                        val player = PlayerUpdate.players[playerIndex]
                        if (player != null) {
                            if (playerIndex == PlayerUpdate.myPlayerIndex ||
                                Utils.stringToInt(player.displayName!!) == component.secondaryMediaId
                            ) {
                                model = component.getAnimatedMediaModel(Renderers.activeToolkit!!, modelFunctionMask,
                                    TypeLists.BAS!!, TypeLists.IDK!!, TypeLists.NPC!!, TypeLists.OBJ!!,
                                    VarProviders.PLAYER_VAR_PROVIDER as VarDomain,
                                    component.animatingSequence, player.playerAppearance)
                                if (model == null && Component.missingMedia) {
                                    Component.redrawComponent(component)
                                }
                            }
                        }
                    }
                } else if (component.mediaType === MediaType.PLAYER_MODEL) {
                    val playerIndex = component.primaryMediaId
                    if (playerIndex in 0 until 2048) {
                        val player = PlayerUpdate.players[playerIndex]
                        if (player != null) {
                            if (playerIndex == PlayerUpdate.myPlayerIndex ||
                                Utils.stringToInt(player.displayName!!) == component.secondaryMediaId
                            ) {
                                val appearance = player.playerAppearance!!
                                model = appearance.getBodyModel(Renderers.activeToolkit!!, modelFunctionMask,
                                    TypeLists.BAS!!, TypeLists.IDK!!, TypeLists.NPC!!, TypeLists.OBJ!!,
                                    VarProviders.PLAYER_VAR_PROVIDER as VarDomain,
                                    component.animatingSequence, null, null, null, 0,
                                    TypeLists.EQUIPMENT_DEFAULTS!!)
                            }
                        }
                    }
                } else if (component.mediaType === MediaType.ITEM_CONTAINER_MALE ||
                    component.mediaType === MediaType.ITEM_CONTAINER_FEMALE
                ) {
                    // The container is requested with false as the second argument. The female
                    // variant is chosen only by MEDIA_TYPE ITEM_CONTAINER_FEMALE, with
                    // secondaryMediaId passed along.
                    val container = ItemContainer.getContainer(component.primaryMediaId, false)
                    if (container != null) {
                        val contAppearance: PlayerAppearance? = if (component.wearCol) PlayerUpdate.MY_PLAYER!!.playerAppearance else null
                        model = container.getAnimatedBodyModel(Renderers.activeToolkit!!, modelFunctionMask,
                            component.animatingSequence, component.secondaryMediaId,
                            component.mediaType === MediaType.ITEM_CONTAINER_FEMALE,
                            contAppearance)
                    }
                } else {
                    // The animating sequence is passed only when it exists and hasType() is true;
                    // otherwise the media model is built with a null sequence. Both use the local
                    // player's appearance.
                    if (component.animatingSequence != null && component.animatingSequence!!.hasType()) {
                        model = component.getAnimatedMediaModel(Renderers.activeToolkit!!, modelFunctionMask,
                            TypeLists.BAS!!, TypeLists.IDK!!, TypeLists.NPC!!, TypeLists.OBJ!!,
                            VarProviders.PLAYER_VAR_PROVIDER as VarDomain,
                            component.animatingSequence, PlayerUpdate.MY_PLAYER!!.playerAppearance)
                    } else {
                        model = component.getAnimatedMediaModel(Renderers.activeToolkit!!, modelFunctionMask,
                            TypeLists.BAS!!, TypeLists.IDK!!, TypeLists.NPC!!, TypeLists.OBJ!!,
                            VarProviders.PLAYER_VAR_PROVIDER as VarDomain,
                            null, PlayerUpdate.MY_PLAYER!!.playerAppearance)
                    }
                    if (model == null && Component.missingMedia) {
                        Component.redrawComponent(component)
                    }
                }

                if (model != null) {
                    if (component.modelTintScalar != 0) {
                        model.tint(component.modelTintRed, component.modelTintGreen, component.modelTintBlue, component.modelTintScalar)
                    }

                    // Scales are fixed point where 512 is 1:1. For example, width 200 with
                    // aspectWidth 100 gives (200 shl 9) / 100 = 1024, which is 2x. An aspect of 0
                    // or less keeps 512.
                    val widthScale = if (component.aspectWidth > 0) (component.width shl 9) / component.aspectWidth else 512
                    val heightScale = if (component.aspectHeight > 0) (component.height shl 9) / component.aspectHeight else 512

                    var modelX = component.width / 2 + drawPosX
                    var modelY = component.height / 2 + drawPosY
                    // Without an origin, the scaled origin shifts the screen centre. For example,
                    // widthScale 1024 and originX 10 give 1024 * 10 shr 9 = 20 pixels.
                    if (!component.hasOrigin) {
                        modelX += widthScale * component.originX shr 9
                        modelY += heightScale * component.originY shr 9
                    }

                    Client.SUN_MATRIX.reset()
                    Renderers.activeToolkit!!.setViewMatrix(Client.SUN_MATRIX)
                    val scratchMatrix = Renderers.activeToolkit!!.getScratchMatrix()!!
                    val viewStart = Resource.mapRegion!!.getViewRangeStart()
                    // Far depth is the map's view range end pushed out by spriteScale, so
                    // zoomed-out models are not cut off.
                    val viewEnd = Resource.mapRegion!!.getViewRangeEnd() + component.spriteScale

                    // Orthographic projection uses spriteScale as its scale when the component has
                    // an origin, and spriteScale shl 2 otherwise; all other components get a
                    // perspective projection.
                    if (component.usesOrthogonal) {
                        if (component.hasOrigin) {
                            scratchMatrix.setOrthoFromViewport(modelX.toFloat(), modelY.toFloat(),
                                widthScale.toFloat(), heightScale.toFloat(), viewStart.toFloat(), viewEnd.toFloat(),
                                GameShell.screenCanvasWidth.toFloat(), GameShell.screenCanvasHeight.toFloat(), component.spriteScale.toFloat())
                        } else {
                            scratchMatrix.setOrthoFromViewport(modelX.toFloat(), modelY.toFloat(),
                                widthScale.toFloat(), heightScale.toFloat(), viewStart.toFloat(), viewEnd.toFloat(),
                                GameShell.screenCanvasWidth.toFloat(), GameShell.screenCanvasHeight.toFloat(), (component.spriteScale shl 2).toFloat())
                        }
                    } else {
                        scratchMatrix.setPerspective(modelX.toFloat(), modelY.toFloat(),
                            widthScale.toFloat(), heightScale.toFloat(), viewStart.toFloat(), viewEnd.toFloat(),
                            GameShell.screenCanvasWidth.toFloat(), GameShell.screenCanvasHeight.toFloat())
                    }
                    Renderers.activeToolkit!!.setModelMatrix(scratchMatrix)

                    Renderers.activeToolkit!!.applyClearFlags(2, 0)
                    // Priority models draw without depth testing so they appear over whatever is
                    // already there; depth buffering is switched back on after the draw.
                    if (component.priorityRender) {
                        Renderers.activeToolkit!!.setDepthBuffering(false)
                    }

                    // With an origin, the model matrix rotates pitch, roll and yaw in raw units,
                    // then translates to the origin point.
                    if (component.hasOrigin) {
                        Client.INTERFACE_MODEL_MATRIX.rotateMatrix(1.0f, 0.0f, 0.0f, MathUtils.getTheta(component.spritePitch))
                        Client.INTERFACE_MODEL_MATRIX.rotate(0.0f, 1.0f, 0.0f, MathUtils.getTheta(component.spriteRoll))
                        Client.INTERFACE_MODEL_MATRIX.rotate(0.0f, 0.0f, 1.0f, MathUtils.getTheta(component.spriteYaw))
                        Client.INTERFACE_MODEL_MATRIX.translate(component.originX.toFloat(), component.originY.toFloat(), component.originZ.toFloat())
                    } else {
                        // Without an origin, pitch is turned into Y and Z offsets from the SINE
                        // and COSINE tables at index spritePitch shl 3, scaled by spriteScale shl
                        // 2 and shifted right 14. Yaw and roll are applied first and the pitch
                        // rotation last.
                        val pitchY = MathUtils.SINE[component.spritePitch shl 3] * (component.spriteScale shl 2) shr 14
                        val pitchZ = MathUtils.COSINE[component.spritePitch shl 3] * (component.spriteScale shl 2) shr 14
                        Client.INTERFACE_MODEL_MATRIX.rotateMatrix(0.0f, 0.0f, 1.0f, MathUtils.getTheta(-component.spriteYaw shl 3))
                        Client.INTERFACE_MODEL_MATRIX.rotate(0.0f, 1.0f, 0.0f, MathUtils.getTheta(component.spriteRoll shl 3))
                        Client.INTERFACE_MODEL_MATRIX.translate(
                            (component.offsetX shl 2).toFloat(),
                            (pitchY + modelCenterOffset + (component.offsetY shl 2)).toFloat(),
                            (pitchZ + (component.offsetY shl 2)).toFloat()
                        )
                        Client.INTERFACE_MODEL_MATRIX.rotate(1.0f, 0.0f, 0.0f, MathUtils.getTheta(component.spritePitch shl 3))
                    }

                    // Particles are advanced with this frame's model matrix before the model is
                    // drawn; they are rendered afterwards only for perspective components.
                    component.cycleParticles(model, Renderers.activeToolkit!!, Client.cycles, Client.INTERFACE_MODEL_MATRIX)

                    if (Client.CLIP_INTERFACES) {
                        Renderers.activeToolkit!!.expandClipping(drawPosX, drawPosY, drawPosX + component.width, drawPosY + component.height)
                    }

                    model.drawMatrixThreaded(Client.INTERFACE_MODEL_MATRIX, null, 1)

                    if (!component.usesOrthogonal && component.particleSystem != null) {
                        Renderers.activeToolkit!!.renderParticles(component.particleSystem!!.rebuildRenderedParticles())
                    }

                    if (Client.CLIP_INTERFACES) {
                        Renderers.activeToolkit!!.setClipping(clippingLeft, clippingTop, clippingRight, clippingBottom)
                    }

                    if (component.priorityRender) {
                        Renderers.activeToolkit!!.setDepthBuffering(true)
                    }
                }
            } else if (component.type == ComponentType.LINE) {
                var lineX1: Int
                var lineY1: Int
                var lineX2: Int
                var lineY2: Int
                // lineDirection false draws from top-left to bottom-right, and true draws from
                // bottom-left to top-right of the component box.
                if (!component.lineDirection) {
                    lineX1 = drawPosX
                    lineY1 = drawPosY
                    lineX2 = drawPosX + component.width
                    lineY2 = drawPosY + component.height
                } else {
                    lineX1 = drawPosX
                    lineY1 = drawPosY + component.height
                    lineX2 = drawPosX + component.width
                    lineY2 = drawPosY
                }

                // Width 1 uses the thin transparent line call; any other width uses the thick line
                // with lineWidth.
                if (component.lineWidth == 1) {
                    Renderers.activeToolkit!!.drawTransparentLine(lineX1, lineY1, lineX2, lineY2, component.color, 0)
                } else {
                    Renderers.activeToolkit!!.drawThickLine(lineX1, lineY1, lineX2, lineY2, component.color, component.lineWidth, 0)
                }
            }
        }
    }

    /**
     * The camera of a model drawn at 1:1 scale (512) as a model component is: view reset and made
     * the view matrix, a perspective centred on (centerX, centerY) of a width x height target whose
     * depth reaches distance past the map's view range, and the depth buffer cleared.
     */
    @JvmStatic
    fun setModelCamera(toolkit: AbstractToolkit, view: Matrix43, centerX: Int, centerY: Int, distance: Int, width: Int, height: Int) {
        // The view is reset before it is set as the view matrix, so the camera sits at the origin
        // before the projection is built.
        view.reset()
        toolkit.setViewMatrix(view)
        val projection = toolkit.getScratchMatrix()
        projection.setPerspective(centerX.toFloat(), centerY.toFloat(), 512.0f, 512.0f, Resource.mapRegion!!.getViewRangeStart().toFloat(),
            (Resource.mapRegion!!.getViewRangeEnd() + distance).toFloat(), width.toFloat(), height.toFloat())
        toolkit.setModelMatrix(projection)
        toolkit.applyClearFlags(2, 0)
    }

    /** Propagates a component's dimensions to its children and, for the game screen, to visible entities. */
    @JvmStatic
    fun updateEntityOnInterface(components: Array<Component?>, component: Component, fireResizeHooks: Boolean) {
        // Children are laid out against the scroll size when it is non-zero. For example, width
        // 300 with scrollWidth 900 gives children a 900-wide parent.
        val viewportWidth = if (component.scrollWidth != 0) component.scrollWidth else component.width
        val viewportHeight = if (component.scrollHeight != 0) component.scrollHeight else component.height
        InterfaceRenderer.updateInterfaceDimensions(components, component.idHash, viewportWidth, viewportHeight, fireResizeHooks)
        // Item slots and any open sub-interface get the same viewport size as the regular
        // children.
        if (component.itemSlots != null) {
            InterfaceRenderer.updateInterfaceDimensions(component.itemSlots!!, component.idHash, viewportWidth, viewportHeight, fireResizeHooks)
        }
        val openInterface = Client.OPEN_INTERFACES!!.get(component.idHash.toLong()) as SubInterface?
        if (openInterface != null) {
            InterfaceRenderer.updateInterfaceDimensions(openInterface.subInterfaceId, viewportWidth, viewportHeight, fireResizeHooks)
        }
        // Only the game screen interface also resizes the interface displays of the current
        // out-list players and updated NPCs; missing entries are skipped.
        if (component === Client.GAME_SCREEN_INTERFACE) {
            val playerCount = PlayerUpdate.NUM_OUT_PLAYER_INDICES
            val outIndices = PlayerUpdate.OUT_PLAYER_INDICES
            for (i in 0 until playerCount) {
                val player = PlayerUpdate.players[outIndices[i]]
                if (player != null) {
                    player.updateInterfaceDisplay(viewportWidth, viewportHeight, fireResizeHooks)
                }
            }
            val npcCount = Client.NPC_UPDATE_INDEX
            for (i in 0 until npcCount) {
                val node = Client.NPC_MAP.get(Client.NPC_UPDATE_INDICES[i].toLong()) as ObjectNode?
                if (node != null) {
                    (node.value as PathingEntity).updateInterfaceDisplay(viewportWidth, viewportHeight, fireResizeHooks)
                }
            }
        }
    }

    /** Recalculates a component's position from its aspect modes and clamps it to the parent where required. */
    @JvmStatic
    fun componentPositionAdjustment(component: Component, parentWidth: Int, parentHeight: Int) {
        // Horizontal mode 0 is absolute, 1 centred plus the offset, 2 right-aligned, 3
        // proportional with 16384 as the full width, 4 centred plus proportional, and any other
        // value right-aligned proportional. For example, parent 800, width 100 and base 10 give
        // 10, 360 and 690 for modes 0 to 2, and base 8192 in mode 3 gives 400.
        if (component.aspectXType.toInt() == 0) {
            component.x = component.basePositionX
        } else if (component.aspectXType.toInt() == 1) {
            component.x = component.basePositionX + (parentWidth - component.width) / 2
        } else if (component.aspectXType.toInt() == 2) {
            component.x = parentWidth - component.width - component.basePositionX
        } else if (component.aspectXType.toInt() == 3) {
            component.x = component.basePositionX * parentWidth shr 14
        } else if (component.aspectXType.toInt() == 4) {
            component.x = (parentWidth - component.width) / 2 + (component.basePositionX * parentWidth shr 14)
        } else {
            component.x = parentWidth - component.width - (component.basePositionX * parentWidth shr 14)
        }

        // Vertical modes mirror the horizontal ones, using the parent height and basePositionY.
        if (component.aspectYType.toInt() == 0) {
            component.y = component.basePositionY
        } else if (component.aspectYType.toInt() == 1) {
            component.y = (parentHeight - component.height) / 2 + component.basePositionY
        } else if (component.aspectYType.toInt() == 2) {
            component.y = parentHeight - component.height - component.basePositionY
        } else if (component.aspectYType.toInt() == 3) {
            component.y = component.basePositionY * parentHeight shr 14
        } else if (component.aspectYType.toInt() == 4) {
            component.y = (parentHeight - component.height) / 2 + (component.basePositionY * parentHeight shr 14)
        } else {
            component.y = parentHeight - component.height - (component.basePositionY * parentHeight shr 14)
        }

        // Clamping applies only with DISPLAY_HIDDEN_MENU_OPTIONS on, to containers or components
        // with a settingsHash. A negative position goes to 0; otherwise one overflowing the right
        // or bottom edge is pulled back inside.
        if (Client.DISPLAY_HIDDEN_MENU_OPTIONS) {
            val compSettings = Client.getComponentSettings(component)!!
            if (compSettings.settingsHash != 0 || component.type == ComponentType.CONTAINER) {
                if (component.x < 0) component.x = 0
                else if (component.x + component.width > parentWidth) component.x = parentWidth - component.width

                if (component.y < 0) component.y = 0
                else if (component.y + component.height > parentHeight) component.y = parentHeight - component.height
            }
        }
    }

    /** Draws a rotated text label on the minimap. */
    @JvmStatic
    fun drawMinimapText(
        component: Component, dimension: ComponentSurface?,
        clipLeft: Int, clipTop: Int, offsetX: Int, offsetZ: Int,
        iconHeight: Int, text: String?, fontRenderer: AbstractFontRenderer?,
        fontMetrics: FontMetrics?, color: Int
    ) {
        // Camera mode 4 uses the camera yaw alone; other modes add the minimap rotation. Masking
        // with 16383 keeps the index within 0..16383 for the SINE and COSINE tables.
        val rotation = if (Camera.cameraCalculationType == 4) {
            Camera.camAngleY.toInt() and 16383
        } else {
            Camera.camAngleY.toInt() + Client.minimapRotation and 16383
        }

        // Labels are kept only within half the larger side plus 10. For example, a 150x150 minimap
        // gives radius 85, so offsets up to a squared distance of 7225 pass.
        val radius = Math.max(component.width / 2, component.height / 2) + 10
        val distanceSq = offsetZ * offsetZ + offsetX * offsetX

        if (distanceSq <= radius * radius) {
            var sin = MathUtils.SINE[rotation]
            var cos = MathUtils.COSINE[rotation]
            // Outside mode 4 the rotation is scaled by 256 / (minimapZoom + 256). Zoom 0 leaves it
            // unchanged and zoom 256 halves it, drawing the label closer to the centre.
            if (Camera.cameraCalculationType != 4) {
                sin = sin * 256 / (Client.minimapZoom + 256)
                cos = cos * 256 / (Client.minimapZoom + 256)
            }
            // The offsets are rotated with the table values and shifted right 14. Screen Y is
            // taken as up, so it is subtracted below.
            val rotatedX = cos * offsetX + offsetZ * sin shr 14
            val rotatedY = offsetZ * cos - sin * offsetX shr 14
            val textWidth = fontMetrics!!.getTextWidthMultiline(text!!, 100, null)
            val textHeight = fontMetrics.getTextHeightMultiline(text, 100, 0, null)
            val textX = rotatedX - textWidth / 2
            // The label is drawn only if its left edge and rotated Y stay within one component
            // width and height of the centre.
            if (textX >= -component.width && textX <= component.width && rotatedY >= -component.height && rotatedY <= component.height) {
                // The label is centred horizontally on the point and placed above it, lifted by
                // iconHeight plus its own height so it sits over the icon.
                fontRenderer!!.drawText(
                    text, textX + component.width / 2 + clipLeft,
                    clipTop + component.height / 2 - rotatedY - iconHeight - textHeight,
                    textWidth, 50, color, 0, 1, 0, 0, null, null,
                    dimension, clipLeft, clipTop
                )
            }
        }
    }

    /** Marks all components whose bounds overlap the given rectangle to render on top. */
    @JvmStatic
    fun inboundsComponentToTop(x: Int, y: Int, width: Int, height: Int) {
        // Only the slots filled this pass are tested. The overlap is strict on every side, so a
        // slot that only touches the rectangle, such as bg.x + bg.width == x, is not marked.
        for (i in 0 until Client.componentBackgroundCount) {
            val bg = Client.INTERFACE_BG_COMPONENTS[i] ?: continue
            if (bg.x + bg.width > x && bg.x < x + width && bg.height + bg.y > y && bg.y < height + y) {
                Client.IS_COMPONENT_ON_TOP[i] = true
            }
        }
    }

    /**
     * Stores the component and its position; passing null with -1 coordinates returns to the
     * starting state of these fields.
     */
    @JvmStatic
    fun setChatDisplay(component: Component?, x: Int, y: Int) {
        chatDisplayComponent = component
        chatDisplayX = x
        chatDisplayY = y
    }

    @JvmStatic
    fun renderItems(toolkit: AbstractToolkit?) {
        // Does nothing without a toolkit or with an empty queue, so calling it every frame is
        // cheap.
        if (toolkit == null) return
        if (Component.ITEMS.isEmpty()) return
        val activeToolkit = PreferenceManager.preferences!!.activeToolkit!!
        if (activeToolkit.getValue() == 0) {
            // Toolkit 0: render the queued item sprites with the given toolkit itself
            var item = Component.ITEMS.getFirst() as Item?
            while (item != null) {
                // Sprites are built with the given toolkit as both the render target and
                // destination, using the shared font renderer. Each visited item is unlinked after
                // its request, so the queue drains.
                TypeLists.OBJ!!.getSprite(toolkit, toolkit, item.id, item.amount,
                    item.outlineSize, item.shadowColor, false, false,
                    item.stackMode, Renderers.FONT_RENDERER!!, if (item.hasPlayerAppearance) PlayerUpdate.MY_PLAYER!!.playerAppearance else null)
                item.unlink()
                item = Component.ITEMS.next() as Item?
            }
            GameShell.setComponentsOnTop()
        } else {
            // Other toolkits: render through a separate, lazily created item renderer
            if (Renderers.GPU_ITEM_RENDERER == null) {
                // The separate item renderer is created once on a 36x32 canvas, with its own p11
                // font renderer, and is reused on later calls.
                val canvas = Canvas()
                canvas.setSize(36, 32)
                Renderers.GPU_ITEM_RENDERER = AbstractToolkit.create(
                    0, canvas, TypeLists.MATERIALS, Resource.SHADER, 0
                )
                Renderers.GPU_ITEM_FONT_RENDERER = Renderers.GPU_ITEM_RENDERER!!.createFontRenderer(
                    FontMetrics.getFontMetrics(Resource.FONT_METRICS, FontManager.p11FullIndex),
                    SpriteType.decodeGroup(Resource.SPRITES, FontManager.p11FullIndex),
                    true
                )
            }

            var item = Component.ITEMS.getFirst() as Item?
            while (item != null) {
                // Items are rendered with the separate renderer and font and given the passed
                // toolkit as the second argument; each item is unlinked as it is handled.
                TypeLists.OBJ!!.getSprite(Renderers.GPU_ITEM_RENDERER!!, toolkit, item.id,
                    item.amount, item.outlineSize, item.shadowColor, false, false,
                    item.stackMode, Renderers.GPU_ITEM_FONT_RENDERER!!,
                    if (item.hasPlayerAppearance) PlayerUpdate.MY_PLAYER!!.playerAppearance else null)
                item.unlink()
                item = Component.ITEMS.next() as Item?
            }
        }
    }
}
