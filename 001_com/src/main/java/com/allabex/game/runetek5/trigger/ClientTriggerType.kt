/*
 * Enumerates client trigger kinds, each with a fixed integer id; ids run without gaps from 10 to
 * 27, then jump to 73 and 76.
 */
package com.allabex.game.runetek5.trigger

import kotlin.jvm.JvmField

enum class ClientTriggerType(@JvmField val id: Int) {
    MINIMENU_CLICK_MEC_OPTION1(10),

    MINIMENU_CLICK_MEC_OPTION2(11),

    MINIMENU_CLICK_MEC_OPTION3(12),

    MINIMENU_CLICK_MEC_OPTION4(13),

    MINIMENU_CLICK_MEC_OPTION5(14),

    MEC_MOUSE_ENTER(15),

    MEC_MOUSE_LEAVE(16),

    MEC_MOUSE_OVER(17),

    PLAY_VORBIS(18),

    JCOINS_CHANGED(19),

    RUN_CUTSCENE_SCRIPT(20),

    LOYALTY_UPDATED(21),

    IF_NPC_CYCLE(22),

    IF_PLAYER_CYCLE(23),

    IFSUB_SETACTIVENPC(24),

    IFSUB_SETACTIVEPLAYER(25),

    IF_SETACTIVEOBJECT(26),

    IF_SETACTIVEGROUNDITEM(27),

    USED_TRIGGER_73(73),

    USED_TRIGGER_76(76)
}
