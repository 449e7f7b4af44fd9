package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.grass.Foliage
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import java.nio.IntBuffer
import kotlin.jvm.JvmField
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL40
import org.lwjgl.opengl.GL42
import org.lwjgl.opengl.GL43
import org.lwjgl.system.MemoryUtil

class InstancedModelBatcher {
    /** Index range of one material within a mesh. */
    class MaterialBatchEntry(val materialId: Int, var indexOffset: Int = 0, var indexCount: Int = 0)

    private var vao: VertexArray? = null
    private var shader: ShaderProgram? = null
    private var ibo: IndexBuffer? = null
    private var uTextureEnabledLocation = -1
    private var uCombineModeLocation = -1
    private var uTexAlphaLocation = -1

    private var translucentEntries = arrayOfNulls<MeshEntry>(256)
    private var translucentDepthWrite = BooleanArray(256)
    private var translucentSeq = IntArray(256)
    private var translucentKey = IntArray(256)             // sort key
    private var translucentTpl = arrayOfNulls<IntArray>(256)
    private var translucentTplOff = IntArray(256)
    private var translucentTplCount = IntArray(256)
    private var translucentMatW = arrayOfNulls<IntArray>(256)
    private var translucentMatOff = IntArray(256)
    private var translucentOrder = IntArray(256)
    private var translucentCursor = 0
    private var translucentGroupTex = IntArray(256)
    private var translucentGroupDepth = BooleanArray(256)
    private var translucentGroupFirst = IntArray(256)
    private var translucentGroupCount = IntArray(256)

    private var translucentBase = 0      // instance slot base for translucent entries
    private var translucentPacked = 0

    private var baseInstanceSupported = false
    private var indirectSupported = false
    private var bindless = false
    private var uDrawBaseLocation = 0
    private var drawMatScratch: IntArray
    private var drawMatCursor = 0
    private var indirectVbo = 0
    private var indirectBuffer: IntBuffer? = null
    private var indirectScratch: IntArray

    private var isFrameActive = false
    private var instancedDrawCalls = 0
    private var instancedTriangles = 0
    private var instancesThisBatch = 0

    // Accumulated draw time in nanoseconds.
    private var timeDraw = 0L
    @JvmField
    var translucentGroupsDrawn = 0L
    @JvmField
    var translucentCommandsDrawn = 0L
    @JvmField
    var translucentRunsMerged = 0L  // instances folded into a preceding instance's draw (diagnostic)
    @JvmField
    var translucentTemplateItems = 0L  // entries drawn from a prebuilt command template (diagnostic)

    // Whether a texture has an alpha channel.
    private var texHasAlpha: (Int) -> Boolean = { false }

    fun drawTranslucent(
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int = { 0 },
        upToKey: Int = Int.MIN_VALUE,
        upToSeq: Int = Int.MAX_VALUE
    ) {
        // Take the sorted entries that come before (upToKey, upToSeq).
        val start = translucentCursor
        var end = start
        while (end < translucentPacked) {
            val ori = translucentOrder[end]
            val k = translucentKey[ori]
            // Stop at the first entry whose key is below upToKey, or equal to it with seq at or
            // above upToSeq. With the defaults (Int.MIN_VALUE, Int.MAX_VALUE) only a key of
            // exactly Int.MIN_VALUE with seq Int.MAX_VALUE stops the scan, so the rest of the
            // queue is drained. For example, with upToKey 10 and upToSeq 3, entries keyed 12, or
            // keyed 10 with seq 0 to 2, are drawn, and the scan stops at key 10 with seq 3.
            if (k <= upToKey && (k != upToKey || translucentSeq[ori] >= upToSeq)) break
            end++
        }
        if (end == start) return
        // The cursor moves past the taken range before the shader check, so when no shader is set
        // those entries are dropped rather than drawn later.
        translucentCursor = end

        val sh = shader ?: return

        val tdr = System.nanoTime()
        sh.bind()
        GLWrapper.enable(GL11.GL_BLEND)
        // Straight alpha blending.
        GLWrapper.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
        GLWrapper.enable(GL11.GL_DEPTH_TEST)
        GLWrapper.depthMask(true)
        if (CULL_FACE) {
            GLWrapper.enable(GL11.GL_CULL_FACE); GLWrapper.cullFace(CULL_MODE); GLWrapper.frontFace(CULL_WIND)
        } else {
            GLWrapper.disable(GL11.GL_CULL_FACE)
        }
        vao!!.bind(); ibo!!.bind()

        var lastTex = Int.MIN_VALUE; var lastDepth = true
        if (indirectSupported) {
            // Build indirect commands grouped by texture and depth-write state;
            // each group is then drawn with one call.
            var indirectScratch_ = indirectScratch
            var indirectCursor_ = 0 // ints
            var built = 0
            var ngroup = 0
            var gtex = translucentGroupTex; var gdepth = translucentGroupDepth
            var gfirst = translucentGroupFirst; var gcount = translucentGroupCount
            var curTex = Int.MIN_VALUE; var curDepth = true; var curFirst = 0
            if (bindless) { drawMatCursor = 0; beginMaterialPass() }
            var p = start
            while (p < end) {
                val ori = translucentOrder[p]; val m = translucentEntries[ori]
                if (m == null || !m.resident) { p++; continue }
                val depth = translucentDepthWrite[ori]
                // The instance slot is the sorted position plus translucentBase, not the entry
                // index ori. Per-instance data must therefore be laid out in sorted order.
                val inst = translucentBase + p
                val tpl = translucentTpl[ori]
                if (tpl != null && bindless) {
                    // A template entry starts a new group only when the depth-write state changes.
                    // Texture does not split groups because this path only runs in bindless mode,
                    // where materials come from the per-draw words.
                    if (depth != curDepth || built == 0) {
                        if (built > curFirst) {
                            if (ngroup == gtex.size) {
                                gtex = gtex.copyOf(ngroup * 2)
                                gdepth = gdepth.copyOf(ngroup * 2)
                                gfirst = gfirst.copyOf(ngroup * 2)
                                gcount = gcount.copyOf(ngroup * 2)
                            }
                            gtex[ngroup] = curTex; gdepth[ngroup] = curDepth
                            gfirst[ngroup] = curFirst; gcount[ngroup] = built - curFirst; ngroup++
                        }
                        curDepth = depth; curFirst = built
                    }
                    val n = translucentTplCount[ori]
                    // Each indirect command takes 5 ints: count, instanceCount, firstIndex,
                    // baseVertex and baseInstance. This is the layout glMultiDrawElementsIndirect
                    // reads.
                    val ints = n * 5
                    if (indirectCursor_ + ints > indirectScratch_.size) {
                        indirectScratch_ = indirectScratch_.copyOf(maxOf(indirectScratch_.size * 2, indirectCursor_ + ints))
                        indirectScratch = indirectScratch_
                    }
                    // Copy the prebuilt commands, then set instanceCount to 1 and
                    // baseInstance to this entry's slot.
                    System.arraycopy(tpl, translucentTplOff[ori], indirectScratch_, indirectCursor_, ints)
                    var ci = indirectCursor_
                    for (k in 0 until n) {
                        // Template commands are stored with their own instanceCount and
                        // baseInstance. Both are overwritten so that every copy draws exactly this
                        // entry's slot once.
                        indirectScratch_[ci + 1] = 1; indirectScratch_[ci + 4] = inst
                        instancedTriangles += indirectScratch_[ci] / 3
                        ci += 5
                    }
                    indirectCursor_ += ints
                    // Copy the matching per-draw material words (4 per command).
                    val wc = n * 4
                    if (drawMatCursor + wc > drawMatScratch.size)
                        drawMatScratch = drawMatScratch.copyOf(maxOf(drawMatScratch.size * 2, drawMatCursor + wc))
                    // A template entry must have matching material words. At translucentMatOff
                    // there must be 4 ints for each of its n commands, or this copy reads the
                    // wrong data.
                    val tw = translucentMatW[ori]!!
                    System.arraycopy(tw, translucentMatOff[ori], drawMatScratch, drawMatCursor, wc)
                    drawMatCursor += wc
                    built += n; translucentTemplateItems++; p++; continue
                }
                // Merge the run before taking materialBatches.
                var mk = 1
                // Neighbouring sorted entries that share both the mesh and the depth-write state
                // fold into one command with instanceCount mk. This works because their slots
                // translucentBase + p onward are consecutive. For example, three equal entries at
                // p = 7, 8 and 9 give one command with baseInstance base+7 and instanceCount 3.
                while (p + mk < end) {
                    val o2 = translucentOrder[p + mk]
                    if (translucentEntries[o2] != m || translucentDepthWrite[o2] != depth) break
                    mk++
                }
                p += mk; translucentRunsMerged += (mk - 1).toLong()
                val mBatches = m.materialBatches
                val nBatch = mBatches.size
                for (i in 0 until nBatch) {
                    val mb = mBatches[i]
                    // Keep material-id -> slot in bindless mode.
                    val tex = mb.materialId
                    // One material record is appended for every command, in command order. This
                    // keeps drawMatScratch aligned with the command index that uDrawBaseLocation
                    // offsets from.
                    if (bindless) appendDrawMaterial(tex, textureCache, combineModeOf)
                    // In bindless mode a texture change does not close the group, because each
                    // command carries its own material. Only a depth-write change, or the very
                    // first command, starts a new group.
                    if ((if (bindless) false else tex != curTex) || depth != curDepth || built == 0) {
                        if (built > curFirst) {
                            if (ngroup == gtex.size) {
                                gtex = gtex.copyOf(ngroup * 2); gdepth = gdepth.copyOf(ngroup * 2)
                                gfirst = gfirst.copyOf(ngroup * 2); gcount = gcount.copyOf(ngroup * 2)
                            }
                            gtex[ngroup] = curTex; gdepth[ngroup] = curDepth
                            gfirst[ngroup] = curFirst; gcount[ngroup] = built - curFirst
                            ngroup++
                        }
                        curTex = tex; curDepth = depth; curFirst = built
                    }
                    // Growth doubles the array. This is always enough here because a non-empty
                    // array always gains at least 5 slots when it doubles.
                    if (indirectCursor_ + 5 > indirectScratch_.size) { indirectScratch_ = indirectScratch_.copyOf(indirectScratch_.size * 2); indirectScratch = indirectScratch_ }
                    indirectScratch_[indirectCursor_]     = mb.indexCount               // count
                    indirectScratch_[indirectCursor_ + 1] = mk                          // instanceCount = run
                    indirectScratch_[indirectCursor_ + 2] = mb.indexOffset             // firstIndex
                    indirectScratch_[indirectCursor_ + 3] = 0                           // baseVertex
                    indirectScratch_[indirectCursor_ + 4] = inst                       // baseInstance
                    indirectCursor_ += 5
                    built++; instancedTriangles += (mb.indexCount / 3) * mk
                }
            }
            // Close the last open group, because the loop above only closes a group when the next
            // one starts.
            if (built > curFirst) {
                if (ngroup == gtex.size) {
                    gtex = gtex.copyOf(ngroup * 2); gdepth = gdepth.copyOf(ngroup * 2)
                    gfirst = gfirst.copyOf(ngroup * 2); gcount = gcount.copyOf(ngroup * 2)
                }
                gtex[ngroup] = curTex; gdepth[ngroup] = curDepth
                gfirst[ngroup] = curFirst; gcount[ngroup] = built - curFirst; ngroup++
            }
            // Keep the grown group arrays for later calls.
            translucentGroupTex = gtex; translucentGroupDepth = gdepth
            translucentGroupFirst = gfirst; translucentGroupCount = gcount
            translucentGroupsDrawn += ngroup.toLong()
            translucentCommandsDrawn += built.toLong()

            if (built > 0) {
                // The buffer is resized to the full scratch length, which is at least
                // indirectCursor_, so the put below fits.
                if (indirectBuffer!!.capacity() < indirectCursor_)
                    indirectBuffer = MemoryUtil.memRealloc(indirectBuffer!!, indirectScratch_.size)
                indirectBuffer!!.clear()
                indirectBuffer!!.put(indirectScratch_, 0, indirectCursor_)
                indirectBuffer!!.flip()
                GL33.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
                GL33.glBufferData(GL40.GL_DRAW_INDIRECT_BUFFER, indirectBuffer!!, GL33.GL_STREAM_DRAW)
                if (bindless) uploadDrawMaterials()

                for (g in 0 until ngroup) {
                    val tex = gtex[g]
                    if (bindless) {
                        // The shader reads this group's materials from its first command on.
                        sh.setUniform(uDrawBaseLocation, gfirst[g])
                    } else if (tex != lastTex) {
                        // A negative material id, or a cache result of 0 or less, means the group
                        // draws untextured.
                        val gl = if (tex >= 0) textureCache(tex) else 0
                        // Foliage flags follow the bound texture, like uTextureEnabled.
                        sh.setUniform("uFoliage", if (gl > 0 && Foliage.isFoliage(tex)) 1 else 0)
                        sh.setUniform("uLeafLit", if (gl > 0 && Foliage.isLeafLit(tex)) 1 else 0)
                        if (gl > 0) {
                            GLWrapper.activeTexture(GL13.GL_TEXTURE0); GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, gl)
                            sh.setUniform(uTextureEnabledLocation, 1)
                            sh.setUniform(uCombineModeLocation, combineModeOf(tex))
                            // Tells the shader whether to use the texture's alpha.
                            sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(tex)) 1 else 0)
                            setTextureSpeedUniform(sh, tex)
                        } else sh.setUniform(uTextureEnabledLocation, 0)
                        lastTex = tex
                    }
                    if (gdepth[g] != lastDepth) { GLWrapper.depthMask(gdepth[g]); lastDepth = gdepth[g] }
                    // A group with a single command is drawn directly from the scratch copy. Its
                    // byte offset is firstIndex * 4 because the indices are 32-bit unsigned ints.
                    if (gcount[g] == 1) {
                        val c = gfirst[g] * 5   // 5 ints per command
                        GL42.glDrawElementsInstancedBaseInstance(
                            GL11.GL_TRIANGLES, indirectScratch_[c], GL11.GL_UNSIGNED_INT,
                            indirectScratch_[c + 2].toLong() * 4, indirectScratch_[c + 1], indirectScratch_[c + 4])
                    } else {
                        // The offset into the indirect buffer is in bytes: the first command index
                        // times 5 ints times 4 bytes. The stride of 0 means the commands are
                        // tightly packed.
                        GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT,
                            gfirst[g].toLong() * 5 * 4, gcount[g], 0)
                    }
                    instancedDrawCalls++
                }
            }
        } else {
            // Per-instance fallback when indirect drawing is unsupported.
            for (r in start until end) {
                val ori = translucentOrder[r]; val m = translucentEntries[ori] ?: continue
                if (!m.resident) continue
                val mw = translucentDepthWrite[ori]
                if (mw != lastDepth) { GLWrapper.depthMask(mw); lastDepth = mw }
                val inst = translucentBase + r
                val mBatches = m.materialBatches
                val size = mBatches.size
                for (i in 0 until size) {
                    val mb = mBatches[i]
                    val tex = mb.materialId
                    if (tex != lastTex) {
                        val gl = if (tex >= 0) textureCache(tex) else 0
                        sh.setUniform("uFoliage", if (gl > 0 && Foliage.isFoliage(tex)) 1 else 0)
                        sh.setUniform("uLeafLit", if (gl > 0 && Foliage.isLeafLit(tex)) 1 else 0)
                        if (gl > 0) {
                            GLWrapper.activeTexture(GL13.GL_TEXTURE0); GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, gl)
                            sh.setUniform(uTextureEnabledLocation, 1)
                            sh.setUniform(uCombineModeLocation, combineModeOf(tex))
                            sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(tex)) 1 else 0)
                            setTextureSpeedUniform(sh, tex)
                        } else sh.setUniform(uTextureEnabledLocation, 0)
                        lastTex = tex
                    }
                    if (baseInstanceSupported) {
                        GL42.glDrawElementsInstancedBaseInstance(GL11.GL_TRIANGLES, mb.indexCount,
                            GL11.GL_UNSIGNED_INT, mb.indexOffset.toLong() * 4, 1, inst)
                    } else {
                        // Without base-instance support, the instance attributes are re-pointed at
                        // the slot so that instance 0 reads this entry's data.
                        repointInstanceAttributes(inst)
                        GLWrapper.drawElementsInstanced(GL11.GL_TRIANGLES, mb.indexCount,
                            GL11.GL_UNSIGNED_INT, mb.indexOffset.toLong() * 4, 1)
                    }
                    instancedDrawCalls++; instancedTriangles += mb.indexCount / 3
                }
            }
        }

        // Depth writes are turned back on if the last group left them off, so later passes start
        // with the mask set to true.
        if (!lastDepth) GLWrapper.depthMask(true)
        vao!!.unbind(); sh.unbind()
        timeDraw += System.nanoTime() - tdr
    }

    val isActive: Boolean get() = isFrameActive

    fun hasPendingGeometry(): Boolean = isFrameActive && instancesThisBatch > 0

    companion object {
        /**
         * Culling and the use of texture alpha can only be switched on through JVM system
         * properties, and both are off by default.
         */
        private val CULL_FACE = java.lang.Boolean.getBoolean("jagex.mcull")
        private val CULL_MODE = GL11.GL_BACK
        private val CULL_WIND = GL11.GL_CW
        private val TEX_ALPHA = java.lang.Boolean.getBoolean("jagex.texalpha")
    }
}
