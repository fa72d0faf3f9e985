package de.solretec.pdfgeneration.core.model.resource

import de.solretec.pdfgeneration.core.util.JsonUtil
import kotlinx.serialization.Serializable

/**
 * Manifest of the image resources.
 *
 * Serialized shape:
 * ```ts
 * { images: ImageMeta[] }
 * ```
 */
@Serializable
data class ResourceManifest(
    val images: List<ImageMeta>,
) {
    /**
     * Uses the shared tolerantJson settings, so output follows that configuration.
     */
    fun toJson(): String = JsonUtil.tolerantJson.encodeToString(serializer(), this)

    companion object {
        // Shared manifest with no images; its list is read-only, so the shared instance cannot be
        // altered.
        val EMPTY = ResourceManifest(images = emptyList())
    }
}
