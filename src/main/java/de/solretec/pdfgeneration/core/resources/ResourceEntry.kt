/*
 * Describes one stored file by internal id, a mutable list of keys, its file path and MIME type.
 */
package de.solretec.pdfgeneration.core.resources

data class ResourceEntry(
    val internalId: String,
    val keys: MutableList<String>,
    val filePath: String,
    val mime: String,
)
