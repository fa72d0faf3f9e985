/*
 * Read-only contract for a stored file: its type, sizes, owner, remote storage paths and
 * timestamps. All properties are nullable, and timestamps are held as strings.
 */
package de.solretec.pdfgeneration.core.model.template

interface BaseFileAttachment {
    val id: String?
    val extension: String?
    val mimeType: String?
    val originalSize: Long?
    val originalFilename: String?
    val originalFileCreatedAt: String?
    val userDefinedFilename: String?
    val ownerId: Long?
    val ownerName: String?
    val ownerType: String?
    val remotePath: String?
    val thumbnailRemotePath: String?
    val compressedRemotePath: String?
    val remoteDirectory: String?
    val size: Long?
    val title: String?
    val uploadedAt: String?
    val createdAt: String?
}
