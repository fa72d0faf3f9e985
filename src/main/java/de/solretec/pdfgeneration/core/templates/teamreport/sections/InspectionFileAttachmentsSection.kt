/*
 * Builds the attachments section of a team report as JavaScript object-literal text made of stack,
 * columns and canvas nodes. validate collects warning strings about missing or incomplete
 * attachments. generateContent splits the inspection's attachments into non-SVG images and
 * non-image files, then joins a title, a spacer, a file list and a two-column image grid. The two
 * helpers re-check the same option flags as generateContent, so each returns an empty string when
 * its flag is off, even when the section as a whole is emitted.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/**
 * Renders one inspection's attachments, with templateOptions deciding whether images, exported
 * files and attachment names appear.
 */
class InspectionFileAttachmentsSection(
    private val inspection: Inspection,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    override val sectionName: String = "InspectionFileAttachments"

    override fun validate(): List<String> {
        val warnings = mutableListOf<String>()

        // A null attachment set counts as empty, so it yields the single "no file attachments"
        // warning.
        val attachments = inspection.fileAttachments ?: emptySet<FileAttachment>()

        if (attachments.isEmpty()) {
            warnings.add("Warning: No file attachments found for inspection file attachments section")
        } else {
            attachments.forEach { attachment ->
                if (attachment.mimeType.isNullOrBlank()) {
                    // The attachment is labelled by remotePath, which may itself be null and then
                    // shows as the text null.
                    warnings.add("Warning: File attachment '${attachment.remotePath}' has no mime type")
                }
                if (attachment.remotePath.isNullOrBlank()) {
                    // A null or blank remotePath is reported with the attachment's id as its label
                    // instead.
                    warnings.add("Warning: File attachment '${attachment.id }' has no original filename")
                }
            }
        }

        return warnings
    }

    override fun generateContent(): String {
        // Converting the set to a list fixes the iteration order, and that order decides which
        // images share a grid row.
        val attachments = (inspection.fileAttachments?.toList() ?: emptyList())

        // Separate by type, exclude SVGs from images
        val imageAttachments = attachments.filter { it.isImage() && !it.lookupKey.endsWith(".svg", ignoreCase = true) && !it.displayName.endsWith(".svg", ignoreCase = true)}
        // SVG images are in neither list, because this filter keeps only non-images, so they are
        // left out of the output entirely.
        val fileAttachments = attachments.filter { !it.isImage() }

        // The section is produced only when at least one enabled group has entries. For example,
        // if images are shown but every image is an SVG and file export is off, the result is "".
        return if ((templateOptions.showInspectionFileAttachments && imageAttachments.isNotEmpty()) ||
            (templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments && fileAttachments.isNotEmpty())) {
            // Empty pieces are filtered out before joining so no stray commas appear. With file
            // export off, this gives "title,\nspacer,\ngrid".
            listOfNotNull(
                generateSectionTitle(),
                generateSpacer(),
                generateFileAttachmentsList(fileAttachments),
                generateImageAttachmentsGrid(imageAttachments)
            ).filter { it.isNotEmpty() }.joinToString(",\n")
        } else {
            ""
        }
    }

    /**
     * Not trimmed; the heading text is looked up by i18n key when the script runs.
     */
    private fun generateSectionTitle(): String {
        return """{ 
    text: i18n.t('pdf_inspection_attachment'), 
    style: ['header'], 
    width: '*',
    margin: [0, 0, 0, 20]
}"""
    }

    /**
     * With the default height of 8, this produces an empty text node with a top margin of 8.
     */
    private fun generateSpacer(height: Int = 8): String {
        return """
        { 
            text: '', 
            margin: [0, $height, 0, 0] 
        }
        """.trimIndent()
    }

    private fun categorizeImageAttachments(attachments: List<Any>): List<Any> {
        return attachments
    }

    private fun generateImageAttachmentsGrid(imageAttachments: List<FileAttachment>): String {
        platformLog("InspectionFileAttachmentsSection", "generateImageAttachmentsGrid called with ${imageAttachments.size} attachments")
        // The section can be emitted for file export alone, so this returns nothing when images
        // are hidden.
        if (!templateOptions.showInspectionFileAttachments) {
            return ""
        }

        if (imageAttachments.isEmpty()) {
            return ""
        }

        val gridRows = mutableListOf<String>()

        // The loop steps by two to build pairs. Five images give i = 0, 2 and 4, so three rows,
        // and the last row has no right image.
        for (i in imageAttachments.indices step 2) {
            val leftImage = imageAttachments[i]
            val rightImage = imageAttachments.getOrNull(i + 1)

            // The display name is escaped before it is spliced into a quoted JavaScript string.
            val leftDisplayNameEscaped = TeamReportTemplateUtils.escapeForJs(leftImage.displayName)
            val leftCell = """
             {
                 stack: [
                     ${TeamReportTemplateUtils.generateResolveImageForIdJs(leftImage.lookupKey, fitWidth = 150, fitHeight = 150, margin = "[0, 0, 0, 4]", canvasFallbackSize = 150)},
                    ${
                if (templateOptions.showAttachmentNames) {
                    TeamReportStyle.Cells.textCell(leftDisplayNameEscaped, TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none, alignment = "left")
                } else {
                    TeamReportStyle.Cells.emptyCell()
                }
            }
                 ],
                 margin: [0, 0, 6, 8]
             }
            """.trimIndent()

            // The right cell is right-aligned with a left margin of 6, mirroring the left cell's
            // right margin of 6. A missing partner becomes an empty cell.
            val rightCell = rightImage?.let { image ->
                val rightDisplayNameEscaped = TeamReportTemplateUtils.escapeForJs(image.displayName)
                // Only the right image is checked for a blank lookupKey; if it is blank, a
                // placeholder is drawn instead.
                val hasLookupKey = !image.lookupKey.isBlank()

                if (hasLookupKey) {
                    """
                    {
                        stack: [
                            {
                                stack: [
                                    ${TeamReportTemplateUtils.generateResolveImageForIdJs(image.lookupKey, fitWidth = 150, fitHeight = 150, margin = "[0, 0, 0, 4]", canvasFallbackSize = 150)}
                                ],
                                alignment: 'right'
                            },
                           ${
                        if (templateOptions.showAttachmentNames) {
                            TeamReportStyle.Cells.textCell(rightDisplayNameEscaped, TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none, alignment = "right")
                        } else {
                            TeamReportStyle.Cells.emptyCell()
                        }
                    }
                        ],
                        alignment: 'right',
                        margin: [6, 0, 0, 8]
                    }
                    """.trimIndent()
                } else {
                    // Logs the id and draws a red 150×150 rectangle, matching the image fit size
                    // so the row keeps its height.
                    platformLog("InspectionFileAttachmentsSection", "ERROR: File attachment has no logo or originalFileName - id=${image.id }, cannot resolve image")
                    """
                    {
                        stack: [
                            { canvas: [{ type: 'rect', x: 0, y: 0, w: 150, h: 150, color: '#FF0000' }], margin: [0, 0, 0, 4] },
                            ${TeamReportStyle.Cells.textCell("ERROR: No image key", TeamReportStyle.Styles.textStandardRight, TeamReportStyle.Margins.none)}
                        ],
                        alignment: 'right',
                        margin: [6, 0, 0, 8]
                    }
                    """.trimIndent()
                }
            } ?: TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)

            // Each row has two equal '*' columns separated by a 12-point gap.
            gridRows.add("""
                {
                    columns: [
                        { width: '*', stack: [ $leftCell ] },
                        { width: '*', stack: [ $rightCell ] }
                    ],
                    columnGap: 12
                }
            """.trimIndent())
        }

        // The "attached_images" label comes before the rows, and label and rows are comma-joined
        // like the other section parts.
        return listOf(
            TeamReportStyle.Cells.textCellLabel("attached_images", TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportStyle.Styles.textStandardLeft, "[0, 1, 0, 1]"),
            gridRows.joinToString(",\n        ")
        ).joinToString(",\n")
    }

    private fun generateFileAttachmentsList(fileAttachments: List<FileAttachment>): String {
        platformLog("InspectionFileAttachmentsSection", "generateFileAttachmentsList called with ${fileAttachments.size} attachments")
        // Uses the same flag pair as generateContent's second condition, so files are listed only
        // when each inspection item gets its own document and export is on.
        return if (templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments) {
            TeamReportTemplateUtils.createFileAttachmentsList(fileAttachments)
        } else {
            ""
        }
    }
}
