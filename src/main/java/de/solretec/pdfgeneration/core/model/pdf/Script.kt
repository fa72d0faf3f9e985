package de.solretec.pdfgeneration.core.model.pdf

import de.solretec.pdfgeneration.core.model.template.FileAttachment

/**
 * Represents a report script with title, content and attachments.
 */
data class Script(
    val title: String,
    var content: String,
    var attachments: List<FileAttachment>
)
