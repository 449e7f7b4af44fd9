package com.allabex.game.runetek5.config.item

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.plugin.api.ItemDefinition
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.utils.TextUtils

import kotlin.jvm.JvmField

/**
 * An item ("obj"): its name and value, its inventory model and how it is posed in an icon, the
 * models worn by male and female players, the actions offered on the ground and in the
 * inventory, stack variants, its noted, lent and bound forms, and script params.
 *
 * Opcodes: 1 inventory model (big smart); 2 name; 4 zoom, 5 rotation x, 6 rotation y, 7 offset x,
 * 8 offset y (unsigned shorts, offsets signed); 11 stackable; 12 value (int); 16 members; 23 male
 * and 24 male second worn model, 25 female and 26 female second worn model (big smarts); 27 worn
 * slot (unsigned byte); 30..34 ground actions, 35..39 inventory actions (strings, "Hidden" for
 * none); 40 recolours and 41 retextures (count byte, then unsigned short pairs); 65 tradeable;
 * 78 male and 79 female third worn model; 90 male and 91 female head model, 92 male and 93 female
 * second head model (big smarts); 95 rotation z; 96 team; 97 noted form and 98 note template
 * (unsigned shorts); 28 and 29 the second and third worn slot; 130 multi stack size; 131 and 132 an op and
 * its cursor; 133 tooltip colour (int); 134 pick size shift; 100..109 stack variants (unsigned short id and amount); 110, 111, 112 model
 * scale x, y, z; 113 ambient and 114 contrast (signed bytes); 115 team id; 121 lent form and
 * 122 lend template; 139 bound form and 140 bind template; 249 params.
 */
class ItemType : ItemDefinition {
    /**
     * Must be set before stack variants or models are asked for: getStackSizeAlt and the mesh
     * methods read it through !!.
     */
    @JvmField
    var typeList: ItemTypeList? = null

    @JvmField
    var id: Int = 0

    @JvmField
    var name: String? = "null"

    @JvmField
    var modelId: Int = 0

    @JvmField
    var modelZoom: Int = 2000

    @JvmField
    var modelRotationX: Int = 0

    @JvmField
    var modelRotationY: Int = 0

    @JvmField
    var modelRotationZ: Int = 0

    @JvmField
    var modelOffsetX: Int = 0

    @JvmField
    var modelOffsetY: Int = 0

    /**
     * 1 means stackable and 0 means not; only opcode 11 and the generate methods change it.
     */
    @JvmField
    var stackable: Int = 0

    @JvmField
    var value: Int = 1

    @JvmField
    var membersOnly: Boolean = false

    @JvmField
    var tradeable: Boolean = false

    @JvmField
    var wearPos: Int = -1

    @JvmField
    var wearPos2: Int = -1

    @JvmField
    var wearPos3: Int = -1

    /**
     * Shown amounts above this use the multi stack notation; -1 for none.
     */
    @JvmField
    var multiStackSize: Int = -1

    @JvmField
    var customCursorOp1: Int = -1

    @JvmField
    var customCursorId1: Int = -1

    @JvmField
    var customCursorOp2: Int = -1

    @JvmField
    var customCursorId2: Int = -1

    @JvmField
    var hasTooltipColor: Boolean = false

    @JvmField
    var tooltipColor: Int = 0

    /**
     * How much bigger than a tile the item's click box is, as a shift.
     */
    @JvmField
    var pickSizeShift: Int = 0

    @JvmField
    var maleEquip1: Int = -1

    @JvmField
    var maleEquip2: Int = -1

    @JvmField
    var maleEquip3: Int = -1

    @JvmField
    var femaleEquip1: Int = -1

    @JvmField
    var femaleEquip2: Int = -1

    @JvmField
    var femaleEquip3: Int = -1

    @JvmField
    var maleHead1: Int = -1

    @JvmField
    var maleHead2: Int = -1

    @JvmField
    var femaleHead1: Int = -1

    @JvmField
    var femaleHead2: Int = -1

    @JvmField
    var groundActions: Array<String?>? = null

    @JvmField
    var inventoryActions: Array<String?>? = null

    @JvmField
    var recolorSrc: ShortArray? = null

    @JvmField
    var recolorDst: ShortArray? = null

    @JvmField
    var retexSrc: ShortArray? = null

    @JvmField
    var retexDst: ShortArray? = null

    @JvmField
    var stackIds: IntArray? = null

    @JvmField
    var stackTriggerAmount: IntArray? = null

    @JvmField
    var resizeX: Int = 128

    @JvmField
    var resizeY: Int = 128

    @JvmField
    var resizeZ: Int = 128

    @JvmField
    var ambient: Int = 0

    @JvmField
    var contrast: Int = 0

    @JvmField
    var teamId: Int = 0

    @JvmField
    var certId: Int = -1

    @JvmField
    var certTemplateId: Int = -1

    @JvmField
    var lendId: Int = -1

    @JvmField
    var lendTemplateId: Int = -1

    @JvmField
    var bindId: Int = -1

    @JvmField
    var bindTemplateId: Int = -1

    /**
     * Set for items that never show in item searches.
     */
    @JvmField
    var dummyItem: Int = 0

    @JvmField
    var quests: IntArray? = null

    @JvmField
    var parameters: IterableNodeMap<Node<*>>? = null

    fun decodeType(packet: Packet) {
        while (true) {
            val opcode = packet.readUByte()
            if (opcode == 0) {
                return
            }
            decode(packet, opcode)
        }
    }

    private fun action(packet: Packet): String? {
        val action = packet.readString()
        // "Hidden", in any case, becomes null: no action in that slot.
        return if (action.equals("Hidden", ignoreCase = true)) null else action
    }

    fun decode(packet: Packet, opcode: Int) {
        when (opcode) {
            1 -> modelId = packet.readBigSmart()
            2 -> name = packet.readString()
            4 -> modelZoom = packet.readUShort()
            5 -> modelRotationX = packet.readUShort()
            6 -> modelRotationY = packet.readUShort()
            7 -> modelOffsetX = packet.readShort()
            8 -> modelOffsetY = packet.readShort()
            11 -> stackable = 1
            12 -> value = packet.readInt()
            16 -> membersOnly = true
            23 -> maleEquip1 = packet.readBigSmart()
            24 -> maleEquip2 = packet.readBigSmart()
            25 -> femaleEquip1 = packet.readBigSmart()
            26 -> femaleEquip2 = packet.readBigSmart()
            27 -> wearPos = packet.readUByte()
            28 -> wearPos2 = packet.readUByte()
            29 -> wearPos3 = packet.readUByte()
            in 30..34 -> groundActions!![opcode - 30] = action(packet)
            in 35..39 -> inventoryActions!![opcode - 35] = action(packet)
            40 -> {
                val count = packet.readUByte()
                recolorSrc = ShortArray(count)
                recolorDst = ShortArray(count)
                for (i in 0 until count) {
                    // Kept as shorts: values above 32767 turn negative but keep their 16 bits.
                    recolorSrc!![i] = packet.readUShort().toShort()
                    recolorDst!![i] = packet.readUShort().toShort()
                }
            }
            41 -> {
                val count = packet.readUByte()
                retexSrc = ShortArray(count)
                retexDst = ShortArray(count)
                for (i in 0 until count) {
                    retexSrc!![i] = packet.readUShort().toShort()
                    retexDst!![i] = packet.readUShort().toShort()
                }
            }
            65 -> tradeable = true
            78 -> maleEquip3 = packet.readBigSmart()
            79 -> femaleEquip3 = packet.readBigSmart()
            90 -> maleHead1 = packet.readBigSmart()
            91 -> femaleHead1 = packet.readBigSmart()
            92 -> maleHead2 = packet.readBigSmart()
            93 -> femaleHead2 = packet.readBigSmart()
            95 -> modelRotationZ = packet.readUShort()
            96 -> dummyItem = packet.readUByte()
            97 -> certId = packet.readUShort()
            98 -> certTemplateId = packet.readUShort()
            in 100..109 -> {
                if (stackIds == null) {
                    stackIds = IntArray(10)
                    stackTriggerAmount = IntArray(10)
                }
                stackIds!![opcode - 100] = packet.readUShort()
                stackTriggerAmount!![opcode - 100] = packet.readUShort()
            }
            110 -> resizeX = packet.readUShort()
            111 -> resizeY = packet.readUShort()
            112 -> resizeZ = packet.readUShort()
            // Signed: -128..127.
            113 -> ambient = packet.readByte().toInt()
            114 -> contrast = packet.readByte().toInt()
            115 -> teamId = packet.readUByte()
            121 -> lendId = packet.readUShort()
            122 -> lendTemplateId = packet.readUShort()
            130 -> multiStackSize = packet.readUByte()
            131 -> {
                customCursorOp1 = packet.readUByte()
                customCursorId1 = packet.readUShort()
            }
            132 -> {
                customCursorOp2 = packet.readUByte()
                customCursorId2 = packet.readUShort()
            }
            133 -> {
                hasTooltipColor = true
                tooltipColor = packet.readInt()
            }
            134 -> pickSizeShift = packet.readUByte()
            139 -> bindId = packet.readUShort()
            140 -> bindTemplateId = packet.readUShort()
            249 -> {
                val count = packet.readUByte()
                // Capacity comes from the first opcode 249's count, rounded to a power of two. A
                // later 249 adds to the same map.
                if (parameters == null) {
                    parameters = IterableNodeMap(MathUtils.nextPowerOfTwo(count))
                }
                for (i in 0 until count) {
                    // Type byte 1 is a string; any other value is an int.
                    val isString = packet.readUByte() == 1
                    // Param keys are 24-bit.
                    val key = packet.readUMedium()
                    val node: Node<*> = if (isString) ObjectNode(packet.readString()) else IntNode(packet.readInt())
                    parameters!!.put(node, key)
                }
            }
        }
    }

    /**
     * Stackable items never trade as single units of another id.
     */
    fun postDecode() {
        if (stackable == 1) {
            // A stackable item with a note template becomes tradeable. Other items keep only what
            // opcode 65 set.
            tradeable = tradeable || certTemplateId != -1
        }
    }

    /**
     * Makes this the noted form of [real], drawn with the model of [template].
     */
    fun generateNote(template: ItemType, real: ItemType) {
        // Only the look comes from the template; name, membership and value come from the real
        // item, and a note always stacks.
        copyIcon(template)
        name = real.name
        membersOnly = real.membersOnly
        value = real.value
        stackable = 1
    }

    /**
     * Makes this the lent form of [real]: its models and name, with the look of [template] on top.
     */
    fun generateLend(template: ItemType, real: ItemType) {
        // Worn models come first from real; copyIcon then replaces the icon and recolours with the
        // template's. Because applyColours reads these fields, worn meshes are recoloured with the
        // template's colours.
        copyWorn(real)
        copyIcon(template)
        name = real.name
        membersOnly = real.membersOnly
        value = 0
        teamId = real.teamId
        // Parameters and ground actions are the real item's own objects, shared rather than
        // duplicated.
        parameters = real.parameters
        // Slots 0..3 are the real item's actions. Slot 4 always comes from the template, even when
        // real has a fifth action.
        inventoryActions = arrayOfNulls<String>(5).also { actions ->
            real.inventoryActions?.let { System.arraycopy(it, 0, actions, 0, minOf(4, it.size)) }
            actions[4] = template.inventoryActions?.getOrNull(4)
        }
        groundActions = real.groundActions
    }

    /**
     * Makes this the bound form of [real], as [generateLend] does with the bind [template].
     */
    fun generateBind(template: ItemType, real: ItemType) {
        generateLend(template, real)
        // Unlike a lent item, a bound item keeps the real item's stackability and is never
        // tradeable.
        stackable = real.stackable
        value = 0
        tradeable = false
    }

    private fun copyIcon(template: ItemType) {
        modelId = template.modelId
        modelZoom = template.modelZoom
        modelRotationX = template.modelRotationX
        modelRotationY = template.modelRotationY
        modelRotationZ = template.modelRotationZ
        modelOffsetX = template.modelOffsetX
        modelOffsetY = template.modelOffsetY
        recolorSrc = template.recolorSrc
        recolorDst = template.recolorDst
        retexSrc = template.retexSrc
        retexDst = template.retexDst
    }

    private fun copyWorn(real: ItemType) {
        wearPos = real.wearPos
        maleEquip1 = real.maleEquip1
        maleEquip2 = real.maleEquip2
        maleEquip3 = real.maleEquip3
        femaleEquip1 = real.femaleEquip1
        femaleEquip2 = real.femaleEquip2
        femaleEquip3 = real.femaleEquip3
        maleHead1 = real.maleHead1
        maleHead2 = real.maleHead2
        femaleHead1 = real.femaleHead1
        femaleHead2 = real.femaleHead2
    }

    fun getCs2Integer(key: Int, defaultValue: Int): Int {
        // A key holding a string param gives defaultValue.
        val node = parameters?.get(key) as? IntNode ?: return defaultValue
        return node.value
    }

    fun getCs2String(key: Int, defaultValue: String?): String? {
        val node = parameters?.get(key) as ObjectNode? ?: return defaultValue
        return node.value as String?
    }

    fun getIntParam(key: Int, defaultValue: Int): Int = getCs2Integer(key, defaultValue)

    override fun isStackable(): Boolean = stackable == 1

    // The plugins' read-only view of this type.
    override fun id(): Int = id
    override fun name(): String? = name
    /**
     * An item counts as noted when it has a note template.
     */
    override fun isNoted(): Boolean = certTemplateId != -1
    override fun linkedId(): Int = certId
    override fun value(): Int = value
    override fun isMembers(): Boolean = membersOnly
    override fun isEquipable(): Boolean = wearPos != -1
    override fun inventoryAction(index: Int): String? = inventoryActions?.getOrNull(index)
    override fun groundAction(index: Int): String? = groundActions?.getOrNull(index)
    override fun teamId(): Int = teamId
    override fun intParam(key: Int, fallback: Int): Int = getCs2Integer(key, fallback)
    override fun stringParam(key: Int, fallback: String?): String? = getCs2String(key, fallback)
    override fun isTradeable(): Boolean = tradeable

    /**
     * The stack variant shown for [amount] of this item: the last variant whose amount is reached.
     */
    fun getStackSizeAlt(amount: Int): ItemType {
        val ids = stackIds ?: return this
        // Amounts 0 and 1 always use the base item.
        if (amount <= 1) {
            return this
        }
        var variant = -1
        for (i in 0 until 10) {
            // Every reached slot overwrites the last, so the highest-numbered reached slot wins.
            // With amounts [2, 5, 0, ...], amount 4 picks slot 0 and amount 10 picks slot 1.
            if (amount >= stackTriggerAmount!![i] && stackTriggerAmount!![i] != 0) {
                variant = ids[i]
            }
        }
        return if (variant == -1) this else typeList!!.list(variant)
    }

    private fun wornModels(female: Boolean, head: Boolean, modifier: ItemTypeCustomisation?): IntArray {
        return if (head) {
            // A customisation replaces the whole model list, not single entries.
            modifier?.let { if (female) it.femaleHead else it.maleHead }
                ?: if (female) intArrayOf(femaleHead1, femaleHead2) else intArrayOf(maleHead1, maleHead2)
        } else {
            modifier?.let { if (female) it.femaleBody else it.maleBody }
                ?: if (female) intArrayOf(femaleEquip1, femaleEquip2, femaleEquip3) else intArrayOf(maleEquip1, maleEquip2, maleEquip3)
        }
    }

    private fun cached(ids: IntArray): Boolean {
        val resource = typeList!!.meshResource
        var cached = true
        synchronized(resource) {
            for (id in ids) {
                // -1 marks an empty model slot. Every id is checked, not only up to the first one
                // that is missing.
                if (id != -1 && !resource.isCached(id, 0)) {
                    cached = false
                }
            }
        }
        return cached
    }

    private fun wornMesh(ids: IntArray, modifier: ItemTypeCustomisation?): Mesh? {
        val resource = typeList!!.meshResource
        val meshes = ArrayList<Mesh>()
        synchronized(resource) {
            for (id in ids) {
                if (id != -1) {
                    // One mesh not yet loaded makes the whole item null, so it is drawn only once
                    // every part is there.
                    val mesh = Mesh.fromResource(resource, id) ?: return null
                    // Meshes older than version 13 are upscaled before they are merged.
                    if (mesh.version < 13) {
                        mesh.upscale()
                    }
                    meshes.add(mesh)
                }
            }
        }
        if (meshes.isEmpty()) {
            return null
        }
        // A single mesh is used as it is; several are merged into one.
        val mesh = if (meshes.size == 1) meshes[0] else Mesh(meshes.toTypedArray<Mesh?>(), meshes.size)
        // A customisation replaces the target colours only. The sources stay this item's, so its
        // arrays must be at least as long as recolorSrc and retexSrc.
        applyColours(mesh, modifier?.recolDst ?: recolorDst, modifier?.retexDst ?: retexDst)
        return mesh
    }

    private fun applyColours(mesh: Mesh, recolours: ShortArray?, retextures: ShortArray?) {
        val src = recolorSrc
        if (src != null && recolours != null) {
            for (i in src.indices) {
                mesh.recolor(src[i], recolours[i])
            }
        }
        val texSrc = retexSrc
        if (texSrc != null && retextures != null) {
            for (i in texSrc.indices) {
                mesh.retexture(texSrc[i], retextures[i])
            }
        }
    }

    fun isBodyCached(female: Boolean, modifier: ItemTypeCustomisation?): Boolean = cached(wornModels(female, false, modifier))

    fun getBodyMesh(female: Boolean, modifier: ItemTypeCustomisation?): Mesh? = wornMesh(wornModels(female, false, modifier), modifier)

    fun isHeadCached(female: Boolean, modifier: ItemTypeCustomisation?): Boolean = cached(wornModels(female, true, modifier))

    fun getHeadMesh(female: Boolean, modifier: ItemTypeCustomisation?): Mesh? = wornMesh(wornModels(female, true, modifier), modifier)

    /**
     * The model of [amount] of this item as it lies on the ground or shows in an interface, in the
     * stack variant for that amount, tinted, and animated by [sequence]. Null while the model is
     * loading.
     */
    fun getAnimatedModel(
        toolkit: AbstractToolkit,
        functionMask: Int,
        amount: Int,
        appearance: PlayerAppearance?,
        sequence: Sequence?,
        tintHue: Int,
        tintSaturation: Int,
        tintLightness: Int,
        tintOpacity: Int
    ): Model? {
        val variant = getStackSizeAlt(amount)
        if (variant !== this) {
            // The variant is drawn as amount 1 so it does not resolve to a variant again.
            return variant.getAnimatedModel(toolkit, functionMask, 1, appearance, sequence, tintHue, tintSaturation, tintLightness, tintOpacity)
        }
        val resource = typeList!!.meshResource
        val mesh = synchronized(resource) { Mesh.fromResource(resource, modelId) } ?: return null
        if (mesh.version < 13) {
            mesh.upscale()
        }
        applyColours(mesh, recolorDst, retexDst)
        var mask = functionMask
        if (sequence != null) {
            mask = mask or sequence.functionMask
        }
        if (tintOpacity != 0) {
            // The mask is fixed when the model is created, so the tint's bit must be added here
            // although tint runs later.
            mask = mask or 0x80000
        }
        // Ambient 0 and contrast 0 give 64 and 768; contrast -10 gives 718.
        val model = toolkit.createModel(mesh, mask, typeList!!.preferenceFlags, ambient + 64, contrast * 5 + 768) ?: return null
        // 128 is unit scale on each axis.
        if (resizeX != 128 || resizeY != 128 || resizeZ != 128) {
            model.scale(resizeX, resizeY, resizeZ)
        }
        if (tintOpacity != 0) {
            model.tint(tintHue, tintSaturation, tintLightness, tintOpacity)
        }
        // Posed at frame 0 of the sequence.
        sequence?.animateRotatedModel(model, 0)
        return model
    }

    /**
     * The 36x32 ARGB icon of this item (already the stack variant for [amount]): its model drawn by
     * [mainToolkit] at the top left of its display with the camera the interface renderer uses for a
     * model component, from this item's zoom (rescaled to the 32-wide icon as CS2SharedOps rescales
     * it to a component, halved when [zoomedIn]), rotations and offsets, then read back. Blank
     * pixels are 0. [outlineSize] rings of opaque black are added around the drawn pixels, then
     * [shadowColor] (when not 0) is drawn one pixel below and right of them, by the rule of
     * SpriteType.outline. The amount, formatted by TextUtils.formatStackSize, is drawn at the top
     * left with [fontRenderer] for [Component.StackMode.ALWAYS_NUM], and for
     * [Component.StackMode.WHEN_MULTIPLE] when [amount] is not 1. Null while the model is loading.
     */
    fun getSpritePixels(
        mainToolkit: AbstractToolkit,
        itemToolkit: AbstractToolkit,
        amount: Int,
        outlineSize: Int,
        shadowColor: Int,
        zoomedIn: Boolean,
        renderStack: Component.StackMode,
        fontRenderer: AbstractFontRenderer,
        appearance: PlayerAppearance?
    ): IntArray? {
        val toolkit = mainToolkit
        // Amount 1, because the caller has already chosen the stack variant.
        val model = getAnimatedModel(toolkit, 2048, 1, appearance, null, 0, 0, 0, 0) ?: return null
        val clip = IntArray(4)
        // The clip is saved here and restored before returning.
        toolkit.getClipping(clip)
        val viewport = IntArray(2)
        toolkit.accumulateViewportDimensions(viewport)
        // The icon is drawn into the 36x32 area at the top left of the toolkit's own surface,
        // which is cleared first.
        toolkit.setClipping(0, 0, 36, 32)
        toolkit.drawFilledRectangle(0, 0, 36, 32, 0, 0)
        // A zoom of 2000 gives 2000 * 32 / 36 = 1777, or 888 when zoomed in.
        val zoom = (modelZoom * 32 / 36) shr (if (zoomedIn) 1 else 0)
        InterfaceComponentRenderer.setModelCamera(toolkit, toolkit.createMatrix(), 18, 16, zoom, viewport[0], viewport[1])
        val pitchY = MathUtils.SINE[modelRotationX shl 3] * (zoom shl 2) shr 14
        val pitchZ = MathUtils.COSINE[modelRotationX shl 3] * (zoom shl 2) shr 14
        val matrix = toolkit.createMatrix()
        matrix.rotateMatrix(0.0f, 0.0f, 1.0f, MathUtils.getTheta(-modelRotationZ shl 3))
        matrix.rotate(0.0f, 1.0f, 0.0f, MathUtils.getTheta(modelRotationY shl 3))
        matrix.translate((modelOffsetX shl 2).toFloat(), (pitchY + (-model.getMinY() shr 1) + (modelOffsetY shl 2)).toFloat(),
            (pitchZ + (modelOffsetY shl 2)).toFloat())
        matrix.rotate(1.0f, 0.0f, 0.0f, MathUtils.getTheta(modelRotationX shl 3))
        model.drawMatrixThreaded(matrix, null, 1)
        // Drawn pixels are made opaque. A pixel drawn exactly 0 counts as blank.
        var pixels = toolkit.copyPixelRectangle(0, 0, 36, 32).map { if (it == 0) 0 else it or -0x1000000 }.toIntArray()
        repeat(outlineSize) {
            // Each ring is found against a snapshot, so one pass grows the outline by exactly one
            // pixel: outlineSize 2 adds two rings.
            val drawn = pixels.copyOf()
            for (i in pixels.indices) {
                val x = i % 36
                // The x tests stop neighbours from wrapping across rows, and the i tests stop them
                // leaving the top or bottom.
                if (drawn[i] == 0 && ((x > 0 && drawn[i - 1] != 0) || (x < 35 && drawn[i + 1] != 0) ||
                        (i >= 36 && drawn[i - 36] != 0) || (i < 36 * 31 && drawn[i + 36] != 0))) {
                    pixels[i] = -0x1000000
                }
            }
        }
        if (shadowColor != 0) {
            // Scanning backwards means a pixel just shadowed is never read as the source of
            // another shadow, which would smear it down the diagonal.
            for (i in pixels.indices.reversed()) {
                if (i % 36 > 0 && i > 36 && pixels[i] == 0 && pixels[i - 37] != 0) {
                    pixels[i] = shadowColor
                }
            }
        }
        if (renderStack == Component.StackMode.ALWAYS_NUM || (renderStack == Component.StackMode.WHEN_MULTIPLE && amount != 1)) {
            // The text is drawn on a cleared area so it can be picked out, then laid over the
            // icon.
            toolkit.drawFilledRectangle(0, 0, 36, 32, 0, 0)
            // The text baseline is y 9, in the top left corner.
            fontRenderer.renderPlain(TextUtils.formatStackSize(amount), 0, 9, -0x100, -0x1000000)
            val text = toolkit.copyPixelRectangle(0, 0, 36, 32)
            // Wherever text was drawn it wins over the model, outline and shadow.
            pixels = IntArray(pixels.size) { if (text[it] != 0) text[it] or -0x1000000 else pixels[it] }
        }
        toolkit.setClipping(clip[0], clip[1], clip[2], clip[3])
        return pixels
    }
}
