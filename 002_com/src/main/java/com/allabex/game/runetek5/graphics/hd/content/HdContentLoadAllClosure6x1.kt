/*
 * Maps one Json.Obj to a FoliageDef by forwarding it to the held HdContent's parseFoliage.
 */
package com.allabex.game.runetek5.graphics.hd.content

internal class HdContentLoadAllClosure6x1(
    private val receiver: HdContent,
) : (Json.Obj) -> HdContent.FoliageDef {
    override fun invoke(obj: Json.Obj): HdContent.FoliageDef = receiver.parseFoliage(obj)
}
