package com.obnoria.onboarding.studio

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate

/**
 * Observes the character creator's real UI and turns it into a [StudioSnapshot] the mirror can
 * draw.
 *
 * The selections, swatches and labels are read from the client itself; the style and outfit lists
 * come from the cache.
 *
 * All of it tolerates the creator not being open yet: anything that cannot be read comes back empty
 * and the client is left untouched.
 */
object StudioMirror {

  // Client variables.
  private const val MALE_OR_FEMALE = 196
  private const val FEMALE = 1
  private const val DESIGN_STYLE = 197
  private const val DESIGN_EXCHANGE = 86
  private const val DESIGN_ACTIVE_GROUP = 1020
  private const val SKIN_COLOUR = 1019

  // Creator components whose slot children are read.
  private const val VISIBLE_SKIN_COLOURS = 65
  private const val VISIBLE_KITS = 128
  private const val VISIBLE_COLOURS = 132

  // Cache enums and struct params.
  private const val ENUM_SKIN_COLOURS = 748
  private const val ENUM_STYLE_LIST = 3278
  private const val ENUM_STYLE_ICONS = 3280
  private const val ENUM_OUTFIT_ICONS = 3281
  private const val PARAM_DISPLAY_NAME = 1160
  private const val PARAM_MALE_EXCHANGE = 1161
  private const val PARAM_FEMALE_EXCHANGE = 1162
  private const val PARAM_OUTFIT_SPRITE = 1181

  /** First struct params holding a style's outfits, per gender. */
  private const val STYLE_TABLE_MALE = 1169 // m1169-m1174
  private const val STYLE_TABLE_FEMALE = 1175 // m1175-m1180

  /** At most this many outfits are read per style. */
  private const val MAX_EXCHANGES = 6

  /**
   * Builds a snapshot from the creator's variables and components, or an empty snapshot when the
   * client variables are not loaded yet.
   */
  fun read(): StudioSnapshot {
    // Without client ints nothing else is read and every field keeps its default.
    val ints = VarcTypeList.VARC_INT ?: return StudioSnapshot()

    val female = (ints.getOrElse(MALE_OR_FEMALE) { 0 }) == FEMALE
    val style = ints.getOrElse(DESIGN_STYLE) { 0 }
    val styles = styles(female)
    val exchange = ints.getOrElse(DESIGN_EXCHANGE) { 0 }
    // -1 is passed when the group is unknown so forVarc can map it to no active category.
    val group = StudioCategory.forVarc(ints.getOrElse(DESIGN_ACTIVE_GROUP) { -1 })

    val outfits = outfits(style, female)
    // The worn skin wins over the variable when the player's appearance is known.
    val skins =
        skins(
            swatches(children(VISIBLE_SKIN_COLOURS)),
            wornSkin() ?: ints.getOrElse(SKIN_COLOUR) { -1 },
        )
    val tabs =
        StudioCategory.available(female).map { category ->
          StudioTab(category, Component.fromHash(Creator.hash(category.component))?.spriteId ?: -1)
        }

    // The real option buttons, so the mirror can draw them at the creator's own positions.
    val kits = kits(children(VISIBLE_KITS))
    val colours = swatches(children(VISIBLE_COLOURS))
    return StudioSnapshot(
        female,
        style,
        exchange,
        group,
        styles,
        outfits,
        skins,
        tabs,
        kits,
        colours,
    )
  }

  // --- The real option buttons -------------------------------------------------------------

  /** The visible kit buttons of a panel, in panel order. */
  fun kits(children: List<ChildView>): List<StudioOption> {
    return children
        .filter { it.type == ComponentType.SPRITE && !it.hidden }
        .map { StudioOption(slot = it.slot, sprite = it.sprite, name = it.op.orEmpty(), selected = !it.hooked) }
  }

  fun swatches(children: List<ChildView>): List<StudioSwatch> {
    // Only figure children that offer an option are swatches; decorative figures without text are
    // left out.
    return children
        .filter { it.type == ComponentType.FIGURE && it.op != null && !it.hidden }
        .map {
          StudioSwatch(
              slot = it.slot,
              rgb = it.rgb and 0xFFFFFF,
              name = it.op.orEmpty(),
              selected = !it.hooked,
          )
        }
  }

  /** Marks which skin is chosen by matching each swatch's colour against the variable. */
  fun skins(
      swatches: List<StudioSwatch>,
      chosen: Int,
      colourOf: (Int) -> Int = ::skinColour,
  ): List<StudioSwatch> {
    // Selection is recomputed from the colour token, not from the child's hook, so exactly the
    // swatches whose token equals the chosen one are marked; none match when the cache is absent
    // (-2) or nothing is known (-1).
    return swatches.map { it.copy(selected = colourOf(it.slot) == chosen) }
  }

  /** The skin colour on the worn appearance (`recolorDstIndices[4]`), or null when unknown. */
  private fun wornSkin(): Int? {
    val me = PlayerUpdate.MY_PLAYER ?: return null
    val recolor = me.playerAppearance?.recolorDstIndices ?: return null

    // Appearance recolour slot 4 is taken as the skin; a shorter array gives null, so the skin
    // variable is used instead.
    return recolor.getOrNull(4)
  }

  /** One swatch's colour token, read from the cache. */
  private fun skinColour(slot: Int): Int {
    val rows = TypeLists.ENUM?.list(ENUM_SKIN_COLOURS) ?: return -2

    return rows.getIntValue(slot)
  }

  /** The slot children of a creator component, as plain views. */
  private fun children(component: Int): List<ChildView> {
    val root = Component.fromHash(Creator.hash(component)) ?: return emptyList()

    val slots = root.slotChildren ?: return emptyList()

    // Empty slots are dropped but the slot number is kept from the original position, so gaps stay
    // visible to callers.
    return slots.withIndex().mapNotNull { (slot, child) ->
      child?.let {
        ChildView(
            slot = slot,
            type = it.type,
            sprite = it.spriteId,
            rgb = it.color,
            op = it.options?.getOrNull(0),
            hooked = it.params != null,
            hidden = it.hidden,
        )
      }
    }
  }

  private fun styles(female: Boolean): List<StudioStyle> {
    val enums = TypeLists.ENUM ?: return emptyList()
    val structs = TypeLists.STRUCT ?: return emptyList()
    val styleIds = enums.list(ENUM_STYLE_LIST)
    val icons = enums.list(ENUM_STYLE_ICONS)
    // Styles and icons are paired by row, so only rows present in both lists are used.
    val count = minOf(styleIds.size, icons.size)
    return (0 until count).mapNotNull { i ->
      val struct = styleIds.getIntValue(i)
      // A -1 row is skipped without renumbering, so index still equals the row position plus one
      // and stays aligned with the style variable.
      if (struct == -1) null
      else {
        val s = structs.getStruct(struct)
        StudioStyle(
            index = i + 1,
            name = s.getString(PARAM_DISPLAY_NAME, "Style ${i + 1}"),
            component = s.getInteger(if (female) PARAM_FEMALE_EXCHANGE else PARAM_MALE_EXCHANGE, -1),
            sprite = icons.getIntValue(i) and 0xFFFF,
        )
      }
    }
  }

  /** The outfits of the chosen style for the given gender, capped at [MAX_EXCHANGES]. */
  private fun outfits(style: Int, female: Boolean): List<StudioOutfit> {
    if (style <= 0) return emptyList()
    val enums = TypeLists.ENUM ?: return emptyList()
    val structs = TypeLists.STRUCT ?: return emptyList()
    // The variable is 1-based while the list is 0-based: style 3 reads row 2, matching the index =
    // i + 1 given to each style.
    val struct = enums.list(ENUM_STYLE_LIST).getIntValue(style - 1)
    if (struct == -1) return emptyList()
    val icons = enums.list(ENUM_OUTFIT_ICONS)
    val base = if (female) STYLE_TABLE_FEMALE else STYLE_TABLE_MALE
    val result = mutableListOf<StudioOutfit>()
    // Also capped by the icon list so every outfit has a control to address; with 4 icons only
    // outfits 1 to 4 are read.
    val count = minOf(MAX_EXCHANGES, icons.size)
    for (i in 0 until count) {
      val exchange = structs.getStruct(struct).getInteger(base + i, -1)
      // Outfit params are contiguous per gender, so the first missing one (-1) ends the list;
      // later params are never read even if present.
      if (exchange == -1) break
      val sprite = structs.getStruct(exchange).getInteger(PARAM_OUTFIT_SPRITE, -1)
      result +=
          StudioOutfit(
              index = i + 1,
              sprite = sprite,
              component = icons.getIntValue(i) and 0xFFFF,
          )
    }
    return result
  }
}
