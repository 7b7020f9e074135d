/*
 * Represents a 128-bit identifier as four Int words and converts it to and from canonical text and
 * 16 bytes, or generates a random one. Every conversion uses the same most-significant-first
 * layout: byte i lives in word i / 4 and hex digit i lives in word i / 8. Because of this, toBytes
 * and of round-trip, and so do toString and parseOrNull. Equality compares the words, and ordering
 * reads them as unsigned.
 */
package edu.nornedor.cs.multilist.model

/**
 * A 128-bit identifier with the canonical UUID text form (`8-4-4-4-12`, lowercase hex),
 * held as four 32-bit big-endian words.
 */
public class Id private constructor(
    private val w0: Int,
    private val w1: Int,
    private val w2: Int,
    private val w3: Int,
) : Comparable<Id> {

    override fun equals(other: Any?): Boolean =
        other is Id && w0 == other.w0 && w1 == other.w1 && w2 == other.w2 && w3 == other.w3

    /**
     * Equal words give equal hashes, and any overflow in the products simply wraps in Int
     * arithmetic.
     */
    override fun hashCode(): Int = ((w0 * 31 + w1) * 31 + w2) * 31 + w3

    /** Orders by the words read as unsigned values. */
    override fun compareTo(other: Id): Int {
        // The first differing word decides the order: ffffffff flips to 7fffffff and 00000000
        // flips to Int.MIN_VALUE, so an ID starting ffffffff sorts after one starting 00000000,
        // matching text order.
        if (w0 != other.w0) return unsigned(w0).compareTo(unsigned(other.w0))
        if (w1 != other.w1) return unsigned(w1).compareTo(unsigned(other.w1))
        if (w2 != other.w2) return unsigned(w2).compareTo(unsigned(other.w2))
        return unsigned(w3).compareTo(unsigned(other.w3))
    }

    private fun word(i: Int): Int = when (i) {
        0 -> w0
        1 -> w1
        2 -> w2
        else -> w3
    }

    /** The 16 bytes (big-endian). */
    public fun toBytes(): ByteArray {
        val bytes = ByteArray(16)
        for (i in 0 until 16) {
            // Byte i takes word i / 4 shifted right by 24, 16, 8 or 0 bits as i % 4 runs from 0 to
            // 3, and toByte keeps the low 8 bits.
            bytes[i] = (word(i / 4) ushr (24 - i % 4 * 8)).toByte()
        }
        return bytes
    }

    /** The canonical lowercase hex text form. */
    override fun toString(): String {
        val text = CharArray(36)
        var at = 0
        for (i in 0 until 32) {
            when (i) {
                // Dashes go before hex digits 8, 12, 16 and 20, so they land at text indexes 8,
                // 13, 18 and 23, the positions parseOrNull checks.
                8, 12, 16, 20 -> text[at++] = '-'
            }
            text[at++] = HEX[(word(i / 8) ushr (28 - i % 8 * 4)) and 0xf]
        }
        return text.concatToString()
    }

    public companion object {
        private const val HEX = "0123456789abcdef"

        /** Flips the sign bit so that signed comparison orders words as unsigned. */
        private fun unsigned(word: Int): Int = word xor Int.MIN_VALUE

        /** Parses the canonical lowercase `8-4-4-4-12` hex string; `null` for anything else. */
        @JvmStatic
        public fun parseOrNull(text: String): Id? {
            if (text.length != 36) return null
            val words = IntArray(4)
            var digits = 0
            for (at in 0 until 36) {
                val c = text[at]
                when (at) {
                    8, 13, 18, 23 -> if (c != '-') return null
                    else -> {
                        val value = when (c) {
                            in '0'..'9' -> c - '0'
                            in 'a'..'f' -> c - 'a' + 10
                            else -> return null
                        }
                        // Each digit shifts four bits into the current word, so eight digits fill
                        // one word; text starting 0000000a gives w0 = 10.
                        words[digits / 8] = (words[digits / 8] shl 4) or value
                        digits++
                    }
                }
            }
            return Id(words[0], words[1], words[2], words[3])
        }

        /** Parses the canonical form; throws [IllegalArgumentException] for anything else. */
        @JvmStatic
        public fun parse(text: String): Id =
            parseOrNull(text) ?: throw IllegalArgumentException("Expected a canonical UUID.")

        /** Builds an [Id] from exactly 16 bytes. */
        @JvmStatic
        public fun of(bytes: ByteArray): Id {
            require(bytes.size == 16) { "An ID has 16 bytes." }
            val words = IntArray(4)
            for (i in 0 until 16) {
                // Masking with 0xff stops negative bytes from sign-extending, so byte -1 adds 0xff
                // instead of setting every bit of the word.
                words[i / 4] = (words[i / 4] shl 8) or (bytes[i].toInt() and 0xff)
            }
            return Id(words[0], words[1], words[2], words[3])
        }

        /** A fresh, cryptographically random version 4 identifier. */
        @JvmStatic
        public fun random(): Id {
            val bytes = secureRandomBytes(16)
            // Byte 6 holds hex digits 12 and 13, so text index 14 always prints 4.
            bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x40).toByte()        // version 4
            bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()        // variant 10
            return of(bytes)
        }
    }
}

/** A fresh random identifier. */
fun randomId(): Id = Id.random()

/** Whether [text] is an identifier in the form that [Id.parse] reads and [Id.toString] writes. */
fun isCanonicalId(text: String): Boolean = Id.parseOrNull(text)?.toString() == text

/** The identifiers in ascending order. */
fun sortedIds(ids: Collection<Id>): Set<Id> = ids.sorted().toCollection(LinkedHashSet())
