/*
 * Keeps a registry of files on disk, each entry with a random UUID internal id and a list of
 * normalized alias keys, and returns their contents as Base64. Stores by path go through
 * getOrAddResourceRef, so storing an already known path only adds the new key to the existing
 * entry. Every lookup first resolves the normalized key through keyToInternalId and then falls
 * back to treating the raw id as an internal id. Suspending calls move onto one shared pool of
 * eight daemon threads, and map access happens under the instance monitor. Construction blocks
 * until the default resources have been loaded.
 */
package de.solretec.pdfgeneration.core.resources

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.resource.ImageMeta
import de.solretec.pdfgeneration.core.model.resource.ResourceManifest
import de.solretec.pdfgeneration.core.model.resource.ResourceRef
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Central storage for resources, addressed by internal ids and normalized alias keys.
 *
 * - File I/O runs on a bounded thread pool dispatcher
 * - The maps and key lists are read and changed only while holding the store's lock, since
 *   puts and aliases run on that pool at the same time
 */
class ResourceStore {
    /**
     * Insertion-ordered, so manifest() lists entries in the order they were first stored.
     */
    internal val entriesById = LinkedHashMap<String, ResourceEntry>()
    /**
     * Maps each normalized key to the internal id of the entry that owns it.
     */
    private val keyToInternalId = HashMap<String, String>()

    init {
        try {
            platformLog("ResourceStore", "Loading default resources...")
            // Blocks the constructing thread, and any exception reaching here is logged, so a
            // store is still created when the default load fails.
            runBlocking {
                loadDefaultResources()
            }
        } catch (e: Exception) {
            platformLog("ResourceStore", "Failed to load default resources: ${e.message}")
        }
    }

    /** Normalize keys by trimming and lowercasing. */
    private fun normalizeKey(key: String): String = key.trim().lowercase()

    /**
     * Load all resources from DefaultResources.
     * Called from init, blocking until the resources are loaded.
     */
    internal suspend fun loadDefaultResources() {
        platformLog("ResourceStore", "🟦 loadDefaultResources() called")
        try {
            // Any Throwable from the default load is logged and not rethrown, so construction
            // continues.
            DefaultResources.loadIntoStore(this)
            platformLog("ResourceStore", "✓ loadDefaultResources() completed. Store has ${entriesById.size} entries")
        } catch (e: Throwable) {
            platformLog("ResourceStore", "❌ loadDefaultResources() failed: ${e.message}")
        }
    }

    /**
     * The "image/png" default applies only to this suspending overload; putSync requires an
     * explicit mime.
     */
    suspend fun put(id: String, filePath: String, mime: String = "image/png"): ResourceRef = withContext(resourceIODispatcher) {
        getOrAddResourceRef(id, filePath, mime)
    }

    /**
     * Runs on the caller's thread but uses the same locked path as put.
     */
    fun putSync(id: String, filePath: String, mime: String): ResourceRef {
        return getOrAddResourceRef(id, filePath, mime)
    }

    /**
     * Locks the same instance monitor as the synchronized(this@ResourceStore) blocks, so the path
     * check and the insertion happen as one step.
     */
    @Synchronized
    private fun getOrAddResourceRef(id: String, filePath: String, mime: String): ResourceRef {
        val normId = normalizeKey(id)

        // 1. Check if we already have this file path stored.
        val existing = entriesById.values.firstOrNull { it.filePath == filePath }
        // Paths are compared as exact strings, so "img/a.png" and "./img/a.png" become two
        // entries. In either branch the returned ref holds the internal id in both fields, never
        // the caller's id.
        if (existing != null) {
            // File already exists. Just track the new ID alias.
            if (normId !in existing.keys) {
                existing.keys.add(normId)
                keyToInternalId[normId] = existing.internalId
            }
            // Return internalId as id
            return ResourceRef(id = existing.internalId, internalId = existing.internalId)
        }

        // 2. File is completely new.
        val internalId = UUID.randomUUID().toString()
        // A new UUID is created for each new path, so the same id stored with two different paths
        // yields two entries.
        val entry = ResourceEntry(
            internalId = internalId,
            keys = mutableListOf(normId),
            filePath = filePath,
            mime = mime
        )
        entriesById[internalId] = entry
        keyToInternalId[normId] = internalId

        // Return internalId as id
        return ResourceRef(id = internalId, internalId = internalId)
    }

    suspend fun put(id: String, bytes: ByteArray, mime: String): ResourceRef = withContext(resourceIODispatcher) {
        // The bytes are stored by temp-file path, and a null path turns into an
        // IllegalStateException thrown to the caller.
        val tempPath = writeBytesToTempFile(id, bytes)
            ?: throw IllegalStateException("Failed to write temp file for id='$id'")
        put(id, tempPath, mime)
    }

    /**
     * The whole lookup and update holds the instance lock. Returning early through
     * return@withContext still releases it.
     */
    suspend fun alias(newId: String, existingId: String): ResourceRef? = withContext(resourceIODispatcher) { synchronized(this@ResourceStore) {
        val normExisting = normalizeKey(existingId)
        // The fallback lets an internal id act as the source, e.g. alias("logo", ref.internalId)
        // with the ref returned by put.
        val internalId = keyToInternalId[normExisting]
            ?: if (existingId in entriesById) existingId else null

        if (internalId == null) {
            platformLog("ResourceStore", "⚠️ [alias] Source key '$existingId' not found")
            return@withContext null
        }

        val entry = entriesById[internalId] ?: run {
            platformLog("ResourceStore", "⚠️ [alias] Entry $internalId not found (orphaned key?)")
            return@withContext null
        }

        val normNew = normalizeKey(newId)
        // Re-aliasing a key this entry already has changes nothing.
        if (normNew !in entry.keys) {
            entry.keys.add(normNew)
            keyToInternalId[normNew] = internalId
        }

        // Return internalId as id
        ResourceRef(id = internalId, internalId = internalId)
    } }

    suspend fun getBase64(id: String): String? = withContext(resourceIODispatcher) {
        val norm = normalizeKey(id)
        // Only the lookup holds the lock. The file is read after it is released, so a slow read
        // does not stall other store calls.
        val entry = synchronized(this@ResourceStore) {
            val internalId = keyToInternalId[norm] ?: if (id in entriesById) id else null
            internalId?.let { entriesById[it] }
        } ?: return@withContext null

        // Read and encoding failures are logged and yield null, the same result as an unknown id.
        runCatching {
            val fileBytes = File(entry.filePath).readBytes()
            Base64.getEncoder().encodeToString(fileBytes)
        }.onFailure { e ->
            platformLog("ResourceStore", "⚠️ [getBase64] Failed to read '$id' from ${entry.filePath}: ${e.message}")
        }.getOrNull()
    }

    /** Check if a resource exists by ID or alias. */
    @Synchronized
    fun has(id: String): Boolean {
        // The raw id is also checked unnormalized as an internal id, matching the lookup fallback.
        return keyToInternalId.containsKey(normalizeKey(id)) || id in entriesById
    }

    /** Synchronous Base64 read. Blocks the current thread! */
    fun getBase64Sync(id: String): String? {
        val norm = normalizeKey(id)
        // Resolves the id the same way as getBase64, but reads the file on the calling thread.
        val entry = synchronized(this) {
            val internalId = keyToInternalId[norm] ?: if (id in entriesById) id else null
            internalId?.let { entriesById[it] }
        } ?: return null

        return runCatching {
            Base64.getEncoder().encodeToString(File(entry.filePath).readBytes())
        }.onFailure { e ->
            platformLog("ResourceStore", "❌ [base64Sync] Failed to read/encode file for id='$id': ${e.message}")
        }.getOrNull()
    }

    @Synchronized
    fun manifest(): ResourceManifest {
        // Keys are copied with toList, so a returned manifest does not change when aliases are
        // added later.
        val images = entriesById.values.map { entry ->
            ImageMeta(
                id = entry.internalId,
                mime = entry.mime,
                keys = entry.keys.toList()
            )
        }
        platformLog("ResourceStore", "📊 [manifest] Returning ${images.size} entries with ${keyToInternalId.size} total lookup keys")
        return ResourceManifest(images = images)
    }

    @Synchronized
    fun clear() {
        // Only the maps are emptied; this code deletes no files.
        entriesById.clear()
        keyToInternalId.clear()
        platformLog("ResourceStore", "🗑️ [clear] Cleared all entries")
    }

    companion object {
        /**
         * Size of the shared pool, so at most eight suspending store calls run their work at once
         * across all instances.
         */
        private const val MAX_CONCURRENT_PUTS = 8

        // Bounded thread pool dispatcher for file I/O operations
        private val resourceIODispatcher: ExecutorCoroutineDispatcher by lazy {
            // Created lazily on the first suspending call. The daemon threads do not keep the JVM
            // alive, and the nanoTime suffix gives each thread its own name.
            Executors.newFixedThreadPool(
                MAX_CONCURRENT_PUTS
            ) { runnable ->
                Thread(runnable, "ResourceStore-IO-${System.nanoTime()}").apply {
                    isDaemon = true
                    priority = Thread.NORM_PRIORITY
                }
            }.asCoroutineDispatcher()
        }
    }
}
