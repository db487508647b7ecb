// noImpl, cancelConsumed and KotlinNothingValueException are internal library API
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")
@file:JvmName("CommonHelpers")

package app.text

import android.content.Context
import android.view.ViewManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.jvm.internal.InlineMarker
import kotlinx.coroutines.channels.cancelConsumed
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Creates a new empty ArrayList, stores it under key and returns that same list, so whatever the
 * caller adds later is what the map holds; if key was already present, its old value is replaced
 * and no longer reachable through the map.
 */
fun <T> putAndReturnList(map: MutableMap<T, in MutableList<Any?>>, key: T) = ArrayList<Any?>().also { map.put(key, it) }

fun notImplemented(): KotlinNothingValueException = kotlinx.coroutines.flow.noImpl()

/**
 * Places restoreToCount between the finallyStart and finallyEnd markers with the ids supplied;
 * restoreToCount pops the canvas save stack back to count, so count must be a value an earlier
 * save returned.
 */
fun restoreCanvasSafely(startMarker: Int, canvas: android.graphics.Canvas, count: Int, endMarker: Int) {
    InlineMarker.finallyStart(startMarker)
    canvas.restoreToCount(count)
    InlineMarker.finallyEnd(endMarker)
}

/**
 * Cancels the channel with cause between the same pair of markers as restoreCanvasSafely; a null
 * cause passes through unchanged to cancelConsumed.
 */
fun cancelChannelConsumed(startMarker: Int, channel: kotlinx.coroutines.channels.ReceiveChannel<*>, cause: Throwable?, endMarker: Int) {
    InlineMarker.finallyStart(startMarker)
    channel.cancelConsumed(cause)
    InlineMarker.finallyEnd(endMarker)
}

/**
 * Replaces any layout params the view had; width and height take pixel sizes or the LayoutParams
 * constants MATCH_PARENT (-1) and WRAP_CONTENT (-2).
 */
fun setFrameLayoutParams(view: android.view.View, width: Int, height: Int) = view.setLayoutParams(android.widget.FrameLayout.LayoutParams(width, height))

fun setFrameLayoutParamsWithGravity(view: android.view.View, width: Int, height: Int, gravity: Int) = view.setLayoutParams(android.widget.FrameLayout.LayoutParams(width, height, gravity))

/**
 * styleParams runs on the new params before they are assigned, for example to set margins, so the
 * view receives fully configured params in a single setLayoutParams call.
 */
fun configureFrameLayoutParams(view: android.view.View, styleParams: android.widget.FrameLayout.LayoutParams.() -> Unit, width: Int, height: Int) = android.widget.FrameLayout.LayoutParams(width, height).also(styleParams).let(view::setLayoutParams)

fun configureFrameLayoutParamsWithGravity(view: android.view.View, styleParams: android.widget.FrameLayout.LayoutParams.() -> Unit, width: Int, height: Int, gravity: Int) = android.widget.FrameLayout.LayoutParams(width, height, gravity).also(styleParams).let(view::setLayoutParams)

/**
 * toUInt keeps the bit pattern, so a negative value wraps: -1 becomes 4294967295u, and
 * 5u.addUInt(-1) gives 4u through overflow.
 */
fun UInt.addUInt(value: Int) = this + value.toUInt()

/**
 * StringBuilder.append writes a null argument as the text "null", so appendFourStrings("a", null,
 * "b", "c") adds "anullbc".
 */
fun StringBuilder.appendFourStrings(s1: String?, s2: String?, s3: String?, s4: String?) {
    this.append(s1)
    this.append(s2)
    this.append(s3)
    this.append(s4)
}

/**
 * Reads the char at index before calling transform, so an index outside 0 until length fails there
 * and transform is never called.
 */
fun CharSequence.mapCharAt(index: Int, transform: (Char) -> Any?) = transform(this[index])

/**
 * Takes the view's context, passes it through wrapContextIfNeeded with themeId, then runs init
 * with that context as receiver and returns whatever init returns.
 */
fun AnkoInternals.wrapContextAndInvoke(view: ViewManager, themeId: Int, init: Context.() -> Any?): Any? = wrapContextIfNeeded(getContext(view), themeId).init()

/**
 * An index outside the array throws before transform runs; the same holds for the UInt, ULong and
 * UShort variants.
 */
fun UByteArray.mapUByteAt(index: Int, transform: (UByte) -> Any?) = transform(this[index])

fun UIntArray.mapUIntAt(index: Int, transform: (UInt) -> Any?) = transform(this[index])

fun ULongArray.mapULongAt(index: Int, transform: (ULong) -> Any?) = transform(this[index])

/**
 * Computes (x - offset) * factor + addend, e.g. 5f.scaleOffset(1f, 2f, 3f) = 11f.
 */
fun Float.scaleOffset(offset: Float, factor: Float, addend: Float) = (this - offset) * factor + addend

/**
 * Integer division truncates toward zero: 7.divideOffset(0, 2, 1) = 4; a divisor of 0 throws
 * ArithmeticException.
 */
fun Int.divideOffset(offset: Int, divisor: Int, addend: Int) = (this - offset) / divisor + addend

fun UShortArray.mapUShortAt(index: Int, transform: (UShort) -> Any?) = transform(this[index])

/**
 * capacity only sizes the builder's initial buffer and never changes the result, since the builder
 * grows as needed; a negative capacity throws NegativeArraySizeException.
 */
fun concatCapacityStringInt(capacity: Int, s: String?, i: Int) = StringBuilder(capacity).append(s).append(i).toString()

/**
 * Values are appended in argument order, so ("a", 1, "b", 2) gives "a1b2".
 */
fun concatCapacityMixedFive(capacity: Int, s1: String?, i1: Int, s2: String?, i2: Int) = StringBuilder(capacity).append(s1).append(i1).append(s2).append(i2).toString()

fun concatCapacityThreeStrings(capacity: Int, s1: String?, s2: String?, s3: String?) = StringBuilder(capacity).append(s1).append(s2).append(s3).toString()

/**
 * Calls the non-public exceptionLabel through reflection; if the method is absent,
 * getDeclaredMethod throws NoSuchMethodException. The return value is the builder's full contents,
 * not only the label.
 */
fun RecyclerView.appendExceptionLabel(builder: StringBuilder): String {
    // exceptionLabel() is package-private in RecyclerView
    builder.append(RecyclerView::class.java.getDeclaredMethod("exceptionLabel").apply { isAccessible = true }.invoke(this))
    return builder.toString()
}

/**
 * String?.plus writes null as "null", so concatStringInt(null, 3) returns "null3"; the other
 * concat helpers below treat null the same way.
 */
fun concatStringInt(s: String?, i: Int) = s + i

fun concatStringIntString(s1: String?, i: Int, s2: String?) = s1 + i + s2

fun concatStringIntStringInt(s1: String?, i1: Int, s2: String?, i2: Int) = s1 + i1 + s2 + i2

fun concatStringLong(s: String?, l: Long) = s + l

fun concatStringFragmentString(s1: String?, f: Fragment?, s2: String?) = s1 + f + s2

/**
 * Multiplication happens before division, so 7.multiplyDivideOffset(3, 2, 1) = 21 / 2 + 1 = 11;
 * this * factor overflows silently, and a divisor of 0 throws ArithmeticException.
 */
fun Int.multiplyDivideOffset(factor: Int, divisor: Int, addend: Int) = this * factor / divisor + addend

fun concatStringFile(s: String?, f: File?) = s + f

fun concatStringFileString(s1: String?, f: File?, s2: String?) = s1 + f + s2

fun concatStringObject(s: String?, obj: Any?) = s + obj

fun concatTwoStrings(s1: String?, s2: String?) = s1 + s2

fun concatThreeStrings(s1: String?, s2: String?, s3: String?) = s1 + s2 + s3

/**
 * The text stays appended to the receiver, and the returned string is all of its contents,
 * including anything it held before.
 */
fun StringBuilder.appendIntAndString(value: Int, text: String?): String {
    append(value).append(text)
    return toString()
}

fun StringBuilder.appendLongAndString(value: Long, text: String?): String {
    append(value).append(text)
    return toString()
}

fun StringBuilder.appendTwoStringsAndString(s1: String?, s2: String?): String {
    append(s1).append(s2)
    return toString()
}

/**
 * Returns the builder instead of a String so that callers can keep appending to it.
 */
fun newBuilderWithString(text: String?) = StringBuilder().apply { append(text) }

fun buildStringWithIntString(first: String?, middle: Int, second: String?) = StringBuilder().apply { append(first).append(middle).append(second) }

/**
 * A null receiver becomes "null" through toString, so null.lengthPlusOffset(1) returns 5.
 */
fun String?.lengthPlusOffset(offset: Int) = this.toString().length + offset

fun buildStringWithTwoStrings(first: String?, second: String?) = StringBuilder().apply { append(first).append(second) }

/**
 * Putting an existing key into a LinkedHashMap replaces its list but keeps the key's original
 * place in iteration order.
 */
fun <T> putAndReturnLinkedList(map: LinkedHashMap<T, in MutableList<Any?>>, key: T) = ArrayList<Any?>().also { map.put(key, it) }
