// Stand-in for the runtime's data layer helpers: use {} for any AutoCloseable, and closeFinally for
// Java callers.
package com.e1c.g5.datalayer.misc

/**
 * Runs [block] on this resource and closes it, also when [block] throws.
 */
inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R {
    var cause: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        cause = e
        throw e
    } finally {
        closeFinally(cause)
    }
}

/**
 * Closes this resource; a failure to close is kept as suppressed on [cause] when there is one.
 */
fun AutoCloseable?.closeFinally(cause: Throwable?) {
    if (this == null) {
        return
    }
    if (cause == null) {
        close()
        return
    }
    try {
        close()
    } catch (closeException: Throwable) {
        cause.addSuppressed(closeException)
    }
}
