package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.config.material.texture.TextureRaster
import com.allabex.game.runetek5.core.util.Arrays
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A texture operation which produces horizontal, vertical and diagonal
 * stair-based square waveforms.
 */
@OriginalClass("client!st")
public class TextureOpSquareWaveform @OriginalMember(owner = "client!st", name = "<init>", descriptor = "()V") constructor() :
    TextureOperation(0, true) {
    /**
     * The start boundaries of each step.
     */
    @OriginalMember(owner = "client!st", name = "R", descriptor = "[I")
    private var stepStartBoundaries: IntArray? = null

    /**
     * The end boundaries of each pulse.
     */
    @OriginalMember(owner = "client!st", name = "S", descriptor = "[I")
    private var pulseEndBoundaries: IntArray? = null

    /**
     * The wave axis.
     */
    @OriginalMember(owner = "client!st", name = "K", descriptor = "I")
    private var waveAxis = 0

    /**
     * The number of wave steps.
     */
    @OriginalMember(owner = "client!st", name = "O", descriptor = "I")
    private var stepCount = 10

    /**
     * The wave duty cycle modifier.
     */
    @OriginalMember(owner = "client!st", name = "T", descriptor = "I")
    private var dutyCycle = 2048

    @OriginalMember(owner = "client!st", name = "a", descriptor = "(Lclient!cea;II)V")
    override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        when (opcode) {
            0 -> stepCount = packet!!.readUByte()
            1 -> dutyCycle = packet!!.readUShort()
            2 -> waveAxis = packet!!.readUByte()
        }
    }

    @OriginalMember(owner = "client!st", name = "e", descriptor = "(I)V")
    override fun postDecode() {
        computeStepBoundaries()
    }

    @OriginalMember(owner = "client!st", name = "c", descriptor = "(II)[I")
    override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray {
        val output = monochromeImageCache!![row]!!

        if (monochromeImageCache!!.dirty) {
            val verticalPos = TextureRaster.verticalTable!![row]

            if (waveAxis == 0) {
                var variableToSet: Short = 0

                // The loop depends on the extra boundary at stepCount, which is why the arrays
                // hold stepCount + 1 entries.
                for (stepIndex in 0 until stepCount) {
                    // Axis 0 depends only on the row, so a single value is found once and used to
                    // fill the whole row.
                    if (stepStartBoundaries!![stepIndex] <= verticalPos && stepStartBoundaries!![stepIndex + 1] > verticalPos) {
                        if (pulseEndBoundaries!![stepIndex] > verticalPos) {
                            variableToSet = 4096
                        }
                        break
                    }
                }

                Arrays.setVariables(output, 0, TextureRaster.currentWidth, variableToSet)
            } else {
                for (i in 0 until TextureRaster.currentWidth) {
                    val horizontalPos = TextureRaster.horizontalTable!![i]
                    var wavePosition = 0

                    when (waveAxis) {
                        1 -> wavePosition = horizontalPos
                        // Averages the two coordinates around the centre, giving a diagonal wave;
                        // the minus 4096 then plus 2048 keeps the result in the 0..4096 range.
                        2 -> wavePosition = (horizontalPos + verticalPos - 4096 shr 1) + 2048
                        // Uses the difference of the coordinates, giving the opposite diagonal,
                        // which is centred on 2048.
                        3 -> wavePosition = (horizontalPos - verticalPos shr 1) + 2048
                    }

                    var value: Short = 0

                    for (stepIndex in 0 until stepCount) {
                        // Positions outside every step, including exactly 4096, produce 0.
                        if (wavePosition >= stepStartBoundaries!![stepIndex] && wavePosition < stepStartBoundaries!![stepIndex + 1]) {
                            if (pulseEndBoundaries!![stepIndex] > wavePosition) {
                                value = 4096
                            }
                            break
                        }
                    }

                    output[i] = value.toInt()
                }
            }
        }

        return output
    }

    /**
     * Compute the boundaries for each step pulse.
     */
    @OriginalMember(owner = "client!st", name = "b", descriptor = "(B)V")
    private fun computeStepBoundaries() {
        var position = 0
        pulseEndBoundaries = IntArray(stepCount + 1)
        stepStartBoundaries = IntArray(stepCount + 1)
        // Integer division, so for example 10 steps give a size of 409; stepCount of 0 throws
        // here.
        val stepSize = 4096 / stepCount
        // The duty cycle is a 12-bit fraction of the step; 2048 out of 4096 with step 409 gives a
        // pulse of 204.
        val pulseWidth = dutyCycle * stepSize shr 12

        for (i in 0 until stepCount) {
            stepStartBoundaries!![i] = position
            pulseEndBoundaries!![i] = position + pulseWidth
            position += stepSize
        }

        // The last start boundary is pinned to 4096 so the final step absorbs the rounding
        // leftover from stepSize.
        stepStartBoundaries!![stepCount] = 4096
        // This extra entry marks a wrap of the first pulse and is never compared in the loops,
        // which stop before stepCount.
        pulseEndBoundaries!![stepCount] = pulseEndBoundaries!![0] + 4096
    }
}
