/*
 * Holds one file attachment's metadata as decoded from snake_case JSON and derives from it a
 * file-name key, a display name and an image check. Both derived names are fixed when the object
 * is built, so copies made with changed fields get them freshly computed.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode to null; the keys "_id" and "id" fill
 * separate properties.
 */
@Serializable
data class FileAttachment(
    @SerialName("_id")
    override val id: String? = null,
    @SerialName("id")
    private val legacyId: String? = null,
    @SerialName("compressed_remote_path")
    override val compressedRemotePath: String? = null,
    @SerialName("created_at")
    override val createdAt: String? = null,
    @SerialName("extension")
    override val extension: String? = null,
    @SerialName("mimetype")
    override val mimeType: String? = null,
    @SerialName("original_file_created_at")
    override val originalFileCreatedAt: String? = null,
    @SerialName("original_filename")
    override val originalFilename: String? = null,
    @SerialName("original_size")
    override val originalSize: Long? = null,
    @SerialName("owner_id")
    override val ownerId: Long? = null,
    @SerialName("owner_name")
    override val ownerName: String? = null,
    @SerialName("owner_type")
    override val ownerType: String? = null,
    @SerialName("remote_path")
    override val remotePath: String? = null,
    @SerialName("remote_directory")
    override val remoteDirectory: String? = null,
    @SerialName("size")
    override val size: Long? = null,
    @SerialName("thumbnail_remote_path")
    override val thumbnailRemotePath: String? = null,
    @SerialName("title")
    override val title: String? = null,
    @SerialName("uploaded_at")
    override val uploadedAt: String? = null,
    @SerialName("user_defined_filename")
    override val userDefinedFilename: String? = null
) : BaseFileAttachment {
    // For example, id "a1" and extension "pdf" give "a1.pdf"; if either is null the key is empty.
    val lookupKey: String = if (id != null && extension != null) "$id.$extension" else ""
    // A null or whitespace-only filename falls back to lookupKey.
    val displayName: String = if (!originalFilename.isNullOrBlank()) originalFilename else lookupKey
    // A case-insensitive substring match, so "IMAGE/PNG" counts; a null mimeType yields false.
    fun isImage(): Boolean = mimeType?.contains("image", ignoreCase = true) == true
}
