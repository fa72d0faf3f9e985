/*
 * Builds the inspection-object directory of a team report as JavaScript document-definition text:
 * a translated heading, a spacer and a table with one row per inspection item showing its
 * assessment counts per color. generateDirectoryTable drives the work. It turns each item into
 * InspectionItemData (escaped title, color counts, toc id, group key) and picks which colors get
 * their own bar-and-count column pair. It then splits items into groups and emits, per group, a
 * group header, a column header, an optional legend, the item rows, a subtotal and a spacer. Every
 * row builder and the widths list share one column layout: title, two cells per chosen color, the
 * change column in the normal layout, other colors, and page. They must change together. The
 * special racks layout fixes the color columns to green, orange and red and drops the change
 * column.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Assessment
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells as cells
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Styles as styles
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/**
 * inspectionItems may be null, and every method treats null like an empty list. templateOptions
 * supplies groupBy and specialRacksReportLayout, which decide the grouping, the color columns, the
 * extra column and the table lines.
 */
class DirectorySection(
    private val inspectionItems: List<InspectionItem>?,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    /**
     * Upper bound on the number of color columns in the normal layout. Any of green, orange and
     * red that are present count toward it, so with all three present only three other colors get
     * columns and the rest fall into the other-colors column.
     */
    private val standardMaxColorsColumns = 6

    override val sectionName: String
        get() = "InspectionObjectDirectory"

    /**
     * Only flags a missing or empty item list, as a warning string; an empty result means nothing
     * to report. Generation does not depend on this, since generateDirectoryTable emits a
     * placeholder text node for the same case.
     */
    override fun validate(): List<String> {
        val errors = mutableListOf<String>()
        val items = inspectionItems ?: emptyList()
        if (items.isEmpty()) {
            errors.add("Warning: No inspection items found for directory")
        }
        return errors
    }

    /**
     * The fragments are joined with commas and no surrounding brackets, so the result can be
     * spliced into an enclosing array of content nodes.
     */
    override fun generateContent(): String = listOf(
            generateDirectoryHeader(),
            TeamReportTemplateUtils.createSpacer(18),
            generateDirectoryTable()
        ).joinToString(",\n")

    /**
     * The heading text is an i18n.t call evaluated on the JavaScript side, so the wording comes
     * from the translation key, not from this code.
     */
    private fun generateDirectoryHeader(): String = """{
    text: i18n.t('pruefobjektverzeichnis'),
    style: ['header'],
    width: '*',
    margin: [4, 0, 0, 0]
}"""

    /**
     * Calculate the group key for an inspection item based on the current grouping setting.
     * @return Either the joined product description, the location, a fallback i18n key, or null when grouping is disabled
     */
    private fun getGroupKeyForItem(inspectionItem: InspectionItem): String? {
        // The result is a JavaScript expression, not plain text: either a quoted, escaped literal
        // or an i18n.t call, which is why generateGroupHeaderRow passes it with textIsExpression.
        // Null means no grouping, and groupItemsByKey then puts every item into a single group.
        return when (templateOptions.groupBy) {
            TeamReportTemplateOptions.GroupBy.NONE -> null
            TeamReportTemplateOptions.GroupBy.BY_INVENTORY_TEMPLATE -> {
                // Null or blank product fields are skipped and the rest joined in category, name,
                // manufacturer, model order; e.g. category A, null name, manufacturer B and blank
                // model give 'A, B'. A product whose fields are all blank still yields a quoted
                // literal, so it groups apart from items without a product.
                val categoryKey = inspectionItem.product?.let { product ->
                    // merge product.category, .name, .manufacturer, .model into a single string separated by ", "
                    val parts = mutableListOf<String>()
                    product.category?.let { cat -> if (cat.isNotBlank()) parts.add(cat) }
                    product.name?.let { name -> if (name.isNotBlank()) parts.add(name) }
                    product.manufacturer?.let { mfg -> if (mfg.isNotBlank()) parts.add(mfg) }
                    product.model?.let { model -> if (model.isNotBlank()) parts.add(model) }
                    "'" + TeamReportTemplateUtils.escapeForJs(parts.joinToString(", ")) + "'"
                }
                // All items without a product share one group, labelled by this translation key.
                categoryKey ?: "i18n.t('label_no_inventory_template')"
            }
            else -> {
                // Every groupBy value other than NONE and BY_INVENTORY_TEMPLATE groups by
                // location; null and blank locations share the no-location group.
                inspectionItem.location
                    ?.takeIf { it.isNotBlank() }
                    ?.let { "'" + TeamReportTemplateUtils.escapeForJs(it) + "'" }
                    ?: "i18n.t('label_no_location')"
            }
        }
    }

    private fun generateDirectoryTable(): String {
        val items = inspectionItems ?: emptyList()

        // Returning a single text node here keeps the table code below free of empty-list cases,
        // which would otherwise produce a table with no rows.
        if (items.isEmpty()) {
            return "{ text: 'Keine Prüfgegenstände vorhanden', style: ['textStandard'] }"
        }

        // index is the position in the whole input list, so each tocId stays unique even after
        // items are regrouped.
        val itemsData = items.mapIndexed { index, item ->
            val itemTitle = generateItemTitle(item)
            val escapedItemTitle = TeamReportTemplateUtils.escapeForJs(itemTitle)
            val assessmentCounts = calculateAssessmentCounts(item)
            val groupKey = getGroupKeyForItem(item)

            InspectionItemData(
                index = index,
                title = escapedItemTitle,
                assessmentCounts = assessmentCounts,
                tocId = "tokenID$index",
                groupKey = groupKey
            )
        }

        // Totals per color over all items; the key may be null when an assessment has no color.
        // E.g. items {green: 2, grey: 1} and {green: 1, blue: 3} give {green: 3, grey: 1, blue:
        // 3}.
        val colorsCount = mutableMapOf<String?, Int>()
        for (item in itemsData) {
            for (color in item.assessmentCounts.entries) {
                colorsCount[color.key] = (colorsCount[color.key] ?: 0) + (item.assessmentCounts[color.key] ?: 0)
            }
        }
        // Snapshot of every color seen, used after column selection to work out which colors only
        // appear in the other-colors column.
        val allColors = colorsCount.keys.toSet()
        // Highest total first, so the most frequent non-standard colors win the limited columns.
        // The sort is stable, so ties keep the order in which colors were first counted.
        val sortedColors = colorsCount.toList().sortedByDescending { it.second }

        val colors = mutableListOf<String?>()

        // Standard colors come first in fixed green, orange, red order and only if some item used
        // them. The special layout is the exception: all three are always shown, even with zero
        // counts.
        if (
            colorsCount.containsKey(TeamReportStyle.Colors.green) ||
            templateOptions.specialRacksReportLayout
        ) {
            colors.add(TeamReportStyle.Colors.green)
        }
        if (
            colorsCount.containsKey(TeamReportStyle.Colors.orange) ||
            templateOptions.specialRacksReportLayout
        ) {
            colors.add(TeamReportStyle.Colors.orange)
        }
        if (
            colorsCount.containsKey(TeamReportStyle.Colors.red) ||
            templateOptions.specialRacksReportLayout
        ) {
            colors.add(TeamReportStyle.Colors.red)
        }
        // In the normal layout, remaining slots up to standardMaxColorsColumns go to the most
        // frequent other colors. E.g. green, orange and red present plus grey 5, blue 4, black 2
        // and cyan 1 give six columns ending in grey, blue, black, while cyan goes to
        // remainingColors. The special layout skips this, so it always has exactly three color
        // columns.
        if (!templateOptions.specialRacksReportLayout) {
            for (color in sortedColors) {
                if (color.first != TeamReportStyle.Colors.green && color.first != TeamReportStyle.Colors.orange && color.first != TeamReportStyle.Colors.red) {
                    if (colors.size >= standardMaxColorsColumns) {
                        break
                    } else {
                        colors.add(color.first)
                    }
                }
            }
        }
        // Collect remaining colors not shown as individual columns.
        val remainingColors = allColors.toMutableSet() subtract colors.toSet()

        // Collect all rows
        val allRows = mutableListOf<String>()

        // Group items if grouping is enabled
        val groups = groupItemsByKey(itemsData)
        val groupCount = groups.size

        // Generate all group headers and items
        for ((groupIndex, group) in groups.withIndex()) {
            // Each group repeats both the group header and the column header, so every group reads
            // as a standalone block with its own subtotal.
            allRows.add(generateGroupHeaderRow(group.groupKey, colors.size))
            allRows.add(generateHeaderRow(colors.size))

            if (templateOptions.specialRacksReportLayout) {
                // The legend row has a fixed nine cells, which matches the special layout's column
                // count: 1 + 3 × 2 + 0 + 2.
                allRows.add(generateColorLegendRow())
            }

            for ((itemIndex, item) in group.items.withIndex()) {
                // itemIndex restarts at zero for each group, so the alternating row shading
                // restarts with every group.
                allRows.add(generateInspectionItemRow(item, itemIndex, colors, remainingColors))
            }

            // Add subtotal row for this group
            allRows.add(generateGroupSubtotalRow(group.items, colors, remainingColors))

            // Add spacer between groups
            if (groupIndex < groupCount - 1) {
                // Spacer rows go only between groups, never after the last one.
                allRows.add(generateSpacerRow(colors.size))
            }
        }

        // One width per table column, in the order every row emits its cells: title, bar and count
        // per color, the change column (normal layout only), other colors, page. The count must
        // equal the cells per row, 2 × colors + extra + 3, or columns misalign.
        val allWidths = mutableListOf<Any>()

        allWidths.add("45%")
        for (i in colors.indices) {
            if (templateOptions.specialRacksReportLayout) {
                // In the special layout the width is "auto" here, with "*" for the count cell that
                // follows.
                allWidths.add("auto") // colored bars are sized to their content
                allWidths.add("*")    // count column takes the remaining space
            } else {
                // In the normal layout the bar and count columns have fixed widths, and the change
                // column added below takes the leftover space.
                allWidths.add(5)  // colored bars have a fixed width
                allWidths.add(25)  // count column has a fixed width
            }
        }

        if (!templateOptions.specialRacksReportLayout) {
            // additional change column
            allWidths.add("*")
        }
        allWidths.add("auto")  // other colors column has auto width
        allWidths.add(40)  // page number column has fixed width

        // For special racks layout: no lines above and below the first row
        // For normal layout: no line above the first row
        val hLineLogic = if (templateOptions.specialRacksReportLayout) """hLineWidth: function(i, node) {
                    if (i === 0 || i === 1) return 0;
                    return 1;
                },""" else """hLineWidth: function(i, node) {
                    if (i === 0) return 0;
                    return 1;
                },"""

        // Ints are written bare and everything else quoted; e.g. two colors in the normal layout
        // give ['45%', 5, 25, 5, 25, '*', 'auto', 40]. hLineWidth index 0 is the line above the
        // first row, which is always a group header row. The special layout also hides the line
        // under it.
        return """
        {
            table: {
                widths: [${allWidths.joinToString(transform = { if (it is Int) "$it" else "'$it'" })}],
                body: [
                    ${allRows.joinToString(",\n                    ")},
                ],
                width: '*',
                headerRows: 0,
                dontBreakRows: true
            },
            layout: {
                $hLineLogic
                vLineWidth: function(i, node) {
                    return 0;
                },
                hLineColor: function(i, node) { return '#2e2e2e'; },
                paddingLeft: function(i, node) { return 0; },
                paddingRight: function(i, node) { return 0; },
                paddingTop: function(i, node) { return 0; },
                paddingBottom: function(i, node) { return 0; }
            }
        }
        """.trimIndent()
    }

    /**
     * Cells must add up to the table's column count: a title heading, one cell spanning all color
     * and change columns, colSpan − 1 '{}' placeholders, then the other-colors and page headings.
     * E.g. four colors in the normal layout give colSpan 9, eight placeholders and 12 cells,
     * matching 2 × 4 + 1 + 3.
     */
    private fun generateHeaderRow(colorsCount: Int): String {
        val extraColumnsCount = getExtraColumnsCount()

        val headerText =
            if (templateOptions.specialRacksReportLayout) "i18n.t('regale')"
            else "i18n.t('pruefobjekt')"

        val assessmentText =
            if (templateOptions.specialRacksReportLayout) "i18n.t('po_verzeichnis_bewertungen_gruenorangerot')"
            else "i18n.t('pdf_verzeichnis_anzahl_bewertungen')"

        val row = mutableListOf<String>()
        // The last border flag is true only in the normal layout, so only that layout draws this
        // border on the heading cells.
        row.add(
            cells.headerCell(
                headerText,
                styles.styleList("textBigger"),
                "left",
                "[false, false, false, ${!templateOptions.specialRacksReportLayout}]",
            )
        )
        row.add(
            cells.styledCell(
                assessmentText,
                styles.styleList("textBigger"),
                textIsExpression = true,
                border = "[false, false, false, ${!templateOptions.specialRacksReportLayout}]",
                alignment = "left",
                bold = true,
                colSpan = colorsCount * 2 + extraColumnsCount,
            )
        )
        // The placeholders occupy the columns covered by the spanning cell after its first one;
        // without them, later cells would shift left.
        for (i in 0 until colorsCount * 2 + extraColumnsCount - 1) {
            row.add("{}")
        }

        row.add(
            cells.styledCell(
                "i18n.t('listen_antwort_sonstiges')",
                styles.styleList("textBigger"),
                textIsExpression = true,
                border= "[false, false, false, ${!templateOptions.specialRacksReportLayout}]",
                alignment = "center",
                bold = true,
            )
        )
        row.add(
            cells.styledCell(
                "i18n.t('seite')",
                styles.styleList("textBigger"),
                textIsExpression = true,
                border = "[false, false, false, ${!templateOptions.specialRacksReportLayout}]",
                alignment = "right",
                bold = true,
            )
        )

        return """
        [
            ${row.joinToString(", ")}
        ]
        """.trimIndent()
    }

    /**
     * Joins the non-empty inventory number, serial number (prefixed "SN ") and location with " -
     * "; e.g. inventory A1, serial 77 and no location give "A1 - SN 77". With none of these the
     * item id is used, or a fixed fallback text. The result is raw text; the caller escapes it for
     * JavaScript.
     */
    private fun generateItemTitle(item: InspectionItem): String {
        val parts = mutableListOf<String>()

        // Basic identifiers
        item.inventoryNumber?.let { if (it.isNotEmpty()) parts.add(it) }
        item.serialNumber?.let { if (it.isNotEmpty()) parts.add("SN $it") }
        item.location?.let { if (it.isNotEmpty()) parts.add(it) }

        // Product info
        val productParts = mutableListOf<String>()

        // Combine basic identifiers with - and product info with ,
        return when {
            parts.isNotEmpty() && productParts.isNotEmpty() -> "${parts.joinToString(" - ")},\\n${productParts.joinToString(", ")}"
            productParts.isNotEmpty() -> productParts.joinToString(", ")
            parts.isNotEmpty() -> parts.joinToString(" - ")
            else -> item.id ?: "Unknown Item"
        }
    }

    /**
     * Counts resolved assessments per normalized color across all inspection lists of the item.
     * Each inspection point is matched to an assessment by the pair of assessment list id and
     * assessment id, and points without a match are not counted. Colors are lowercased and
     * variants folded onto the standard green, orange or red, so different shades sum under one
     * key.
     */
    private fun calculateAssessmentCounts(item: InspectionItem): Map<String?, Int> {
        // Helper function to create composite key for assessment lookup
        fun getAssessmentKey(assessmentListId: String?, assessmentId: String?): String {
            // Null ids appear as the text "null" in the key, so a point and an assessment that
            // both lack ids still match.
            return "$assessmentListId - $assessmentId"
        }

        // Map color variants onto the standard green, orange and red values
        fun getColorValue(color: String?): String? {
            // Colors outside every variant set are returned unchanged and get their own key,
            // ending up either in a column of their own or in the other-colors column.
            return if (TeamReportStyle.Colors.greenVariants.contains(color)) {
                TeamReportStyle.Colors.green
            } else if (TeamReportStyle.Colors.orangeVariants.contains(color)) {
                TeamReportStyle.Colors.orange
            } else if (TeamReportStyle.Colors.redVariants.contains(color)) {
                TeamReportStyle.Colors.red
            } else color
        }

        val count = mutableMapOf<String?, Int>()
        try {
            item.inspectionLists?.forEach { inspectionList ->
                val sections = inspectionList.inspectionSections ?: emptyList()
                // The map is rebuilt for each inspection list, so points resolve only against
                // assessments of their own list. A repeated key keeps the last assessment stored.
                val assessmentMap = mutableMapOf<String, Assessment>()
                inspectionList.assessmentLists?.forEach { assessmentList ->
                    assessmentList.assessments?.forEach { assessment ->
                        assessmentMap[getAssessmentKey(assessmentList.id, assessment.id)] = assessment
                    }
                }
                // Sections with no resolvable point are dropped. The null check below still skips
                // points that do not resolve inside the sections that are kept.
                sections.filter {
                    // Keep only sections with at least one resolvable assessment
                    it.inspectionPoints?.any { ip -> assessmentMap.containsKey(getAssessmentKey(ip.assessmentListId, ip.assessmentId)) } == true
                }.forEach { section ->
                    section.inspectionPoints?.forEach { ip ->
                        // Use composite key for assessment lookup
                        val assessment = assessmentMap[getAssessmentKey(ip.assessmentListId, ip.assessmentId)]
                        if (assessment != null) {
                            // let is called without a safe call, so a missing color reaches
                            // getColorValue as null and is counted under that key.
                            val color = assessment.color?.lowercase().let {
                                getColorValue(it)
                            }
                            // E.g. two points whose assessments use a green variant and one with
                            // no color give {green: 2, null: 1}.
                            count[color] = (count[color] ?: 0) + 1
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore errors and return the counts gathered so far
        }
        // If an exception is thrown, counting stops and the counts gathered so far for this item
        // are returned. A failing item therefore shows partial or empty counts rather than ending
        // the report.
        return count
    }

    /**
     * Emits cells in column order: title, bar and count per chosen color, an empty change cell in
     * the normal layout, the summed other colors, then the page cell. Shading alternates within a
     * group: index 0 gets #EEEEEE, 1 white, 2 #EEEEEE again.
     */
    private fun generateInspectionItemRow(item: InspectionItemData, rowIndex: Int, colors: List<String?>, remainingColors: Set<String?>): String {
        val cellColor = if (rowIndex % 2 != 0) "white" else "#EEEEEE"
        val border = "[false, false, false, false]"

        val itemTitleCell = cells.styledCell(
            text = item.title,
            style = styles.styleList("textStandard", "black"),
            border = border,
            fillColor = cellColor,
            valign = "middle",
            margin = "[0, 2, 0, 0]",
        )

        val rowCells = mutableListOf<String>()
        rowCells.add(itemTitleCell)

        for (color in colors) {
            val barCount = item.assessmentCounts[color] ?: 0
            // The fill color is passed as a quoted JavaScript literal and unquoted again by the
            // column builders.
            rowCells.add(generateAssessmentBarColumn(color, barCount, border, "'${cellColor}'"))
            rowCells.add(generateAssessmentCountColumn(barCount, border, "'${cellColor}'"))
        }

        // E.g. remainingColors {cyan, null} and counts {cyan: 2, null: 1, green: 4} put 3 in the
        // other-colors column; green has its own column and is excluded.
        val colorOther = remainingColors.sumOf { color ->
            item.assessmentCounts[color] ?: 0
        }

        // remove additional change column in special racks layout
        if (!templateOptions.specialRacksReportLayout) {
            rowCells.add(cells.emptyCellWithFillAndBorder(cellColor, border))
        }

        rowCells.add(generateAssessmentCountColumn(colorOther, border, "'${cellColor}'", "center"))

        // The final cell sits in the page column and has no text. It carries the item's toc id and
        // repeats the row's fill and border.
        return """
        [
            ${rowCells.joinToString(", ")},
            { 
                toc: { id: '${item.tocId}' },
                fillColor: '$cellColor',
                border: $border,
                style: ${styles.styleList("textStandard", "alignmentCenter")},
                margin: [0, 0, 0, 0],
                valign: 'middle'
            }
        ]
        """.trimIndent()
    }

    /**
     * Draws a single bold "I" in the column color as a bar only when the count is positive and the
     * color is non-null. Otherwise it emits an empty cell with the same fill and style, so the row
     * stays aligned. A null color column therefore always renders empty bars.
     */
    private fun generateAssessmentBarColumn(color: String?, count: Int, border: String, cellColor: String): String {
        // Convert cellColor from JavaScript string literal to plain fillColor
        // e.g., "'white'" -> "white" or "white"
        val fillColor = if (cellColor.startsWith("'") && cellColor.endsWith("'")) {
            // E.g. "'#EEEEEE'" becomes "#EEEEEE"; unquoted input is passed through unchanged.
            cellColor.substring(1, cellColor.length - 1)
        } else {
            cellColor
        }

        return if (count > 0 && color != null) {
            cells.styledCell(
                text = "I",
                style = styles.styleList("textStandard", "bold", "alignmentRight"),
                border = border,
                fillColor = fillColor,
                color = color,
                valign = "middle",
                margin = "[0, 2, 0, 0]",
            )
        } else {
            cells.styledCell(
                text = "",
                style = styles.styleList("textStandard", "bold", "alignmentRight"),
                border = border,
                fillColor = fillColor,
                valign = "middle",
                margin = "[0, 2, 0, 0]",
            )
        }
    }

    private fun generateAssessmentCountColumn(count: Int, border: String, cellColor: String, alignment: String = "left"): String {
        // Convert cellColor from JavaScript string literal to plain fillColor
        val fillColor = if (cellColor.startsWith("'") && cellColor.endsWith("'")) {
            cellColor.substring(1, cellColor.length - 1)
        } else {
            cellColor
        }

        // Zero counts render as empty text, so only non-zero numbers appear. Alignment defaults to
        // left, and the other-colors column passes center.
        val cellText = if (count > 0) "$count" else ""
        return cells.styledCell(
            text = cellText,
            style = styles.styleList("textStandard"),
            border = border,
            fillColor = fillColor,
            alignment = alignment,
            valign = "middle",
            margin = "[2, 2, 0, 0]",
        )
    }

    private fun generateTotalsRow(totals: AssessmentTotals): String {
        val border = "[false, true, false, false]"

        val totalItemsCell = cells.styledCell(
            text = "i18n.t('gesamt') + ':' + '\u00a0' + '${totals.items}'",
            textIsExpression = true,
            style = styles.styleList("textStandard", "black"),
            border = border,
            fillColor = "white",
            bold = true,
            valign = "middle",
            margin = "[0, 2, 0, 0]",
        )

        val spacerCell = cells.styledCell(
            text = " ",
            style = styles.styleList("textStandard"),
            border = border,
            fillColor = "white",
            valign = "middle",
            margin = "[0, 2, 0, 0]",
        )

        return """
        [
            $totalItemsCell,
            ${generateAssessmentBarColumn("#84D922", totals.green, border, "'white'")},
            ${generateAssessmentCountColumn(totals.green, border, "'white'")},
            ${generateAssessmentBarColumn("#FF9900", totals.orange, border, "'white'")},
            ${generateAssessmentCountColumn(totals.orange, border, "'white'")},
            ${generateAssessmentBarColumn("#D7243A", totals.red, border, "'white'")},
            ${generateAssessmentCountColumn(totals.red, border, "'white'")},
            ${generateAssessmentBarColumn("#AEAEAE", totals.grey, border, "'white'")},
            ${generateAssessmentCountColumn(totals.grey, border, "'white'")},
            $spacerCell
        ]
        """.trimIndent()
    }

    /**
     * Groups appear in the order their key first occurs, and items keep input order within a
     * group; with grouping disabled every key is null, giving one group. mapNotNull drops nothing
     * here, since every key in groupOrder came from the same list that was grouped.
     */
    private fun groupItemsByKey(itemData: List<InspectionItemData>): List<GroupData> {
        val grouped = itemData.groupBy { it.groupKey }
        // Preserve original order of groups
        val groupOrder = itemData.map { it.groupKey }.distinct()
        return groupOrder.mapNotNull { groupKey ->
            grouped[groupKey]?.let { items ->
                GroupData(groupKey = groupKey, items = items)
            }
        }
    }

    /**
     * Used only in the special layout. Its cells line up with the three fixed color columns: an
     * empty title cell, a bar and a translated label per color, then empty other-colors and page
     * cells.
     */
    private fun generateColorLegendRow(): String {
        val emptyCell = cells.styledCell(
            " ",
            styles.styleList("textStandard"),
            "[false, false, false, true]",
            fillColor = "white",
            valign = "middle",
            margin = "[0, 2, 0, 0]",
        )

        fun legendBarWithLabel(color: String, labelKey: String): Pair<String, String> {
            val barCell = cells.styledCell(
                "I",
                styles.styleList("textStandard", "bold", "alignmentRight"),
                "[false, false, false, true]",
                fillColor = "white",
                color = color,
                valign = "middle",
                margin = "[0, 2, 0, 0]",
            )
            val labelCell = cells.styledCell(
                "i18n.t('$labelKey')",
                styles.styleList("textStandard", "alignmentLeft"),
                "[false, false, false, true]",
                fillColor = "white",
                textIsExpression = true,
                bold = true,
                valign = "middle",
                margin = "[2, 2, 0, 0]",
            )
            return Pair(barCell, labelCell)
        }

        val (g, gl) = legendBarWithLabel("#84D922", "listen_antwort_gruen")
        val (o, ol) = legendBarWithLabel("#FF9900", "listen_antwort_orange")
        val (r, rl) = legendBarWithLabel("#D7243A", "listen_antwort_rot")

        return """
        [
            $emptyCell,
            $g,
            $gl,
            $o,
            $ol,
            $r,
            $rl,
            $emptyCell,
            $emptyCell
        ]
        """.trimIndent()
    }

    /**
     * Generate header row for a group
     */
    private fun generateGroupHeaderRow(groupKey: String?, colorsCount: Int): String {
        // colSpan covers every column (title, two per color, change column if any, other colors
        // and page), and the placeholders fill the spanned columns after the first. E.g. three
        // colors in the special layout give colSpan 9 and 8 placeholders.
        val extraColumnsCount = getExtraColumnsCount()
        val colSpan = colorsCount * 2 + 3 + extraColumnsCount

        // Create the header cell based on whether groupKey is null (no grouping) or not
        val headerCell = if (groupKey == null) {
            // If no grouping, create a plain empty cell
            """{ text: '', colSpan: $colSpan, border: [false, false, false, false] }"""
        } else {
            // If grouping enabled, create the styled cell with the group name
            cells.styledCell(
                text = groupKey,
                textIsExpression = true,
                style = styles.styleList("headerSmall"),
                border = "[false, false, false, false]",
                bold = true,
                colSpan = colSpan,
                valign = "middle",
                margin = "[0, 10, 0, 0]"
            )
        }

        val emptyCell = "{}"
        val rowCells = mutableListOf<String>()
        rowCells.add(headerCell)
        for (i in 0 until colorsCount * 2 + extraColumnsCount + 2) {
            rowCells.add(emptyCell)
        }

        return "[ "+rowCells.joinToString(", ")+" ]"
    }

    /**
     * Generate a subtotal row for a group
     */
    private fun generateGroupSubtotalRow(
        items: List<InspectionItemData>,
        colors: List<String?>,
        remainingColors: Set<String?>
    ): String {
        val border = "[false, true, false, false]"

        // Create the first cell with the "Gesamt" label and item count
        val totalItemsCell = cells.styledCell(
            text = "i18n.t('gesamt')+':\\u00A0${items.size}'",
            textIsExpression = true,
            style = styles.styleList("textStandard"),
            border = border,
            fillColor = "white",
            bold = true,
            valign = "middle",
            margin = "[0, 2, 0, 0]" // Standard margin without white space before
        )

        val spacerCell = cells.styledCell(
            text = "",
            style = styles.styleList("textStandard"),
            border = border,
            fillColor = "white",
            valign = "middle",
            margin = "[0, 2, 0, 0]" // Standard margin
        )

        val cellsList = mutableListOf<String>()
        cellsList.add(totalItemsCell)

        // Sum up assessment counts for all items in this group
        val totalCounts = mutableMapOf<String?, Int>()
        // Same summation as the table-wide totals, limited to this group's items; a color missing
        // from one item simply adds nothing.
        for (item in items) {
            for (entry in item.assessmentCounts) {
                totalCounts[entry.key] = (totalCounts[entry.key] ?: 0) + (item.assessmentCounts[entry.key] ?: 0)
            }
        }

        // Generate assessment columns for each color
        for (color in colors) {
            // Colors with no assessments in this group get a zero count and therefore an empty bar
            // and count cell.
            val count = totalCounts[color] ?: 0
            cellsList.add(generateAssessmentBarColumn(color, count, border, "'white'"))
            cellsList.add(generateAssessmentCountColumn(count, border, "'white'"))
        }

        // Add "other" column
        val colorOther = remainingColors.sumOf { color -> totalCounts[color] ?: 0 }

        // Remove additional change column in special racks layout
        if (!templateOptions.specialRacksReportLayout) {
            // Keeps the change column aligned; in the special layout there is no such column, so
            // no cell is added.
            cellsList.add(spacerCell)
        }

        // The other-colors total sums every color that has no column of its own, using the same
        // remainingColors as the item rows, so subtotals match the rows above.
        cellsList.add(generateAssessmentCountColumn(colorOther, border, "'white'", "center"))

        // Add page number column
        cellsList.add(spacerCell)

        return """
        [
            ${cellsList.joinToString(", ")}
        ]
        """.trimIndent()
    }

    /**
     * Generate a spacer row between groups
     */
    private fun generateSpacerRow(colorsCount: Int): String {
        // One empty cell per column: 1 + 2 × colors + extra + 2, matching the widths list.
        val extraColumnsCount = getExtraColumnsCount()

        val emptyCell = cells.styledCell(
            " ",
            styles.styleList("textStandard"),
            border = "[false, false, false, false]",
            fillColor = "white",
            valign = "middle",
            margin = "[0, 4, 0, 0]"
        )

        // Create a row with an empty cell for every column
        val rowCells = mutableListOf<String>()
        rowCells.add(emptyCell)
        for (i in 0 until colorsCount * 2 + extraColumnsCount + 2) {
            rowCells.add(emptyCell)
        }
        return """
        [
            ${rowCells.joinToString(", ")}
        ]
        """.trimIndent()
    }

    /**
     * Number of change columns: one in the normal layout, none in the special racks layout. Every
     * column-count formula in this class adds this value.
     */
    private fun getExtraColumnsCount(): Int {
        // no additional change column in special racks layout
        return if (templateOptions.specialRacksReportLayout) 0 else 1
    }

    private data class AssessmentTotals(
        val items: Int = 0,
        val red: Int = 0,
        val orange: Int = 0,
        val green: Int = 0,
        val grey: Int = 0
    )

    /**
     * title is already escaped for a JavaScript string literal. assessmentCounts maps normalized
     * color, possibly null, to its count. tocId is unique per input position.
     */
    private data class InspectionItemData(
        val index: Int,
        val title: String,
        val assessmentCounts: Map<String?, Int>,
        val tocId: String,
        val groupKey: String?  // Product description or location key, null when grouping is disabled
    )

    /**
     * Items are kept in input order. A null groupKey produces an untitled header row.
     */
    private data class GroupData(
        val groupKey: String?,  // Nullable to allow no grouping
        val items: List<InspectionItemData>
    )
}
