/*
 * Delegates each call to the held HdContent's parseTileOverride, mapping one Json.Obj to a
 * TileOverrideDef.
 */
package com.allabex.game.runetek5.graphics.hd.content

internal class HdContentLoadAllClosure5(
    private val receiver: HdContent,
) : (Json.Obj) -> HdContent.TileOverrideDef {
    override fun invoke(obj: Json.Obj): HdContent.TileOverrideDef = receiver.parseTileOverride(obj)
}
