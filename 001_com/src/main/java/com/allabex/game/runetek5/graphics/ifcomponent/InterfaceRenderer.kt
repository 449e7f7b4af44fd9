/*
 * Runs the per-cycle input and hook logic for a tree of interface components, and sizes that tree
 * when its parent resizes. processInterfaceCycle visits each child whose parentId matches. For
 * each one it builds a clipped screen rectangle, tests the pointer and the first queued click
 * against it, and fires key-bound options. It also starts drags, handles special content types
 * (game view, minimap, world map) and queues HookRequest objects. It then recurses into
 * containers, item slots and open sub-interfaces. updateInterfaceDimensions walks the same
 * parentId tree through initSizes and clamps scroll offsets. State is shared through Client's hook
 * lists, drag, selection and menuItemCount fields, and through per-component flags such as
 * isPressed and isHooked, which make hooks fire on transitions.
 */
package com.allabex.game.runetek5.graphics.ifcomponent

import com.obnoria.hud.OrbitHud
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cinematic.IntroMoviePlayback
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.input.mouse.PanelCursor
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.USE_OPTIONS_FLAGS
import com.allabex.game.runetek5.client.menu.interfaceComponentHovered
import com.allabex.game.runetek5.client.menu.tileHovered
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.entity.pathingentity.EntityOverhead
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.utils.TextUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object InterfaceRenderer {
	/**
	 * Label for the minimap click-to-walk entry. While it is null, the minimap branch adds no walk
	 * entry.
	 */
	@JvmField
	var translatedUptext: String? = null
	/**
	 * World-map centre Y captured when a drag begins, paired with Interface.worldMapDragStartX.
	 * Pointer offsets are added to this fixed origin, so each cycle's centre is recomputed from
	 * the drag start rather than from the previous cycle's centre.
	 */
	@JvmField
	var worldMapDragStartY: Int = 0
	/**
	 * Set to 0 by startDragging. resetPendingHooks clears the dragging and selected components
	 * only while this is 0.
	 */
	@JvmField
	var dragTickCount: Int = 0
	/**
	 * The client cycle of the frame whose interfaces are being drawn (set by the frame renderers);
	 * a component stamped with it was drawn this frame.
	 */
	@JvmField
	var lastRenderedCycle: Int = 0

	/**
	 * Handles only entries whose parentId equals parentId, so one flat array can hold a whole tree
	 * and each recursive call picks out one level. The clip bounds narrow at each level.
	 * parentOffsetX/Y is the parent's screen origin after its scroll, which makes component.x/y
	 * parent-relative. mouseX/mouseY are the live pointer used for hover tests, while click tests
	 * read the first MOUSE_MOVEMENTS record instead.
	 */
	@JvmStatic
	fun processInterfaceCycle(
		parentInterface: Interface,
		childComponents: Array<Component?>,
		parentId: Int,
		clipStartX: Int,
		clipStartY: Int,
		clipEndX: Int,
		clipEndY: Int,
		parentOffsetX: Int,
		parentOffsetY: Int,
		mouseX: Int,
		mouseY: Int,
	) {
		for (index in childComponents.indices) {
			val component = childComponents[index]
			if (component == null || parentId != component.parentId) {
				continue
			}
			// This runs before absParentX/Y are computed, so any change it makes to the
			// component's position is reflected in this cycle's bounds.
			OrbitHud.prepareComponent(component, parentOffsetX, parentOffsetY)
			// When this is false, the click-through, hover and click tests below all fail for this
			// component. Key triggers and transmit hooks, which do not test the pointer, still
			// run.
			val allowsRealPointer = OrbitHud.allowsNativePointer(component)

			val absParentX = parentOffsetX + component.x
			val absParentY = parentOffsetY + component.y
			val clipMinX: Int
			val clipMinY: Int
			val clipMaxX: Int
			val clipMaxY: Int
			// Components of this type inherit the ancestor's clip unchanged, so their own width
			// and height do not limit their children.
			if (component.type == ComponentType.TYPE_2) {
				// Clip region component - use clip bounds directly
				clipMinX = clipStartX
				clipMinY = clipStartY
				clipMaxX = clipEndX
				clipMaxY = clipEndY
			} else {
				// Regular component - use component bounds clipped to ancestor clip
				val rightX = absParentX + component.width
				val bottomY = absParentY + component.height
				// LINE components get one extra pixel on the right and bottom edges. For example,
				// x 10 with width 0 gives clipMaxX 11 instead of 10, so the rectangle stays one
				// pixel wide rather than empty.
				val lineBias = if (component.type == ComponentType.LINE) 1 else 0
				clipMinX = maxOf(absParentX, clipStartX)
				clipMinY = maxOf(absParentY, clipStartY)
				clipMaxX = minOf(rightX + lineBias, clipEndX)
				clipMaxY = minOf(bottomY + lineBias, clipEndY)
			}
			// An empty or inverted rectangle means the component is fully clipped. For example, a
			// component at x 300 inside a clip ending at 250 gives clipMinX 300 and clipMaxX 250.
			val onScreen = clipMinX < clipMaxX && clipMinY < clipMaxY
			// Consider a non-container with no script, a zero settingsHash, that is not the
			// selected component and not an ignored content type. It has nothing to react to, so
			// only its item sprite is prepared when on screen. The rest of the body is skipped,
			// including the hidden check.
			if (component.type != ComponentType.CONTAINER) {
				if (!component.hasScript) {
					if (Client.getComponentSettings(component)!!.settingsHash == 0 && component != Client.selectedComponent && !component.isIgnoredContentType) {
						if (onScreen) {
							if (component.containerItemId != -1) InterfaceComponentRenderer.drawObjSprite(Renderers.activeToolkit!!, component)
						}
						continue
					}
				}
			}

			// Hidden components skip everything below, including the recursion, so their whole
			// subtree is left out this cycle.
			if (isComponentHidden(component)) {
				continue
			}

			// Record the screen position of the component being dragged
			val draggingWidget = Client.draggingComponent
			// When the walk reaches the dragged component, its current absolute position,
			// including any parent scroll, is recorded as the drag start.
			if (component == draggingWidget && draggingWidget != null && Client.hasDepthFlags(draggingWidget)) {
				Client.setDraggingComponent(true)
				Client.setDragStartX(absParentX)
				Client.setDragStartY(absParentY)
			}

			// Perform interface logic only if required
			if (component.hasInteraction || onScreen) {
				// A click-through-blocking component under the pointer has two effects. It
				// discards the positional hooks queued so far. While the menu is closed, it also
				// discards menu entries built by components visited earlier. Only this component
				// and later ones can then react to the pointer.
				if (allowsRealPointer && component.preventClickThrough && mouseX in clipMinX..<clipMaxX && mouseY in clipMinY..<clipMaxY) {
					// click through prevented - remove menu item
					resetPendingHooks()

					if (!MiniMenu.isOpen) {
						MiniMenu.resetEntries()
					}
				}

				// Check if component is pixel sensitive
				val isPixelSensitive = component.clickMask && component.type == ComponentType.SPRITE && component.transparency == 0 && component.skyboxId < 0 && component.containerItemId == -1 && component.videoFileId == -1 && !component.tiling && component.angle2d == 0
				// The pointer must lie inside the clip. For pixel-sensitive sprites it must also
				// fall in the span recorded for its row, rowStartX[y] through rowStartX[y] +
				// rowWidth[y] inclusive. For example, a row with rowStartX 3 and rowWidth 5
				// accepts localX 3 to 8. If the sprite's size differs from the component's, or no
				// sprite is returned, the rectangle alone decides. withinBounds can still be
				// cleared below by menu state.
				var withinBounds = allowsRealPointer && mouseX in clipMinX..<clipMaxX && mouseY in clipMinY..<clipMaxY && (!isPixelSensitive || component.addInteractiveSprite(Renderers.activeToolkit!!)?.let { sprite ->
					if (sprite.width == component.width && component.height == sprite.height) {
						val localX = mouseX - absParentX
						val localY = mouseY - absParentY
						localY in sprite.rowStartX.indices && localX >= sprite.rowStartX[localY] && localX <= sprite.rowStartX[localY] + sprite.rowWidth[localY]
					} else {
						true
					}
				} ?: true)

				// Cursor overrides are skipped during use-on selection, so the cursor set by
				// setUseOptionFlags is kept.
				if (!Client.interfaceSelectionActive) {
					if (withinBounds) {
						if (component.moveOverCursor >= 0) {
							Client.defaultMenuCursor = component.moveOverCursor
						} else if (component.preventClickThrough) {
							Client.defaultMenuCursor = -1
						}
					}
				}

				if (!MiniMenu.isOpen) {
					// Menu entries for this component are built only while the mini menu is closed
					// and the parent interface allows interaction.
					if (withinBounds && !parentInterface.preventInteraction) {
						interfaceComponentHovered(component)
					}
				}

				// Left button held within component bounds
				val pressedThisTick = MouseRecord.recorder?.leftButtonDown() == true && withinBounds

				// Check if mouse click occured and was within component bounds
				var wasClicked = false
				// Only the first queued mouse record is examined, and only when its click type is
				// 0. Its coordinates, not the live pointer, decide whether this component was
				// clicked.
				val mouseRecord = Client.MOUSE_MOVEMENTS.first as? MouseRecord
				if (allowsRealPointer && mouseRecord != null && mouseRecord.getClickType() == 0 && mouseRecord.getX() >= clipMinX && mouseRecord.getY() >= clipMinY && mouseRecord.getX() < clipMaxX && mouseRecord.getY() < clipMaxY) {
					// This is the same row-span test as withinBounds, applied to the click
					// coordinates.
					wasClicked = !isPixelSensitive || component.addInteractiveSprite(Renderers.activeToolkit!!)?.let { sprite ->
						if (sprite.width == component.width && component.height == sprite.height) {
							val localX = mouseRecord.getX() - absParentX
							val localY = mouseRecord.getY() - absParentY
							localY in sprite.rowStartX.indices && localX >= sprite.rowStartX[localY] && localX <= sprite.rowStartX[localY] + sprite.rowWidth[localY]
						} else {
							true
						}
					} ?: true
				}

				// Each keyIndex is an option slot bound by a character code (keyCharCodes) or by a
				// list of key codes with modifier masks (keyTriggeringAction with
				// keyTriggerParams). No slot is checked while the console is open.
				if (component.hasInteraction && !Console.isOpen()) {
					for (keyIndex in component.keyTriggeringAction!!.indices) {
						var triggeredByKey = false
						var hasAction = false

						// Character bindings are tried first against the keyCachePointerPoss
						// entries of KEYS_PRESSED. A match whose cooldown has not expired sets
						// triggeredByKey without hasAction. That keeps the cooldown from being
						// cleared further down while the key is still held.
						if (component.keyCharCodes!![keyIndex] > 0) {
							for (i in 0..<Client.keyCachePointerPoss) {
								if (component.keyCharCodes!![keyIndex] != Client.KEYS_PRESSED[i]!!.getCharacter().code) {
									continue
								}

								triggeredByKey = true
								val cycles = component.cycles
								if (cycles != null && cycles[keyIndex] > Client.cycles) {
									break
								}

								hasAction = true
								break
							}
						}

						// Key-code bindings are consulted only when no character binding matched
						// this slot.
						if (!triggeredByKey) {
							if (component.keyTriggeringAction!![keyIndex] != null) {
								var triggerKeyOffset = 0
								while (triggerKeyOffset < component.keyTriggeringAction!![keyIndex]!!.size) {
									val triggerKeyCode = component.keyTriggeringAction!![keyIndex]!![triggerKeyOffset].toInt()
									// A key for which KeyboardMovement.suppressesKeyTrigger
									// returns true is ignored here, even while held.
									if (KeyRecorder.keyRecorder?.held(triggerKeyCode) == true && !KeyboardMovement.suppressesKeyTrigger(triggerKeyCode)) {
										triggeredByKey = true
										val cycles = component.cycles
										if (cycles != null && cycles[keyIndex] > Client.cycles) {
											break
										}

										val modifierMask = component.keyTriggerParams!![keyIndex]!![triggerKeyOffset].toInt()
										// Modifier bits work as follows. Bit 8 rejects the binding
										// if any of keys 86, 82 or 81 is held. Bits 2, 1 and 4
										// require 86, 82 and 81 respectively. Failing a bit moves
										// on to the slot's next key code. For example, mask 3
										// fires only with both 86 and 82 held.
										if (modifierMask != 0) {
											if (modifierMask and 8 != 0 && (KeyRecorder.keyRecorder?.held(86) == true || KeyRecorder.keyRecorder?.held(82) == true || KeyRecorder.keyRecorder?.held(81) == true)) {
												++triggerKeyOffset
												continue
											}

											if (modifierMask and 2 != 0 && KeyRecorder.keyRecorder?.held(86) != true) {
												++triggerKeyOffset
												continue
											}

											if (modifierMask and 1 != 0 && KeyRecorder.keyRecorder?.held(82) != true) {
												++triggerKeyOffset
												continue
											}

											if (modifierMask and 4 != 0 && KeyRecorder.keyRecorder?.held(81) != true) {
												++triggerKeyOffset
												continue
											}
										}
										hasAction = true
										break
									}

									++triggerKeyOffset
								}
							}
						}

						if (hasAction) {
							PanelCursor.keyFired(
								component.idHash,
							)
							// Slots 0 to 9 send option numbers 1 to 10. Slot 10 starts use-on
							// selection with this component as the source. Higher slots only
							// update their cooldown.
							if (keyIndex < 10) {
								Interface.ifOptionInteract(keyIndex + 1, component.idHash, component.slotId, "")
							} else if (keyIndex == 10) {
								InterfaceComponentRenderer.cancelInterfaceSelection()

								// The use-on source label comes from the component's use option
								// string and falls back to "Null" when there is none.
								val componentSettings = Client.getComponentSettings(component)!!
								setUseOptionFlags(component, componentSettings.useOptionFlags, componentSettings.interfaceId)
								Client.useOnType = Interface.getUseOptionString(component)

								if (Client.useOnType == null) {
									Client.useOnType = "Null"
								}

								Client.useOnTarget = component.opBase + TextUtils.setTextColor(16777215)
							}

							// cycleSteps sets the cooldown. A slot blocks while cycles[keyIndex] >
							// Client.cycles, so step 5 at cycle 100 stores 105 and the slot can
							// fire again at cycle 105. Step 0 stores Int.MAX_VALUE, so the slot
							// fires again only after the key is released and the entry is reset to
							// 0.
							val updatedCycle = component.cycleSteps!![keyIndex]
							// The cooldown array is created on first use and sized to the number
							// of key slots.
							if (component.cycles == null) {
								component.cycles = IntArray(component.keyTriggeringAction!!.size)
							}

							// No cycle length
							if (updatedCycle != 0) {
								component.cycles!![keyIndex] = Client.cycles + updatedCycle
							} else {
								component.cycles!![keyIndex] = Int.Companion.MAX_VALUE
							}
						}

						val cycles = component.cycles
						// Releasing every binding of a slot clears its cooldown. A held key with
						// step 0 therefore fires once per press.
						if (!triggeredByKey && cycles != null) {
							cycles[keyIndex] = 0
						}
					}
				}

				// startDragging ignores this unless no drag is active, the menu is closed and the
				// component has depth flags. The offset passed is where the click landed inside
				// the component.
				if (wasClicked) {
					startDragging(component, if (mouseRecord != null) mouseRecord.getX() - absParentX else 0, if (mouseRecord != null) mouseRecord.getY() - absParentY else 0)
				}

				// While another component is being dragged, a drag-enabled component under the
				// pointer becomes the hovered drop target.
				if (Client.draggingComponent != null && component != Client.draggingComponent && withinBounds && Client.getComponentSettings(component)!!.dragEnabled()) {
					Client.hoveredComponent = component
				}

				// The selected component's screen rectangle is refreshed each cycle it is visited,
				// so later code sees this cycle's layout and scroll.
				if (component == Client.selectedComponent) {
					Client.setComponentSelected(true)
					Client.selectedComponentX = absParentX
					Client.selectedComponentY = absParentY
					Client.selectedComponentWidth = Client.selectedComponent!!.width
					Client.selectedComponentHeight = Client.selectedComponent!!.height
				}

				// clickAllowed and leftClickAllowed start from this cycle's click and held state
				// and can be vetoed below, before any hook reads them.
				if (component.hasScript || component.contentType != null) {
					var clickAllowed = wasClicked
					var leftClickAllowed = pressedThisTick

					// Mouse wheel movement is delivered through onMouseMove, with the wheel delta
					// carried in mouseY.
					if (withinBounds && Client.mouseWheelDelta != 0 && component.onMouseMove != null) {
						val hookRequest = HookRequest()
						hookRequest.hasMousePosition = true
						hookRequest.source = component
						hookRequest.mouseY = Client.mouseWheelDelta
						hookRequest.params = component.onMouseMove
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// While dragging, press hooks are suppressed but hover still counts. With the
					// menu open, or menuItemCount above 0 outside the world map, hover is
					// cancelled too. The world map is exempt because it keeps its own press and
					// drag state in menuItemCount.
					if (Client.draggingComponent != null) {
						clickAllowed = false
						leftClickAllowed = false
					} else if (MiniMenu.isOpen || component.contentType != ComponentContentType.WORLDMAP && Client.menuItemCount > 0) {
						clickAllowed = false
						leftClickAllowed = false
						withinBounds = false
					}

					if (component.contentType != null) {
						// The game view registers itself as GAME_SCREEN_INTERFACE. The skybox is
						// updated for the view height only when it exists and no region is
						// loading. With no environment, the ?. call does nothing.
						if (component.contentType == ComponentContentType.GAME_WINDOW || component.contentType == ComponentContentType.CONTENT_TYPE_1403) {
							Client.GAME_SCREEN_INTERFACE = component

							val region = Resource.mapRegion
							val environment = region?.environmentManager?.environment
							if (environment == null || environment.skybox != null && Resource.mapRegionLoaderTask?.isLoadingRegion() != true) {
								environment?.skybox?.updateForHeight(
									Renderers.activeToolkit!!,
									component.height,
									PreferenceManager.preferences?.skyboxes?.value ?: 0,
								)
							}

							// For the main game view with the pointer inside, tile options are
							// built first. Each entity overhead whose rectangle holds the pointer
							// then resets the menu and adds its entity options, so the last match
							// in list order is the one left.
							if (component.contentType == ComponentContentType.GAME_WINDOW && !MiniMenu.isOpen && mouseX in clipMinX..<clipMaxX && mouseY in clipMinY..<clipMaxY) {
								tileHovered(Renderers.activeToolkit!!, mouseX, mouseY)

								// Check if client requires entity-based menu items on interface
								var overheadNode = Client.ENTITY_OVERHEADS.first as EntityOverhead?
								while (overheadNode != null) {
									if (mouseX >= overheadNode.startX && mouseX < overheadNode.endX && mouseY >= overheadNode.startY && mouseY < overheadNode.endY) {
										MiniMenu.resetEntries()

										val entity = overheadNode.pathingEntity!!
										PathingEntity.interfaceComponentOnEntity(entity)
									}

									overheadNode = Client.ENTITY_OVERHEADS.getNext() as EntityOverhead?
								}
							}

							// Run interface triggers and overhead cycles for visible players and npcs
							run {
								// Each listed player, and then each listed npc, runs its per-cycle
								// interface trigger and overhead cycle. Both use this component's
								// clip and scrolled origin.
								for (i in 0..<PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
									val key = PlayerUpdate.OUT_PLAYER_INDICES[i]
									val player = PlayerUpdate.players[key]
									player?.let {
										CS2Executor.executeIfTrigger(ClientTriggerType.IF_PLAYER_CYCLE, -1, player, PlayerUpdate.OUT_PLAYER_INDICES[i])
										player.processOverheadInterfaceCycle(
											clipMinX,
											clipMinY,
											clipMaxX,
											clipMaxY,
											absParentX - component.scrollX,
											absParentY - component.scrollY,
											mouseX,
											mouseY,
										)
									}
								}
							}

							run {
								for (i in 0..<Client.NPC_UPDATE_INDEX) {
									val key = Client.NPC_UPDATE_INDICES[i]
									val node = Client.NPC_MAP[key] as ObjectNode?
									if (node != null) {
										val npcEntity = node.value as NpcEntity

										// The trigger argument is the npc definition type, or 0
										// when definitions are missing.
										CS2Executor.executeIfTrigger(ClientTriggerType.IF_NPC_CYCLE, npcEntity.definitions?.type ?: 0, node.value as PathingEntity, key)
										(node.value as PathingEntity?)!!
											.processOverheadInterfaceCycle(
												clipMinX,
												clipMinY,
												clipMaxX,
												clipMaxY,
												absParentX - component.scrollX,
												absParentY - component.scrollY,
												mouseX,
												mouseY,
											)
									}
								}
							}
							// The game view queues none of the hooks below and is never recursed
							// into, because continue ends this component's handling here.
							continue
						} else if (component.contentType == ComponentContentType.MINIMAP) {
							val sprite = component.addInteractiveSprite(Renderers.activeToolkit!!)
							if (sprite != null) {
								// Minimap clicks are accepted only while minimapState is 0 or 3.
								if (ComponentMinimap.minimapState == 0 || ComponentMinimap.minimapState == 3) {
									if (!MiniMenu.isOpen && mouseX in clipMinX..<clipMaxX && mouseY in clipMinY..<clipMaxY) {
										val localX = mouseX - absParentX
										val localY = mouseY - absParentY
										val rowEnd = sprite.rowStartX[localY] + sprite.rowWidth[localY]
										// For the component hash below, while OrbitHud is active,
										// the row end itself counts as outside, making the span
										// exclusive instead of inclusive.
										val pastEnd = if (OrbitHud.active() && component.idHash == 48890046) {
											localX >= rowEnd
										} else {
											localX > rowEnd
										}
										if (localX >= sprite.rowStartX[localY] && !pastEnd) {
											// These are pixel offsets from the minimap centre.
											val relativeX = localX - component.width / 2
											val relativeY = localY - component.height / 2
											var mapX = 0
											var mapY = 0

											// Masking with 16383 keeps the table index in
											// 0..16383. In camera mode 4 the plain camera yaw is
											// used. Otherwise minimapRotation is added and sine
											// and cosine are scaled by (minimapZoom + 256) / 256.
											// For example, zoom 0 leaves them unchanged and zoom
											// 256 doubles them.
											val angle =
												if (Camera.cameraCalculationType == 4) Camera.camAngleY.toInt() and 16383 else Camera.camAngleY.toInt() + Client.minimapRotation and 16383
											var sinAngle = MathUtils.SINE[angle]
											var cosAngle = MathUtils.COSINE[angle]
											if (Camera.cameraCalculationType != 4) {
												sinAngle = sinAngle * (Client.minimapZoom + 256) shr 8
												cosAngle = cosAngle * (Client.minimapZoom + 256) shr 8
											}

											// This rotates the pixel offset and shifts out 14
											// fractional bits. shr 2 then brings pixels to the
											// same units as an absolute coordinate shr 9, so four
											// pixels make one unit. Y is subtracted because screen
											// Y grows downward.
											val worldX = cosAngle * relativeX + relativeY * sinAngle shr 14
											val worldY = cosAngle * relativeY - relativeX * sinAngle shr 14
											if (Camera.cameraCalculationType == 4) {
												mapX = (Client.cameraTargetAbsX shr 9) + (worldX shr 2)
												mapY = (Client.cameraTargetAbsY shr 9) - (worldY shr 2)
											} else {
												// A larger player is measured from its footprint:
												// (size - 1) * 256 is subtracted before the shift,
												// so size 2 subtracts 256 and size 1 subtracts
												// nothing.
												val multiSize = (PlayerUpdate.MY_PLAYER!!.size - 1) * 256
												mapX = (PlayerUpdate.MY_PLAYER!!.absolutePosition.coords.x.toInt() - multiSize shr 9) + (worldX shr 2)
												mapY = (PlayerUpdate.MY_PLAYER!!.absolutePosition.coords.z.toInt() - multiSize shr 9) - (worldY shr 2)
											}

											// During use-on selection with bit 64 of
											// USE_OPTIONS_FLAGS set, the minimap offers a use-on
											// entry for this map point. If the source component no
											// longer exists, selection is cancelled instead.
											if (Client.interfaceSelectionActive && USE_OPTIONS_FLAGS and 64 != 0) {
												val selectedComponent = Component.listIcomponent(Client.selectedComponentHash, Client.selectedSlotId)
												if (selectedComponent != null) {
													MiniMenu.addEntry(Client.useOnType!!, " ->", MiniMenu.useOnCursor, 59, component.containerItemId, 1L, mapX, mapY, true, false, (component.slotId or component.idHash).toLong(), true)
												} else {
													InterfaceComponentRenderer.cancelInterfaceSelection()
												}
											} else {
												// Outside use-on selection, a face-here entry is
												// added for the game matched below. A walk entry is
												// added when click-to-walk is allowed and
												// translatedUptext is set.
												if (Game.STELLAR_DAWN == Client.CURRENT_GAME) {
													MiniMenu.addEntry(LocalizedText.FACE_HERE.translate(Client.CURRENT_LANGUAGE!!), "", -1, 60, -1, 1L, mapX, mapY, true, false, 0L, true)
												}

												val uptext = translatedUptext
												if (KeyboardMovement.allowsClickToWalk() && uptext != null) {
													MiniMenu.addEntry(uptext, "", CursorManager.activeCursorId, 23, -1, 1L, mapX, mapY, true, false, 0L, true)
												}
											}
										}
									}
								}
							}
							continue
						} else if (component.contentType == ComponentContentType.WORLDMAP) {
							// The world map registers itself and becomes interactive while
							// hovered. Client.menuItemCount holds its button state: 0 idle, 1
							// pressed, 2 panning. A click stores a teleport target and enters 1.
							// Holding and moving enters 2 and pans. Releasing from 1 runs the
							// pending menu selection. Every release returns to 0.
							WorldMap.worldmapComponent = component
							if (withinBounds) {
								WorldMapDisplay.isInteractive = true
							}

							if (clickAllowed) {
								// The click is measured from the map centre, scaled by 2 /
								// mapZoom, with Y negated so up is positive. For example, a click
								// 40 pixels right of centre at zoom 4 gives 20.
								val clickX = if (mouseRecord != null) ((mouseRecord.getX() - absParentX - component.width / 2) * 2.0 / WorldMap.mapZoom).toInt() else null
								val clickY = if (mouseRecord != null) (-((mouseRecord.getY() - absParentY - component.height / 2) * 2.0) / WorldMap.mapZoom).toInt() else null
								val absX: Int = if (clickX != null) clickX + WorldMap.mapSquareAbsX + WorldMapDisplay.mapCenterX else 0
								val absY = if (clickY != null) clickY + WorldMap.mapSquareAbsY + WorldMapDisplay.mapCenterY else 0

								// Without a static element, the click is dropped and the next
								// component is handled.
								val currentElement = WorldMapDisplay.getStaticElement() ?: continue

								val worldPosition = IntArray(3)
								currentElement.mapToGameCoords(absX, absY, worldPosition)

								// With key 82 held and PLAYER_RIGHTS above 0, the teleport command
								// runs immediately, and menuItemCount stays unchanged.
								if (KeyRecorder.keyRecorder?.held(82) == true && Client.PLAYER_RIGHTS > 0) {
									CommandExecutor.executeTeleportCommand(worldPosition[0], worldPosition[1], worldPosition[2])
									continue
								}

								// mapToGameCoords fills indexes 0, 1 and 2, which are stored as
								// the Z, X and Y teleport positions in that order.
								CommandExecutor.teleportCommandRequested = true
								CommandExecutor.teleportCommandPositionZ = worldPosition[0]
								CommandExecutor.teleportCommandPositionX = worldPosition[1]
								CommandExecutor.teleportCommandPositionY = worldPosition[2]
								Client.menuItemCount = 1

								Client.isMapMoving = false
								// Client.mouseX and Y keep the press point.
								Client.mouseX = MouseRecord.recorder?.getMouseX() ?: 0
								Client.mouseY = MouseRecord.recorder?.getMouseY() ?: 0
							} else if (leftClickAllowed && Client.menuItemCount > 0) {
								// Any movement away from the stored press point turns a press into
								// a pan, capturing the current centre as the pan origin.
								if (Client.menuItemCount == 1 && (Client.mouseX != (MouseRecord.recorder?.getMouseX() ?: 0) || Client.mouseY != (MouseRecord.recorder?.getMouseY() ?: 0))) {
									Interface.worldMapDragStartX = WorldMapDisplay.mapCenterX
									worldMapDragStartY = WorldMapDisplay.mapCenterY
									Client.menuItemCount = 2
								}

								if (Client.menuItemCount == 2) {
									Client.isMapMoving = true
									// The centre moves by the press point minus the live pointer,
									// scaled by 2 / requestedMapZoom. For example, dragging 30
									// pixels left at zoom 2 adds 30 to the centre X. Y uses the
									// opposite sign.
									WorldMapDisplay.setMapCenterX(
										Interface.worldMapDragStartX + ((Client.mouseX - (MouseRecord.recorder?.getMouseX() ?: 0)) * 2.0 / WorldMap.requestedMapZoom).toInt(),
									)
									WorldMapDisplay.setMapCenterY(
										worldMapDragStartY - ((Client.mouseY - (MouseRecord.recorder?.getMouseY() ?: 0)) * 2.0 / WorldMap.requestedMapZoom).toInt(),
									)
								}
							} else {
								if (Client.menuItemCount > 0 && !Client.isMapMoving) {
									// After a press without panning, the menu selection runs at
									// the stored press point if the menu has entries, or if it has
									// more than two entries with open mode 1 or an interface
									// action on top.
									if ((Client.menuOpenMode == 1 || MiniMenu.isTopEntryInterfaceAction()) && MiniMenu.entryCount > 2) {
										StaticMethods.processMenuSelection(Client.mouseX, Client.mouseY)
									} else if (MiniMenu.hasEntries()) {
										StaticMethods.processMenuSelection(Client.mouseX, Client.mouseY)
									}
								}

								Client.menuItemCount = 0
							}
							continue
						} else if (component.contentType == ComponentContentType.WORLD_MAP_OVERVIEW) {
							// Clicks on the overview mark a destination at the pointer position
							// relative to the component.
							if (leftClickAllowed) {
								WorldMapDisplay.markDestination((MouseRecord.recorder?.getMouseX() ?: 0) - absParentX, (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY, component.width, component.height)
							}
							continue
						} else if (component.contentType == ComponentContentType.CONTENT_TYPE_1406) {
							// The chat display is positioned from this component's origin. No
							// hooks are queued and no children are walked for it.
							InterfaceComponentRenderer.setChatDisplay(component, absParentX, absParentY)
							continue
						}
					}

					// Button down
					if (!component.isPressed && clickAllowed) {
						component.isPressed = true
						if (component.onClick != null) {
							val hookRequest = HookRequest()
							hookRequest.hasMousePosition = true
							hookRequest.source = component
							// onClick reports the click record's position, while the repeat, hold,
							// hover and release hooks report the live recorder position.
							hookRequest.mouseX = if (mouseRecord != null) mouseRecord.getX() - absParentX else 0
							hookRequest.mouseY = if (mouseRecord != null) mouseRecord.getY() - absParentY else 0
							hookRequest.params = component.onClick
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}
					}

					// Button still down
					if (component.isPressed && leftClickAllowed && component.onClickRepeat != null) {
						val hookRequest = HookRequest()
						hookRequest.hasMousePosition = true
						hookRequest.source = component
						hookRequest.mouseX = (MouseRecord.recorder?.getMouseX() ?: 0) - absParentX
						hookRequest.mouseY = (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY
						hookRequest.params = component.onClickRepeat
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Button up
					if (component.isPressed && !leftClickAllowed) {
						component.isPressed = false
						if (component.onRelease != null) {
							val hookRequest = HookRequest()
							hookRequest.hasMousePosition = true
							hookRequest.source = component
							hookRequest.mouseX = (MouseRecord.recorder?.getMouseX() ?: 0) - absParentX
							hookRequest.mouseY = (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY
							hookRequest.params = component.onRelease
							Client.MOUSE_HOOK_REQUESTS.addFirst(hookRequest)
						}
					}

					// Button held
					if (leftClickAllowed && component.onHold != null) {
						val hookRequest = HookRequest()
						hookRequest.hasMousePosition = true
						hookRequest.source = component
						hookRequest.mouseX = (MouseRecord.recorder?.getMouseX() ?: 0) - absParentX
						hookRequest.mouseY = (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY
						hookRequest.params = component.onHold
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Hover enter
					if (!component.isHooked && withinBounds) {
						component.isHooked = true
						if (component.onMouseOver != null) {
							val hookRequest = HookRequest()
							hookRequest.hasMousePosition = true
							hookRequest.source = component
							hookRequest.mouseX = (MouseRecord.recorder?.getMouseX() ?: 0) - absParentX
							hookRequest.mouseY = (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY
							hookRequest.params = component.onMouseOver
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}
					}

					// Hover ticking
					if (component.isHooked && withinBounds && component.popupScript != null) {
						val popupHook = HookRequest()
						popupHook.hasMousePosition = true
						popupHook.source = component
						popupHook.mouseX = (MouseRecord.recorder?.getMouseX() ?: 0) - absParentX
						popupHook.mouseY = (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY
						popupHook.params = component.popupScript
						Client.PENDING_HOOK_REQUESTS.addFirst(popupHook)
					}

					// Hover exit
					if (component.isHooked && !withinBounds) {
						component.isHooked = false
						if (component.onMouseLeaveScript != null) {
							val hookRequest = HookRequest()
							hookRequest.hasMousePosition = true
							hookRequest.source = component
							hookRequest.mouseX = (MouseRecord.recorder?.getMouseX() ?: 0) - absParentX
							hookRequest.mouseY = (MouseRecord.recorder?.getMouseY() ?: 0) - absParentY
							hookRequest.params = component.onMouseLeaveScript
							Client.MOUSE_HOOK_REQUESTS.addFirst(hookRequest)
						}
					}

					// Timer
					if (component.onTimer != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onTimer
						Client.TICK_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Varc, varc string, varp, container, stat and clan-var transmits share one pattern.
					// The 32-entry ring is read with "and 31" from the last cycle seen. With no
					// filter, or more than 32 events since then, the hook fires once
					// unconditionally, because older entries are overwritten. For example, last 10
					// and now 50 is 40 events, so it fires without scanning.
					if (component.onVarcTransmit != null && Client.varcUpdateCycle > component.lastVarcTransmitCycle) {
						val varcTransmitFilter = component.varcTransmitFilter
						// A filter match queues at most one hook per cycle, through the labelled
						// break, even when several matching ids changed.
						if (varcTransmitFilter != null && Client.varcUpdateCycle - component.lastVarcTransmitCycle <= 32) {
							varcLoop@ for (cycle in component.lastVarcTransmitCycle..<Client.varcUpdateCycle) {
								val varcId = Client.recentVarcUpdates[cycle and 31]

								for (j in varcTransmitFilter.indices) {
									if (varcId == varcTransmitFilter[j]) {
										val hookRequest = HookRequest()
										hookRequest.source = component
										hookRequest.params = component.onVarcTransmit
										Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
										break@varcLoop
									}
								}
							}
						} else {
							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.params = component.onVarcTransmit
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}

						// The marker advances whether or not the filter matched, so each change is
						// examined only once per component.
						component.lastVarcTransmitCycle = Client.varcUpdateCycle
					}

					if (component.onVarcStrTransmit != null && Client.varcStrUpdateCycle > component.lastVarcStrTransmitCycle) {
						if (component.varcStrTransmitFilter != null && Client.varcStrUpdateCycle - component.lastVarcStrTransmitCycle <= 32) {
							varcStrLoop@ for (cycle in component.lastVarcStrTransmitCycle..<Client.varcStrUpdateCycle) {
								val varcStrId = Client.recentVarcStrUpdates[cycle and 31]

								for (j in component.varcStrTransmitFilter!!.indices) {
									if (varcStrId == component.varcStrTransmitFilter!![j]) {
										val hookRequest = HookRequest()
										hookRequest.source = component
										hookRequest.params = component.onVarcStrTransmit
										Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
										break@varcStrLoop
									}
								}
							}
						} else {
							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.params = component.onVarcStrTransmit
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}

						component.lastVarcStrTransmitCycle = Client.varcStrUpdateCycle
					}

					// Varp changes are counted by pulseEventConfigsPtr and read from
					// PULSE_EVENT_CONFIGS_CACHE, with the component's varps array acting as the
					// filter.
					if (component.onVarpTransmit != null && Client.pulseEventConfigsPtr > component.lastVarpTransmitCycle) {
						if (component.varps != null && Client.pulseEventConfigsPtr - component.lastVarpTransmitCycle <= 32) {
							varpLoop@ for (cycle in component.lastVarpTransmitCycle..<Client.pulseEventConfigsPtr) {
								val varpId = Client.PULSE_EVENT_CONFIGS_CACHE[cycle and 31]

								for (j in component.varps!!.indices) {
									if (varpId == component.varps!![j]) {
										val hookRequest = HookRequest()
										hookRequest.source = component
										hookRequest.params = component.onVarpTransmit
										Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
										break@varpLoop
									}
								}
							}
						} else {
							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.params = component.onVarpTransmit
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}

						component.lastVarpTransmitCycle = Client.pulseEventConfigsPtr
					}

					// Container changes are counted by RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS,
					// with invTransmitFilter as the filter.
					if (component.onInvTransmit != null && Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS > component.lastContainerTransmitCycle) {
						if (component.invTransmitFilter != null && Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS - component.lastContainerTransmitCycle <= 32) {
							containerLoop@ for (cycle in component.lastContainerTransmitCycle..<Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS) {
								val containerId = Client.RECENTLY_USED_ITEM_CONTAINERS[cycle and 31]

								for (j in component.invTransmitFilter!!.indices) {
									if (containerId == component.invTransmitFilter!![j]) {
										val hookRequest = HookRequest()
										hookRequest.source = component
										hookRequest.params = component.onInvTransmit
										Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
										break@containerLoop
									}
								}
							}
						} else {
							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.params = component.onInvTransmit
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}

						component.lastContainerTransmitCycle = Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS
					}

					// Stat changes are counted by skillUpdateCycle and read from
					// recentSkillUpdates.
					if (component.onStatTransmit != null && Client.skillUpdateCycle > component.lastStatTransmitCycle) {
						if (component.statTransmitFilter != null && Client.skillUpdateCycle - component.lastStatTransmitCycle <= 32) {
							statLoop@ for (cycle in component.lastStatTransmitCycle..<Client.skillUpdateCycle) {
								val statId = Client.recentSkillUpdates[cycle and 31]

								for (j in component.statTransmitFilter!!.indices) {
									if (statId == component.statTransmitFilter!![j]) {
										val hookRequest = HookRequest()
										hookRequest.source = component
										hookRequest.params = component.onStatTransmit
										Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
										break@statLoop
									}
								}
							}
						} else {
							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.params = component.onStatTransmit
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}

						component.lastStatTransmitCycle = Client.skillUpdateCycle
					}

					// Clan var changes are counted by CLAN_VAR_COUNTER and read from
					// CLAN_VAR_KEYS.
					if (component.onClanVarTransmit != null && Client.CLAN_VAR_COUNTER > component.lastClanVarTransmitCycle) {
						if (component.clanVarFilter != null && Client.CLAN_VAR_COUNTER - component.lastClanVarTransmitCycle <= 32) {
							clanVarLoop@ for (cycle in component.lastClanVarTransmitCycle..<Client.CLAN_VAR_COUNTER) {
								val clanVarId = Client.CLAN_VAR_KEYS[cycle and 31]

								for (j in component.clanVarFilter!!.indices) {
									if (clanVarId == component.clanVarFilter!![j]) {
										val hookRequest = HookRequest()
										hookRequest.source = component
										hookRequest.params = component.onClanVarTransmit
										Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
										break@clanVarLoop
									}
								}
							}
						} else {
							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.params = component.onClanVarTransmit
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}
						component.lastClanVarTransmitCycle = Client.CLAN_VAR_COUNTER
					}

					// Check for incoming chat messages
					if (Client.lastChatMessageTick > component.lastServerTick && component.onChatTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onChatTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Check for client updates on friend/ignore lists
					if (Client.lastFriendIgnoreUpdateTick > component.lastServerTick && component.onFriendTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onFriendTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Check for friends chat updates
					if (Client.lastFriendsChatUpdateTick > component.lastServerTick && component.onFriendsChatTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onFriendsChatTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Check for clan settings updates
					if (Client.lastClanSettingsUpdateTick > component.lastServerTick && component.onClanSettingsTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onClanSettingsTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Check for clan channel updates
					if (Client.lastClanChannelUpdateTick > component.lastServerTick && component.onClanChannelTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onClanChannelTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Check for grand exchange tick based updates
					if (Client.lastGrandExchangeUpdateTick > component.lastServerTick && component.onStockTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onStockTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					if (Client.lastMiscUpdateTick > component.lastServerTick && component.onMiscTransmit != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onMiscTransmit
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}

					// Remember the server tick handled by this component
					component.lastServerTick = Client.serverTick

					// onKeyType gets one hook per key typed this cycle, skipping keys for which
					// blocksChatInput returns true. Because each hook is added at the front, a
					// later key sits ahead of an earlier one in the list.
					if (component.onKeyType != null) {
						for (keyIndex in 0..<Client.keyCachePointerPoss) {
							if (KeyboardMovement.blocksChatInput(component.idHash, keyIndex)) {
								continue
							}

							val hookRequest = HookRequest()
							hookRequest.source = component
							hookRequest.typedKeyCode = Client.KEYS_PRESSED[keyIndex]!!.getCode()
							hookRequest.typedKeyChar = Client.KEYS_PRESSED[keyIndex]!!.getCharacter().code
							hookRequest.params = component.onKeyType
							Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
						}
					}

					// This fires every cycle cutsceneCameraCompleted is set while the component is
					// processed.
					if (Client.cutsceneCameraCompleted && component.onCamFinished != null) {
						val hookRequest = HookRequest()
						hookRequest.source = component
						hookRequest.params = component.onCamFinished
						Client.PENDING_HOOK_REQUESTS.addFirst(hookRequest)
					}
				}

				// Sprite components with a skybox have their lighting updated for the component
				// height, using the skyboxes preference, or 0 when no preferences are loaded.
				if (component.type == ComponentType.SPRITE && component.skyboxId != -1) {
					component.calculateLighting(TypeLists.SKYBOX!!, TypeLists.SUN!!)!!
						.updateForHeight(
							Renderers.activeToolkit!!,
							component.height,
							PreferenceManager.preferences?.skyboxes?.value ?: 0,
						)
				}

				if (component.containerItemId != -1) InterfaceComponentRenderer.drawObjSprite(Renderers.activeToolkit!!, component)
				// Children are handled after the parent, using the parent's clip and its origin
				// shifted by scroll, then item slots, then any sub-interface opened on this
				// container. A child that blocks click-through therefore drops positional hooks
				// the parent just queued.
				if (component.type == ComponentType.CONTAINER) {
					processInterfaceCycle(
						parentInterface,
						childComponents,
						component.idHash,
						clipMinX,
						clipMinY,
						clipMaxX,
						clipMaxY,
						absParentX - component.scrollX,
						absParentY - component.scrollY,
						mouseX,
						mouseY,
					)

					val itemSlots = component.itemSlots
					if (itemSlots != null) {
						processInterfaceCycle(
							parentInterface,
							itemSlots,
							component.idHash,
							clipMinX,
							clipMinY,
							clipMaxX,
							clipMaxY,
							absParentX - component.scrollX,
							absParentY - component.scrollY,
							mouseX,
							mouseY,
						)
					}

					// OPEN_INTERFACES is keyed by the container's idHash. For the game checked
					// below, a sub-interface with overlay 0 clears the menu while hovered, unless
					// hidden options are displayed, before its components are walked.
					val subInterface = Client.OPEN_INTERFACES!![component.idHash] as SubInterface?
					if (subInterface != null) {
						if (Game.RUNESCAPE == Client.CURRENT_GAME && subInterface.overlay == 0 && !MiniMenu.isOpen && withinBounds && !Client.DISPLAY_HIDDEN_MENU_OPTIONS) {
							MiniMenu.resetEntries()
						}

						Interface.open_sub(subInterface, subInterface.subInterfaceId, clipMinX, clipMinY, clipMaxX, clipMaxY, absParentX, absParentY, mouseX, mouseY)
					}
					// For the container hash below, OrbitHud adds a hover menu when the pointer is
					// inside and the interface allows interaction.
					if (component.idHash == 48889870 && !parentInterface.preventInteraction && mouseX >= clipMinX && mouseY >= clipMinY && mouseX < clipMaxX && mouseY < clipMaxY) {
						OrbitHud.addHoverMenu(mouseX, mouseY)
					}
				}
			}
		}
	}

	/**
	 * Undoes pointer-related state. It unlinks each pending hook flagged hasMousePosition and
	 * clears isHooked on its source, so a later hover can fire onMouseOver again. It ends drag and
	 * selection only while dragTickCount is 0, and resets world-map and teleport state. Hooks
	 * without a mouse position, such as transmits and timers, are kept.
	 */
	@JvmStatic
	fun resetPendingHooks() {
		// Drop pending hooks that carry a mouse position
		var hookRequest = Client.PENDING_HOOK_REQUESTS.first() as HookRequest?
		while (hookRequest != null) {
			if (hookRequest.hasMousePosition) {
				hookRequest.unlink()
				val component = hookRequest.source as Component?
				if (component != null) {
					(hookRequest.source as Component?)!!.isHooked = false
				}
			}
			hookRequest = Client.PENDING_HOOK_REQUESTS.next as HookRequest?
		}

		// Reset drag state
		if (dragTickCount == 0) {
			Client.setDraggingComponent(null)
			Client.setSelectedComponent(null)
		}

		// Setting menuItemCount to 0 returns the world-map button state to idle.
		Client.menuItemCount = 0
		WorldMapDisplay.isInteractive = false
		CommandExecutor.teleportCommandRequested = false
	}

	/**
	 * Lays out one level: each component whose parentId equals idHash is sized against the given
	 * parent width and height, positioned, and has its scroll clamped. Containers then lay out
	 * their children through updateEntityOnInterface. Passing -1 as idHash selects the top level.
	 */
	@JvmStatic
	fun updateInterfaceDimensions(components: Array<Component?>, idHash: Int, width: Int, height: Int, fireResizeHooks: Boolean) {
		for (index in components.indices) {
			val component = components[index]
			if (component == null) {
				continue
			}

			if (component.parentId == idHash) {

				initSizes(component, width, height, fireResizeHooks)

				InterfaceComponentRenderer.componentPositionAdjustment(component, width, height)
				// Scroll is clamped to 0..scrollSize - size, with the lower bound applied last so
				// content smaller than the view scrolls to 0. For example, scrollWidth 100, width
				// 150 and scrollX 20 becomes -50, then 0.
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
					InterfaceComponentRenderer.updateEntityOnInterface(components, component, fireResizeHooks)
				}
			}
		}
	}

	/**
	 * Lays out a whole interface from its root, parentId -1. When interfaceLoaded returns false,
	 * nothing changes.
	 */
	@JvmStatic
	fun updateInterfaceDimensions(interfaceId: Int, width: Int, height: Int, fireResizeHooks: Boolean) {
		if (Interface.interfaceLoaded(interfaceId, null)) {
			updateInterfaceDimensions(Interface.INTERFACES!![interfaceId]!!.components, -1, width, height, fireResizeHooks)
		}
	}

	/**
	 * Size modes are: 0 takes the base size, 1 the parent minus base, 2 the base as a fraction of
	 * the parent in 1/16384 units, and 4 derives one side from the other by aspectX:aspectY. For
	 * example, mode 2 with baseWidth 8192 in a 600-wide parent gives 300. Width mode 4 reads the
	 * height computed just before it, and height mode 4 then reads that width. Other modes leave
	 * the size unchanged.
	 */
	@JvmStatic
	fun initSizes(component: Component, parentWidth: Int, parentHeight: Int, fireResizeHooks: Boolean) {
		val oldWidth = component.width
		val oldHeight = component.height

		when (component.aspectWidthType.toInt()) {
			0 -> component.width = component.baseWidth
			1 -> component.width = parentWidth - component.baseWidth
			2 -> component.width = component.baseWidth * parentWidth shr 14
		}

		when (component.aspectHeightType.toInt()) {
			0 -> component.height = component.baseHeight
			1 -> component.height = parentHeight - component.baseHeight
			2 -> component.height = parentHeight * component.baseHeight shr 14
		}

		if (component.aspectWidthType.toInt() == 4) {
			component.width = (component.aspectX * component.height) / component.aspectY
		}

		if (component.aspectHeightType.toInt() == 4) {
			component.height = (component.width * component.aspectY) / component.aspectX
		}

		// When hidden options are displayed, interactive components and containers are kept
		// hittable. If both sides are under 5 the component becomes 5x5; otherwise any side that
		// is zero or negative becomes 5.
		if (Client.DISPLAY_HIDDEN_MENU_OPTIONS) {
			val componentSettings = Client.getComponentSettings(component)!!
			if (componentSettings.settingsHash != 0 || component.type == ComponentType.CONTAINER) {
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

		if (component.contentType == ComponentContentType.GAME_WINDOW) {
			Client.GAME_SCREEN_INTERFACE = component
		}

		// onResize is queued only when fireResizeHooks is set and the size actually changed from
		// its value on entry.
		if (fireResizeHooks && component.onResize != null && (oldWidth != component.width || oldHeight != component.height)) {
			val resizeHook = HookRequest()
			resizeHook.source = component
			resizeHook.params = component.onResize
			Client.PENDING_HOOK_REQUESTS.addFirst(resizeHook)
		}
	}

	/**
	 * Starts a drag only when none is active, the menu is closed and the component has depth
	 * flags. The grab offset relative to the component is stored in InterfaceDrag.dragOffsetX and Y.
	 */
	@JvmStatic
	fun startDragging(component: Component, offsetX: Int, offsetY: Int) {
		if (Client.draggingComponent == null && !MiniMenu.isOpen) {
			if (Client.hasDepthFlags(component)) {
				Client.setDraggingComponent(component)
				// The selected component is the depth child, which can differ from the component
				// that was grabbed.
				Client.setSelectedComponent(Component.getDepthChild(component))

				InterfaceDrag.dragOffsetX = offsetX
				InterfaceDrag.dragOffsetY = offsetY

				// A drag starts with dragTickCount 0 and its threshold unmet, so resetPendingHooks
				// can still cancel it at this point.
				dragTickCount = 0
				Client.setDragThresholdMet(false)
			}
		}
	}

	/**
	 * Intro movie hiding takes precedence. With hidden options displayed, components with non-zero
	 * settings and containers are shown even if flagged hidden. Otherwise the component's own
	 * hidden flag decides.
	 */
	@JvmStatic
	fun isComponentHidden(component: Component): Boolean {
		if (IntroMoviePlayback.hidesComponent(component.idHash)) {
			return true
		}
		if (Client.DISPLAY_HIDDEN_MENU_OPTIONS) {
			val componentSettings = Client.getComponentSettings(component)!!
			if (componentSettings.settingsHash != 0) {
				return false
			}

			if (component.type == ComponentType.CONTAINER) {
				return false
			}
		}
		return component.hidden
	}

	/**
	 * Starts use-on selection with component as the source. It records the source hash, slot, item
	 * and flags, sets the use-on and default cursors, then redraws the component. A null component
	 * changes nothing.
	 */
	@JvmStatic
	fun setUseOptionFlags(component: Component?, flags: Int, interfaceId: Int) {
		if (component == null) {
			return
		}

		if (component.onTargetEnter != null) {
			val targetEnterHook = HookRequest()
			targetEnterHook.source = component
			targetEnterHook.params = component.onTargetEnter

			// This runs immediately instead of being queued, so the script runs before the
			// selection fields below are set.
			CS2Executor.executeHookInner(targetEnterHook)
		}

		Client.interfaceSelectionActive = true
		Client.selectedComponentHash = component.idHash

		Client.selectedSlotId = component.slotId
		// The minimap checks bit 64 of these flags before offering a use-on entry for a map point.
		USE_OPTIONS_FLAGS = flags
		MiniMenu.USE_INTERFACE_ID = interfaceId
		Client.selectedItemId = component.containerItemId
		MiniMenu.useOnCursor = component.targetOverCursor
		Client.defaultMenuCursor = component.targetLeaveCursor

		Component.redrawComponent(component)
	}

}
