/*
 * Stores a due time as raw epoch milliseconds.
 */
package edu.nornedor.cs.multilist.model

import java.io.Serializable

class MilliDate(internal var millis: Long) : ItemDate, Serializable {
    override val timeMillis: Long get() = millis

    override fun isBefore(d: ItemDate): Boolean {
        // The cast means comparing with any other ItemDate kind, such as LocalItemDate, throws
        // ClassCastException. The same holds for isAfter and compareTo.
        return millis < (d as MilliDate).millis
    }

    override fun isAfter(d: ItemDate): Boolean {
        return millis > (d as MilliDate).millis
    }

    override fun compareTo(d: ItemDate): Int {
        return millis.compareTo((d as MilliDate).millis)
    }

    override fun plusDays(days: Int): ItemDate {
        // Adds fixed 24-hour days in Long arithmetic, so 2 days adds 172800000 ms.
        return MilliDate(millis + days * 24L * 60 * 60 * 1000)
    }

    override fun toString(): String {
        return monthAndDay(millis)
    }

    private companion object {
        private const val serialVersionUID = -6412064705166329629L
    }
}
