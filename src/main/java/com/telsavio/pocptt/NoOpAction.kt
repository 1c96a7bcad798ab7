/*
 * A file-private action whose invocation does nothing at all.
 */
package com.telsavio.pocptt

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
