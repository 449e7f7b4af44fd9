/*
 * Holds one immutable studio state: gender flag, chosen style and outfit indices, category and
 * option lists; readiness and labels are derived from those lists on each read.
 */
package com.obnoria.onboarding.studio

data class StudioSnapshot(
    val female: Boolean = false,
    val style: Int = 0,
    val outfit: Int = 0,
    val category: StudioCategory? = null,
    val styles: List<StudioStyle> = emptyList(),
    val outfits: List<StudioOutfit> = emptyList(),
    val skins: List<StudioSwatch> = emptyList(),
    val tabs: List<StudioTab> = emptyList(),
    val kits: List<StudioOption> = emptyList(),
    val colours: List<StudioSwatch> = emptyList(),
) {
    val ready: Boolean get() = styles.isNotEmpty()
    /**
     * Matches on each style's index field, not its list position; no match, including an empty
     * list, gives the fallback label.
     */
    val styleName: String get() = styles.firstOrNull { it.index == style }?.name ?: "Choose a style"
    val kitName: String get() = kits.firstOrNull { it.selected }?.name.orEmpty()
    val colourName: String get() = colours.firstOrNull { it.selected }?.name.orEmpty()

    /**
     * Collects distinct sprite ids across four lists; skins and colours carry no sprite field.
     */
    fun sprites(): Set<Int> = buildSet {
        styles.forEach { add(it.sprite) }
        outfits.forEach { add(it.sprite) }
        tabs.forEach { add(it.sprite) }
        kits.forEach { add(it.sprite) }
        // -1 marks an entry without a sprite
        remove(-1)
    }
}

// The studio's data model.
