/*
 * Adapts the companion's parseEnvironment into a function value, passing each Json.Obj straight
 * through to get an EnvironmentDef.
 */
package com.allabex.game.runetek5.graphics.hd.content

internal class HdContentCompanionParseEnvironmentsClosure(
    private val receiver: HdContent.Companion,
) : (Json.Obj) -> HdContent.EnvironmentDef {
    override fun invoke(obj: Json.Obj): HdContent.EnvironmentDef = receiver.parseEnvironment(obj)
}
