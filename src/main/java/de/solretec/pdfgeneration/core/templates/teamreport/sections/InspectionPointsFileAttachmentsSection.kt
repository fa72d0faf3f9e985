/*
 * Builds the photo appendix of a team report as a string of JavaScript object literals that lay
 * out columns and stacks. generateContent collects the image attachments of every inspection point
 * under every inspection item. It sorts them by upload time and numbers them. It then pairs them
 * into two-column rows, and renderAttachmentCell draws each cell. templateOptions decides which
 * captions appear, and an empty string means there are no images and no section.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.escapeForJs
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.generateResolveImageForIdJs

class InspectionPointsFileAttachmentsSection(
    private val inspection: Inspection,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    override val sectionName = "InspectionPointsFileAttachments"

    override fun generateContent(): String {
        // Collect all image attachments (exclude svg)
        // Build a flat list of image attachments across all inspection items/point attachments
        val allImageAttachments = inspection.inspectionItems
            ?.mapIndexed { itemIndex, inspectionItem ->
                // Safe order based on list index (1-based)
                val inspectionItemOrder = itemIndex + 1
                // Walks lists, then sections, then points; a null at any level adds nothing, so an
                // item without lists yields an empty list instead of failing.
                val pointAttachments = inspectionItem.inspectionLists
                    ?.flatMap { inspectionList ->
                        inspectionList.inspectionSections
                            ?.flatMap { inspectionSection ->
                                inspectionSection.inspectionPoints
                                    ?.flatMap { inspectionPoint ->
                                        inspectionPoint.fileAttachments.orEmpty()
                                    }
                                    .orEmpty()
                            }
                            .orEmpty()
                    }
                    .orEmpty()
                pointAttachments
                    .filter { attachment ->
                        val mime = attachment.mimeType ?: ""
                        // A null mimeType becomes "", which fails this check, so attachments
                        // without a MIME type are dropped.
                        val isImage = mime.startsWith("image/", ignoreCase = true)
                        // SVG is excluded by the file extension on either lookupKey or
                        // displayName, not by MIME type.
                        val looksSvg = attachment.lookupKey.endsWith(".svg", ignoreCase = true) ||
                                attachment.displayName.endsWith(".svg", ignoreCase = true)
                        isImage && !looksSvg
                    }
                    .map { attachment -> attachment to (inspectionItem to inspectionItemOrder) }
            }
            ?.flatten()
            .orEmpty()

        // Returning "" means no header is emitted either.
        if (allImageAttachments.isEmpty()) return ""

        // Sort ascending by uploadedAt
        val sortedAttachments = allImageAttachments
            .sortedBy { it.first.uploadedAt }
            .mapIndexed { idx, pair -> AttachmentRow(pair.first, idx + 1, pair.second.first, pair.second.second) }

        // Photo numbers follow the stable sort by uploadedAt, so equal timestamps keep collection
        // order. The item order is the item's 1-based index before filtering: if item 1 has no
        // images, the first photo of item 2 still shows "2".
        platformLog("InspectionPointsFileAttachmentsSection", "Generating attachment gallery with ${sortedAttachments.size} images")

        // Build PDF stubs in pairs
        val attachmentStubs = mutableListOf<String>()
        // With 5 photos, i is 0, 2 and 4, so the last row has a null right entry.
        for (i in sortedAttachments.indices step 2) {
            val left = sortedAttachments[i]
            val right = sortedAttachments.getOrNull(i + 1)

            val leftCell = renderAttachmentCell(left)
            // The empty placeholder keeps a lone photo in the left half, because both columns have
            // width '*'.
            val rightCell = right?.let { renderAttachmentCell(it) } ?: "{ text: '', margin: [0,0,0,0] }"

            val pairStub = """
                {
                    columns: [
                        { width: '*', stack: [ $leftCell ] },
                        { width: '*', stack: [ $rightCell ] }
                    ],
                    columnGap: 12
                }
                """.trimIndent()
            attachmentStubs.add(pairStub)
        }

        // Compose stubs: header plus all the pairs.
        val headerStub = "{ text: i18n.t('anhang_fotos'), style: ['header'], width: '*', margin: [0, 0, 0, 12] }"
        // The header comes first, then the rows, joined without a trailing comma so the result can
        // be spliced into a surrounding array.
        return listOf(headerStub, attachmentStubs.joinToString(",\n")).joinToString(",\n")
    }

    /**
     * This section reports no validation errors.
     */
    override fun validate(): List<String> = emptyList()

    /**
     * index is the 1-based photo number across the whole gallery, not within one item.
     */
    private data class AttachmentRow(
        val attachment: FileAttachment,
        val index: Int,
        val inspectionItem: InspectionItem?, // can be null safeguard
        val inspectionItemOrder: Int
    )

    // Renders one gallery cell: the image followed by its captions
    private fun renderAttachmentCell(row: AttachmentRow): String {
        val attachment = row.attachment
        // displayName is escaped because it is embedded in a single-quoted JS string.
        val safeDisplay = escapeForJs(attachment.displayName)
        // The image is resolved by lookupKey at a fixed size of 150, centered, with a bottom
        // margin of 4.
        val imageCode = generateResolveImageForIdJs(
            attachment.lookupKey,
            150,
            150,
            "[0, 0, 0, 4]",
            "center",
            150
        )

        val photoCaption = if (templateOptions.showAttachmentNames) {
            "{ text: 'Photo ${row.index} / $safeDisplay', alignment: 'center', style: 'textStandard' }"
        } else {
            "{ text: 'Photo ${row.index}', alignment: 'center', style: 'textStandard' }"
        }

        val inspectionItemOrderLabel = escapeForJs(row.inspectionItemOrder.toString())
        // Takes the value of the first label named "position", in any case; it is empty when the
        // item is null or has no such label.
        val positionLabelValue = row.inspectionItem?.labelValues?.firstOrNull{it.label.equals("position", ignoreCase = true)}?.value.orEmpty()

        // For item 3 in RACKS with position "A-12", the text is "3 // A-12"; otherwise it is just
        // "3".
        val itemOrderCaption = "{ text: '$inspectionItemOrderLabel${ if (templateOptions.appType == TeamReportTemplateOptions.AppType.RACKS && positionLabelValue.isNotBlank()) " // ${escapeForJs(positionLabelValue)}" else ""}', style: ['darkGrey', 'alignmentCenter'] }"

        // The item-order caption is shown only together with attachment names; otherwise a cell
        // carries just its photo number.
        val captions = if (templateOptions.showAttachmentNames) "$photoCaption, $itemOrderCaption" else photoCaption

        return """
            {
                stack: [
                    {
                        stack: [
                            $imageCode
                        ],
                        margin: [0, 0, 0, 8]
                    },
                    $captions
                ]
            }
        """.trimIndent()
    }
}
