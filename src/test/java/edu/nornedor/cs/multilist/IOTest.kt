/*
 * Checks the IO round trips on a small model: a root holding one list "Trip" whose only kid "Tent"
 * has a LocalItemDate due date. Each test builds its input bytes with one of two helpers.
 * serialized uses plain Java serialization and exported uses IO's export format. Saved state comes
 * back with its ids, while an imported list gets new ones. Text or objects that are neither a
 * saved model nor a list are refused with IOException.
 */
package edu.nornedor.cs.multilist

import edu.nornedor.cs.multilist.model.Item
import edu.nornedor.cs.multilist.model.LocalItemDate
import edu.nornedor.cs.multilist.model.MilliDate
import edu.nornedor.cs.multilist.model.Model
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.time.LocalDate
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IOTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from this same fresh
     * model.
     */
    private val model = Model(Item()).also { model ->
        val list = Item().also { it.setName("Trip") }
        model.root.addKid(list)
        list.addKid(Item().also {
            it.setName("Tent")
            it.setDueDate(LocalItemDate(LocalDate.of(2026, 12, 24)))
        })
    }
    /**
     * single() fails setup unless the root holds exactly one list, which the later assertions rely
     * on.
     */
    private val trip = model.root.orderedKids().single()

    /**
     * Plain Java serialization of [value], the form that decodeLegacyState and importFromFile are
     * fed in these tests.
     */
    private fun serialized(value: Any): ByteArray = ByteArrayOutputStream().also { bytes ->
        ObjectOutputStream(bytes).use { it.writeObject(value) }
    }.toByteArray()

    private fun exported(item: Item) = ByteArrayOutputStream().also { IO.exportToFile(item, it) }.toByteArray()

    @Test
    fun savedStateLoadsBack() {
        val loaded = IO.decodeState(IO.encodeState(model))
        assertEquals(trip.id(), loaded.root.orderedKids().single().id())
        // An empty JSON object is not saved state, and the test expects decodeState to throw
        // IOException for it.
        assertThrows(IOException::class.java) { IO.decodeState("{}") }
    }

    @Test
    fun legacyStateLoadsWithMilliDates() {
        val loaded = IO.decodeLegacyState(serialized(model))
        val tent = loaded.root.orderedKids().single().orderedKids().single()
        assertEquals("Tent", tent.name())
        // Read back through Java serialization, the LocalItemDate is expected to come back as a
        // MilliDate holding the same epoch milliseconds.
        assertTrue(tent.dueDate() is MilliDate)
        assertEquals(trip.orderedKids().single().dueDate()!!.timeMillis, tent.dueDate()!!.timeMillis)
    }

    @Test
    fun exportedListImportsAsACopy() {
        val imported = IO.importFromFile(ByteArrayInputStream(exported(trip))) as Item
        assertEquals("Trip", imported.name())
        // An imported list gets new ids, so it can sit in the same model as the list it was
        // exported from.
        assertNotEquals(trip.id(), imported.id())
        // Exporting the root yields a Model when imported, the form a backup takes.
        val backup = IO.importFromFile(ByteArrayInputStream(exported(model.root))) as Model
        assertEquals("Trip", backup.root.orderedKids().single().name())
    }

    @Test
    fun serializedListImportsAndOtherObjectsAreRefused() {
        val imported = IO.importFromFile(ByteArrayInputStream(serialized(trip))) as Item
        assertTrue(imported.orderedKids().single().dueDate() is MilliDate)
        assertNotEquals(trip.id(), imported.id())
        // Any serialized object other than a list, here a Date, is refused, and so is a JSON
        // document without the expected content.
        assertThrows(IOException::class.java) { IO.importFromFile(ByteArrayInputStream(serialized(Date()))) }
        assertThrows(IOException::class.java) { IO.importFromFile(ByteArrayInputStream("{\"format\": 1}".toByteArray())) }
    }
}
