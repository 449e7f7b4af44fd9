package com.allabex.game.runetek5.graphics.hd.gl

/**
 * Replays a glBindTexture: routes the id to the texture table and records the bind for the active unit.
 * @param [arg0] The texture target (GL_TEXTURE_2D …), normalized through fixTarget.
 * @param [arg1] The texture id to bind, or 0 to un-bind.
 */
public class HdGlGlBindTextureInlinedExecClosure(private val arg0: Int, private val arg1: Int) : () -> Unit {

    /**
     * Records the bound texture for the active unit and its target, marking the tex env dirty on a change.
     */
    private fun execute() {
        // The target is normalized before the comparisons below, so the per-target tables are
        // keyed by the fixed value.
        val target = fixTarget(arg0)

        // Id 0 becomes null, which stands for no texture in every binding table.
        val tex = if (arg1 == 0) null else HdGl.state.textures[arg1]

        val unit = HdGl.state.activeTextureUnit

        if (target == HdGl.GL_TEXTURE_2D) {
            // 2D binds are cached per unit so a rebind of the same texture is skipped
            if (HdGl.state.boundTexture2D[unit] != tex) {
                HdGl.gl.bindTexture(target, tex)
            }

            HdGl.state.boundTexture2D[unit] = tex
        } else {
            // Non-2D targets have no skip cache and always reach the context, even for the same
            // texture.
            HdGl.gl.bindTexture(target, tex)

            when (target) {
                HdGl.GL_TEXTURE_3D -> HdGl.state.boundTexture3D[unit] = tex

                HdGl.GL_TEXTURE_CUBE_MAP -> HdGl.state.boundTextureCubeMap[unit] = tex
            }
        }

        // The texturing target is recorded only when a texturing unit is current; a target change
        // marks that unit's tex env for rebuild.
        HdGl.texturingUnitIndex()?.let {
            if (HdGl.state.textureTarget[it] != target) {
                HdGl.state.textureTarget[it] = target

                HdGl.state.texEnvDirty[it] = true
            }
        }
    }

    override fun invoke() {
        execute()
    }
}
