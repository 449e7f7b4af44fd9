/*
 * Advances an interface component drag by one tick. The dragged component is redrawn and the tick
 * count rises. If the component or its parent was not found, the drag is dropped from the second
 * tick on. Otherwise the pointer, shifted by ortho offsets and the grab offset, is clamped inside
 * the parent and converted to scroll-relative coordinates. While a button is held, passing the
 * deadzone after the dead time starts the drag and onDrag runs each tick. On release, a started
 * drag runs onDragComplete and may drop onto a target, while an unstarted one becomes a deferred
 * menu click. Either way the drag then ends.
 */
package unnamed

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.DragOriginY
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.interaction.chat.friendschat.FriendsChat

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

internal object ComponentDragTick {
    @JvmStatic
    @OriginalMember(owner = "client!eg", name = "a", descriptor = "(I)V")
    fun processDrag() {
        Component.redrawComponent(InterfaceDrag.component)
        InterfaceRenderer.dragTickCount++

        if (!(InterfaceDrag.dragComponentFound && InterfaceDrag.dragParentFound)) {
            // dragTickCount was already incremented, so on the first tick the component is kept
            // and is cleared only from tick 2 on.
            if (InterfaceRenderer.dragTickCount > 1) {
                InterfaceDrag.component = null
            }
        } else {
            var offsetX = 0
            var offsetY = 0

            if (OrthoMode.orthoEnabled) {
                offsetX = OrthoMode.getOrthoOffsetX()
                offsetY = OrthoMode.getOrthoDrawOffsetY()
            }

            var mouseX = offsetX + MouseRecord.mouseRecorder!!.getMouseX()
            var mouseY = offsetY + MouseRecord.mouseRecorder!!.getMouseY()

            // Subtracting the grab offset turns the pointer position into the component's top-left
            // corner.
            mouseY -= InterfaceDrag.dragOffsetY
            mouseX -= InterfaceDrag.dragOffsetX

            if (mouseX < InterfaceDrag.dragParentX) {
                mouseX = InterfaceDrag.dragParentX
            }

            // This keeps the component inside the parent. Example: with a parent at x 100 of width
            // 200 and a component of width 50, a left edge of 280 becomes 100 + 200 - 50 = 250.
            if (mouseX + InterfaceDrag.component!!.width > InterfaceDrag.dragParentX + InterfaceDrag.dragParent!!.width) {
                mouseX = InterfaceDrag.dragParentX + InterfaceDrag.dragParent!!.width - InterfaceDrag.component!!.width
            }

            if (mouseY < InterfaceDrag.dragParentY) {
                mouseY = InterfaceDrag.dragParentY
            }

            if (mouseY + InterfaceDrag.component!!.height > InterfaceDrag.dragParentY + InterfaceDrag.dragParent!!.height) {
                mouseY = InterfaceDrag.dragParentY + InterfaceDrag.dragParent!!.height - InterfaceDrag.component!!.height
            }

            // Converts to the parent's content space. With mouseX 250, parent x 100 and parent
            // scrollX 30, the result is 180.
            val scrollX = mouseX + InterfaceDrag.dragParent!!.scrollX - InterfaceDrag.dragParentX
            val scrollY = mouseY + InterfaceDrag.dragParent!!.scrollY - InterfaceDrag.dragParentY
            var request: HookRequest? = null

            if (MouseRecord.mouseRecorder!!.isAnyButtonDown) {
                // The deadzone is tested only once the tick count exceeds dragDeadTime, and
                // nothing here sets isDragging back to false.
                if (InterfaceDrag.component!!.dragDeadTime < InterfaceRenderer.dragTickCount) {
                    val deltaX = mouseX - InterfaceDrag.dragOriginX
                    val deltaY = mouseY - DragOriginY.dragOriginY

                    // Movement beyond dragDeadzone on either axis, in either direction, starts the
                    // drag. For example, a deadzone of 5 with deltaX -6 starts it.
                    if (InterfaceDrag.component!!.dragDeadzone < deltaX) {
                        InterfaceDrag.isDragging = true
                    } else if (-InterfaceDrag.component!!.dragDeadzone > deltaX) {
                        InterfaceDrag.isDragging = true
                    } else if (deltaY > InterfaceDrag.component!!.dragDeadzone) {
                        InterfaceDrag.isDragging = true
                    } else if (-InterfaceDrag.component!!.dragDeadzone > deltaY) {
                        InterfaceDrag.isDragging = true
                    }
                }

                // onDrag runs on every held tick once dragging has begun, given the
                // scroll-relative position.
                if (InterfaceDrag.component!!.onDrag != null && InterfaceDrag.isDragging) {
                    request = HookRequest()
                    request.source = InterfaceDrag.component
                    request.mouseX = scrollX
                    request.params = InterfaceDrag.component!!.onDrag
                    request.mouseY = scrollY
                    CS2Executor.executeHookInner(request)
                }
            } else {
                if (InterfaceDrag.isDragging) {
                    SelectionCancelAndGraphicsReset.cancelInterfaceSelection()

                    if (InterfaceDrag.component!!.onDragComplete != null) {
                        request = HookRequest()
                        request.targetComponent = InterfaceDrag.dropTarget
                        request.mouseX = scrollX
                        request.params = InterfaceDrag.component!!.onDragComplete
                        request.mouseY = scrollY
                        request.source = InterfaceDrag.component
                        CS2Executor.executeHookInner(request)
                    }

                    // A drop is sent only when there is both a drop target and a non-null drag
                    // target for the component.
                    if (InterfaceDrag.dropTarget != null && InterfaceDrag.getDragTarget(InterfaceDrag.component) != null) {
                        InterfaceDrag.sendDragOnto(InterfaceDrag.component, InterfaceDrag.dropTarget)
                    }
                } else if ((MiniMenu.menuOpenMode == 1 || MiniMenu.isTopEntryInterfaceAction())
                        && MiniMenu.entryCount > 2) {
                    // An unstarted drag counts as a click at the grab point, origin plus grab
                    // offset. Both branches compute the same point, because subtracting the
                    // negated offset adds it. Here more than two entries are required. The next
                    // branch accepts any entries.
                    MiniMenuDeferredClick.processDeferredClick(
                            InterfaceDrag.dragOriginX + InterfaceDrag.dragOffsetX,
                            DragOriginY.dragOriginY - -InterfaceDrag.dragOffsetY
                    )
                } else if (MiniMenu.hasEntries()) {
                    MiniMenuDeferredClick.processDeferredClick(
                            InterfaceDrag.dragOriginX + InterfaceDrag.dragOffsetX,
                            DragOriginY.dragOriginY + InterfaceDrag.dragOffsetY
                    )
                }

                // Releasing the button always ends the drag, whether or not it had started.
                InterfaceDrag.component = null
            }
        }
    }
}
