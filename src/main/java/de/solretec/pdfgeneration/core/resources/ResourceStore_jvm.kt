package de.solretec.pdfgeneration.core.resources

import de.solretec.pdfgeneration.core.log.platformLog
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes into java.io.tmpdir under a new name that starts with the id, so two writes for one id
 * never share a file. Returns the absolute path; the file is deleted when the JVM exits.
 */
suspend fun writeBytesToTempFile(id: String, bytes: ByteArray): String? = withContext(Dispatchers.IO) {
    return@withContext try {
        // Create unique temp file name
        val file = File.createTempFile("default_${id}_", null).apply { deleteOnExit() }
        file.writeBytes(bytes)
        file.absolutePath
    } catch (t: Throwable) {
        // Any failure is logged and reported as null rather than thrown.
        platformLog("ResourceStore", "⚠️ [writeBytesToTempFile] Failed to write temp file for '$id': ${t.message}")
        null
    }
}

fun setActiveResourceStore(store: ResourceStore?) {
    ActiveResourceStoreHolder.store = store
}

// Provide access helper for JVM part of module
fun currentJvmResourceStore(): ResourceStore? = ActiveResourceStoreHolder.store

internal fun base64Decode(data: String): ByteArray {
    return try {
        Base64.getDecoder().decode(data)
    } catch (e: Throwable) {
        // Malformed Base64 yields an empty array, so callers cannot tell it apart from empty
        // input.
        ByteArray(0)
    }
}
