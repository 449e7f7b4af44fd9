/*
 * Wraps the held HdContent's parseLight as a function turning one Json.Obj into a LightDef.
 */
package com.allabex.game.runetek5.graphics.hd.content

internal class HdContentLoadAllClosure(
    private val receiver: HdContent,
) : (Json.Obj) -> HdContent.LightDef {
    override fun invoke(obj: Json.Obj): HdContent.LightDef = receiver.parseLight(obj)
}
