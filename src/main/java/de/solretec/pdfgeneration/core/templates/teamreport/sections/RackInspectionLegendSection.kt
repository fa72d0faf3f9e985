package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/**
 * A TeamReport-specific section for displaying the legend of the rack inspection.
 *
 * This section is responsible for:
 * - Displaying an image of the rack
 * - Showing a legend table with the meaning of different letters and damage categories
 * - Displaying the color conventions for different wear levels
 *
 * The section:
 * - Uses team report layout and styling
 * - Embeds a predefined rack image
 * - Creates a structured legend table
 * - Uses team report color conventions for wear levels
 */
class RackInspectionLegendSection(
    private val inspection: Inspection
) : PdfSection {

    /**
     * Returns the name of this section.
     *
     * @return The section name "RackInspectionLegend"
     */
    override val sectionName: String get() = "RackInspectionLegend"

    /**
     * Validates the PDF data for this section.
     *
     * This section requires no specific validation as it uses a predefined image
     * and standard legend structure.
     *
     * @return An empty list of validation issues
     */
    override fun validate(): List<String> {
        // No specific validation needed for legend section
        return emptyList()
    }

    /**
     * Generates the PDF content for this section.
     *
     * @return A string containing the PDF definition for the rack inspection legend
     */
    override fun generateContent(): String {
        // The list order is the top-to-bottom print order. The pieces are joined with commas but
        // get no enclosing brackets, so the result is a bare sequence of content elements.
        return listOf(
            generateSectionHeader(),
            generateClassificationTitle(),
            generateSpacer(15),
            generateRackImage(),
            generateSpacer(15),
            generateMainTable(),
            generateSpacer(15),
            generateConventionTitle(),
            generateSpacer(5),
            generateDescriptionsTable()
        ).joinToString(",\n")
    }

    /**
     * Generates the section header.
     *
     * @return Section header definition
     */
    private fun generateSectionHeader(): String = """{
    text: i18n.t('pdf_spezielleanhaenge_regal'),
    style: ['header'],
    width: '*'
}"""

    /**
     * Generates the classification title.
     *
     * @return Classification title definition
     */
    private fun generateClassificationTitle(): String = """{
    text: i18n.t('pdf_spezielleanhaenge_regal_classification'),
    style: ['assessmentOverviewTableHeader'],
    width: '*'
}"""

    /**
     * Creates a vertical spacer with specified height.
     * 
     * @param height The height of the spacer in points
     * @return A string containing the PDF definition for a spacer
     */
    private fun generateSpacer(height: Int): String = TeamReportTemplateUtils.createSpacer(height)

    /**
     * Generates the rack image section.
     * Uses the image resolution mechanism with an explicit ID.
     *
     * @return Image definition
     */
    private fun generateRackImage() = TeamReportTemplateUtils.generateResolveImageForIdJs(
        lookupKeyRaw = "rackLegend",
        fitWidth = 400,
        fitHeight = 150,
        margin = TeamReportStyle.Margins.none,
        alignment = "center",
        canvasFallbackSize = 100
    )

    /**
     * Generates the main legend table structure.
     *
     * @return Table definition with 5-column layout
     */
    private fun generateMainTable(): String = """
        {
            "table": {
                widths: [3, 100, 100, 100, 100],
                headerRows: 1,
                heights: 20,
                body: ${generateTableBody()},
            },
            margin: [20, 0, 0, 0],
            "layout": ${getMainTableLayout()}
        }
        """.trimIndent()

    /**
     * Gets the layout configuration for the main legend table.
     *
     * @return Main table layout definition
     */
    private fun getMainTableLayout(): String =
        "{ hLineWidth: function (i, node) { return 1; }, vLineWidth: function (i, node) { return 1; }, hLineColor: function (i, node) { return \"black\"; }, vLineColor: function (i, node) { return \"black\"; } }"

    /**
     * Generates the complete table body for the legend.
     *
     * @return Table body definition with header and data rows
     */
    private fun generateTableBody(): String {
        /**
         * A container for table row data.
         *
         * @property content List of text content for each cell in the row
         * @property colors List of background colors for each cell
         * @property borders List of border settings for each cell
         */
        data class TableRowData(
            val content: List<String>,
            val colors: List<String>,
            val borders: List<List<Boolean>>
        )

        // Every row must supply exactly five entries in content, colors and borders, to match the
        // five widths [3, 100, 100, 100, 100]. The 3-wide first column is a colour stripe, filled
        // only on the green, orange and red threshold rows. Each border is four booleans in
        // pdfmake order [left, top, right, bottom]; for example, [true, false, true, false] draws
        // only side lines around the header letters.
        val rowData = listOf(
            TableRowData(
                content = listOf(" ", " ", "A", "B", "C"),
                colors = listOf("white", "white", "white", "white", "white"),
                borders = listOf(
                    listOf(false, false, false, false),
                    listOf(false, false, false, false),
                    listOf(true, false, true, false),
                    listOf(true, false, true, false),
                    listOf(true, false, false, false)
                )
            ),
            TableRowData(
                content = listOf(" ", "i18n.t('pdf_spezielleanhaenge_regal_zustand')",
                    "i18n.t('pdf_legende_a_erklaerung')", "i18n.t('pdf_legende_b_erklaerung')",
                    "i18n.t('pdf_legende_c_erklaerung')"),
                colors = listOf("white", "white", "white", "white", "white"),
                borders = listOf(
                    listOf(false, false, false, true),
                    listOf(false, false, false, true),
                    listOf(true, false, true, true),
                    listOf(true, false, true, true),
                    listOf(true, false, false, true)
                )
            ),
            TableRowData(
                content = listOf(" ", "i18n.t('listen_antwort_gruen')", "< 3 mm", "< 5 mm", "< 10 mm"),
                colors = listOf("#599B0C", "white", "white", "white", "white"),
                borders = listOf(
                    listOf(false, true, false, true),
                    listOf(false, true, true, true),
                    listOf(true, true, true, true),
                    listOf(true, true, true, true),
                    listOf(true, true, false, true)
                )
            ),
            TableRowData(
                content = listOf(" ", "i18n.t('listen_antwort_orange')", ">= 3 mm", ">= 5 mm", ">= 10 mm"),
                colors = listOf("#FF9900", "white", "white", "white", "white"),
                borders = listOf(
                    listOf(false, true, false, true),
                    listOf(false, true, true, true),
                    listOf(true, true, true, true),
                    listOf(true, true, true, true),
                    listOf(true, true, false, true)
                )
            ),
            TableRowData(
                content = listOf(" ", "i18n.t('listen_antwort_rot')", ">= 6 mm", ">= 10 mm", ">= 20 mm"),
                colors = listOf("#D7243A", "white", "white", "white", "white"),
                borders = listOf(
                    listOf(false, true, false, true),
                    listOf(false, true, true, true),
                    listOf(true, true, true, true),
                    listOf(true, true, true, true),
                    listOf(true, true, false, true)
                )
            )
        )

        // Only row 0 is styled as a header, which matches headerRows: 1. Row 1, the translated
        // explanations, keeps the standard weight.
        val rows = rowData.mapIndexed { index, row ->
            createTableRow(
                content = row.content,
                cellColors = row.colors,
                borders = row.borders,
                isHeader = index == 0
            )
        }

        // The body is a JS array of row arrays, one per TableRowData, in the order given.
        return """[
                    ${rows.joinToString(",\n                    ")}
                ]"""
    }

    /**
     * Creates a table row with the given content and formatting.
     *
     * @param content List of text contents for each cell
     * @param cellColors List of background colors for each cell
     * @param borders List of border settings for each cell
     * @param isHeader Whether this row is a header row (bold text)
     * @return Row definition with cells
     */
    private fun createTableRow(
        content: List<String>,
        cellColors: List<String>,
        borders: List<List<Boolean>>,
        isHeader: Boolean
    ): String {
        // Colours and borders are looked up by the content index. If either list is shorter than
        // content, an IndexOutOfBoundsException is thrown.
        val cells = content.mapIndexed { index, text ->
            val color = cellColors[index]
            val border = borders[index]
            // Kotlin prints Booleans as lowercase true and false, which are valid JS literals. The
            // result reads, for example, [true, false, true, false].
            val borderJs = "[${border.joinToString(", ")}]"
            // The header style adds "bold" and otherwise shares the centred standard text style.
            val style = if (isHeader) {
                TeamReportStyle.Styles.styleList("alignmentCenter", "textStandard", "bold")
            } else {
                TeamReportStyle.Styles.styleList("alignmentCenter", "textStandard")
            }

            // Values starting with "i18n.t(" are emitted unquoted, so they run as JS calls and are
            // translated when the document is rendered. Every other value is wrapped in single
            // quotes and becomes a JS string literal, with " " becoming the one-space literal ' '.
            val actualText = if (text.startsWith("i18n.t(")) text else if (text == " ") "' '" else "'$text'"
            "{ text: $actualText, style: $style, fillColor: '$color', border: $borderJs, margin: [0, 4, 0, 0] }"
        }
        // A row is a JS array of cell objects, in column order.
        return "[${cells.joinToString(", ")}]"
    }

    /**
     * Generates the convention title.
     *
     * @return Convention title definition
     */
    private fun generateConventionTitle(): String = """{
    text: i18n.t('pdf_spezielleanhaenge_regal_satz'),
    style: ['assessmentOverviewTableHeader'],
    width: '*'
}"""

    /**
     * Generates the descriptions table with color conventions.
     *
     * @return Descriptions table definition
     */
    private fun generateDescriptionsTable(): String {
        // These colours and colour-name keys must stay in step with the stripe colours and labels
        // of rows 2–4 in the main legend table. If they drift, the two tables no longer agree. Row
        // order here is the print order.
        val descriptions = listOf(
            Triple("#599B0C", "listen_antwort_gruen", "pdf_spezielleanhaenge_regal_gruen"),
            Triple("#FF9900", "listen_antwort_orange", "pdf_spezielleanhaenge_regal_orange"),
            Triple("#D7243A", "listen_antwort_rot", "pdf_spezielleanhaenge_regal_rot")
        )

        // Each Triple is destructured into swatch colour, colour-name key and description key,
        // giving one table row per entry.
        val tableBody = descriptions.map { (color, colorKeyI18n, descKeyI18n) ->
            createDescriptionRow(color, colorKeyI18n, descKeyI18n)
        }

        // Every cell draws all four borders, but the layout paints them 3 pt wide and white. The
        // lines therefore show up as gaps between swatches rather than as visible rules. Width 10
        // is the swatch; "*" gives the text the remaining width.
        return """
        {
            "table": {
                widths: [10, "*"],
                heights: 40,
                headerRows: 0,
                body: [
                    ${tableBody.joinToString(",\n                    ")}
                ]
            },
            "layout": {
                hLineWidth: function (i, node) { return 3; },
                vLineWidth: function (i, node) { return 3; },
                hLineColor: function (i, node) { return 'white'; },
                vLineColor: function (i, node) { return 'white'; }
            }
        }
        """.trimIndent()
    }

    /**
     * Creates a description row with color swatch and explanation.
     *
     * @param color The hex color code for the swatch
     * @param colorKeyI18n The i18n key for the color name
     * @param descKeyI18n The i18n key for the color description
     * @return Description row definition
     */
    private fun createDescriptionRow(color: String, colorKeyI18n: String, descKeyI18n: String): String {
        return """[
                        {
                            text: ' ',
                            fillColor: '$color',
                            border: [true, true, true, true]
                        },
                        {
                            text: i18n.t('$colorKeyI18n') + ":\u00A0" + i18n.t('$descKeyI18n'),
                            style: ${
            TeamReportStyle.Styles.styleList(
                "alignmentLeft",
                "textStandard"
            )
        },
                            fillColor: 'white',
                            border: [true, true, true, true],
                            margin: [10, 0, 0, 0]
                        }
                    ]"""
    }
}
