/*
 * Orders room items in ascending order of their watch value using compareValues.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.net.PlanClient

class WatchComparator : Comparator<PlanClient.RoomItem> {
    override fun compare(a: PlanClient.RoomItem, b: PlanClient.RoomItem): Int = compareValues(a.watch, b.watch)
}
