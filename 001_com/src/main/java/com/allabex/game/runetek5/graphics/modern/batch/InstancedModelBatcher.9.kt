package com.allabex.game.runetek5.graphics.modern.batch

class InstancedModelBatcher {

    private var cmdKeys = LongArray(4096)
    private var cmdEntry = arrayOfNulls<MeshEntry>(4096)
    private var cmdBatch = arrayOfNulls<MaterialBatchEntry>(4096)

    /** Entries active this frame. */
    private val activeEntries = ArrayList<MeshEntry>(256)

    private var translucentCursor = 0
    private var translucentPacked = 0
    private var activeCommandCount = 0
    private var materialRunCount = 0

    /** One material's slice of a mesh's indices. */
    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0,
    )

    private lateinit var runMaterial: IntArray
    private lateinit var runFirst: IntArray
    private lateinit var runCount: IntArray

    /** Collect one command per material batch of every entry that has instances,
     * sort the command keys by material and return the command count. */
    private fun sortActiveCommands(): Int {
        var nCmd = 0
        val size = activeEntries.size
        for (ei in 0 until size) {
            val e = activeEntries[ei]
            // Entries with no instances add no commands.
            if (e.instanceCount != 0) {
                val batches = e.materialBatches
                val size1 = batches.size
                for (bi in 0 until size1) {
                    // All three command arrays grow together, so they stay the same length, e.g.
                    // 4096 to 8192.
                    if (nCmd >= cmdKeys.size) {
                        cmdKeys = cmdKeys.copyOf(cmdKeys.size * 2)
                        cmdEntry = cmdEntry.copyOf(cmdEntry.size * 2)
                        cmdBatch = cmdBatch.copyOf(cmdBatch.size * 2)
                    }
                    val b = batches[bi]
                    cmdEntry[nCmd] = e
                    cmdBatch[nCmd] = b
                    // High bits: material offset by one so -1 sorts first; low bits: command index.
                    cmdKeys[nCmd] = ((b.materialId + 1).toLong() shl 32) or nCmd.toLong()
                    nCmd++
                }
            }
        }
        // Only the first nCmd keys are sorted; slots beyond them keep values from earlier frames.
        cmdKeys.sort(0, nCmd)
        activeCommandCount = nCmd
        return nCmd
    }

    /** Build the material-run table over the sorted commands. */
    private fun buildMaterialRuns(nCmd: Int) {
        materialRunCount = 0
        var i = 0
        var j: Int
        while (i < nCmd) {
            // Reverses the +1 applied when the key was built, so a run reports the original
            // material id, including -1.
            val material = (cmdKeys[i] ushr 32).toInt() - 1
            j = i + 1
            // Keys are sorted, so equal materials are contiguous; j stops at the first command of
            // the next material.
            while (j < nCmd && ((cmdKeys[j] ushr 32).toInt() - 1) == material) j++
            if (materialRunCount == runMaterial.size) {
                runMaterial = runMaterial.copyOf(materialRunCount * 2)
                runFirst = runFirst.copyOf(materialRunCount * 2)
                runCount = runCount.copyOf(materialRunCount * 2)
            }
            runMaterial[materialRunCount] = material
            runFirst[materialRunCount] = i
            runCount[materialRunCount] = j - i
            materialRunCount++
            i = j
        }
    }

    /** Number of packed translucent commands not yet consumed. */
    fun pendingTranslucent(): Int = translucentPacked - translucentCursor
}
