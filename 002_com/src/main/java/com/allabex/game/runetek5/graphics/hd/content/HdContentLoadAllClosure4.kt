/*
 * Turns one Json.Obj into an OverrideDef by calling parseOverride on the held HdContent.
 */
package com.allabex.game.runetek5.graphics.hd.content

internal class HdContentLoadAllClosure4(
    private val receiver: HdContent,
) : (Json.Obj) -> HdContent.OverrideDef {
    override fun invoke(obj: Json.Obj): HdContent.OverrideDef = receiver.parseOverride(obj)
}
