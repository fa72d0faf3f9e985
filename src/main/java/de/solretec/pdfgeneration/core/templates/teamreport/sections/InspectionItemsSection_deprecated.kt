/*
 * Turns an inspection's items into text fragments of a JavaScript-style PDF document definition,
 * and separately collects warnings about missing data. validate walks each item down through its
 * inspection lists, assessment lists and assessments, and also checks its product, adding warning
 * strings rather than throwing. generateContent produces either a fixed "no items" block or a
 * title, a spacer and a table joined as comma-separated elements. Table rows follow a sorted
 * order, and validate does not need to run before generateContent.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.generateTableCellText
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.safeText

/**
 * Generates the inspection items section showing product details for each inspection item
 *
 * @deprecated Use the new InspectionItemDetailSection instead
 */
@Deprecated(message = "Use the new InspectionItemDetailSection instead")
class InspectionItemsSection_deprecated(
    private val inspection: Inspection
) : PdfSection {

    override val sectionName: String get() = "InspectionItems"

    override fun validate(): List<String> {
        // A null item list counts as empty, so it yields exactly one warning and no per-item
        // checks run.
        val inspectionItems = inspection.inspectionItems ?: emptyList()
        return buildList {
            if (inspectionItems.isEmpty()) {
                add("Warning: No inspection items found")
            } else {
                // Check for items without locations or status
                inspectionItems.forEach { item ->
                    if (item.location.isNullOrBlank()) {
                        // Each check below is independent, so one item can add several warnings;
                        // an item with a blank location and a blank status adds two.
                        add("Warning: Inspection item '${item.id}' has no location")
                    }
                    if (item.status.isNullOrBlank()) {
                        add("Warning: Inspection item '${item.id}' has no status")
                    }

                    // Check for items without inspection lists
                    val inspectionLists = item.inspectionLists ?: emptySet()
                    // The deeper checks run only when the level above has entries, so an item with
                    // no inspection lists gets no assessment-list or assessment warnings.
                    if (inspectionLists.isEmpty()) {
                        add("Warning: Inspection item '${item.id}' has no inspection lists")
                    } else {
                        // Check for inspection lists without assessment lists
                        inspectionLists.forEach { list ->
                            val assessmentLists = list.assessmentLists ?: emptySet()
                            if (assessmentLists.isEmpty()) {
                                add("Warning: Inspection list '${list.title}' in item '${item.id}' has no assessment lists")
                            } else {
                                // Check for assessment lists without assessments
                                assessmentLists.forEach { assessmentList ->
                                    val assessments = assessmentList.assessments ?: emptySet()
                                    if (assessments.isEmpty()) {
                                        // Unlike the other warnings, this message does not name
                                        // the item id, so equal list titles in different items
                                        // give identical text.
                                        add("Warning: Assessment list '${assessmentList.title}' in inspection list '${list.title}' has no assessments")
                                    }
                                }
                            }
                        }
                    }

                    // Check for items without product information
                    item.product.let { product ->
                        if (product == null) {
                            // A null product adds one warning and skips the name and manufacturer
                            // checks.
                            add("Warning: Inspection item '${item.id}' has no product information")
                        } else {
                            if (product.name.isNullOrBlank()) {
                                add("Warning: Product for item '${item.id}' has no name")
                            }
                            if (product.manufacturer.isNullOrBlank()) {
                                add("Warning: Product for item '${item.id}' has no manufacturer")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun generateContent(): String {
        val inspectionItems = inspection.inspectionItems ?: emptyList()
        if (inspectionItems.isEmpty()) {
            // This block holds its own title and spacer text, so a change to generateSectionTitle
            // or generateSpacer must be repeated there by hand.
            return generateNoItemsMessage()
        }

        val contentBuilder = mutableListOf<String>()

        // Section title
        contentBuilder.add(generateSectionTitle())

        // Spacer
        contentBuilder.add(generateSpacer())

        // Generate items table
        contentBuilder.add(generateItemsTable(inspectionItems))

        // The pieces are joined with commas but without surrounding brackets or a trailing comma,
        // so the caller must place them inside an array of content elements.
        return contentBuilder.joinToString(",\n")
    }

    /**
     * This text must stay the same as the first element of generateNoItemsMessage so both paths
     * render the same heading.
     */
    private fun generateSectionTitle(): String = "{\n    text: 'Prüfgegenstände', \n    style: 'headerSmall', \n    width: '*' \n}"

    /**
     * The height becomes the top margin; the default of 8 matches the spacer hard-coded in
     * generateNoItemsMessage.
     */
    private fun generateSpacer(height: Int = 8): String = """
        { 
            text: '', 
            margin: [0, $height, 0, 0] 
        }
        """.trimIndent()

    private fun generateNoItemsMessage(): String = """{ 
    text: 'Prüfgegenstände', 
    style: 'headerSmall', 
    width: '*' 
},
{ 
    text: '', 
    margin: [0, 8, 0, 0] 
},
{ 
    text: 'Keine Prüfgegenstände verfügbar', 
    style: 'textStandard', 
    width: '*' 
}"""

    /**
     * Sort inspection items by:
     * 1. Product name (primary)
     * 2. Inventory number (secondary, if available)
     * 3. ID (tertiary, fallback)
     */
    private fun sortItems(items: List<InspectionItem>): List<InspectionItem> = items.sortedWith(
        compareBy<InspectionItem> { it.product?.name }
            .thenBy { it.inventoryNumber }
            .thenBy { it.id }
    )

    private fun generateItemsTable(items: List<InspectionItem>): String {
        // compareBy orders nulls before non-null values, so an item with no product or product
        // name sorts ahead of one named "Akku"; ties fall through to inventory number, then id.
        val sortedItems = sortItems(items)

        // Create rows array starting with header
        val rows = mutableListOf<String>()

        // Header row
        val headerCells = listOf(
            generateTableCellText("#", listOf("alignmentCenter", "textBigger")),
            generateTableCellText("Code", listOf("alignmentCenter", "textBigger")),
            generateTableCellText("Prüfgegenstand", listOf("alignmentCenter", "textBigger")),
            generateTableCellText("Standort", listOf("alignmentCenter", "textBigger")),
            generateTableCellText("Status", listOf("alignmentCenter", "textBigger"))
        )
        // The header is added first so it becomes row 0 of the table body, ahead of every data
        // row.
        rows.add("[${headerCells.joinToString(", ")}]")

        // Data rows
        sortedItems.forEachIndexed { index, item ->
            val number = (index + 1).toString()
            // The number is the 1-based position after sorting, so row "#1" is the first sorted
            // item, not the first item in the input.
            val code = safeText(item.inventoryNumber)
            // A missing product or name is turned into an empty string before it reaches safeText.
            val name = safeText(item.product?.name.orEmpty())
            val location = safeText(item.location)
            val status = safeText(item.status)

            // Only the number cell uses the list-of-styles form, to add centering; the other cells
            // pass a single style name.
            val dataCells = listOf(
                generateTableCellText(number, listOf("alignmentCenter", "textStandard")),
                generateTableCellText(code, "textStandard"),
                generateTableCellText(name, "textStandard"),
                generateTableCellText(location, "textStandard"),
                generateTableCellText(status, "textStandard")
            )
            rows.add("[${dataCells.joinToString(", ")}]")
        }

        return """
        {
            table: {
                widths: ['auto', 'auto', '*', '*', 'auto'],
                body: [
                    ${rows.joinToString(",\n                    ")}
                ]
            },
            layout: {
                hLineWidth: function(i, node) { return 1; },
                vLineWidth: function(i, node) { return 1; },
                hLineColor: function(i, node) { return '#C5C5C5'; },
                vLineColor: function(i, node) { return '#C5C5C5'; }
            }
        }
        """.trimIndent()
    }

    /**
     * Only non-null fields produce a line, so blank strings still appear, and an item whose listed
     * fields are all null yields an empty cell text.
     */
    private fun generateItemDetails(item: InspectionItem): String {
        val details = mutableListOf<String>()

        item.inventoryNumber?.let { details.add("Inventarnummer: $it") }
        item.serialNumber?.let { details.add("Seriennummer: $it") }
        item.product?.name?.let { details.add("Produktname: $it") }
        item.location?.let { details.add("Standort: $it") }
        item.status?.let { details.add("Status: $it") }

        val detailsText = details.joinToString("\n")
        return generateTableCellText(detailsText, listOf("textStandard"))
    }

    private fun generateItemAttachments(item: InspectionItem): String {
        // A null attachment collection is treated the same as an empty one.
        val attachments = item.fileAttachments?.toList() ?: emptyList()
        return if (attachments.isEmpty()) {
            generateTableCellText("Keine Anhänge", listOf("textStandardSmall", "grey"))
        } else {
            val attachmentList = attachments.joinToString("\n") { attachment ->
                val fileName = attachment.remotePath ?: "Unbekannte Datei"
                val mimeType = attachment.mimeType ?: "unknown"
                "$fileName ($mimeType)"
            }
            generateTableCellText("Anhänge:\n$attachmentList", listOf("textStandardSmall"))
        }
    }

}
