package com.mitavik.mobile.uicomponents.internal.utils

internal inline fun <TYPE> List<TYPE>.runIfEmpty(runBlock: () -> List<TYPE>): Collection<TYPE>
        = if (isEmpty()) runBlock() else this

internal inline fun <AC : AutoCloseable?, RESULT> AC.use(runBlock: (AC) -> RESULT): RESULT {
    var primary: Throwable? = null
    try {
        return runBlock(this)
    } catch (exception: Throwable) {
        primary = exception
        throw exception
    } finally {
        try {
            this?.close()
        } catch (closeException: Throwable) {
            // When the block threw, a close failure is attached to that exception as suppressed;
            // otherwise it is thrown.
            primary?.addSuppressed(closeException) ?: throw closeException
        }
    }
}

/**
 * Math.round would turn NaN into 0, so NaN is rejected instead.
 */
internal inline fun Float.round(): Int
        = if (!isNaN()) Math.round(this) else throw IllegalArgumentException("Can't round NaN")

// Cyclic shift: element at index i moves to index i + count
internal inline fun <T> List<T>.shiftRight(count: Int = 1)
        = indices.map { get((it - count + size) % size) }
