/*
 * Provides the JVM versions of the platform helpers. These are random bytes drawn from one shared
 * SecureRandom, month-and-day text built with the default locale and zone, and the system clock in
 * milliseconds.
 */
package edu.nornedor.cs.multilist.model

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

/** Indicates if development assertions are enabled.  */
val assertionsEnabled = false


/** Cache of random number generator */
private val random= SecureRandom()

/**
 * Returns an array of [count] securely obtained random bytes.
 *
 * @param count the number of bytes to return.
 *
 * @return an array of [count] securely obtained random bytes.
 */
fun secureRandomBytes(count: Int): ByteArray {
    // A count of zero returns an empty array, and a negative count throws
    // NegativeArraySizeException.
    val bytes = ByteArray(count)
    random.nextBytes(bytes)
    return bytes
}

/**
 * Returns a string of the month and day of a date.
 *
 * @param millis the millisecond-based time ([System.currentTimeMillis])
 *
 * @return a string of the month and day of a date.
 */
fun monthAndDay(millis: Long): String {
    val date = Date(millis)
    // A new formatter is built on each call, so none is shared across threads. The text, for
    // example "March 5", depends on the machine's default zone and locale.
    val format = SimpleDateFormat("MMMM d")
    return format.format(date)
}

/**
 * Returns the current time of the machine the executable is running on.
 *
 * @return the current time of the machine the executable is running on.
 */
fun currentTimeMillis(): Long {
    return System.currentTimeMillis()
}

/**
 * Returns the identifier derived from [name]: the same name always gives the same identifier, a
 * name-based (version 5, SHA-1) UUID.
 */
fun nameId(name: String): Id {
    val bytes = MessageDigest.getInstance("SHA-1").digest(name.toByteArray()).copyOf(16)
    bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x50).toByte()        // version 5
    bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()        // variant 10
    return Id.of(bytes)
}
