package com.telsavio.pocptt

/** Default no-op callback for the server picker. */
object EditDmrProfilePickServer : () -> Unit {
    /**
     * Invoking this has no effect.
     */
    override fun invoke() {}
}
