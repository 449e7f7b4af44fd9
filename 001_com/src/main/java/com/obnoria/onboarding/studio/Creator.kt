package com.obnoria.onboarding.studio

/**
 * The character-creator interface ([ID]) and the cache ids it reads from, collected in one place —
 * every component slot, varc and style/outfit enum id the studio touches.
 */
object Creator {
    /**
     * Every slot constant below is a component of this interface and is packed with it by hash.
     */
    const val ID = 1028

    // ── Slots on the [ID] root (packed hash = (1028 shl 16) or slot) ──────────

    /** The male / female gender picker buttons. */
    const val GENDER_MALE = 62
    const val GENDER_FEMALE = 63
    /** The skin-tone swatches. */
    const val SKIN = 65
    const val KITS = 128
    const val COLOURS = 132
    const val MODEL = 133
    /** The confirm button. */
    const val CONFIRM = 138

    // ── Varcs driving the studio ──────────────────────────────────────────────

    /** The outfit slot being previewed. */
    const val VARC_OUTFIT = 86
    const val VARC_GENDER = 196
    const val VARC_STYLE = 197
    const val VARC_CATEGORY = 1020
    const val VARC_SKIN = 1019

    // ── Enums ─────────────────────────────────────────────────────────────────

    /** Skin tone id -> colour. */
    const val ENUM_SKIN_COLOURS = 748
    /**
     * The slot used for skin colour.
     */
    const val SKIN_SLOT = 4

    const val ENUM_STYLES = 3278
    const val ENUM_STYLE_COMPONENTS = 3280
    const val ENUM_OUTFIT_COMPONENTS = 3281
    const val PARAM_STYLE_NAME = 1160
    const val PARAM_STYLE_IMAGE_MALE = 1161
    const val PARAM_STYLE_IMAGE_FEMALE = 1162
    const val PARAM_OUTFIT_MALE = 1169
    const val PARAM_OUTFIT_FEMALE = 1175
    const val PARAM_OUTFIT_IMAGE = 1181

    /** The most outfits listed. */
    const val MAX_OUTFITS = 6

    /** A slot on [ID], as a packed interface hash. */
    fun hash(component: Int): Int = (ID shl 16) or component
}
