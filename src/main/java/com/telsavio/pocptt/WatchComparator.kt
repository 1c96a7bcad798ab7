package com.telsavio.pocptt

import com.telsavio.pocptt.net.PlanClient

class WatchComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.watch, b.watch)

    /**
     * Each element is cast to PlanClient.RoomItem; any other type throws ClassCastException.
     */
    private val T.watch: Int
        get(): Int = (this as PlanClient.RoomItem).watch
}
