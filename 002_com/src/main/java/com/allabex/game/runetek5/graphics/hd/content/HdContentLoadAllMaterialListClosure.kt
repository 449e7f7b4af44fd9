/*
 * Forwards each Json.Obj to the held HdContent's parseMaterial, yielding one MaterialDef per call.
 */
package com.allabex.game.runetek5.graphics.hd.content

internal class HdContentLoadAllMaterialListClosure(
    private val receiver: HdContent,
) : (Json.Obj) -> HdContent.MaterialDef {
    override fun invoke(obj: Json.Obj): HdContent.MaterialDef = receiver.parseMaterial(obj)
}
