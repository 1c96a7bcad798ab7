package com.telsavio.pocptt

import kotlin.jvm.internal.Lambda

/**
 * A stateless singleton that does nothing when invoked, so one instance serves every caller.
 */
private object NoOpAction : Lambda<Unit>(0), Function0<Unit> {
    public override fun invoke() {}
}
