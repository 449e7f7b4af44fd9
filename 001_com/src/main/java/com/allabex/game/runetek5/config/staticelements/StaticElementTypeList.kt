/*
 * Reads every valid file in a named group into one StaticElements, keeping each file's leading int
 * as the placement and the following unsigned short as the map category. When positioned is false,
 * files whose third field byte is 1 are dropped and the count shrinks to match. A name that
 * resolves to group -1 gives an empty StaticElements.
 */
package com.allabex.game.runetek5.config.staticelements

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmStatic

object StaticElementTypeList {
    @JvmStatic
    fun list(elementsResource: Js5ResourceProvider, fileName: String, positioned: Boolean): StaticElements {
        val groupId: Int = elementsResource.getArchiveId(fileName)
        if (groupId == -1) return StaticElements(0)

        val fileIds: IntArray = elementsResource.getValidFileIds(groupId)!!
        val elements = StaticElements(fileIds.size)

        // elementIndex is the next slot to write and index the next file to read; with 3 files and
        // the second flagged, elementCount ends at 2 and slots 0 and 1 come from files 0 and 2.
        var elementIndex = 0
        var index = 0
        // Skipped files shrink elementCount without advancing elementIndex
        while (elementIndex < elements.elementCount) {
            val buffer: ByteArray = elementsResource.getFile(groupId, fileIds[index++])!!
            val stream = Packet(buffer)
            val x = stream.readInt()
            val mapCategoryId: Int = stream.readUShort()
            val temporary: Int = stream.readUByte()
            if (!positioned && temporary == 1) {
                elements.elementCount--
                continue
            }
            elements.bitpackedPlacement[elementIndex] = x
            elements.mapCategoryIds[elementIndex] = mapCategoryId
            elementIndex++
        }
        return elements
    }
}
