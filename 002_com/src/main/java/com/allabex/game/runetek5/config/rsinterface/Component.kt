/*
 * Holds one interface component's decoded definition and runtime state, and turns that state into
 * what rendering and input code use. decode reads a definition stream into the fields in a fixed
 * order. Layout (updatePosition, layoutChildren), screen position (screenX, screenY) and parent
 * lookup then work from idHash and parentId. The media getters (getSprite, both
 * getAnimatedMediaModel versions, getClippingMask, calculateLighting, the font getters) build
 * toolkit objects on demand and keep them in the companion's shared LRU caches. They report data
 * that is not yet loaded through the shared missingMedia flag, while the setters let scripts
 * change params, options, cursors, recolours and hooks at runtime.
 */
package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.graphics.light.Skybox
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.HashTableIterator
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.JavaObjSprite
import com.allabex.game.runetek5.cache.node.StringNode
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasTypeList
import com.allabex.game.runetek5.config.identitykit.IdkTypeList
import com.allabex.game.runetek5.config.item.ItemTypeList
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCTypeCustomisation
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.sequence.InterfaceSequence
import com.allabex.game.runetek5.config.skybox.SkyboxTypeList
import com.allabex.game.runetek5.config.sun.SunTypeList
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.EffectiveVertex
import com.allabex.game.runetek5.graphics.model.particle.EmissiveTriangle
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.obnoria.hud.OrbitHud
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.plugin.PluginSpriteOverrides
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.WidgetVisitor
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!at")
public class Component : Widget {
    /**
     * Like the other decoded hook fields, this holds the argument list that decodeScript produces,
     * or null when the definition gave none. clearScriptHooks sets it back to null.
     */
    @OriginalMember(owner = "client!at", name = "a", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onStatTransmit: Array<Any?>? = null

    /**
     * Forms bits 48 and up of the calculateLighting cache key, together with lightPositionY,
     * lightPositionZ and skyboxId.
     */
    @OriginalMember(owner = "client!at", name = "d", descriptor = "I")
    @JvmField
    public var lightPositionX: Int = 0

    /**
     * Written by getClippingMask, with one entry for each row of the sprite's full height (minY +
     * height + borderY). Each entry is the x where that row's first opaque run starts. Rows above
     * or below the pixel data keep 0.
     */
    @OriginalMember(owner = "client!at", name = "g", descriptor = "[I")
    @JvmField
    public var rowStartX: IntArray? = null

    @OriginalMember(owner = "client!at", name = "i", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onTargetLeave: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "j", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var hookParams: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "m", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onMouseLeaveScript: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "o", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onVarcTransmit: Array<Any?>? = null

    /**
     * Filter list read by decodeScript3: the counted ints that follow the hook lists, or null when
     * the count byte is 0.
     */
    @OriginalMember(owner = "client!at", name = "p", descriptor = "[I")
    @JvmField
    public var varps: IntArray? = null

    @OriginalMember(owner = "client!at", name = "q", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onCamFinished: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "v", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onDragComplete: Array<Any?>? = null

    /**
     * Forms bits 16..31 of the calculateLighting cache key; only its low 16 bits survive the mask.
     */
    @OriginalMember(owner = "client!at", name = "w", descriptor = "I")
    @JvmField
    public var lightPositionZ: Int = 0

    @OriginalMember(owner = "client!at", name = "E", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onSubChange: Array<Any?>? = null

    /**
     * Cursor for each op slot, read back by getOpCursor. Slots that decode or addCursor create to
     * pad the array hold -1, except that addCursor leaves 0 in padding when it starts from no
     * array.
     */
    @OriginalMember(owner = "client!at", name = "J", descriptor = "[I")
    @JvmField
    public var opCursors: IntArray? = null

    /**
     * Per key-trigger slot (11 slots, indices 0..10), the 12-bit value that decode packs from the
     * trigger bytes. A value with all 12 bits set is stored as -1.
     */
    @OriginalMember(owner = "client!at", name = "K", descriptor = "[I")
    @JvmField
    public var cycleSteps: IntArray? = null

    @OriginalMember(owner = "client!at", name = "L", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onVarcStrTransmit: Array<Any?>? = null

    /**
     * Int and string params by key. The table is created with 16 buckets only when the first param
     * is stored, so null means no params and both getters then return their default.
     */
    @OriginalMember(owner = "client!at", name = "O", descriptor = "Lclient!eq;")
    private var clientParams: IterableHashTable? = null

    @OriginalMember(owner = "client!at", name = "R", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onTargetEnter: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Y", descriptor = "Ljava/lang/String;")
    @JvmField
    public var name: String? = null

    @OriginalMember(owner = "client!at", name = "eb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onResize: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "ib", descriptor = "[I")
    @JvmField
    public var statTransmitFilter: IntArray? = null

    @OriginalMember(owner = "client!at", name = "jb", descriptor = "I")
    @JvmField
    public var serverTriggers: Int = 0

    /**
     * Forms bits 32..47 of the calculateLighting cache key.
     */
    @OriginalMember(owner = "client!at", name = "kb", descriptor = "I")
    @JvmField
    public var lightPositionY: Int = 0

    @OriginalMember(owner = "client!at", name = "lb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onFriendTransmit: Array<Any?>? = null

    /**
     * Bit 39 of the getSprite cache key, so the flipped and unflipped forms of one sprite are
     * cached as separate entries.
     */
    @OriginalMember(owner = "client!at", name = "mb", descriptor = "Z")
    @JvmField
    public var flipHorizontal: Boolean = false

    /**
     * Obtained by cycleParticles once the model has emitters or effectors and no live system
     * exists. It is replaced again after the system reports isDisabled.
     */
    @OriginalMember(owner = "client!at", name = "rb", descriptor = "Lclient!uj;")
    @JvmField
    public var particleSystem: ParticleSystem? = null

    @OriginalMember(owner = "client!at", name = "sb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var params: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "tb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onRelease: Array<Any?>? = null

    /**
     * One entry per key-trigger slot. decode stores a one-byte array for a nonzero action byte and
     * null for an action byte of 0.
     */
    @OriginalMember(owner = "client!at", name = "xb", descriptor = "[B")
    @JvmField
    public var keyTriggeringAction: Array<ByteArray?>? = null

    @OriginalMember(owner = "client!at", name = "Cb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onInvTransmit: Array<Any?>? = null

    /**
     * Its meaning follows mediaType: a mesh id for RAW_MODEL, an NPC or item type id, or, for
     * PLAYER_HEAD_IGNOREWORN, two 16-bit wear positions in its high and low halves. decode maps
     * 65535 to -1.
     */
    @OriginalMember(owner = "client!at", name = "Eb", descriptor = "I")
    @JvmField
    public var primaryMediaId: Int = 0

    @OriginalMember(owner = "client!at", name = "Kb", descriptor = "I")
    @JvmField
    public var sunRotationX: Int = 0

    @OriginalMember(owner = "client!at", name = "Mb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onClanTransmit: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Ob", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onClick: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Pb", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onTimer: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Wb", descriptor = "[I")
    @JvmField
    public var invTransmitFilter: IntArray? = null

    /**
     * Written by getClippingMask alongside rowStartX: the length of each row's first opaque run,
     * or 0 for rows outside the pixel data.
     */
    @OriginalMember(owner = "client!at", name = "Xb", descriptor = "[I")
    @JvmField
    public var rowWidth: IntArray? = null

    /**
     * idHash keeps the interface id in its high 16 bits and the component index in its low 16
     * bits. For idHash 0x00050003 this returns 5 and componentId returns 3. Because this uses an
     * arithmetic shift, an unassigned idHash of -1 gives -1 here.
     */
    override fun interfaceId(): Int = idHash shr 16

    override fun componentId(): Int = idHash and 65535

    override fun text(): String? = text

    override fun x(): Int = x

    override fun y(): Int = y

    override fun width(): Int = width

    override fun height(): Int = height

    override fun isHidden(): Boolean = hidden

    /**
     * True only when the renderer stamped this component with its current cycle, which means it
     * was drawn in the latest pass.
     */
    override fun isDrawnThisFrame(): Boolean = lastRenderedCycle == InterfaceRenderer.lastRenderedCycle

    override fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    override fun dragDeadTime(): Int = dragDeadTime

    override fun setDragDeadTime(cycles: Int) {
        dragDeadTime = cycles
    }

    override fun setText(text: String?) {
        this.text = text
    }

    override fun id(): Int = idHash

    /**
     * Returns -1 when decode met a type id that ComponentType.fromId gave no entry for.
     */
    override fun type(): Int = type?.id ?: -1

    override fun parentId(): Int = parentId

    override fun slot(): Int = slotId

    /**
     * Adds each ancestor's x minus that ancestor's horizontal scroll, walking parentComponent for
     * at most 32 levels. Example: x 10 inside a parent at x 100 scrolled by 30, whose own parent
     * sits at 5 with no scroll and no further parent, gives 10 + 70 + 5 = 85. The 32-step cap ends
     * the walk even if a parent chain led back to itself.
     */
    override fun screenX(): Int {
        var x = this.x
        var p: Component? = parentComponent()
        var i = 0
        while (p != null && i < 32) {
            x += p.x - p.scrollX
            p = p.parentComponent()
            i++

        }
        return x
    }

    /**
     * Mirrors screenX on the vertical axis, adding each ancestor's y minus its scrollY, for at
     * most 32 levels.
     */
    override fun screenY(): Int {
        var y = this.y
        var p: Component? = parentComponent()
        var i = 0
        while (p != null && i < 32) {
            y += p.y - p.scrollY
            p = p.parentComponent()
            i++

        }
        return y
    }

    /**
     * A component with a parentId resolves through Interface.peekComponent. A top-level component
     * (parentId -1) has no parent inside its own interface, so the method searches the open
     * sub-interfaces for the entry that shows this interface. Returns null when this interface is
     * not open inside any component.
     */
    private fun parentComponent(): Component? {
        var parentHash = parentId

        if (parentHash == -1) {
            // No parent component: use the component this interface is opened in
            val interfaceId = idHash ushr 16
            val open = HashTableWalk(InterfaceManager.OPEN_INTERFACES)

            var sub = open.first() as SubInterface?
            while (sub != null) {
                if (sub.interfaceId == interfaceId) {
                    // The open-interface table is keyed by the idHash of the host component in the
                    // outer interface, so the key itself is the parent's hash.
                    parentHash = sub.key.toInt()
                    break
                }

                sub = open.next() as SubInterface?
            }

            if (parentHash == -1) {
                return null
            }
        }

        return Interface.peekComponent(parentHash)
    }

    override fun itemId(): Int = containerItemId

    override fun itemQuantity(): Int = itemStackSize

    override fun spriteId(): Int = spriteId

    /**
     * Returns -1 for every media type except RAW_MODEL, even when primaryMediaId holds an NPC or
     * item id.
     */
    override fun modelId(): Int = if (mediaType == MediaType.RAW_MODEL) primaryMediaId else -1

    override fun colour(): Int = color

    override fun transparency(): Int = transparency

    override fun actionCount(): Int = options?.size ?: 0

    /**
     * An index outside the options array, or no options at all, yields null rather than an
     * exception.
     */
    override fun action(i: Int): String? = options?.let { opts ->
        if (i in opts.indices) opts[i] else null
    }

    override fun targetText(): String? = opBase

    override fun name(): String? = name

    override fun scrollX(): Int = scrollX

    override fun scrollY(): Int = scrollY

    override fun scrollWidth(): Int = scrollWidth

    override fun scrollHeight(): Int = scrollHeight

    override fun contentType(): Int = contentType?.id ?: 0

    override fun childCount(): Int = slotChildren?.size ?: 0

    override fun child(i: Int): Widget? = slotChildren?.let { children ->
        if (i in children.indices) children[i] else null
    }

    /**
     * Finds children by scanning the interface's component array for entries whose parentId equals
     * this idHash; slotChildren are not visited. Nothing is visited while the interface's
     * components are not loaded.
     */
    override fun staticChildren(visitor: WidgetVisitor) {
        val cs = Interface.peekComponents(idHash ushr 16) ?: return

        for (c in cs) {
            if (c != null && c.parentId == idHash) {
                visitor.visit(c)
            }
        }
    }

    /**
     * Starts as CONTAINER; decode replaces it from the type byte, and it selects which
     * type-specific section decode reads.
     */
    @OriginalMember(owner = "client!at", name = "Zb", descriptor = "I")
    @JvmField
    public var type: ComponentType? = ComponentType.CONTAINER

    @OriginalMember(owner = "client!at", name = "cc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onVarpTransmit: Array<Any?>? = null

    /**
     * Set from bit 2 of the model flags in decode. When the transform bit is clear, it makes
     * decode read originX, originY, originZ and the rotation and scale values.
     */
    @OriginalMember(owner = "client!at", name = "jc", descriptor = "Z")
    @JvmField
    public var hasOrigin: Boolean = false

    @OriginalMember(owner = "client!at", name = "kc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onClickRepeat: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "pc", descriptor = "Z")
    @JvmField
    public var flipVertical: Boolean = false

    /**
     * Children created at runtime, indexed by slot. child(), getComponentWithSlot and
     * layoutChildren read them, and itemSlots falls back to this array.
     */
    @OriginalMember(owner = "client!at", name = "xc", descriptor = "[Lclient!at;")
    @JvmField
    public var slotChildren: Array<Component?>? = null

    @OriginalMember(owner = "client!at", name = "Ac", descriptor = "[I")
    @JvmField
    public var cycles: IntArray? = null

    @OriginalMember(owner = "client!at", name = "Cc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onMouseMove: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Ec", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onHold: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Gc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onStockTransmit: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Kc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onMouseOver: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Oc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onLoadScript: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Pc", descriptor = "Ljava/lang/String;")
    @JvmField
    public var resumeText: String? = null

    @OriginalMember(owner = "client!at", name = "Rc", descriptor = "[I")
    @JvmField
    public var varcTransmitFilter: IntArray? = null

    @OriginalMember(owner = "client!at", name = "Tc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onChatTransmit: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Vc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onKeyType: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "Wc", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onDrag: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "ed", descriptor = "[I")
    @JvmField
    public var varcStrTransmitFilter: IntArray? = null

    @OriginalMember(owner = "client!at", name = "fd", descriptor = "[B")
    @JvmField
    public var keyTriggerParams: Array<ByteArray?>? = null

    @OriginalMember(owner = "client!at", name = "gd", descriptor = "[Ljava/lang/String;")
    @JvmField
    public var options: Array<String?>? = null

    @OriginalMember(owner = "client!at", name = "id", descriptor = "I")
    @JvmField
    public var sunRotationY: Int = 0

    @OriginalMember(owner = "client!at", name = "jd", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onMiscTransmit: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "md", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var popupScript: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "nd", descriptor = "[Ljava/lang/Object;")
    @JvmField
    public var onSubClose: Array<Any?>? = null

    @OriginalMember(owner = "client!at", name = "c", descriptor = "I")
    @JvmField
    public var lineSpacing: Int = 0

    /**
     * How an item component shows its stack count; passed to the item sprite builder and into each
     * JavaObjSprite request by queueItemSpriteIfMissing.
     */
    @OriginalMember(owner = "client!at", name = "h", descriptor = "I")
    @JvmField
    public var renderStack: StackMode = StackMode.WHEN_MULTIPLE

    @OriginalMember(owner = "client!at", name = "r", descriptor = "I")
    @JvmField
    public var originX: Int = 0

    @OriginalMember(owner = "client!at", name = "z", descriptor = "I")
    @JvmField
    public var transparency: Int = 0

    @OriginalMember(owner = "client!at", name = "F", descriptor = "I")
    @JvmField
    public var fontId: Int = -1

    @OriginalMember(owner = "client!at", name = "y", descriptor = "I")
    @JvmField
    public var targetLeaveCursor: Int = -1

    @OriginalMember(owner = "client!at", name = "D", descriptor = "I")
    @JvmField
    public var textVerticalAli: Int = 0

    /**
     * Set by decode when any key trigger carries a nonzero action byte; decode never clears it.
     */
    @OriginalMember(owner = "client!at", name = "f", descriptor = "Z")
    @JvmField
    public var hasInteraction: Boolean = false

    @OriginalMember(owner = "client!at", name = "db", descriptor = "I")
    @JvmField
    public var lastServerTick: Int = -1

    /**
     * Set by decodeScript whenever a hook list is non-empty; nothing here clears it, not even
     * clearScriptHooks.
     */
    @OriginalMember(owner = "client!at", name = "l", descriptor = "Z")
    @JvmField
    public var hasScript: Boolean = false

    @OriginalMember(owner = "client!at", name = "t", descriptor = "I")
    @JvmField
    public var lineWidth: Int = 1

    /**
     * Defaults to 100, which decode keeps unless the model flags request a transform or an origin.
     */
    @OriginalMember(owner = "client!at", name = "T", descriptor = "I")
    @JvmField
    public var spriteScale: Int = 100

    @OriginalMember(owner = "client!at", name = "Ib", descriptor = "I")
    @JvmField
    public var spritePitch: Int = 0

    /**
     * -1 for a component from the definition; slot children hold their index in the parent's
     * slotChildren.
     */
    @OriginalMember(owner = "client!at", name = "H", descriptor = "I")
    @JvmField
    public var slotId: Int = -1

    @OriginalMember(owner = "client!at", name = "Bb", descriptor = "I")
    @JvmField
    public var y: Int = 0

    @OriginalMember(owner = "client!at", name = "e", descriptor = "I")
    @JvmField
    public var spriteRoll: Int = 0

    @OriginalMember(owner = "client!at", name = "Ab", descriptor = "I")
    @JvmField
    public var color: Int = 0

    @OriginalMember(owner = "client!at", name = "Hb", descriptor = "I")
    @JvmField
    public var spriteId: Int = -1

    @OriginalMember(owner = "client!at", name = "N", descriptor = "I")
    @JvmField
    public var aspectX: Int = 1

    @OriginalMember(owner = "client!at", name = "pb", descriptor = "I")
    @JvmField
    public var lastVarcTransmitCycle: Int = 0

    @OriginalMember(owner = "client!at", name = "b", descriptor = "I")
    @JvmField
    public var borderThickness: Int = 0

    @OriginalMember(owner = "client!at", name = "hb", descriptor = "I")
    @JvmField
    public var nextFrameId: Int = 1

    @OriginalMember(owner = "client!at", name = "Fb", descriptor = "Z")
    @JvmField
    public var priorityRender: Boolean = false

    @OriginalMember(owner = "client!at", name = "yb", descriptor = "I")
    @JvmField
    public var scrollX: Int = 0

    @OriginalMember(owner = "client!at", name = "ab", descriptor = "I")
    @JvmField
    public var lastContainerTransmitCycle: Int = 0

    @OriginalMember(owner = "client!at", name = "bc", descriptor = "Z")
    @JvmField
    public var preventClickThrough: Boolean = false

    /**
     * Position as decoded, before updatePosition applies aspectXType. For aspect types 0..2 it is
     * a pixel offset; for types 3 and above it is a fraction of the parent width out of 16384.
     */
    @OriginalMember(owner = "client!at", name = "nc", descriptor = "I")
    @JvmField
    public var basePositionX: Int = 0

    @OriginalMember(owner = "client!at", name = "C", descriptor = "I")
    @JvmField
    public var animation: Int = -1

    @OriginalMember(owner = "client!at", name = "Ub", descriptor = "Z")
    @JvmField
    public var shadow: Boolean = false

    @OriginalMember(owner = "client!at", name = "X", descriptor = "Z")
    @JvmField
    public var wearCol: Boolean = false

    @OriginalMember(owner = "client!at", name = "Q", descriptor = "I")
    @JvmField
    public var targetOpCursor: Int = -1

    @OriginalMember(owner = "client!at", name = "qb", descriptor = "I")
    @JvmField
    public var basePositionY: Int = 0

    @OriginalMember(owner = "client!at", name = "gb", descriptor = "I")
    @JvmField
    public var dragDeadzone: Int = 0

    @OriginalMember(owner = "client!at", name = "fb", descriptor = "I")
    @JvmField
    public var baseHeight: Int = 0

    @OriginalMember(owner = "client!at", name = "wc", descriptor = "I")
    @JvmField
    public var dragType: DragType? = DragType.UNK_0

    @OriginalMember(owner = "client!at", name = "ec", descriptor = "I")
    @JvmField
    public var secondaryMediaId: Int = -1

    @OriginalMember(owner = "client!at", name = "M", descriptor = "I")
    @JvmField
    public var width: Int = 0

    @OriginalMember(owner = "client!at", name = "ac", descriptor = "I")
    @JvmField
    public var aspectY: Int = 1

    @OriginalMember(owner = "client!at", name = "W", descriptor = "I")
    @JvmField
    public var moveOverCursor: Int = -1

    @OriginalMember(owner = "client!at", name = "sc", descriptor = "Z")
    @JvmField
    public var isPressed: Boolean = false

    @OriginalMember(owner = "client!at", name = "qc", descriptor = "I")
    @JvmField
    public var scrollHeight: Int = 0

    @OriginalMember(owner = "client!at", name = "S", descriptor = "I")
    @JvmField
    public var lastStatTransmitCycle: Int = 0

    @OriginalMember(owner = "client!at", name = "s", descriptor = "Z")
    @JvmField
    public var usesOrthogonal: Boolean = false

    @OriginalMember(owner = "client!at", name = "A", descriptor = "Z")
    @JvmField
    public var tiling: Boolean = false

    @OriginalMember(owner = "client!at", name = "Hc", descriptor = "I")
    @JvmField
    public var offsetX: Int = 0

    /**
     * Null for a plain component; isIgnoredContentType and contentType() both test only whether
     * this is set.
     */
    @OriginalMember(owner = "client!at", name = "Qb", descriptor = "I")
    @JvmField
    public var contentType: ComponentContentType? = null

    @OriginalMember(owner = "client!at", name = "Gb", descriptor = "I")
    @JvmField
    public var scrollY: Int = 0

    /**
     * Starts as the shared DEFAULT_SETTINGS (events 0, target param -1). decode replaces it with a
     * new IFEvents built from the events word and the target param.
     */
    @OriginalMember(owner = "client!at", name = "zb", descriptor = "Lclient!wb;")
    @JvmField
    public var targetParams: IFEvents? = DEFAULT_SETTINGS

    @OriginalMember(owner = "client!at", name = "lc", descriptor = "I")
    @JvmField
    public var offsetY: Int = 0

    /**
     * Index into InterfaceRectangles.IS_COMPONENT_ON_TOP that redrawComponent marks.
     */
    @OriginalMember(owner = "client!at", name = "Lb", descriptor = "I")
    @JvmField
    public var cacheReference: Int = -1

    @OriginalMember(owner = "client!at", name = "zc", descriptor = "I")
    @JvmField
    public var x: Int = 0

    /**
     * Selects how primaryMediaId is read in both getAnimatedMediaModel versions; decode sets
     * RAW_MODEL for MODEL components.
     */
    @OriginalMember(owner = "client!at", name = "Vb", descriptor = "I")
    @JvmField
    public var mediaType: MediaType? = MediaType.RAW_MODEL

    @OriginalMember(owner = "client!at", name = "dc", descriptor = "B")
    @JvmField
    public var aspectWidthType: Byte = 0

    @OriginalMember(owner = "client!at", name = "Jc", descriptor = "Z")
    @JvmField
    public var filled: Boolean = false

    @OriginalMember(owner = "client!at", name = "bb", descriptor = "B")
    @JvmField
    public var aspectHeightType: Byte = 0

    /**
     * Returned by getDepthChild when the drag depth is 0, or when the walk up meets a parent that
     * cannot be found.
     */
    @OriginalMember(owner = "client!at", name = "hc", descriptor = "Lclient!at;")
    @JvmField
    public var depthChildOverride: Component? = null

    @OriginalMember(owner = "client!at", name = "Yb", descriptor = "I")
    @JvmField
    public var maxTextLines: Int = 0

    /**
     * Cycle at which the renderer last drew this component. isDrawnThisFrame and redrawComponent
     * compare it with InterfaceRenderer.lastRenderedCycle.
     */
    @OriginalMember(owner = "client!at", name = "tc", descriptor = "I")
    @JvmField
    public var lastRenderedCycle: Int = -1

    @OriginalMember(owner = "client!at", name = "cb", descriptor = "I")
    @JvmField
    public var lastVarpTransmitCycle: Int = 0

    @OriginalMember(owner = "client!at", name = "yc", descriptor = "I")
    @JvmField
    public var originY: Int = 0

    @OriginalMember(owner = "client!at", name = "ob", descriptor = "Z")
    @JvmField
    public var isHooked: Boolean = false

    @OriginalMember(owner = "client!at", name = "G", descriptor = "I")
    @JvmField
    public var dragDeadTime: Int = 0

    @OriginalMember(owner = "client!at", name = "bd", descriptor = "I")
    @JvmField
    public var angle2d: Int = 0

    @OriginalMember(owner = "client!at", name = "Db", descriptor = "Ljava/lang/String;")
    @JvmField
    public var opBase: String? = ""

    @OriginalMember(owner = "client!at", name = "wb", descriptor = "Z")
    @JvmField
    public var alpha: Boolean = false

    @OriginalMember(owner = "client!at", name = "B", descriptor = "I")
    @JvmField
    public var scrollWidth: Int = 0

    @OriginalMember(owner = "client!at", name = "rc", descriptor = "Ljava/lang/String;")
    @JvmField
    public var text: String? = ""

    @OriginalMember(owner = "client!at", name = "Nc", descriptor = "I")
    @JvmField
    public var lastVarcStrTransmitCycle: Int = 0

    @OriginalMember(owner = "client!at", name = "gc", descriptor = "I")
    @JvmField
    public var itemStackSize: Int = 0

    @OriginalMember(owner = "client!at", name = "Mc", descriptor = "Z")
    @JvmField
    public var hidden: Boolean = false

    @OriginalMember(owner = "client!at", name = "Xc", descriptor = "I")
    @JvmField
    public var targetOverCursor: Int = -1

    /**
     * Interface id shifted left 16, OR the component index; -1 until assigned. decode adds its
     * high half to the stored parent index, so idHash must be set before decode runs.
     */
    @OriginalMember(owner = "client!at", name = "dd", descriptor = "I")
    @JvmField
    public var idHash: Int = -1

    @OriginalMember(owner = "client!at", name = "k", descriptor = "B")
    @JvmField
    public var aspectYType: Byte = 0

    /**
     * Colour of the outline getSprite draws when nonzero. It is also ORed into item sprite
     * requests and fills bits 40 and up of the sprite cache key.
     */
    @OriginalMember(owner = "client!at", name = "Ic", descriptor = "I")
    @JvmField
    public var spriteShadow: Int = 0

    /**
     * Full idHash of the parent component after decode, or -1 for a top-level component whose
     * parent is found through the open sub-interfaces.
     */
    @OriginalMember(owner = "client!at", name = "hd", descriptor = "I")
    @JvmField
    public var parentId: Int = -1

    @OriginalMember(owner = "client!at", name = "Nb", descriptor = "I")
    @JvmField
    public var textHorizontalAli: Int = 0

    @OriginalMember(owner = "client!at", name = "oc", descriptor = "I")
    @JvmField
    public var height: Int = 0

    @OriginalMember(owner = "client!at", name = "fc", descriptor = "Ljava/lang/String;")
    @JvmField
    public var targetVerb: String? = ""

    @OriginalMember(owner = "client!at", name = "vb", descriptor = "Z")
    @JvmField
    public var lineDirection: Boolean = false

    @OriginalMember(owner = "client!at", name = "Zc", descriptor = "I")
    @JvmField
    public var aspectHeight: Int = 0

    @OriginalMember(owner = "client!at", name = "mc", descriptor = "I")
    @JvmField
    public var originZ: Int = 0

    /**
     * -1 means no lighting; calculateLighting then returns null.
     */
    @OriginalMember(owner = "client!at", name = "I", descriptor = "I")
    @JvmField
    public var skyboxId: Int = -1

    @OriginalMember(owner = "client!at", name = "uc", descriptor = "I")
    @JvmField
    public var currentFrameId: Int = 0

    /**
     * -1 when the component shows no item; drawComponentObjSprite then does nothing.
     */
    @OriginalMember(owner = "client!at", name = "Lc", descriptor = "I")
    @JvmField
    public var containerItemId: Int = -1

    @OriginalMember(owner = "client!at", name = "U", descriptor = "I")
    @JvmField
    public var spriteYaw: Int = 0

    @OriginalMember(owner = "client!at", name = "Fc", descriptor = "I")
    @JvmField
    public var videoFileId: Int = -1

    @OriginalMember(owner = "client!at", name = "pd", descriptor = "I")
    @JvmField
    public var baseWidth: Int = 0

    @OriginalMember(owner = "client!at", name = "vc", descriptor = "I")
    @JvmField
    public var aspectWidth: Int = 0

    @OriginalMember(owner = "client!at", name = "od", descriptor = "I")
    @JvmField
    public var currentFrameDuration: Int = 0

    /**
     * Horizontal layout mode for updatePosition: 0 offset from the left, 1 centred plus offset, 2
     * offset from the right, 3 proportional, 4 proportional plus centring. Any other value takes
     * the proportional-from-right branch.
     */
    @OriginalMember(owner = "client!at", name = "Qc", descriptor = "B")
    @JvmField
    public var aspectXType: Byte = 0

    /**
     * Builds a toolkit mask that keeps only the first opaque run of each sprite row, and caches it
     * by idHash. A row's run starts at its first nonzero pixel and ends at the next zero pixel
     * after that. Example: a 5-wide row 0 0 3 3 0 with minX 2 starts at 2 + 2 = 4 with width 4 - 2
     * = 2. Returns null while the sprite data is not available. The row arrays are also kept in
     * rowStartX and rowWidth.
     */
    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(Lclient!ha;B)Lclient!aa;"
    )
    public fun getClippingMask(@OriginalArg(0) toolkit: Toolkit?): ComponentSurface? {
        // Looked up by idHash alone, so the sprite fields are not read again once a mask exists
        // for this component.
        var clippingMask = CLIPPING_MASK_CACHE.get(idHash.toLong()) as ComponentSurface?
        if (clippingMask != null) {
            return clippingMask
        }

        val indexedImage = SpriteDataProvider.listSingle(packet, spriteId, 0)
        if (indexedImage == null) {
            return null
        }

        // The full size covers the empty offsets before the image and the border after it. Rows
        // outside the pixel data keep start 0 and width 0.
        val sizeX = indexedImage.minX + indexedImage.width + indexedImage.borderX
        val sizeY = indexedImage.minY + indexedImage.height + indexedImage.borderY
        rowWidth = IntArray(sizeY)
        rowStartX = IntArray(sizeY)
        for (i in 0..<indexedImage.height) {
            // A fully transparent row leaves clipLeft at 0, and the second scan then stops at
            // pixel 0. The row therefore gets start minX and width 0.
            var clipLeft = 0
            for (j in 0..<indexedImage.width) {
                val pixels = indexedImage.pixels!!
                if (pixels[indexedImage.width * i + j] != 0.toByte()) {
                    clipLeft = j
                    break
                }
            }

            // When the opaque run reaches the end of the row, no zero pixel is found and clipRight
            // keeps sizeX.
            var clipRight = sizeX
            for (k in clipLeft..<indexedImage.width) {
                val pixels = indexedImage.pixels!!
                if (pixels[indexedImage.width * i + k] == 0.toByte()) {
                    clipRight = k
                    break
                }
            }

            rowStartX!![indexedImage.minY + i] = indexedImage.minX + clipLeft
            rowWidth!![i + indexedImage.minY] = clipRight - clipLeft
        }

        // Needs a non-null toolkit; a null toolkit fails here only after the row arrays have been
        // written.
        clippingMask = toolkit!!.createMask(sizeX, sizeY, rowStartX!!, rowWidth!!)
        CLIPPING_MASK_CACHE.put(clippingMask, idHash.toLong())

        return clippingMask
    }

    /**
     * The metrics of this component's font from [fontCombos]; sets [missingMedia] while they are
     * not loaded.
     */
    public fun getFontMetrics(
        fontCombos: com.allabex.game.runetek5.graphics.font.FontCombo,
        fontProvider: com.allabex.game.runetek5.graphics.font.FontProvider
    ): com.allabex.game.runetek5.graphics.font.FontMetrics? {
        // missingMedia is overwritten on every call, so it reflects only this lookup.
        val metrics = fontCombos.list(fontProvider, fontId)
        missingMedia = metrics == null
        return metrics
    }

    /** The font renderer of this component's font (monospaced when [monospaced]) from the font combos; sets [missingMedia] while it is not loaded. */
    public fun getFontRenderer(
        fontCombos: com.allabex.game.runetek5.graphics.font.FontCombo,
        fontProvider: com.allabex.game.runetek5.graphics.font.FontProvider
    ): AbstractFontRenderer? {
        // Passes monospaced, so the same fontId gives a different renderer when that flag is set.
        val font = fontCombos.list(fontProvider, fontId, false, monospaced) as AbstractFontRenderer?
        missingMedia = font == null
        return font
    }

    @OriginalMember(
        owner = "client!at",
        name = "b",
        descriptor = "(Lclient!ha;B)Lclient!da;"
    )
    /**
     * Looks the font up through FontManager instead of the font combos. A null result sets
     * missingMedia, as the other font getters do.
     */
    public fun getFontRenderer(
        @OriginalArg(0) toolkit: Toolkit?
    ): AbstractFontRenderer? {
        val font = FontManager.getFont(toolkit, false, fontId)
        missingMedia = font == null
        return font
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(III)I"
    )
    /**
     * Returns defaultValue when there are no params, the key is absent or it holds a StringNode.
     */
    public fun getIntParam(
        @OriginalArg(0) defaultValue: Int,
        @OriginalArg(1) paramKey: Int
    ): Int {
        if (clientParams == null) {
            return defaultValue
        } else {
            // The safe cast makes a string stored under this key read as absent, so the default
            // comes back.
            val intNode = clientParams!!.get(paramKey) as? IntNode
            return if (intNode == null) defaultValue else intNode.value
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(ILjava/lang/String;I)Ljava/lang/String;"
    )
    public fun getStringParam(
        @OriginalArg(0) paramKey: Int,
        @OriginalArg(1) defaultValue: String?
    ): String? {
        if (clientParams == null) {
            return defaultValue
        } else {
            val stringNode = clientParams!!.get(paramKey) as StringNode?
            return if (stringNode == null) defaultValue else stringNode.value
        }
    }
    /**
     * The model this component shows, animated by [sequence]: a raw model, an NPC's head or body,
     * the local player's head or an item. Null when there is nothing to show or its data is still
     * loading ([missingMedia] tells the two apart).
     */
    public fun getAnimatedMediaModel(
        toolkit: AbstractToolkit,
        functionMask: Int,
        basTypeList: BasTypeList,
        idkTypeList: IdkTypeList,
        npcTypeList: NpcTypeList,
        objTypeList: ItemTypeList,
        varDomain: VarDomain,
        sequence: Sequence?,
        playerAppearance: PlayerAppearance?
    ): Model? {
        // Cleared first, so that the early returns (no mesh id, a media type this method does not
        // handle) read as nothing to show rather than data still loading.
        missingMedia = false
        val model: Model? = when (mediaType) {
            MediaType.RAW_MODEL -> {
                if (primaryMediaId == -1) {
                    return null
                }
                val mesh = Mesh.fromResource(Resource.MESH!!, primaryMediaId)
                if (mesh == null) {
                    missingMedia = true
                    return null
                }
                // Meshes with a version below 13 are upscaled before any recolour or model build.
                if (mesh.version < 13) {
                    mesh.upscale()
                }
                // Applies only the slots whose source differs from the destination. Unused slots
                // of the 5-slot arrays hold 0 and 0, so they are skipped.
                recolorSrc?.let { src -> for (index in src.indices) if (src[index] != dst(recolorDst, index)) mesh.recolor(src[index], dst(recolorDst, index)) }
                retextureSrc?.let { src -> for (index in src.indices) if (src[index] != dst(retextureDst, index)) mesh.retexture(src[index], dst(retextureDst, index)) }
                // The animation's function mask is merged in so the built model allows what the
                // animation does to it. Bit 2048 is always added on top.
                var mask = functionMask
                if (sequence != null) {
                    mask = mask or sequence.functionMask
                }
                // Built fresh on every call and never placed in MODEL_CACHE, so the animation can
                // be applied to this model in place.
                val built = toolkit.createModel(mesh, mask or 2048, Interface.preferenceMask, 64, 768)
                if (built != null && sequence != null) {
                    sequence.animateRotatedModel(built, 0)
                }
                built
            }
            MediaType.NPC_HEAD -> npcTypeList.list(primaryMediaId).getAnimatedHeadmodel(toolkit, functionMask, varDomain, sequence, npcCustomisation)
            MediaType.NPC_MODEL -> npcTypeList.list(primaryMediaId).getAnimatedBodymodel(toolkit, functionMask, basTypeList, varDomain, sequence, null, null, null, 0, npcCustomisation)
            // objTypeList.list must find the item; a null type fails the non-null assertion.
            MediaType.ITEM -> objTypeList.list(primaryMediaId)!!.getAnimatedModel(toolkit, functionMask, 10, playerAppearance, sequence, 0, 0, 0, 0)
            MediaType.PLAYER_HEAD, MediaType.PLAYER_HEAD_IGNOREWORN -> playerAppearance?.getAnimatedHeadModel(toolkit, functionMask, idkTypeList, npcTypeList, objTypeList, varDomain, sequence)
            else -> return null
        }
        if (model == null) {
            missingMedia = true
        }
        return model
    }


    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(Lclient!oha;Lclient!lfa;ILclient!ha;IILclient!ub;Lclient!dd;ILclient!oo;Lclient!hg;Lclient!uga;Lclient!vda;I)Lclient!ka;"
    )
    /**
     * Returns this component's model at the given animation frame. Raw meshes go through
     * MODEL_CACHE, keyed by mesh id, media type and toolkit index; the other media types are built
     * each call by the NPC, item or player-appearance code. A null result with missingMedia set
     * means data is still loading. A null with the flag clear means there is nothing to show:
     * undefined media, no mesh id, no player appearance, or a media type not handled here.
     */
    public fun getAnimatedMediaModel(
        @OriginalArg(0) idkTypeList: IdkTypeList?,
        @OriginalArg(1) seqTypeList: SeqTypeList?,
        @OriginalArg(2) functionMask: Int,
        @OriginalArg(3) toolkit: Toolkit?,
        @OriginalArg(4) currentFrameId: Int,
        @OriginalArg(5) currentFrameDuration: Int,
        @OriginalArg(6) objTypeList: ItemTypeList?,
        @OriginalArg(7) varDomain: VarDomain?,
        @OriginalArg(9) playerAppearance: PlayerAppearance?,
        @OriginalArg(10) seqType: SeqType?,
        @OriginalArg(11) basTypeList: BasTypeList?,
        @OriginalArg(12) npcTypeList: NpcTypeList?,
        @OriginalArg(13) nextFrameId: Int
    ): Model? {
        var functionMask = functionMask
        missingMedia = false
        // The animation at the given frames, in the form the type lists animate models with.
        val sequence: Sequence? = seqType?.let { type ->
            InterfaceSequence().also {
                it.type = type
                it.currentFrameId = currentFrameId
                it.nextFrameId = nextFrameId
                it.currentFrameDuration = currentFrameDuration
            }
        }

        if (mediaType == MediaType.UNDEFINED) {
            return null
        } else if (mediaType == MediaType.RAW_MODEL && primaryMediaId == -1) {
            return null
        }

        var model: Model? = null
        if (mediaType == MediaType.RAW_MODEL) {
            if (seqType != null) {
                // Bit 2048 is always added so the model supports the operation later enabled by
                // applyShading(2048).
                functionMask = sequence!!.functionMask or 2048
            }

            // Cache key: mesh id in the low 16 bits, media type id from bit 16, toolkit index from
            // bit 29. Example: mesh 1234, a media type id of 1 and toolkit index 2 give 1234 +
            // 65536 + 1073741824 = 1073808594.
            var i = primaryMediaId + (mediaType!!.id shl 16)
            i = i + (toolkit!!.index shl 29)
            val uid = i.toLong()

            // A recoloured or retextured model is this component's own, so it is never shared
            // through the cache.
            val recoloured = recolorSrc != null || retextureSrc != null
            model = if (recoloured) null else MODEL_CACHE.get(uid) as Model?
            if (model == null || toolkit.compareFunctionMasks(model.getFunctionMask(), functionMask) != 0) {
                if (model != null) {
                    functionMask = toolkit.combineFunctionMasks(functionMask, model.getFunctionMask())
                }

                val mesh = Mesh.fromResource(Resource.MESH!!, primaryMediaId)
                if (mesh == null) {
                    missingMedia = true
                    return null
                }

                if (mesh.version < 13) {
                    mesh.upscale()
                }

                recolorSrc?.let { src -> for (index in src.indices) if (src[index] != dst(recolorDst, index)) mesh.recolor(src[index], dst(recolorDst, index)) }
                retextureSrc?.let { src -> for (index in src.indices) if (src[index] != dst(retextureDst, index)) mesh.retexture(src[index], dst(retextureDst, index)) }
                model = toolkit.createModel(mesh, functionMask, Interface.preferenceMask, 64, 768)
                if (!recoloured) {
                    MODEL_CACHE.put(model, uid)
                }
            }

            if (seqType != null) {
                // Animation moves vertices, so the shared cached model is copied first and only
                // the copy is animated.
                model = model!!.copy(4.toByte(), functionMask, true)
                sequence!!.animateRotatedModel(model!!, 0)
            }

            // Shading with 2048 is applied to every raw model returned, animated or not, which is
            // why 2048 is part of the animated mask above.
            model!!.applyShading(2048)
            return model
        } else {
            var model2: Model? = null
            // The branches below cast toolkit to AbstractToolkit and require the type lists they
            // use to be non-null.
            if (mediaType == MediaType.NPC_HEAD) {
                val npcType = npcTypeList!!.list(primaryMediaId)
                model2 = npcType.getAnimatedHeadmodel(toolkit as AbstractToolkit, functionMask, varDomain!!, sequence, npcCustomisation)
                if (model2 == null) {
                    missingMedia = true
                    return null
                }

                return model2
            } else if (mediaType == MediaType.PLAYER_HEAD) {
                if (playerAppearance == null) {
                    return null
                }

                model2 = playerAppearance.getAnimatedHeadModel(toolkit as AbstractToolkit, functionMask, idkTypeList!!, npcTypeList!!, objTypeList!!, varDomain!!, sequence)
                if (model2 == null) {
                    missingMedia = true
                    return null
                }

                return model2
            } else if (mediaType == MediaType.ITEM) {
                val objType = objTypeList!!.list(primaryMediaId)!!
                // Item and NPC body models here are built with mask 2048 instead of the caller's
                // functionMask.
                val model3 = objType.getAnimatedModel(toolkit as AbstractToolkit, 2048, 10, playerAppearance, sequence, 0, 0, 0, 0)
                if (model3 == null) {
                    missingMedia = true
                    return null
                }

                return model3
            } else if (mediaType == MediaType.NPC_MODEL) {
                model2 = npcTypeList!!.list(primaryMediaId).getAnimatedBodymodel(toolkit as AbstractToolkit, 2048, basTypeList!!, varDomain!!, sequence, null, null, null, 0, npcCustomisation)
                if (model2 == null) {
                    missingMedia = true
                    return null
                }

                return model2
            } else if (mediaType != MediaType.PLAYER_HEAD_IGNOREWORN) {
                return null
            } else {
                if (playerAppearance == null) {
                    return null
                }

                // primaryMediaId packs two wear positions, and secondaryMediaId gives the third.
                // Example: 0x00030005 gives wear positions 3 and 5.
                val wearpos1 = primaryMediaId ushr 16
                val wearpos2 = primaryMediaId and 65535
                val wearpos3 = secondaryMediaId
                model = playerAppearance.getPlainAnimatedHeadModel(toolkit as AbstractToolkit, functionMask, idkTypeList!!, sequence, wearpos1, wearpos2, wearpos3)
                if (model == null) {
                    missingMedia = true
                    return null
                }

                return model
            }
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(IIB)V"
    )
    /**
     * Grows opCursors to index + 1 when it is too short, copies the old entries and sets the new
     * slots before index to -1; index then gets cursor. When there was no array yet, the new slots
     * other than index stay 0.
     */
    public fun addCursor(
        @OriginalArg(0) index: Int,
        @OriginalArg(1) cursor: Int
    ) {
        val oldCursors = opCursors

        val cursors =
            if (oldCursors == null || oldCursors.size <= index) {
                val n = IntArray(index + 1)

                oldCursors?.let {
                    oldCursors.indices.forEach { n[it] = oldCursors[it] }
                    (oldCursors.size..<index).forEach { n[it] = -1 }
                }

                opCursors = n
                n
            } else {
                oldCursors
            }

        cursors[index] = cursor
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(Lclient!cea;I)[Ljava/lang/Object;"
    )
    /**
     * Reads one hook: a count byte, then for each argument a type byte and its value (0 an int, 1
     * a string). A count of 0 yields null. A type byte other than 0 or 1 reads no value and leaves
     * that slot null, so the stream must hold only those two types to stay aligned. Sets hasScript
     * for any non-empty hook.
     */
    private fun decodeScript(@OriginalArg(0) packet: Packet): Array<Any?>? {
        val argumentCount = packet.readUByte()
        if (argumentCount == 0) {
            return null
        } else {
            val objects = arrayOfNulls<Any>(argumentCount)

            var i = 0
            while (i < argumentCount) {
                val valueType = packet.readUByte()
                when (valueType) {
                    0 -> {
                        objects[i] = packet.readInt()
                    }

                    1 -> {
                        objects[i] = packet.readString()
                    }
                }
                i++
            }

            hasScript = true
            return objects
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(Lclient!cea;Z)V"
    )
    /**
     * Reads one component definition in a fixed order that every later section depends on: header,
     * type-specific fields, key triggers, ops and cursors, drag and target settings, params, hook
     * lists, filter lists. A first byte of 255 becomes -1 and selects the layout without the
     * fields guarded by formatVersion >= 0. idHash must already be set, because parentId is
     * completed from it.
     */
    public fun decode(
        @OriginalArg(0) packet: Packet?
    ) {
        var formatVersion = packet!!.readUByte()
        if (formatVersion == 255) {
            formatVersion = -1
        }

        var type = packet.readUByte()
        // Bit 128 of the type byte says a name string follows; the low 7 bits are the type id.
        // Example: 0x85 gives type 5 and reads a name.
        if ((type and 128) != 0) {
            type = type and 127
            name = packet.readString()
        }
        this.type = ComponentType.fromId(type)

        contentType = ComponentContentType.forId(packet.readUShort())

        basePositionX = packet.readShort()
        basePositionY = packet.readShort()
        baseWidth = packet.readUShort()
        baseHeight = packet.readUShort()

        aspectWidthType = packet.readByte()
        aspectHeightType = packet.readByte()
        aspectXType = packet.readByte()
        aspectYType = packet.readByte()

        // Stored as a component index within the same interface, with 65535 meaning none.
        // Otherwise the high half of idHash is added. Example: idHash 0x00050003 and a stored 1
        // give 0x00050001.
        parentId = packet.readUShort()
        if (parentId == 65535) {
            parentId = -1
        } else {
            parentId += idHash and 65535.inv()
        }

        val interactionMask = packet.readUByte()

        // In the newer layout preventClickThrough is bit 2 of the interaction mask. In the older
        // layout it is a separate byte, read only for containers.
        if (formatVersion >= 0) {
            preventClickThrough = (interactionMask and 2) != 0
        }

        hidden = (interactionMask and 1) != 0

        if (this.type == ComponentType.CONTAINER) {
            scrollWidth = packet.readUShort()
            scrollHeight = packet.readUShort()
            if (formatVersion < 0) {
                preventClickThrough = packet.readUByte() == 1
            }
        }

        if (this.type == ComponentType.SPRITE) {
            spriteId = packet.readInt()

            angle2d = packet.readUShort()
            val spriteFlags = packet.readUByte()

            tiling = (spriteFlags and 1) != 0
            alpha = (spriteFlags and 2) != 0

            transparency = packet.readUByte()
            borderThickness = packet.readUByte()
            spriteShadow = packet.readInt()

            flipVertical = packet.readUByte() == 1
            flipHorizontal = packet.readUByte() == 1
            color = packet.readInt()
        }

        if (this.type == ComponentType.MODEL) {
            mediaType = MediaType.RAW_MODEL

            primaryMediaId = packet.readUShort()
            if (primaryMediaId == 65535) {
                primaryMediaId = -1
            }

            // Model flags: bit 1 a transform, bit 2 an origin, bit 4 orthogonal projection, bit 8
            // priority rendering.
            val modelFlags = packet.readUByte()
            hasOrigin = (modelFlags and 2) == 2

            val hasTransform = (modelFlags and 1) == 1

            usesOrthogonal = (modelFlags and 4) == 4

            priorityRender = (modelFlags and 8) == 8

            // With bit 1 set, the origin is read without z and the scale is unsigned. With only
            // bit 2 set, z is read too and the scale is signed. With neither, the defaults stay.
            if (hasTransform) {
                originX = packet.readShort()
                originY = packet.readShort()
                spritePitch = packet.readUShort()
                spriteRoll = packet.readUShort()
                spriteYaw = packet.readUShort()
                spriteScale = packet.readUShort()
            } else  if (hasOrigin) {
                originX = packet.readShort()
                originY = packet.readShort()
                originZ = packet.readShort()
                spritePitch = packet.readUShort()
                spriteRoll = packet.readUShort()
                spriteYaw = packet.readUShort()
                spriteScale = packet.readShort()
            }

            animation = packet.readUShort()
            if (animation == 65535) {
                animation = -1
            }

            // The aspect sizes are read only for MODEL components, and only when the matching size
            // type decoded above is nonzero.
            if (aspectWidthType.toInt() != 0) {
                aspectWidth = packet.readUShort()
            }

            if (aspectHeightType.toInt() != 0) {
                aspectHeight = packet.readUShort()
            }
        }

        if (this.type == ComponentType.TEXT) {
            fontId = packet.readUShort()
            if (fontId == 65535) {
                fontId = -1
            }

            text = packet.readString()
            lineSpacing = packet.readUByte()

            textHorizontalAli = packet.readUByte()
            textVerticalAli = packet.readUByte()
            shadow = packet.readUByte() == 1

            color = packet.readInt()
            transparency = packet.readUByte()

            if (formatVersion >= 0) {
                maxTextLines = packet.readUByte()
            }
        }

        if (this.type == ComponentType.FIGURE) {
            color = packet.readInt()
            filled = packet.readUByte() == 1
            transparency = packet.readUByte()
        }

        if (this.type == ComponentType.LINE) {
            lineWidth = packet.readUByte()
            color = packet.readInt()
            lineDirection = packet.readUByte() == 1
        }

        // 24-bit events word; it decides below whether the target fields are present and feeds the
        // new IFEvents.
        val events = packet.readUMedium()

        // Each trigger starts with a byte whose high nibble is the slot plus 1. Its low nibble
        // together with the next byte forms the 12-bit cycleSteps value, and an action byte and a
        // param byte follow. A zero lead byte ends the list. Example: 0x21 then 0x05 give slot 1
        // and value 0x105 (261).
        var keyTriggerData = packet.readUByte()
        if (keyTriggerData != 0) {
            // All four arrays have 11 entries, so a lead byte's high nibble must be 1..11 to name
            // a valid slot.
            keyTriggerParams = arrayOfNulls(11)
            keyTriggeringAction = arrayOfNulls(11)
            keyCharCodes = IntArray(11)
            cycleSteps = IntArray(11)

            while (keyTriggerData != 0) {
                val triggerIndex = (keyTriggerData shr 4) - 1

                keyTriggerData = keyTriggerData shl 8
                keyTriggerData = keyTriggerData or packet.readUByte()

                keyTriggerData = keyTriggerData and 4095
                if (keyTriggerData == 4095) {
                    keyTriggerData = -1
                }

                val triggerAction = packet.readByte()
                if (triggerAction != 0.toByte()) {
                    hasInteraction = true
                }

                val triggerParam = packet.readByte()

                cycleSteps!![triggerIndex] = keyTriggerData
                // Each slot holds the keys that trigger it and their modifier masks; a definition
                // gives at most one key per slot.
                keyTriggeringAction!![triggerIndex] = if (triggerAction != 0.toByte()) byteArrayOf(triggerAction) else null
                keyTriggerParams!![triggerIndex] = byteArrayOf(triggerParam)

                keyTriggerData = packet.readUByte()
            }
        }

        opBase = packet.readString()

        // The low nibble is the option count (0..15) and the high nibble the cursor count; at most
        // two cursors are read. Example: 0x23 gives 3 options and 2 cursors.
        val opCounts = packet.readUByte()
        val optionCount = opCounts and 15
        if (optionCount > 0) {
            options = arrayOfNulls(optionCount)

            for (optionIndex in 0..<optionCount) {
                options!!.set(optionIndex, packet.readString())
            }
        }

        val cursorCount = opCounts shr 4
        if (cursorCount > 0) {
            // The first cursor's slot index sets the array size, with the other slots at -1. The
            // second cursor's slot must fall inside that size.
            var cursorIndex = packet.readUByte()
            opCursors = IntArray(cursorIndex + 1)

            for (cursorSlot in opCursors!!.indices) {
                opCursors!!.set(cursorSlot, -1)
            }

            opCursors!!.set(cursorIndex, packet.readUShort())
        }

        if (cursorCount > 1) {
            val cursorIndex = packet.readUByte()
            opCursors!!.set(cursorIndex, packet.readUShort())
        }

        // An empty string is stored as null, so callers test resumeText only for null.
        resumeText = packet.readString()
        if (resumeText!! == "") {
            resumeText = null
        }

        dragDeadzone = packet.readUByte()
        dragDeadTime = packet.readUByte()
        // DragType.forId returns null for an id outside 0..2.
        dragType = DragType.forId(packet.readUByte())
        targetVerb = packet.readString()

        var targetParam = -1

        // The target cursor and param are present only when the events word carries use-option
        // flags. Otherwise targetParam stays -1 and both target cursors keep their defaults.
        if (IFEvents.getUseOptionFlags(events) != 0) {
            targetParam = packet.readUShort()
            targetOverCursor = packet.readUShort()

            if (targetParam == 65535) {
                targetParam = -1
            }

            if (targetOverCursor == 65535) {
                targetOverCursor = -1
            }

            targetLeaveCursor = packet.readUShort()
            if (targetLeaveCursor == 65535) {
                targetLeaveCursor = -1

            }
        }

        if (formatVersion >= 0) {
            moveOverCursor = packet.readUShort()

            if (moveOverCursor == 65535) {
                moveOverCursor = -1
            }
        }

        // Built only after targetParam is known, since the target section comes after the events
        // word in the stream.
        targetParams = IFEvents(events, targetParam)

        // Params exist only in the newer layout. Keys are 24-bit; ints are stored as IntNode and
        // strings as StringNode, and a repeated key is put again.
        if (formatVersion >= 0) {
            val intParamCount = packet.readUByte()
            for (i in 0..<intParamCount) {
                val intParamKey = packet.readUMedium()
                val intParamValue = packet.readInt()

                if (clientParams == null) {
                    clientParams = IterableHashTable(16)
                }
                clientParams!!.put(intParamKey, IntNode(intParamValue))
            }

            val stringParamCount = packet.readUByte()
            for (i in 0..<stringParamCount) {
                val paramKey = packet.readUMedium()
                val string = packet.readJagString()

                if (clientParams == null) {
                    clientParams = IterableHashTable(16)
                }
                clientParams!!.put(paramKey, StringNode(string))
            }
        }

        // Hook lists are read in stream order. This sequence, including the guard on
        // onTargetLeave, must match the definition layout, or every later list is misread.
        onLoadScript = decodeScript(packet)
        onMouseOver = decodeScript(packet)
        onMouseLeaveScript = decodeScript(packet)
        hookParams = decodeScript(packet)
        onTargetEnter = decodeScript(packet)
        onVarpTransmit = decodeScript(packet)
        onInvTransmit = decodeScript(packet)
        onStatTransmit = decodeScript(packet)
        onTimer = decodeScript(packet)
        params = decodeScript(packet)
        if (formatVersion >= 0) {
            onTargetLeave = decodeScript(packet)
        }

        popupScript = decodeScript(packet)
        onClick = decodeScript(packet)
        onClickRepeat = decodeScript(packet)
        onRelease = decodeScript(packet)
        onHold = decodeScript(packet)
        onDrag = decodeScript(packet)
        onDragComplete = decodeScript(packet)
        onMouseMove = decodeScript(packet)
        onVarcTransmit = decodeScript(packet)
        onVarcStrTransmit = decodeScript(packet)

        // The five filter lists close the definition, each a count byte followed by that many
        // ints.
        varps = decodeScript3(packet)
        invTransmitFilter = decodeScript3(packet)
        statTransmitFilter = decodeScript3(packet)
        varcTransmitFilter = decodeScript3(packet)
        varcStrTransmitFilter = decodeScript3(packet)
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(Z)V"
    )
    /**
     * Replaces colour [srcColor] of this component's model with [dstColor], in slot [index] (0..4).
     */
    public fun recolor(index: Int, srcColor: Short, dstColor: Short) {
        if (recolorSrc == null) {
            recolorSrc = ShortArray(5)
            recolorDst = ShortArray(5)
        }
        // Both arrays have 5 slots, so an index outside 0..4 throws.
        recolorSrc!![index] = srcColor
        recolorDst!![index] = dstColor
    }

    /**
     * Replaces texture [srcTexture] of this component's model with [dstTexture], in slot [index]
     * (0..4).
     */
    public fun retexture(index: Int, srcTexture: Short, dstTexture: Short) {
        if (retextureSrc == null) {
            retextureSrc = ShortArray(5)
            retextureDst = ShortArray(5)
        }
        retextureSrc!![index] = srcTexture
        retextureDst!![index] = dstTexture
    }

    /**
     * Assumes the destination array exists whenever its source array does; recolor and retexture
     * keep this by allocating both together.
     */
    private fun dst(values: ShortArray?, index: Int): Short = values!![index]

    /**
     * Drops every script hook, as [clearScriptHooks].
     */
    public fun reset() {
        clearScriptHooks()
    }

    /**
     * The sprite this component shows, as [getSprite].
     */
    public fun draw(toolkit: Toolkit?): NativeSprite? = getSprite(toolkit)

    /**
     * The component's sprite as a pixel-sensitive hit shape: the orbit HUD's round minimap when it
     * owns this component, else the first opaque run of each sprite row (as [getClippingMask]
     * finds them) on a surface of the toolkit, cached by idHash and sprite.
     */
    public fun addInteractiveSprite(toolkit: Toolkit?): InteractiveComponentSprite? {
        // A mask from OrbitHud.minimapMask takes precedence and bypasses INTERACTIVE_SPRITE_CACHE.
        OrbitHud.minimapMask(this, toolkit!!)?.let { return it }
        // spriteId fills the high 32 bits and idHash the low 32. idHash is masked so that a
        // negative value cannot sign-extend over the sprite half. Example: sprite 7 and idHash
        // 0x00050003 give 0x0000000700050003.
        val key = (spriteId.toLong() shl 32) or (idHash.toLong() and 0xffffffffL)
        (INTERACTIVE_SPRITE_CACHE.get(key) as InteractiveComponentSprite?)?.let { return it }
        val indexedImage = SpriteDataProvider.listSingle(packet, spriteId, 0) ?: return null
        val sizeX = indexedImage.minX + indexedImage.width + indexedImage.borderX
        val sizeY = indexedImage.minY + indexedImage.height + indexedImage.borderY
        val widths = IntArray(sizeY)
        val starts = IntArray(sizeY)
        val pixels = indexedImage.pixels!!
        // Same scan as getClippingMask: the first opaque run per row, with start offset by minX
        // and rows indexed from minY.
        for (row in 0..<indexedImage.height) {
            var left = 0
            for (x in 0..<indexedImage.width) {
                if (pixels[indexedImage.width * row + x] != 0.toByte()) {
                    left = x
                    break
                }
            }
            var right = sizeX
            for (x in left..<indexedImage.width) {
                if (pixels[indexedImage.width * row + x] == 0.toByte()) {
                    right = x
                    break
                }
            }
            starts[indexedImage.minY + row] = indexedImage.minX + left
            widths[indexedImage.minY + row] = right - left
        }
        val sprite = InteractiveComponentSprite(sizeX, sizeY, widths, starts,
            toolkit.createComponentSurface(sizeX, sizeY, starts, widths), spriteId)
        INTERACTIVE_SPRITE_CACHE.put(sprite, key)
        return sprite
    }

    /**
     * Nulls the hook lists and transmit filters named below. clientParams, options, cursors and
     * the flags set by decode are left as they are.
     */
    public fun clearScriptHooks() {
        invTransmitFilter = null
        statTransmitFilter = null
        onChatTransmit = null
        varps = null
        popupScript = null
        onClick = null
        varcStrTransmitFilter = null
        params = null
        onTimer = null
        onMiscTransmit = null
        onSubChange = null
        onInvTransmit = null
        onKeyType = null
        onTargetEnter = null
        onStatTransmit = null
        onClickRepeat = null
        onResize = null
        onMouseOver = null
        onMouseLeaveScript = null
        varcTransmitFilter = null
        onVarcStrTransmit = null
        onCamFinished = null
        onMouseMove = null
        onDrag = null
        onHold = null
        onVarcTransmit = null
        onLoadScript = null
        onDragComplete = null
        onTargetLeave = null
        onRelease = null
        onSubClose = null
        onVarpTransmit = null
        onStockTransmit = null
        onClanTransmit = null
        onFriendTransmit = null
        hookParams = null
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(II)V"
    )
    /**
     * Does nothing when there is no table or no node under the key. Otherwise it unlinks the node,
     * whichever kind it is.
     */
    public fun removeParam(@OriginalArg(0) paramKey: Int) {
        if (clientParams != null) {
            val node = clientParams!!.get(paramKey)
            if (node != null) {
                node.unlink()
            }
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "b",
        descriptor = "(III)V"
    )
    /**
     * The table is created on the first set. An existing int node is updated in place; otherwise a
     * new IntNode is added.
     */
    public fun setIntParam(
        @OriginalArg(1) paramKey: Int,
        @OriginalArg(2) paramValue: Int
    ) {
        if (clientParams == null) {
            clientParams = IterableHashTable(16)
            clientParams!!.put(paramKey, IntNode(paramValue))
        } else {
            val intNode = clientParams!!.get(paramKey) as IntNode?
            if (intNode == null) {
                clientParams!!.put(paramKey, IntNode(paramValue))
            } else {
                intNode.value = paramValue
            }
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(ILclient!ka;Lclient!ha;ILclient!bca;)V"
    )
    /**
     * Moves the model's particle positions by matrix, then advances this component's particle
     * system by one cycle. A new system is taken from ParticleSystem.get only when there is none
     * or the old one is disabled, and the model has emitters or effectors. Without a system,
     * nothing is cycled.
     */
    public fun cycleParticles(
        @OriginalArg(1) model: Model?,
        @OriginalArg(2) toolkit: Toolkit?,
        @OriginalArg(3) cycle: Int,
        @OriginalArg(4) matrix: Matrix?
    ) {
        model!!.updateParticlePosition(matrix!!)

        val modelParticleEmitters = model.getEmissiveTriangles()
        val modelParticleEffectors = model.getEffectiveVertices()
        if ((particleSystem == null || particleSystem!!.isDisabled) && (modelParticleEmitters != null || modelParticleEffectors != null)) {
            particleSystem = ParticleSystem.get(cycle, false)
        }

        if (particleSystem != null) {
            @Suppress("UNCHECKED_CAST")
            particleSystem!!.performCycle(toolkit!!, cycle.toLong(), modelParticleEmitters as Array<EmissiveTriangle?>?,
                modelParticleEffectors as Array<EffectiveVertex?>?)
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(IILjava/lang/String;)V"
    )
    /**
     * Grows options to index + 1 when needed, copying the old entries; slots added between them
     * and index stay null.
     */
    public fun addOptionName(
        @OriginalArg(0) index: Int,
        @OriginalArg(2) option: String?
    ) {
        val oldOptions = options
        if (oldOptions == null || index >= oldOptions.size) {
            val strings = arrayOfNulls<String>(index + 1)

            oldOptions?.let {
                oldOptions.indices.forEach { strings[it] = oldOptions[it] }
            }

            options = strings
            strings[index] = option
        } else {
            oldOptions[index] = option
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "b",
        descriptor = "(IILjava/lang/String;)V"
    )
    /**
     * Mirrors setIntParam for strings: the table is created on the first set, an existing string
     * node is updated in place, and otherwise a new StringNode is added.
     */
    public fun setStringParam(
        @OriginalArg(1) paramKey: Int,
        @OriginalArg(2) paramValue: String?
    ) {
        if (clientParams == null) {
            clientParams = IterableHashTable(16)
            clientParams!!.put(paramKey, StringNode(paramValue))
        } else {
            val stringNode = clientParams!!.get(paramKey) as StringNode?
            if (stringNode == null) {
                clientParams!!.put(paramKey, StringNode(paramValue))
            } else {
                stringNode.value = paramValue
            }
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(ZLclient!cea;)[I"
    )
    /**
     * Reads a count byte and that many ints; a count of 0 yields null instead of an empty array.
     */
    private fun decodeScript3(@OriginalArg(1) packet: Packet): IntArray? {
        val count = packet.readUByte()
        if (count == 0) {
            return null
        } else {
            val values = IntArray(count)
            for (i in 0..<count) {
                values[i] = packet.readInt()
            }
            return values
        }
    }

    @OriginalMember(
        owner = "client!at",
        name = "c",
        descriptor = "(Lclient!ha;B)Lclient!mi;"
    )
    /**
     * Resolves the sprite in order: a plugin override, then NATIVE_SPRITE_CACHE under a key built
     * from the display fields, then a fresh build from the sprite data with flips, borders and
     * outline applied. missingMedia is set only when the sprite data is not available.
     */
    public fun getSprite(@OriginalArg(0) toolkit: Toolkit?): NativeSprite? {
        missingMedia = false
        // An override skips the cache and leaves missingMedia cleared.
        PluginSpriteOverrides.sprite(spriteId)?.let {
            return it
        }

        // spriteId fills the low bits, alpha bit 35, borderThickness from bit 36, vertical flip
        // bit 38, horizontal flip bit 39, and spriteShadow from bit 40. Example: sprite 12 with
        // alpha and border 1 gives 12 + 2^35 + 2^36.
        val spriteHash = (spriteShadow.toLong() shl 40) + ((if (flipVertical) 1 else 0).toLong() shl 38) + (borderThickness.toLong() shl 36) + ((if (alpha) 1 else 0).toLong() shl 35) + spriteId + ((if (flipHorizontal) 1 else 0).toLong() shl 39)

        var sprite = NATIVE_SPRITE_CACHE.get(spriteHash) as NativeSprite?
        if (sprite != null) {
            return sprite
        }

        val indexedImage = SpriteDataProvider.listSingle(packet, spriteId, 0)
        if (indexedImage == null) {
            missingMedia = true
            return null
        }

        if (flipVertical) {
            indexedImage.flipVertical()
        }

        if (flipHorizontal) {
            indexedImage.flipHorizontal()
        }

        // The small border uses borderThickness, or thickness 1 when only a shadow is set.
        if (borderThickness > 0) {
            indexedImage.drawSmallBorder(borderThickness)
        } else if (spriteShadow != 0) {
            indexedImage.drawSmallBorder(1)
        }

        if (borderThickness >= 1) {
            indexedImage.drawThickBorder(1)
        }

        if (borderThickness >= 2) {
            indexedImage.drawThickBorder(16777215)
        }

        // The shadow colour is ORed with a value that sets its top byte before the outline is
        // drawn.
        if (spriteShadow != 0) {
            indexedImage.outline((-0x1000000) or spriteShadow)
        }

        sprite = toolkit!!.generateSprite(indexedImage, true)
        // The cache entry's weight is width * height * 4, so large sprites take up more of the
        // cache's capacity.
        NATIVE_SPRITE_CACHE.put(sprite!!, spriteHash, ((((sprite.width * sprite.height)) * 4)))
        return sprite
    }

    @OriginalMember(
        owner = "client!at",
        name = "a",
        descriptor = "(ZLclient!hq;Lclient!lca;)Lclient!wr;"
    )
    /**
     * Returns null for skyboxId -1. Otherwise it reuses or generates a skybox keyed by skybox id
     * and light position, each 16 bits wide. Example: skybox 3 with light X 1, Y 2, Z 4 gives key
     * (1 << 48) | (2 << 32) | (4 << 16) | 3. Both type lists must be non-null on a cache miss.
     */
    public fun calculateLighting(
        @OriginalArg(2) skyBoxTypeList: SkyboxTypeList?,
        @OriginalArg(1) sunTypeList: SunTypeList?
    ): Skybox? {
        if (skyboxId == -1) {
            return null
        }

        val uid = ((lightPositionZ.toLong() shl 16) and 0xffff0000L) or ((lightPositionY.toLong() shl 32) and 0xffff00000000L) or ((lightPositionX.toLong() shl 48) and 0xffffffffffffL.inv()) or (skyboxId.toLong() and 0xffffL)

        var lighting = COMPONENT_LIGHTING.get(uid) as Skybox?
        if (lighting == null) {
            lighting = skyBoxTypeList!!.generateSkybox(skyboxId, lightPositionX, lightPositionY, lightPositionZ, sunTypeList!!)
            COMPONENT_LIGHTING.put(lighting, uid)
        }

        return lighting
    }

    /**
     * Five source colours set by recolor, with recolorDst as the partner array. When non-null, the
     * raw model path of getAnimatedMediaModel skips MODEL_CACHE.
     */
    @JvmField
    public var recolorSrc: ShortArray? = null

    @JvmField
    public var recolorDst: ShortArray? = null

    /**
     * Five source textures set by retexture, with retextureDst as the partner array. When
     * non-null, it keeps raw models out of MODEL_CACHE, as recolorSrc does.
     */
    @JvmField
    public var retextureSrc: ShortArray? = null

    @JvmField
    public var retextureDst: ShortArray? = null

    /**
     * The customised NPC models a script set on this component, or null for the NPC type's own.
     */
    @JvmField
    public var npcCustomisation: NPCTypeCustomisation? = null

    /**
     * The slot children in draw order; shares [slotChildren] until a slot is moved to the front
     * or back.
     */
    public var itemSlots: Array<Component?>? = null
        get() = field ?: slotChildren

    /**
     * The animation a script plays on this component's model.
     */
    @JvmField
    public var animatingSequence: InterfaceSequence? = null

    /**
     * The character bound to each op slot (0..9, and 10 for the target op); 0 for none.
     */
    @JvmField
    public var keyCharCodes: IntArray? = null

    @JvmField
    public var modelTintRed: Int = 0

    @JvmField
    public var modelTintGreen: Int = 0

    @JvmField
    public var modelTintBlue: Int = 0

    @JvmField
    public var modelTintScalar: Int = 0

    @JvmField
    public var onClanVarTransmit: Array<Any?>? = null

    @JvmField
    public var clanVarFilter: IntArray? = null

    @JvmField
    public var lastClanVarTransmitCycle: Int = 0

    @JvmField
    public var onClanSettingsTransmit: Array<Any?>? = null

    @JvmField
    public var onFriendsChatTransmit: Array<Any?>? = null

    @JvmField
    public var onClanChannelTransmit: Array<Any?>? = null

    @JvmField
    public var textAntiMacro: Boolean = false

    @JvmField
    public var clickMask: Boolean = false

    @JvmField
    public var monospaced: Boolean = false

    /**
     * True for the content types the interface pass skips when deciding what may be drawn
     * without interaction checks.
     */
    public val isIgnoredContentType: Boolean
        get() = contentType != null

    /**
     * How an item component shows its stack size.
     */
    public enum class StackMode(@JvmField val id: Int) {
        NONUM(0),
        ALWAYS_NUM(1),
        WHEN_MULTIPLE(2)
    }

    /**
     * How a component may be dragged, by the drag type of its definition.
     */
    public enum class DragType(@JvmField val id: Int) {
        UNK_0(0),
        UNK_1(1),
        UNK_2(2);

        public companion object {
            @JvmStatic
            public fun forId(id: Int): DragType? = entries.firstOrNull { it.id == id }
        }
    }

    public companion object {
        /**
         * Filled by init as a triangle: row y (0..255) holds y + 1 entries for x 0..y, 256 * 257 /
         * 2 = 32896 in all. Each entry is 255 / sqrt((x² + y² + 65535) / 65535) truncated to a
         * byte; x = y = 0 gives 255, stored as byte -1.
         */
        @JvmField
        @OriginalMember(owner = "client!at", name = "Uc", descriptor = "[B")
        public val normalizeTable: ByteArray = ByteArray(32896)

        /**
         * Shared by every component: each media getter sets or clears it, so a caller must read it
         * right after its own call, before any other media lookup.
         */
        @JvmField
        @OriginalMember(owner = "client!vq", name = "z", descriptor = "Z")
        public var missingMedia: Boolean = false

        /**
         * Item sprite requests that queueItemSpriteIfMissing queues while the item sprite cannot
         * be built yet.
         */
        @JvmField
        @OriginalMember(owner = "client!ww", name = "L", descriptor = "Lclient!uh;")
        public val ITEMS: Deque = Deque()

        /**
         * Raw models under the key built in getAnimatedMediaModel. setPreferenceMask empties it,
         * because those models were built with the old Interface.preferenceMask.
         */
        @JvmField
        @OriginalMember(owner = "client!ew", name = "g", descriptor = "Lclient!jr;")
        public val MODEL_CACHE: LRUCache = LRUCache(50)

        @JvmField
        @OriginalMember(owner = "client!kj", name = "N", descriptor = "Lclient!jr;")
        public val COMPONENT_LIGHTING: LRUCache = LRUCache(4)

        @JvmField
        @OriginalMember(owner = "client!ej", name = "f", descriptor = "Lclient!jr;")
        public val NATIVE_SPRITE_CACHE: LRUCache = LRUCache(3000000, 200)

        @OriginalMember(owner = "client!ek", name = "h", descriptor = "I")
        public const val DRAG_RENDER_TRANSLUCENT: Int = 0

        /**
         * One shared instance that every component starts with, until decode gives it its own.
         */
        @JvmField
        @OriginalMember(owner = "client!rfa", name = "h", descriptor = "Lclient!wb;")
        public val DEFAULT_SETTINGS: IFEvents = IFEvents(0, -1)

        /**
         * Clipping masks by idHash, filled by getClippingMask.
         */
        @JvmField
        @OriginalMember(owner = "client!dba", name = "A", descriptor = "Lclient!jr;")
        public val CLIPPING_MASK_CACHE: LRUCache = LRUCache(8)

        /** The hit shapes [addInteractiveSprite] built, by sprite and idHash. */
        @JvmField
        public val INTERACTIVE_SPRITE_CACHE: LRUCache = LRUCache(8)

        @OriginalMember(owner = "client!cd", name = "l", descriptor = "I")
        public const val CONTENT_TYPE_MINIMAP: Int = 1338

        @OriginalMember(owner = "client!tda", name = "b", descriptor = "I")
        public const val CONTENT_TYPE_LOCAL_PLAYER_MODEL: Int = 328

        @OriginalMember(owner = "client!bu", name = "o", descriptor = "I")
        public const val CONTENT_TYPE_WORLDMAP: Int = 1400

        @OriginalMember(owner = "client!nv", name = "g", descriptor = "I")
        public const val CONTENT_TYPE_DEBUG_INFORMATION: Int = 1405

        @OriginalMember(owner = "client!wm", name = "x", descriptor = "I")
        public const val CONTENT_TYPE_MOUSE_OVER_TEXT: Int = 1406

        @OriginalMember(owner = "client!cga", name = "k", descriptor = "I")
        public const val CONTENT_TYPE_1403: Int = 1403

        @OriginalMember(owner = "client!rw", name = "m", descriptor = "I")
        public const val WORLD_LIST_VERSION: Int = 1401

        @OriginalMember(owner = "client!od", name = "w", descriptor = "I")
        public const val CONTENT_TYPE_GAME_WINDOW: Int = 1337

        /**
         * The sprite source that getSprite, getClippingMask and addInteractiveSprite pass to
         * SpriteDataProvider.listSingle; it must be set before they run.
         */
        @JvmField
        @OriginalMember(owner = "client!jb", name = "Q", descriptor = "Lclient!in;")
        public var packet: Js5ResourceProvider? = null

        @OriginalMember(owner = "client!pb", name = "q", descriptor = "I")
        public const val CONTENT_TYPE_COMPASS: Int = 1339

        @JvmStatic
        @OriginalMember(
            owner = "client!tr",
            name = "a",
            descriptor = "(ILclient!at;)V"
        )
        /**
         * Marks the component's rectangle for redraw only when it was drawn in the latest pass.
         * cacheReference must then be a valid index into IS_COMPONENT_ON_TOP.
         */
        public fun redrawComponent(@OriginalArg(1) component: Component?) {
            if (component!!.lastRenderedCycle == InterfaceRenderer.lastRenderedCycle) {
                InterfaceRectangles.IS_COMPONENT_ON_TOP[component.cacheReference] = true
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!fk",
            name = "a",
            descriptor = "(ILclient!at;Z)Ljava/lang/String;"
        )
        /**
         * Returns the op's name when the op is enabled in the component settings, or when the
         * component has a params hook. A missing or blank name returns null, or a placeholder in
         * the QA op test mode; a disabled op always returns null.
         */
        public fun getOpName(
            @OriginalArg(0) opIndex: Int,
            @OriginalArg(1) component: Component?
        ): String? {
            val componentSettings = InterfaceManager.getComponentSettings(component)!!
            if (componentSettings.isOpEnabled(opIndex) || component!!.params != null) {
                component!!.options?.let { options ->
                    if (options.size > opIndex) {
                        options[opIndex]?.let {
                            if (it.trim().isNotEmpty()) {
                                return it
                            }
                        }
                    }
                }

                // The placeholder includes the op index, such as Hidden-3 for op 3.
                return if (InterfaceManager.qaOpTest) "Hidden-${opIndex}" else null
            } else {
                return null
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!kda",
            name = "a",
            descriptor = "(II)V"
        )
        /**
         * The model cache is emptied because cached raw models were built with the previous mask.
         */
        public fun setPreferenceMask(@OriginalArg(0) preferenceMask: Int) {
            Interface.preferenceMask = preferenceMask
            Component.MODEL_CACHE.reset()
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!jp",
            name = "a",
            descriptor = "(II)V"
        )
        /**
         * Passes 50 to each cache's clean. INTERACTIVE_SPRITE_CACHE is not included here; only
         * resetCaches clears it.
         */
        public fun cleanCaches() {
            NATIVE_SPRITE_CACHE.clean(50)
            MODEL_CACHE.clean(50)
            CLIPPING_MASK_CACHE.clean(50)
            COMPONENT_LIGHTING.clean(50)
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!pm",
            name = "c",
            descriptor = "(I)V"
        )
        public fun removeCacheSoftReferences() {
            NATIVE_SPRITE_CACHE.removeSoftReferences()
            MODEL_CACHE.removeSoftReferences()
            CLIPPING_MASK_CACHE.removeSoftReferences()
            COMPONENT_LIGHTING.removeSoftReferences()
        }

        @JvmStatic
        @OriginalMember(owner = "client!pea", name = "a", descriptor = "(B)V")
        public fun resetCaches() {
            NATIVE_SPRITE_CACHE.reset()
            MODEL_CACHE.reset()
            CLIPPING_MASK_CACHE.reset()
            INTERACTIVE_SPRITE_CACHE.reset()
            COMPONENT_LIGHTING.reset()
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!mea",
            name = "a",
            descriptor = "(BILclient!at;)I"
        )
        /**
         * Returns -1 when the op is disabled and there is no params hook, when there are no
         * cursors, or when op lies beyond the array. Padded slots may also return -1.
         */
        public fun getOpCursor(
            @OriginalArg(1) op: Int,
            @OriginalArg(2) component: Component?
        ): Int {
            val componentSettings = InterfaceManager.getComponentSettings(component)!!
            if (componentSettings.isOpEnabled(op) || component!!.params != null) {
                component!!.opCursors?.let {
                    if (op < it.size) {
                        return it[op]
                    }
                }
            }
            return -1
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!tr",
            name = "a",
            descriptor = "(ZILclient!at;)V"
        )
        /**
         * Lays out children against the scroll area when one is set, else against the component's
         * own size. It handles first the static components of the interface, then any slot
         * children, then an interface opened inside this component. Example: width 200 with
         * scrollWidth 600 lays children out across 600.
         */
        public fun layoutChildren(
            @OriginalArg(0) fireResizeHooks: Boolean,
            @OriginalArg(2) component: Component?
        ) {
            val width = if (component!!.scrollWidth == 0) { component.width } else { component.scrollWidth }
            val height = if (component.scrollHeight == 0) { component.height } else { component.scrollHeight }

            InterfaceManager.updateInterfaceDimensions(component.idHash, width, fireResizeHooks, height, Interface.peekComponents(component.idHash shr 16))
            if (component.slotChildren != null) {
                InterfaceManager.updateInterfaceDimensions(component.idHash, width, fireResizeHooks, height, component.slotChildren)
            }

            (InterfaceManager.OPEN_INTERFACES.get(component.idHash) as SubInterface?)?.let {
                InterfaceManager.updateInterfaceDimensions(height, it.interfaceId, fireResizeHooks, width)
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!bm",
            name = "a",
            descriptor = "(BIILclient!at;)V"
        )
        /**
         * Sets x and y from the base position, the aspect types and the parent's size. Example
         * with parent width 512, component width 100 and basePositionX 10: type 1 gives 412 / 2 +
         * 10 = 216, and type 2 gives 512 - 10 - 100 = 402. With basePositionX 8192, type 3 gives
         * 512 * 8192 >> 14 = 256. width and height must already be final.
         */
        public fun updatePosition(
            @OriginalArg(1) parentWidth: Int,
            @OriginalArg(2) parentHeight: Int,
            @OriginalArg(3) component: Component?
        ) {
            if (component!!.aspectXType.toInt() == 0) {
                component.x = component.basePositionX
            } else if (component.aspectXType.toInt() == 1) {
                component.x = (parentWidth - component.width) / 2 + component.basePositionX
            } else if (component.aspectXType.toInt() == 2) {
                component.x = parentWidth - component.basePositionX - component.width
            } else if (component.aspectXType.toInt() == 3) {
                component.x = (parentWidth * component.basePositionX) shr 14
            } else if (component.aspectXType.toInt() == 4) {
                component.x = ((parentWidth * component.basePositionX) shr 14) + (parentWidth - component.width) / 2
            } else {
                component.x = parentWidth - component.width - ((parentWidth * component.basePositionX) shr 14)
            }

            if (component.aspectYType.toInt() == 0) {
                component.y = component.basePositionY
            } else if (component.aspectYType.toInt() == 1) {
                component.y = (parentHeight - component.height) / 2 + component.basePositionY
            } else if (component.aspectYType.toInt() == 2) {
                component.y = parentHeight - component.height - component.basePositionY
            } else if (component.aspectYType.toInt() == 3) {
                component.y = (component.basePositionY * parentHeight) shr 14
            } else if (component.aspectYType.toInt() == 4) {
                component.y = ((parentHeight * component.basePositionY) shr 14) + (parentHeight - component.height) / 2
            } else {
                component.y = parentHeight - ((parentHeight * component.basePositionY) shr 14) - component.height
            }

            // Clamping into the parent happens only in the QA op test mode, and only for
            // containers or components with a nonzero settings hash. All other components may lie
            // partly outside the parent.
            if (InterfaceManager.qaOpTest) {
                val componentSettings = InterfaceManager.getComponentSettings(component)!!
                if (componentSettings.settingsHash == 0 && component.type != ComponentType.CONTAINER) {
                    return
                }
            } else {
                return
            }

            if (component.y < 0) {
                component.y = 0
            } else if (component.height + component.y > parentHeight) {
                component.y = parentHeight - component.height
            }

            if (component.x < 0) {
                component.x = 0
            } else if (parentWidth < component.x + component.width) {
                component.x = parentWidth - component.width
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!sr",
            name = "a",
            descriptor = "(Lclient!at;I)Lclient!at;"
        )
        /**
         * Same lookup as parentComponent, but through Interface.getComponent instead of
         * peekComponent. Returns null when the interface is not open inside any component.
         */
        public fun getParentLayer(@OriginalArg(0) component: Component?): Component? {
            if (component!!.parentId != -1) {
                return Interface.getComponent((component.parentId))
            } else {
                val interfaceId = component.idHash ushr 16

                val iter = HashTableWalk(InterfaceManager.OPEN_INTERFACES)
                var sub = iter.first() as SubInterface?
                while (sub != null) {
                    if (sub.interfaceId == interfaceId) {
                        return Interface.getComponent((sub.key.toInt()))
                    }
                    sub = iter.next() as SubInterface?
                }

                return null
            }
        }

        /**
         * The item sprite of a component that shows an item, asked for with the active toolkit as
         * the interface pass reaches the component on screen ([queueItemSpriteIfMissing]).
         */
        @JvmStatic
        public fun drawComponentObjSprite(component: Component?) {
            // A component without an item (containerItemId -1) is skipped.
            if (component != null && component.containerItemId != -1) {
                queueItemSpriteIfMissing(Renderers.activeToolkit, component)
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!ga",
            name = "a",
            descriptor = "(Lclient!ha;ILclient!at;)V"
        )
        /**
         * When the item sprite cannot be built yet, queues a request with the same display fields
         * and marks the component for redraw if it was drawn in the latest pass. wearCol makes the
         * sprite use the local player's appearance.
         */
        public fun queueItemSpriteIfMissing(
            @OriginalArg(0) toolkit: Toolkit?,
            @OriginalArg(2) component: Component?
        ) {
            val getItemPk = TypeLists.OBJ!!.createNativeSprite(toolkit!!, component!!.containerItemId, component.itemStackSize, component.borderThickness, component.spriteShadow or (-0x1000000), component.renderStack, if (component.wearCol) { (PlayerUpdate.MY_PLAYER!!.playerAppearance) } else { null }) == null
            if (getItemPk) {
                ITEMS.addLast(JavaObjSprite(component.containerItemId, component.itemStackSize, component.borderThickness, component.spriteShadow or (-0x1000000), component.renderStack, component.wearCol))
                redrawComponent(component)
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!mfa",
            name = "a",
            descriptor = "(ILclient!at;)Ljava/lang/String;"
        )
        /**
         * Returns the target verb when the component settings allow use on it and the verb is not
         * blank. A blank verb returns null, or Hidden-use in the QA op test mode.
         */
        public fun getUseOptionString(@OriginalArg(1) component: Component?): String? {
            val componentSettings = InterfaceManager.getComponentSettings(component)!!
            if (componentSettings.getUseOptionFlags() != 0) {
                if (component!!.targetVerb != null && component.targetVerb!!.trim().isNotEmpty()) {
                    return component.targetVerb
                } else {
                    return if (InterfaceManager.qaOpTest) "Hidden-use" else null
                }
            } else {
                return null
            }
        }

        @JvmStatic
        @OriginalMember(
            owner = "client!lo",
            name = "a",
            descriptor = "(IBI)Lclient!at;"
        )
        /**
         * Slot -1 returns the component itself. Otherwise it returns the slot child when the
         * component exists, has slot children and slotId is in range, else null.
         */
        public fun getComponentWithSlot(
            @OriginalArg(0) slotId: Int,
            @OriginalArg(2) idHash: Int
        ): Component? {
            val component = Interface.getComponent(idHash)
            if (slotId == -1) {
                return component
            } else if (component != null && component.slotChildren != null) {
                val slotChildren = component.slotChildren!!
                if (slotChildren.size > slotId) {
                    return slotChildren[slotId]
                }
            }

            return null
        }

        /**
         * The component with [idHash], loading its interface when needed.
         */
        @JvmStatic
        public fun fromHash(idHash: Int): Component? = Interface.getComponent(idHash)

        /**
         * The component with [idHash], or its slot child [slotId] (-1 for the component itself).
         */
        @JvmStatic
        public fun listIcomponent(idHash: Int, slotId: Int): Component? = getComponentWithSlot(slotId, idHash)

        @JvmStatic
        public fun getCursor(component: Component?, op: Int): Int = getOpCursor(op, component)

        @JvmStatic
        public fun componentMenuOption(component: Component?, op: Int): String? = getOpName(op, component)

        /**
         * Lays out the children of [component] of [inter] again after its size changed.
         */
        @JvmStatic
        public fun updateEntityLayout(inter: Interface?, component: Component?, fireResizeHooks: Boolean) {
            layoutChildren(fireResizeHooks, component)
        }

        /**
         * Ages the component caches, as [cleanCaches].
         */
        @JvmStatic
        public fun processCacheCycles() {
            cleanCaches()
        }

        /**
         * Calls resize on the four caches that cleanCaches ages; INTERACTIVE_SPRITE_CACHE is not
         * included.
         */
        @JvmStatic
        public fun clearQueues() {
            NATIVE_SPRITE_CACHE.resize()
            MODEL_CACHE.resize()
            CLIPPING_MASK_CACHE.resize()
            COMPONENT_LIGHTING.resize()
        }

        /**
         * Rebuilds component models with the new [preferenceMask].
         */
        @JvmStatic
        public fun resetCache(preferenceMask: Int) {
            setPreferenceMask(preferenceMask)
        }

        /**
         * The component that moves when [component] is dragged: the ancestor as many levels up as
         * its drag depth, else the component a script named for it.
         */
        @JvmStatic
        public fun getDepthChild(component: Component): Component? {
            // Walks up depth parents by parentId. Example: depth 2 returns the grandparent. The
            // override is returned when depth is 0 or when any parent on the way cannot be found.
            val depth = InterfaceManager.getComponentSettings(component)!!.dragDepth
            var target: Component? = component
            for (i in 0 until depth) {
                target = Interface.getComponent(target!!.parentId) ?: return component.depthChildOverride
            }
            return if (depth == 0) component.depthChildOverride else target
        }

        /**
         * Runs the load hooks of [components] and of the slot children they hold.
         */
        @JvmStatic
        public fun runComponentOnloadScripts(components: Array<Component?>?) {
            // Visits the array in order and runs each component's onLoadScript through
            // CS2Executor.executeHookInner, with the component as source. Components without a
            // load hook are skipped, and slot children are not visited here.
            if (components == null) {
                return
            }
            for (component in components) {
                if (component == null) {
                    continue
                }
                if (component.onLoadScript != null) {
                    val hookRequest = HookRequest()
                    hookRequest.source = component
                    hookRequest.params = component.onLoadScript
                    CS2Executor.executeHookInner(hookRequest)
                }
            }
        }

        /**
         * Runs the load hooks of interface [interfaceId] once it is loaded; nothing when it cannot
         * be loaded yet.
         */
        @JvmStatic
        public fun runScriptsIfLoaded(interfaceId: Int, xteas: IntArray?) {
            // interfaceLoaded decides with the given keys whether the interface is ready; the
            // components are read only after it returns true.
            if (Interface.interfaceLoaded(interfaceId, xteas)) {
                runComponentOnloadScripts(Interface.INTERFACES!![interfaceId]!!.components)
            }
        }

        init {
            var index = 0
            for (y in 0..255) {
                for (x in 0..y) {
                    // Example of the triangular index: row y starts at y * (y + 1) / 2, so y = 2,
                    // x = 1 is entry 4.
                    normalizeTable[index++] = (255.0 / sqrt(((y * y + x * x + 65535) / 65535.0f).toDouble())).toInt().toByte()
                }
            }
        }
    }
}
