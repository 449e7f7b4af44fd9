/*
 * Holds one right-click menu row as a cache node and also serves it to plugin code through the
 * MenuEntry accessors. The constructor sets every field once: the option and target strings,
 * cursor, click type, item id, entity uid, two params, a packed long and three display flags.
 * option() returns opBase and target() returns op, while targetName is a separate string that no
 * accessor reads. Only op, opBase, clickType and targetName can change after construction, so most
 * values a plugin reads stay fixed for the row's lifetime.
 */
package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.plugin.api.MenuEntry

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!db")
class MiniMenuEntry : CacheableNode, MenuEntry {

    /**
     * Passes opBase straight through, so a plugin can get null here, unlike action, which gives
     * "".
     */
    override fun option(): String? {
        return opBase
    }

    /**
     * Reads op, not targetName, so the plugin sees the same text as coloredName.
     */
    override fun target(): String? {
        return op
    }

    override fun clickType(): Int {
        return clickType
    }

    override fun param1(): Int {
        return param1
    }

    override fun param0(): Int {
        return param0
    }

    override fun itemId(): Int {
        return itemId
    }

    override fun entityUid(): Long {
        return entityUid
    }

    @OriginalMember(
        owner = "client!db",
        name = "<init>",
        descriptor = "(Ljava/lang/String;Ljava/lang/String;IIIJIIZZJZ)V"
    )
    /**
     * Copies each argument into the field of the same name; targetName is not a parameter and
     * starts null.
     */
    constructor(
        @OriginalArg(0) opBase: String?,
        @OriginalArg(1) op: String?,
        @OriginalArg(2) cursor: Int,
        @OriginalArg(3) clickType: Int,
        @OriginalArg(4) itemId: Int,
        @OriginalArg(5) entityUid: Long,
        @OriginalArg(6) param0: Int,
        @OriginalArg(7) param1: Int,
        @OriginalArg(8) showOtherLevelIcon: Boolean,
        @OriginalArg(9) isSelectable: Boolean,
        @OriginalArg(10) bitpacked: Long,
        @OriginalArg(11) isUncategorized: Boolean
    ) {
        this.param1 = param1
        this.clickType = clickType
        this.itemId = itemId
        this.entityUid = entityUid
        this.showOtherLevelIcon = showOtherLevelIcon
        this.isSelectable = isSelectable
        this.op = op
        this.isUncategorized = isUncategorized
        this.opBase = opBase
        this.cursor = cursor
        this.bitpacked = bitpacked
        this.param0 = param0
    }

    /**
     * The option text (the 1st constructor argument, [opBase]), as the menu code names it.
     */
    val action: String
        get() = opBase ?: ""

    /**
     * The target text (the 2nd constructor argument, [op]), as the menu code names it.
     */
    val coloredName: String?
        get() = op

    /**
     * Not set by the constructor and not returned by target(); it stays null unless something
     * assigns it.
     */
    @JvmField
    @OriginalMember(owner = "client!db", name = "y", descriptor = "Ljava/lang/String;")
    var targetName: String? = null

    @JvmField
    @OriginalMember(owner = "client!db", name = "M", descriptor = "I")
    val param1: Int

    /**
     * A var, so the click type can change after construction and clickType() reports the current
     * value.
     */
    @JvmField
    @OriginalMember(owner = "client!db", name = "N", descriptor = "I")
    var clickType: Int

    @JvmField
    @OriginalMember(owner = "client!db", name = "D", descriptor = "I")
    val itemId: Int

    @JvmField
    @OriginalMember(owner = "client!db", name = "J", descriptor = "J")
    val entityUid: Long

    @JvmField
    @OriginalMember(owner = "client!db", name = "Q", descriptor = "Z")
    val showOtherLevelIcon: Boolean

    @JvmField
    @OriginalMember(owner = "client!db", name = "B", descriptor = "Z")
    val isSelectable: Boolean

    /**
     * Writable, and both coloredName and target() read it, so a change shows through both.
     */
    @JvmField
    @OriginalMember(owner = "client!db", name = "F", descriptor = "Ljava/lang/String;")
    var op: String?

    @JvmField
    @OriginalMember(owner = "client!db", name = "R", descriptor = "Z")
    val isUncategorized: Boolean

    /**
     * action maps a null here to "", while option() hands the null on unchanged.
     */
    @JvmField
    @OriginalMember(owner = "client!db", name = "w", descriptor = "Ljava/lang/String;")
    var opBase: String?

    @JvmField
    @OriginalMember(owner = "client!db", name = "P", descriptor = "I")
    val cursor: Int

    @JvmField
    @OriginalMember(owner = "client!db", name = "E", descriptor = "J")
    val bitpacked: Long

    @JvmField
    @OriginalMember(owner = "client!db", name = "G", descriptor = "I")
    val param0: Int
}
