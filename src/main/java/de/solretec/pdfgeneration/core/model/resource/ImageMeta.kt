package de.solretec.pdfgeneration.core.model.resource

import kotlinx.serialization.Serializable

/**
 * Manifest entry for an image resource.
 *
 * @property id     identifier of the image.
 * @property key    storage key of the image. Empty by default.
 * @property sizeBytes byte count of the image. Zero by default.
 * @property mime   mime type, e.g. `image/png`.
 * @property keys   keys this resource is bound to. Empty by default.
 */
@Serializable
data class ImageMeta(
    val id: String,
    val key: String = "",
    val sizeBytes: Long = 0L,
    val mime: String,
    val keys: List<String> = emptyList(),
)
