/*
 * Represents a due date as a calendar day with no time of day. When a time is needed, it is taken
 * as 23:59 on that day in the system default zone. Comparisons only order two LocalItemDate values
 * by day, and any other kind of ItemDate is treated as later. plusDays and the millisecond
 * constructor both build new instances.
 */
package edu.nornedor.cs.multilist.model

import java.io.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * A LocalDate backed date that represents when an item expires. Since no time is specified, you have until the end of
 * the day to complete an item.
 */
class LocalItemDate(private var date: LocalDate) : ItemDate, Serializable {
    /**
     * The zone is looked up on every access, so the same day can give different milliseconds if
     * the default zone changes.
     */
    override val timeMillis: Long
        get() =
                LocalDateTime.of(date, LocalTime.of(23, 59)).atZone(ZoneId.systemDefault()).toInstant()
                        .toEpochMilli()

    override fun isBefore(d: ItemDate): Boolean {
        return compareTo(d) < 0
    }

    override fun isAfter(d: ItemDate): Boolean {
        return compareTo(d) > 0
    }

    override fun plusDays(days: Int): ItemDate {
        val date = localDate().plusDays(days.toLong())
        return LocalItemDate(date)
    }

    /**
     * It returns -1 for any non-LocalItemDate, so isBefore is true and isAfter is false against
     * such a date, whatever its actual time.
     */
    override fun compareTo(d: ItemDate): Int {
        return if (d is LocalItemDate) {
            localDate().compareTo(d.localDate())
        } else {
            -1
        }
    }

    override fun toString(): String {
        return date.format(date_format)
    }

    fun localDate(): LocalDate {
        return date
    }

    /** Uses the offset the default zone has at millis, as timeMillis does. */
    constructor(millis: Long) : this(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate())

    companion object {
        private const val serialVersionUID = -1520291420027734223L
        @JvmField
        var zone_offset: ZoneOffset = LocalDateTime.now().atZone(ZoneId.systemDefault()).offset
        internal val date_format = DateTimeFormatter.ofPattern("MMMM d")
    }
}
