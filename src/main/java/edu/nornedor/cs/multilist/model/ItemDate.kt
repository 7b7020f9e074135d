package edu.nornedor.cs.multilist.model

/**
 * When an item is due. Implemented by serializable values: [MilliDate] and [LocalItemDate].
 */
interface ItemDate : Comparable<ItemDate> {
    /** The due time in epoch milliseconds. */
    val timeMillis: Long

    fun isBefore(d: ItemDate): Boolean

    fun isAfter(d: ItemDate): Boolean

    /** The date [days] later. */
    fun plusDays(days: Int): ItemDate
}
