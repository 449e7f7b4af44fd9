package com.allabex.game.runetek5.client.periodic

/**
 * An object that contains the various event types.
 */
object PulseEventType {
    /** The type of pulse event where we are going to update a variable of any kind */
    const val CLIENT_SETVARC = 1

    /** The type of pulse event where we are going to update a string of any kind */
    const val CLIENT_SETVARCSTR = 2

    /** The type of pulse event where a component's inner text is queued for update. */
    const val IF_SETTEXT = 3

    /** The type of pulse event where a component's content is queued for an update. */
    const val IF_SETCONTENT = 4

    /** The type of pulse event where a component's animation is queued for an update. */
    const val IF_SETANIM = 5

    /** The type of pulse event where we are going to set the color of an interface */
    const val IF_SETCOLOR = 6

    /** The type of event where we are going to set the hidden status of the interface. */
    const val IF_SETHIDE = 7

    /** The type of event where we're going to set the angle of a component */
    const val IF_SETANGLE = 8

    /** The type of event where we are going to modify the item of a component */
    const val IF_SETITEM = 9

    /** The type of event where we are going to modify the offset of the content of a component. */
    const val IF_SETOFFSET = 10

    /** The type of event where we are going to modify the position of a component */
    const val IF_SETPOSITION = 11

    /** The type of event where we are going to modify the scrollpos of a component */
    const val IF_SETSCROLLPOS = 12

    /** The type of event where there was a update for an undocumented function. */
    const val T13 = 13

    /** The type of event where we are going to update the graphic of a component */
    const val IF_SETGRAPHIC = 14

    /** The type of event where we are going to set the flag in a minimap */
    const val MINIMAP_FLAG = 15

    /** The type of event where we're going to set the font of a component. */
    const val IF_SETFONT = 16

    /** The type of event where there was a update for an undocumented function. */
    const val T17 = 17

    /** The type of event where we are going to recolor a component */
    const val IF_SETRECOL = 18

    /** The type of event where we are going to retexture a component */
    const val IF_SETRETEX = 19

    /** The type of event where font of a component is set to be monospaced or not */
    const val IF_SETMONOSPACED = 20

    /** The type of event where clickMask of a component is changed */
    const val IF_SETCLICKMASK = 21

    /** The type of event where TextAntiMacro of a component is set to be true or false */
    const val IF_SETTEXTANTIMACRO = 22
}
