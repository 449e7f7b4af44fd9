/*
 * Declares the fixed set of 27 loading requirements the client tracks while starting up. Each is a
 * LoadingRequirement tagged with the kind of source that satisfies it: seven native libraries,
 * eighteen JS5 archives, one JS5 group and one JS5 file. Every field is created once when the
 * object initializes and is exposed as a static field. getAll gathers them into an ordered array
 * that callers can iterate or index.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.LoadingRequirement
import com.allabex.game.runetek5.client.loading.loader.LoadingRequirementType
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object CacheableDependencies {
    /**
     * Shares the NATIVE_LIBRARY tag that CacheableDLL returns from getRequirementType. It sits at
     * index 3 in getAll.
     */
    @OriginalMember(owner = "client!up", name = "n", descriptor = "Lclient!up;")
    @JvmField
    public val JAGDX: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    /**
     * Tagged JS5, the same tag that CacheableResource reports for a whole archive. It sits at
     * index 25 in getAll, just before WORLD_MAP.
     */
    @OriginalMember(owner = "client!up", name = "J", descriptor = "Lclient!up;")
    @JvmField
    public val FONTS: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    /**
     * First native library in getAll, at index 1, directly after DEFAULTS.
     */
    @OriginalMember(owner = "client!up", name = "l", descriptor = "Lclient!up;")
    @JvmField
    public val BELREBEX: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    /**
     * Tagged JS5 like the archives, yet placed at index 0 in getAll, ahead of every native
     * library.
     */
    @OriginalMember(owner = "client!up", name = "g", descriptor = "Lclient!up;")
    @JvmField
    public val DEFAULTS: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "m", descriptor = "Lclient!up;")
    @JvmField
    public val PRINEVIO: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    @OriginalMember(owner = "client!up", name = "s", descriptor = "Lclient!up;")
    @JvmField
    public val SHADERS: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "H", descriptor = "Lclient!up;")
    @JvmField
    public val INTERFACES: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "x", descriptor = "Lclient!up;")
    @JvmField
    public val NPC: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    /**
     * The only requirement tagged JS5_GROUP, which sets it apart from the whole-archive JS5
     * entries.
     */
    @OriginalMember(owner = "client!up", name = "K", descriptor = "Lclient!up;")
    @JvmField
    public val WORLD_MAP: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5_GROUP)

    @OriginalMember(owner = "client!up", name = "q", descriptor = "Lclient!up;")
    @JvmField
    public val HW3D: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    @OriginalMember(owner = "client!up", name = "w", descriptor = "Lclient!up;")
    @JvmField
    public val ENUM: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    /**
     * The unchecked cast holds because all 27 slots of the array of nulls are assigned before the
     * cast, so no null element remains.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    @OriginalMember(owner = "client!up", name = "d", descriptor = "(I)[Lclient!up;")
    public fun getAll(): Array<LoadingRequirement> {
        // Each call allocates a new array, so a caller that reorders or overwrites entries affects
        // neither other callers nor the fields.
        return arrayOfNulls<LoadingRequirement>(27).also {
            // Entries are in a fixed index order: DEFAULTS first, then the native libraries BELREBEX
            // through PRIDALIX at indices 1..7, then the JS5 archives, with WORLD_MAP last at 26.
            // Code that iterates or indexes this array sees that order.
            it[0] = DEFAULTS
            it[1] = BELREBEX
            it[2] = PRINEVIO
            it[3] = JAGDX
            // JAGMISC and the other fields declared below getAll are already assigned when it
            // runs. It is a function called after the object's initializer, not part of it.
            it[4] = JAGMISC
            it[5] = SW3D
            it[6] = HW3D
            it[7] = PRIDALIX
            it[8] = SHADERS
            it[9] = MATERIALS
            it[10] = CONFIG
            it[11] = LOC
            it[12] = ENUM
            it[13] = NPC
            it[14] = OBJ
            it[15] = SEQ
            it[16] = GFX
            it[17] = VARBIT
            it[18] = QC_MSG
            it[19] = QC_MENU
            it[20] = PARTICLES
            it[21] = BILLBOARDS
            it[22] = HUFFMAN
            it[23] = INTERFACES
            it[24] = CS2
            it[25] = FONTS
            it[26] = WORLD_MAP
        } as Array<LoadingRequirement>
    }

    /**
     * The only requirement tagged JS5_FILE. In getAll it sits at index 22, among the JS5 archive
     * entries.
     */
    @OriginalMember(owner = "client!up", name = "G", descriptor = "Lclient!up;")
    @JvmField
    public val HUFFMAN: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5_FILE)

    @OriginalMember(owner = "client!up", name = "D", descriptor = "Lclient!up;")
    @JvmField
    public val QC_MENU: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "u", descriptor = "Lclient!up;")
    @JvmField
    public val CONFIG: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "E", descriptor = "Lclient!up;")
    @JvmField
    public val PARTICLES: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "v", descriptor = "Lclient!up;")
    @JvmField
    public val LOC: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    /**
     * Native library at index 4 in getAll, between JAGDX and SW3D.
     */
    @OriginalMember(owner = "client!up", name = "o", descriptor = "Lclient!up;")
    @JvmField
    public val JAGMISC: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    @OriginalMember(owner = "client!up", name = "p", descriptor = "Lclient!up;")
    @JvmField
    public val SW3D: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    @OriginalMember(owner = "client!up", name = "C", descriptor = "Lclient!up;")
    @JvmField
    public val QC_MSG: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "z", descriptor = "Lclient!up;")
    @JvmField
    public val SEQ: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    /**
     * Last native-library entry in getAll, at index 7, just before SHADERS starts the JS5 run.
     */
    @OriginalMember(owner = "client!up", name = "r", descriptor = "Lclient!up;")
    @JvmField
    public val PRIDALIX: LoadingRequirement = LoadingRequirement(LoadingRequirementType.NATIVE_LIBRARY)

    @OriginalMember(owner = "client!up", name = "t", descriptor = "Lclient!up;")
    @JvmField
    public val MATERIALS: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "B", descriptor = "Lclient!up;")
    @JvmField
    public val VARBIT: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "F", descriptor = "Lclient!up;")
    @JvmField
    public val BILLBOARDS: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "I", descriptor = "Lclient!up;")
    @JvmField
    public val CS2: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "A", descriptor = "Lclient!up;")
    @JvmField
    public val GFX: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)

    @OriginalMember(owner = "client!up", name = "y", descriptor = "Lclient!up;")
    @JvmField
    public val OBJ: LoadingRequirement = LoadingRequirement(LoadingRequirementType.JS5)
}
