/*
 * Provides a callback that does nothing when invoked.
 */
package com.telsavio.pocptt

object MoveAslRoomAction : () -> Unit {
    override fun invoke() {}
}
