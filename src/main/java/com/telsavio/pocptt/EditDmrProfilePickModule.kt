package com.telsavio.pocptt

/** Default no-op callback for the module picker. */
object EditDmrProfilePickModule : () -> Unit {
    /**
     * Invoking this has no effect.
     */
    override fun invoke() {}
}
