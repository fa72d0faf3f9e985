package de.solretec.pdfgeneration.core.resources

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.platform.loadPlatformImageBytes

/**
 * Module-owned default resources.
 */
object DefaultResources {
    /**
     * The id becomes the key in the store, while the filename is only used to look up the platform
     * bytes.
     */
    data class ImageResource(
        val id: String,              // "rackLegend", "placeholder"
        val filename: String,        // "pdf_regal_traeger_min.png", "placeholder.png"
        val mimeType: String,
    )

    /**
     * Both entries are PNGs. Adding an image here is enough for loadIntoStore to pick it up.
     */
    private val DEFAULT_IMAGES = listOf(
        ImageResource(
            id = "rackLegend",
            filename = "pdf_regal_traeger_min.png",
            mimeType = "image/png"
        ),
        ImageResource(
            id = "placeholder",
            filename = "placeholder.png",
            mimeType = "image/png"
        )
    )

    /**
     * Load all default images into the provided store.
     *
     * If an image is not found or fails to load, it is skipped gracefully.
     */
    suspend fun loadIntoStore(store: ResourceStore) {
        platformLog("DefaultResources", "🟦 loadIntoStore() called")
        /**
         * Each image gets its own try, so one failure never stops the others. The store may end up
         * holding some, all or none of these.
         */
        for (resource in DEFAULT_IMAGES) {
            try {
                platformLog("DefaultResources", "  Loading: ${resource.id} (${resource.filename})")
                val bytes = loadPlatformImageBytes(resource.filename)
                if (bytes != null) {
                    platformLog("DefaultResources", "  ✓ Got ${bytes.size} bytes for ${resource.filename}")
                    // Write bytes to temporary file and put that in store
                    val tempPath = writeBytesToTempFile(resource.id, bytes)
                    // The store receives a file path rather than bytes, so nothing is put when the
                    // temp write fails.
                    if (tempPath != null) {
                        store.put(resource.id, tempPath, resource.mimeType)
                        platformLog("DefaultResources", "  ✓ Stored ${resource.id} at $tempPath")
                    } else {
                        platformLog("DefaultResources", "  ❌ Failed to write temp file for ${resource.id}")
                    }
                } else {
                    platformLog("DefaultResources", "  ⚠️ loadPlatformImageBytes returned null for ${resource.filename}")
                }
            } catch (e: Exception) {
                // Graceful degradation: log error but don't throw
                platformLog("DefaultResources", "  ❌ Exception loading ${resource.id}: ${e.message}")
            }
        }
        platformLog("DefaultResources", "✓ loadIntoStore() completed")
    }
}
