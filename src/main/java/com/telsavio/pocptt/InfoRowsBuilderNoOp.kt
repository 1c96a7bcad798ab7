package com.telsavio.pocptt

/** Does nothing when the notice row is used. */
internal object InfoRowsBuilderNoOp : () -> Unit {
    /**
     * Notice rows have nothing to reload, so the refresh hook does no work.
     */
    override fun invoke() = Unit
}
