/*
 * Sorts menu click-type codes into object, NPC, location and component sets. Each test is a plain
 * membership check. The four sets share no codes, so a code matches at most one test, and a code
 * outside every set fails all four.
 */
package com.allabex.game.runetek5.client.input.mouse

import kotlin.jvm.JvmStatic

object Mouse {

  @JvmStatic
  public fun isClicktypeObj(clickType: Int): Boolean {
    // The object set is the run 17..22 plus 1004.
    return (clickType == 18 || clickType == 19
        || clickType == 20 || clickType == 21
        || clickType == 22 || clickType == 1004
        || clickType == 17)
  }

  @JvmStatic
  public fun isClicktypeNpc(clickType: Int): Boolean {
    return (clickType == 9 || clickType == 10
        || clickType == 11 || clickType == 12
        || clickType == 13 || clickType == 1003
        || clickType == 8)
  }

  @JvmStatic
  public fun isClicktypeLoc(clickType: Int): Boolean {
    return (clickType == 3 || clickType == 4
        || clickType == 5 || clickType == 6
        || clickType == 1001 || clickType == 1002
        || clickType == 2)
  }

  @JvmStatic
  public fun isClicktypeComponent(clickType: Int): Boolean {
    return (clickType == 57 || clickType == 58
        || clickType == 1007 || clickType == 25
        || clickType == 30)
  }
}
