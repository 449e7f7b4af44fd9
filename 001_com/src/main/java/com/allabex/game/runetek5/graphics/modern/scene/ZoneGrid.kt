package com.allabex.game.runetek5.graphics.modern.scene

import kotlin.jvm.JvmField

/**
 * The last build's per-chunk stamps, keyed (plane*chunksX + cx)*chunksY + cy, together with the grid
 * dimensions and the base tile ([baseX]/[baseY]) that build was rooted at.
 */
class ZoneGrid(
  @JvmField val planes: Int,
  @JvmField val chunksX: Int,
  @JvmField val chunksY: Int,
  @JvmField val baseX: Int,
  @JvmField val baseY: Int,
) {
  /**
   * One slot per chunk; a null slot means that chunk had no stamp in the last build.
   */
  @JvmField val stamps: Array<ZoneStamp?> = arrayOfNulls(planes * chunksX * chunksY)
}
