/*
 * Implements the arithmetic, bitwise, random, character, string and font-measurement instructions
 * of the client script interpreter, working on the int, long and string stacks of a CS2Executor.
 * dispatch picks a handler by opcode. Each handler pops its operands by lowering the matching
 * stack pointer and reads them in push order, so the first-pushed operand sits at the lowest
 * index. It then pushes its result by raising the pointer and writing at pointer - 1. Besides the
 * executor's stacks, handlers read global client state: the current language, the local player,
 * font metrics, name-icon sprites and the HSV colour table. Callers must have pushed the right
 * number and types of operands before an opcode is dispatched.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode.*
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.utils.CalenderUtil
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils

import kotlin.math.pow

object MathStringOps {

    /**
     * Routes one opcode to its handler. TOSTRING and SUBSTRING go to CS2SharedOps, and any opcode
     * without a branch here throws IllegalStateException, so a new opcode sent to this object
     * needs its own branch.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ADD -> add(exec)
            SUB -> subtract(exec)
            MULTIPLY -> multiply(exec)
            DIVIDE -> divide(exec)
            RANDOM -> random(exec)
            RANDOMINC -> randomInclusive(exec)
            INTERPOLATE -> interpolate(exec)
            ADDPERCENT -> addPercent(exec)
            SETBIT -> setBit(exec)
            CLEARBIT -> clearBit(exec)
            TESTBIT -> bitFlagged(exec)
            MODULO -> modulo(exec)
            POW -> pow(exec)
            INVPOW -> powInverse(exec)
            AND -> bitAnd(exec)
            OR -> bitOr(exec)
            MIN -> min(exec)
            MAX -> max(exec)
            SCALE -> scale(exec)
            RANDOM_SOUND_PITCH -> randSoundPitch(exec)
            HSVTORGB -> hsvToRGB(exec)
            NOT -> bitNot(exec)
            APPEND_NUM -> strAppendNum(exec)
            APPEND -> strAppend(exec)
            APPEND_SIGNNUM -> strAppendSigNum(exec)
            GET_COL_TAG -> getColTag(exec)
            LOWERCASE -> lowerString(exec)
            FROMDATE -> fromDate(exec)
            TEXT_GENDER -> textGender(exec)
            TOSTRING -> CS2SharedOps.toString(exec)
            COMPARE -> stringEqual(exec)
            PARAHEIGHT -> paraheight(exec)
            PARAHEIGHT_EXTRA -> paraheightExtra(exec)
            PARAWIDTH -> paraWidth(exec)
            TEXT_SWITCH -> textSwitch(exec)
            ESCAPE -> escape(exec)
            APPEND_CHAR -> appendChar(exec)
            CHAR_ISPRINTABLE -> charIsPrintable(exec)
            CHAR_ISALPHANUMERIC -> charIsAlphaNumeric(exec)
            CHAR_ISALPHA -> charIsalpha(exec)
            CHAR_ISNUMERIC -> charIsnumeric(exec)
            STRING_LENGTH -> stringLength(exec)
            SUBSTRING -> CS2SharedOps.substring(exec)
            REMOVETAGS -> removetags(exec)
            STRING_INDEXOF_CHAR -> stringIndexOfChar(exec)
            STRING_INDEXOF_STRING -> stringIndexOfString(exec)
            CHAR_TOLOWERCASE -> charToLowerCase(exec)
            CHAR_TOUPPERCASE -> charToUpperCase(exec)
            TOSTRING_LOCALISED -> toStringLocalised(exec)
            STRINGWIDTH -> stringwidth(exec)
            FORMAT_DATETIME_FROM_MINUTES -> formatDatetimeFromMinutes(exec)
            CLANFORUMQFC_TOSTRING -> clanForumQfcToString(exec)
            else -> throw IllegalStateException("opcode $operation is not handled by MathStringOps")
        }
    }

    /**
     * Pops text and then the search string (text was pushed first), then a start index. Pushes the
     * index of the first case-sensitive match at or after that index, or -1 when there is none;
     * for example "hello", "l" and 0 give 2.
     */
    @JvmStatic
    fun stringIndexOfString(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        val text = executor.stringStack[executor.stringStackPtr] as String
        val search = executor.stringStack[executor.stringStackPtr + 1] as String
        executor.intStackPtr -= 1
        val fromIndex = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = text.indexOf(search, fromIndex, false)
    }

    /**
     * Computes value * numerator / denominator with a Long product, so the intermediate cannot
     * overflow Int. For example numerator 3, denominator 4 and value 200 give 600 / 4 = 150.
     * Division truncates toward zero, and a zero denominator throws ArithmeticException.
     */
    @JvmStatic
    fun scale(executor: CS2Executor) {
        executor.intStackPtr -= 3
        val numerator = executor.intStack[executor.intStackPtr]
        val denominator = executor.intStack[executor.intStackPtr + 1]
        val value = executor.intStack[executor.intStackPtr + 2]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = (value.toLong() * numerator / denominator).toInt()
    }

    /**
     * Int multiplication wraps on overflow, so 65536 * 65536 gives 0.
     */
    @JvmStatic
    fun multiply(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val lhs = executor.intStack[executor.intStackPtr]
        val rhs = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = rhs * lhs
    }

    /**
     * Adds percent of value to value, with the percentage computed in Long and truncated toward
     * zero. For example 200 and 15 give 230, and -7 and 50 give -7 + -3 = -10.
     */
    @JvmStatic
    fun addPercent(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val value = executor.intStack[executor.intStackPtr]
        val percent = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = (value + (value.toLong() * percent / 100L)).toInt()
    }

    /**
     * Pops one string, then a font id, and pushes the text's width from that font's metrics, with
     * name-icon sprites passed for inline images. A font id with no metrics fails at the !! with
     * NullPointerException, whether or not assertions are enabled.
     */
    @JvmStatic
    fun stringwidth(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String?
        executor.intStackPtr -= 1
        val fontId = executor.intStack[executor.intStackPtr]
        val fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, fontId)
        assert(fontMetrics != null)
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = fontMetrics!!.getTextWidth(text, StaticMedia.nameIconSprites)
    }

    /**
     * A null on the string stack counts as length 0 rather than failing.
     */
    @JvmStatic
    fun stringLength(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String?
        if (text != null) {
            executor.intStackPtr++
            executor.intStack[executor.intStackPtr - 1] = text.length
        } else {
            executor.intStackPtr++
            executor.intStack[executor.intStackPtr - 1] = 0
        }
    }

    /**
     * Pushes a value in 0..value inclusive: Math.random() lies in [0, 1), so multiplying by value
     * + 1 and truncating gives, for 10, a result from 0 to 10.
     */
    @JvmStatic
    fun randomInclusive(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = (Math.random() * (value + 1)).toInt()
    }

    @JvmStatic
    fun min(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val a = executor.intStack[executor.intStackPtr]
        val b = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = Math.min(a, b)
    }

    /**
     * The int operand is narrowed with toChar (low 16 bits) before the test; the result is 1 for
     * true and 0 for false, as in the other char tests here.
     */
    @JvmStatic
    fun charIsalpha(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if (StaticMethods.isAlphabetic(value.toChar())) 1 else 0
    }

    /**
     * Pushes a value in 0..value-1. A value of 0 or 1 always gives 0, and a negative value gives
     * results between value and 0.
     */
    @JvmStatic
    fun random(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = (Math.random() * value).toInt()
    }

    /**
     * Pops two strings and pushes the first followed by the second, written where the first one
     * was. A null operand becomes the text "null" through Kotlin's String?.plus.
     */
    @JvmStatic
    fun strAppend(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        val text = executor.stringStack[executor.stringStackPtr] as String?
        val suffix = executor.stringStack[executor.stringStackPtr + 1] as String?
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = text + suffix
    }

    /**
     * The boolean flag is on top, so it is popped before the number. Both go to
     * SystemInfo.getCacheCompletionPercent along with 0 and the current language, which must be
     * set or the !! throws.
     */
    @JvmStatic
    fun toStringLocalised(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val flag = executor.intStack[executor.intStackPtr] != 0
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = SystemInfo.getCacheCompletionPercent(value, 0, flag, Client.CURRENT_LANGUAGE!!)
    }

    /**
     * Pops the text from the string stack, then the char code and start index from the int stack
     * in push order. Pushes the match index, or -1 if there is none.
     */
    @JvmStatic
    fun stringIndexOfChar(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String
        executor.intStackPtr -= 2
        val charCode = executor.intStack[executor.intStackPtr]
        val fromIndex = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = text.indexOf(charCode.toChar(), fromIndex, false)
    }

    @JvmStatic
    fun charIsPrintable(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if (StaticMethods.isPrintableChar(value.toChar())) 1 else 0
    }

    /**
     * Renders the long in uppercase base 36, so 35 gives "Z" and 36 gives "10". -1 yields an empty
     * result, and other negative values keep a leading minus sign.
     */
    @JvmStatic
    fun clanForumQfcToString(executor: CS2Executor) {
        executor.longStackPtr -= 1
        val value = executor.longStack[executor.longStackPtr]
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = if (value == -1L) "" else value.toString(36).uppercase()
    }

    /**
     * Pops the text, then the wrap width and font id (width pushed first), and pushes
     * getTextWidthMultiline from that font's metrics. Missing metrics throw at the !!.
     */
    @JvmStatic
    fun paraWidth(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String
        executor.intStackPtr -= 2
        val width = executor.intStack[executor.intStackPtr]
        val fontId = executor.intStack[executor.intStackPtr + 1]
        val fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, fontId)
        assert(fontMetrics != null)
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = fontMetrics!!.getTextWidthMultiline(text, width, StaticMedia.nameIconSprites)
    }

    /**
     * Base 0 short-circuits to 0 even with exponent 0, where Double.pow would give 1. Otherwise
     * the double result is truncated: 2 and 10 give 1024, 2 and -1 give 0.5, truncated to 0.
     * Results beyond Int range saturate in Kotlin's toInt.
     */
    @JvmStatic
    fun pow(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val base = executor.intStack[executor.intStackPtr]
        val exponent = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if (base == 0) 0 else base.toDouble().pow(exponent.toDouble()).toInt()
    }

    @JvmStatic
    fun bitOr(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val lhs = executor.intStack[executor.intStackPtr]
        val rhs = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = lhs or rhs
    }

    /**
     * Pushes the locale-aware comparison of the first string against the second for the current
     * language, not a 1/0 equality flag. CURRENT_LANGUAGE must be set.
     */
    @JvmStatic
    fun stringEqual(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        executor.intStackPtr++
        val first = executor.stringStack[executor.stringStackPtr] as CharSequence
        val second = executor.stringStack[executor.stringStackPtr + 1] as CharSequence
        executor.intStack[executor.intStackPtr - 1] = TextUtils.compareLocaleAware(first, second, Client.CURRENT_LANGUAGE!!)
    }

    @JvmStatic
    fun charIsAlphaNumeric(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if (TextUtils.isAlphabeticalOrNumeric(value.toChar())) 1 else 0
    }

    /**
     * Integer division truncates toward zero, so -7 / 2 gives -3; a divisor of 0 throws
     * ArithmeticException.
     */
    @JvmStatic
    fun divide(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val dividend = executor.intStack[executor.intStackPtr]
        val divisor = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = dividend / divisor
    }

    /**
     * Pops a day count, converts it to milliseconds through CalenderUtil and formats it as a date
     * for the current language's value. The string slot is claimed before the int is popped; the
     * two pointers move independently.
     */
    @JvmStatic
    fun fromDate(executor: CS2Executor) {
        executor.stringStackPtr++
        executor.intStackPtr -= 1
        executor.stringStack[executor.stringStackPtr - 1] = CalenderUtil.getLocalDateString(CalenderUtil.convertDaysToMilliseconds(executor.intStack[executor.intStackPtr]), Client.CURRENT_LANGUAGE!!.value)
    }

    /**
     * lhs was pushed first, so the result is the first-pushed value minus the second.
     */
    @JvmStatic
    fun subtract(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val lhs = executor.intStack[executor.intStackPtr]
        val rhs = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = lhs - rhs
    }

    /**
     * Pops the string, then the int, and appends the int as formatted by
     * TextUtils.createNumberCenteredWithinText with its flag set to true.
     */
    @JvmStatic
    fun strAppendSigNum(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String?
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = text + TextUtils.createNumberCenteredWithinText(value, true)
    }

    /**
     * Drops every '<' and '>' and all characters between them, keeping the rest in order; for
     * example "a<col=ff0000>b</col>c" gives "abc". An unclosed '<' hides the rest of the text, and
     * a stray '>' is simply removed.
     */
    @JvmStatic
    fun removetags(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String
        val sb = StringBuilder(text.length)
        var insideTag = false
        val length = text.length
        for (index in 0 until length) {
            val ch = text[index]
            if (ch == '<') {
                insideTag = true
            } else if (ch == '>') {
                insideTag = false
            } else if (!insideTag) {
                sb.append(ch)
            }
        }
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = sb.toString()
    }

    @JvmStatic
    fun appendChar(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String?
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        // -1 is rejected with a RuntimeException before anything is pushed, which leaves both
        // pointers lowered. Any other value is narrowed with toChar and appended.
        if (value == -1) {
            throw RuntimeException("")
        }
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = text + value.toChar()
    }

    /**
     * Pushes 1 if the given bit is set in flags: flags 5 (binary 101) with bit 2 gives 1, and with
     * bit 1 gives 0. JVM shifts use only the low five bits of the count, so bit 33 tests bit 1.
     */
    @JvmStatic
    fun bitFlagged(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val flags = executor.intStack[executor.intStackPtr]
        val bit = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if ((flags and (1 shl bit)) != 0) 1 else 0
    }

    @JvmStatic
    fun bitAnd(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val lhs = executor.intStack[executor.intStackPtr]
        val rhs = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = lhs and rhs
    }

    /**
     * For example flags 4 and bit 0 give 5; setting a bit that is already set leaves flags
     * unchanged.
     */
    @JvmStatic
    fun setBit(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val flags = executor.intStack[executor.intStackPtr]
        val bit = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = flags or (1 shl bit)
    }

    @JvmStatic
    fun charIsnumeric(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if (Utils.isNumber(value.toChar())) 1 else 0
    }

    @JvmStatic
    fun getColTag(executor: CS2Executor) {
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = TextUtils.setTextColor(value)
    }

    /**
     * Kotlin's lowercase() uses the root locale, so the result does not depend on the client
     * language.
     */
    @JvmStatic
    fun lowerString(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val string = executor.stringStack[executor.stringStackPtr] as String
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = string.lowercase()
    }

    /**
     * Pops two strings, then the selector. Only exactly 1 picks the first string, so 0, 2 and -1
     * all pick the second.
     */
    @JvmStatic
    fun textSwitch(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        val trueText = executor.stringStack[executor.stringStackPtr] as String?
        val falseText = executor.stringStack[executor.stringStackPtr + 1] as String?
        executor.intStackPtr -= 1
        if (executor.intStack[executor.intStackPtr] == 1) {
            executor.stringStackPtr++
            executor.stringStack[executor.stringStackPtr - 1] = trueText
        } else {
            executor.stringStackPtr++
            executor.stringStack[executor.stringStackPtr - 1] = falseText
        }
    }

    /**
     * Rewrites the top int in place and restores the pointer, leaving the stack depth unchanged.
     * Codes outside 0..65535 are narrowed by toChar first.
     */
    @JvmStatic
    fun charToUpperCase(executor: CS2Executor) {
        executor.intStackPtr -= 1
        executor.intStack[executor.intStackPtr] = executor.intStack[executor.intStackPtr].toChar().uppercaseChar().code
        executor.intStackPtr++
    }

    /**
     * Uses the same operand layout as paraWidth (text, then width and font id) and pushes
     * getLineCount for wrapping at that width.
     */
    @JvmStatic
    fun paraheight(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String
        executor.intStackPtr -= 2
        val width = executor.intStack[executor.intStackPtr]
        val fontId = executor.intStack[executor.intStackPtr + 1]
        val fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, fontId)
        assert(fontMetrics != null)
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = fontMetrics!!.getLineCount(text, width, StaticMedia.nameIconSprites)
    }

    /**
     * Uses the same layout as paraheight and pushes inlineExtraHeight; unlike the other font ops,
     * no name-icon sprites are passed.
     */
    @JvmStatic
    fun paraheightExtra(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val string = executor.stringStack[executor.stringStackPtr] as String
        executor.intStackPtr -= 2
        val width = executor.intStack[executor.intStackPtr]
        val id = executor.intStack[executor.intStackPtr + 1]
        val fontMetrics = FontMetrics.getFontMetrics(Resource.FONT_METRICS, id)!!
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = fontMetrics.inlineExtraHeight(string, width)
    }

    /**
     * The result takes the sign of the dividend, so -7 % 3 gives -1; a divisor of 0 throws
     * ArithmeticException.
     */
    @JvmStatic
    fun modulo(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val dividend = executor.intStack[executor.intStackPtr]
        val divisor = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = dividend % divisor
    }

    /**
     * Multiplying minutes by 60000L makes the product a Long, so it cannot overflow Int; for
     * example 90 gives 5,400,000 ms. The formatted time for the current language gets " UTC"
     * appended.
     */
    @JvmStatic
    fun formatDatetimeFromMinutes(executor: CS2Executor) {
        executor.stringStackPtr++
        executor.intStackPtr -= 1
        executor.stringStack[executor.stringStackPtr - 1] = CalenderUtil.getLanguageTimestring(executor.intStack[executor.intStackPtr] * 60000L, Client.CURRENT_LANGUAGE!!.value) + " UTC"
    }

    /**
     * Takes the root-th root of base, so 16 with root 2 gives 4. Base 0 gives 0, and root 0 gives
     * Int.MAX_VALUE instead of dividing by zero. A negative base with a fractional exponent yields
     * NaN, which toInt turns into 0.
     */
    @JvmStatic
    fun powInverse(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val base = executor.intStack[executor.intStackPtr]
        val root = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = if (base == 0) 0 else if (root == 0) Int.MAX_VALUE else base.toDouble().pow(1.0 / root).toInt()
    }

    /**
     * Adjusts the HSV value with ColorUtil.adjustHsv, then masks it to 16 bits so the index lies
     * in 0..65535. The top int is replaced in place with the table entry; the table must already
     * exist, or the !! throws.
     */
    @JvmStatic
    fun hsvToRGB(executor: CS2Executor) {
        executor.intStackPtr -= 1
        executor.intStack[executor.intStackPtr] = ColorUtil.getHsvToRgbTable()!![ColorUtil.adjustHsv(executor.intStack[executor.intStackPtr]) and 0xFFFF]
        executor.intStackPtr++
    }

    /**
     * Replaces the top string with the result of TextUtils.atLtGtTags on it; the string stack
     * depth is unchanged.
     */
    @JvmStatic
    fun escape(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = TextUtils.atLtGtTags(text)
    }

    /**
     * Flips every bit in place, so 0 becomes -1 and 5 becomes -6.
     */
    @JvmStatic
    fun bitNot(executor: CS2Executor) {
        executor.intStackPtr -= 1
        executor.intStack[executor.intStackPtr] = executor.intStack[executor.intStackPtr].inv()
        executor.intStackPtr++
    }

    /**
     * Picks a random offset in [-pitchDown, pitchUp) hundredths of an octave around 8 octaves and
     * returns 2 raised to that power, rounded. For example 100 and 100 give octaves in [7, 9), so
     * results from 128 to 512. Both at 0 give exactly 8 octaves and 256, the same value returned
     * when either input exceeds 700.
     */
    @JvmStatic
    fun randSoundPitch(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val pitchDown = executor.intStack[executor.intStackPtr]
        val pitchUp = executor.intStack[executor.intStackPtr + 1]
        if (pitchDown <= 700 && pitchUp <= 700) {
            val octaves = ((Math.random() * (pitchUp + pitchDown)) - pitchDown + 800.0) / 100.0
            executor.intStackPtr++
            executor.intStack[executor.intStackPtr - 1] = (2.0.pow(octaves) + 0.5).toInt()
        } else {
            executor.intStackPtr++
            executor.intStack[executor.intStackPtr - 1] = 256
        }
    }

    /**
     * Pops two strings and keeps the first-pushed one unless the local player's appearance exists
     * and is marked female. The appearance may be null, but MY_PLAYER itself must be non-null.
     */
    @JvmStatic
    fun textGender(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        val maleText = executor.stringStack[executor.stringStackPtr] as String?
        val femaleText = executor.stringStack[executor.stringStackPtr + 1] as String?
        if (PlayerUpdate.MY_PLAYER!!.playerAppearance != null && PlayerUpdate.MY_PLAYER!!.playerAppearance!!.female) {
            executor.stringStackPtr++
            executor.stringStack[executor.stringStackPtr - 1] = femaleText
        } else {
            executor.stringStackPtr++
            executor.stringStack[executor.stringStackPtr - 1] = maleText
        }
    }

    /**
     * For example flags 7 and bit 1 give 5; clearing a bit that is already clear leaves flags
     * unchanged.
     */
    @JvmStatic
    fun clearBit(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val flags = executor.intStack[executor.intStackPtr]
        val bit = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = flags and (1 shl (bit)).inv()
    }

    @JvmStatic
    fun add(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val lhs = executor.intStack[executor.intStackPtr]
        val rhs = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = lhs + rhs
    }

    @JvmStatic
    fun charToLowerCase(executor: CS2Executor) {
        executor.intStackPtr -= 1
        executor.intStack[executor.intStackPtr] = executor.intStack[executor.intStackPtr].toChar().lowercaseChar().code
        executor.intStackPtr++
    }

    /**
     * Maps e linearly from the range c..d onto a..b, multiplying before dividing to keep
     * precision. For example a 0, b 100, c 0, d 10 and e 5 give 0 + 5 * 100 / 10 = 50. When c
     * equals d it throws ArithmeticException, and an e outside c..d extrapolates.
     */
    @JvmStatic
    fun interpolate(executor: CS2Executor) {
        executor.intStackPtr -= 5
        val a = executor.intStack[executor.intStackPtr]
        val b = executor.intStack[executor.intStackPtr + 1]
        val c = executor.intStack[executor.intStackPtr + 2]
        val d = executor.intStack[executor.intStackPtr + 3]
        val e = executor.intStack[executor.intStackPtr + 4]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = a + (e - c) * (b - a) / (d - c)
    }

    /**
     * The int is appended in decimal, so "x" and -5 give "x-5"; a null string becomes "null".
     */
    @JvmStatic
    fun strAppendNum(executor: CS2Executor) {
        executor.stringStackPtr -= 1
        val text = executor.stringStack[executor.stringStackPtr] as String?
        executor.intStackPtr -= 1
        val value = executor.intStack[executor.intStackPtr]
        executor.stringStackPtr++
        executor.stringStack[executor.stringStackPtr - 1] = text + value
    }

    @JvmStatic
    fun max(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val a = executor.intStack[executor.intStackPtr]
        val b = executor.intStack[executor.intStackPtr + 1]
        executor.intStackPtr++
        executor.intStack[executor.intStackPtr - 1] = Math.max(a, b)
    }
}
