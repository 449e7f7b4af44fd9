package com.allabex.game.runetek5.config.rsinterface.cs2

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.cs2.ops.CS2Dispatch
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object CS2Interpreter {
    /**
     * Identity kit slots used for male characters.
     */
    @JvmField
    val MALE_IDKIT_SLOTS = intArrayOf(0, 1, 2, 3, 4, 5, 6, 14)

    /**
     * Identity kit slots used for female characters.
     */
    @JvmField
    val FEMALE_IDKIT_SLOTS = intArrayOf(7, 8, 9, 10, 11, 12, 13, 15)

    /**
     * The graphics mode last entered via scripts.
     */
    @JvmField
    var lastEnteredGraphicsMode: Int = 0

    /**
     * Executes a CS2 operation.
     */
    @JvmStatic
    fun executeOperation(operation: ClientScriptOpCode, exec: CS2Executor) {
        CS2Dispatch.execute(operation, exec)
    }

    /**
     * Queries the item list for items matching [queryParam], optionally filtering by [tradeableOnly],
     * a required [paramId] with value [paramIntQuery] or [paramStringQuery] (based on [paramIsString]).
     * Packs the matches into [CS2QueryResults], sorted alphabetically by name.
     * If [paramId] is -1, no param filtering is applied.
     */
    @JvmStatic
    fun queryItem(
        queryParam: String?,
        tradeableOnly: Boolean,
        paramId: Int,
        paramIntQuery: Int,
        paramStringQuery: String?,
        paramIsString: Boolean
    ) {
        val query = queryParam!!.lowercase()
        var results = ShortArray(16)

        // Resolve the param to look up, and its default value if the item doesn't have an explicit value.
        var paramIntDefault = -1
        var paramStrDefault: String? = null
        if (paramId != -1) {
            // An unknown param id, or one whose string/int kind differs from paramIsString, aborts
            // with the previous query results left unchanged.
            val paramDef = TypeLists.PARAMS!!.list(paramId) ?: return
            if (paramDef.isString != paramIsString) {
                return
            }
            if (paramDef.isString) {
                paramStrDefault = paramDef.defaultString
            } else {
                paramIntDefault = paramDef.defaultInt
            }
        }
        var numResults = 0

        // Iterate all loaded items, looking for matches against query.
        val total = TypeLists.OBJ!!.totalItemCount
        // Items are visited in id order, so before sorting the results are in ascending id order.
        for (i in 0 until total) {
            // Without tradeableOnly, itemDef is not null-checked here and the later itemDef!!
            // throws on a missing entry.
            val itemDef = TypeLists.OBJ!!.list(i)

            // Tradeable filter.
            if (tradeableOnly && !itemDef!!.tradeable) {
                continue
            }

            // Skip cert/lend/bind variants and dummy items.
            if (itemDef!!.certTemplateId != -1 ||
                itemDef.lendTemplateId != -1 ||
                itemDef.bindTemplateId != -1 ||
                itemDef.dummyItem != 0
            ) {
                continue
            }
            // A missing name becomes empty; an empty query matches every name, since indexOf of ""
            // is 0.
            var name = itemDef.name ?: ""
            name = name.lowercase()
            if (name.indexOf(query) != -1) {
                // Skip if the item fails the param filter, if one is specified.
                if (paramId != -1) {
                    if (paramIsString) {
                        // A null string default is replaced by "", so an item without the param
                        // compares "" against paramStringQuery.
                        if (paramStrDefault == null) {
                            paramStrDefault = ""
                        }
                        if (!paramStringQuery.equals(itemDef.getCs2String(paramId, paramStrDefault))) {
                            continue
                        }
                    } else if (paramIntQuery != itemDef.getCs2Integer(paramId, paramIntDefault)) {
                        continue
                    }
                }

                // Cap results at 250 and abort.
                if (numResults >= 250) {
                    CS2QueryResults.count = -1
                    CS2QueryResults.ids = null
                    return
                }

                // Grow the results buffer if needed.
                if (numResults >= results.size) {
                    // Doubling from 16 gives 32, 64, 128, 256, so the 250 cap is reached after at
                    // most four grows.
                    val tmp = ShortArray(results.size * 2)
                    System.arraycopy(results, 0, tmp, 0, numResults)
                    results = tmp
                }
                // Ids are stored as shorts; next masks with 0xFFFF, so ids up to 65535 read back
                // unsigned.
                results[numResults++] = i.toShort()
            }
        }

        // Publish results and sort alphabetically for display.
        CS2QueryResults.ids = results
        CS2QueryResults.cursor = 0
        CS2QueryResults.count = numResults
        // Names are built in the same order as ids, so the sort can reorder both arrays in step.
        val resultNames = arrayOfNulls<String>(CS2QueryResults.count)
        for (value in 0 until CS2QueryResults.count) {
            resultNames[value] = TypeLists.OBJ!!.list(results[value].toInt()).name
        }
        Utils.sortAlphabetically(resultNames, CS2QueryResults.ids)
    }
}
