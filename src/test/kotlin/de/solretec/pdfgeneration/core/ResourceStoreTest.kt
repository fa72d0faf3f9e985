/*
 * Checks how ResourceStore handles keys and concurrent puts. Keys are normalised, one file path
 * keeps one entry with several keys, and the manifest lists each entry with its keys and MIME
 * type.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.resources.ResourceStore
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ResourceStoreTest {
    @Test
    fun `keys are trimmed and case-insensitive and one file collects its aliases`() {
        val store = ResourceStore()
        val file = File.createTempFile("logo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The key is trimmed and lower-cased, so a lookup under 'logo.png' finds it.
        val ref = store.putSync(" Logo.PNG ", file.path, "image/png")
        assertEquals(Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)), store.getBase64Sync("logo.png"))
        // Registering the same path under another key returns the existing reference instead of a
        // new entry.
        assertEquals(ref, store.putSync("other.png", file.path, "image/png"))
        // alias adds a key to the entry of an existing key and returns that entry's reference; an
        // unknown target gives null.
        assertEquals(ref, runBlocking { store.alias("THIRD.png", "LOGO.png") })
        assertNull(runBlocking { store.alias("x.png", "missing.png") })
        assertNull(store.getBase64Sync("missing.png"))

        val meta = store.manifest().images.single { it.id == ref.id }
        // The keys keep the order in which they were added, all in lower case.
        assertEquals(listOf("logo.png", "other.png", "third.png") to "image/png", meta.keys to meta.mime)
        assertTrue("\"keys\":[\"logo.png\",\"other.png\",\"third.png\"]" in store.manifest().toJson())
        // The bundled images every store starts with
        assertTrue(store.has("rackLegend") && store.has("placeholder"))
    }

    @Test
    fun `puts that run at the same time all land`() {
        val store = ResourceStore()
        // The 2000 puts run at the same time on the default dispatcher, so any lost update would
        // show in the counts below.
        runBlocking(Dispatchers.Default) {
            (1..2000).map { async { store.put("img$it.png", "/images/$it.png") } }.awaitAll()
        }
        // 2002 is the 2000 puts plus the two bundled images every store starts with.
        assertEquals(2002, store.manifest().images.size)
        assertTrue((1..2000).all { store.has("img$it.png") })
    }
}
