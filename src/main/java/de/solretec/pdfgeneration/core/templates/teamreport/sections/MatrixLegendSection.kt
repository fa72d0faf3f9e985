/*
 * Renders each matrix-style assessment list as a pdfmake table, written as JavaScript
 * object-literal text, for a team report. Where header or cell text had to be shortened, it adds
 * legend blocks that spell out the full text. Input comes either from inspection items (lists
 * deduplicated by id, cells showing assessment titles, section header shown) or from given lists
 * plus a count map (cells showing counts, no header). generateContent turns every valid list into
 * a Matrix through getMatrix and builds the two header rows, the data rows and the table for each
 * one. A fresh Wrapper per matrix records every shortened text while the rows are built, so the
 * legends are read from it only after the table is complete. All pieces are joined with commas,
 * and i18n.t calls are left as expressions for the template to evaluate.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Assessment
import de.solretec.pdfgeneration.core.model.template.AssessmentList
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TextUtils

/**
 * Generates a matrix legend section for team report PDF, displaying distinct assessment lists arranged in matrix grids.
 *
 * @param assessmentsLists a list of assessment list objects to render as matrix tables
 * @param assessmentValueProvider optional function that transforms assessment IDs to custom display values
 * @param shouldShowSectionHeader determines if the section header should be displayed (only shown when using default assessment titles)
 */
class MatrixLegendSection private constructor(private val assessmentsLists: List<AssessmentList>, private val assessmentValueProvider: ((assessmentId: String) -> String)?, private val shouldShowSectionHeader: Boolean) : PdfSection {
    /**
     * Lists without an id are dropped and the first list seen for each id wins. Cells show each
     * assessment's title and description, and the section header is enabled.
     */
    constructor(inspectionItems: List<InspectionItem>) : this(getDistinctAssessmentLists(inspectionItems), null, true)

    /**
     * Each cell shows the map's count for its assessment id, or a blank when the id is absent. For
     * example, with the map {"a1": 3}, cell a1 shows "3" and every other cell shows " ". No cell
     * legend entries are produced in this mode.
     */
    constructor(
        assessmentsLists: List<AssessmentList>,
        assessmentsCountMap: Map<String, Int>
    ) : this(assessmentsLists, { assessmentId ->
        when (assessmentsCountMap.containsKey(assessmentId)) {
            true -> assessmentsCountMap[assessmentId].toString()
            false -> " "
        }
    }, false) // Don't show section header by default in this constructor

    /**
     * Generates the pdfmake content for the matrix legend section.
     *
     * @return the pdfmake content as a string
     */
    override fun generateContent(): String {
        // The result is a comma-separated sequence of nodes rather than one node, so it must be
        // placed where a list of pdfmake content is expected.
        val content = mutableListOf<String>()
        // Lists that are not matrices, or whose sizes disagree with their labels, are filtered out
        // here and produce no output at all.
        val matrices = getMatrices(assessmentsLists)

        // The header depends on at least one valid matrix, so input with no matrices yields an
        // empty string.
        if (shouldShowSectionHeader && matrices.any()) {
            content.add(buildSectionHeader())
        }

        // A new Wrapper is created for each matrix, with its per-line limit chosen from the column
        // count. As a result, each matrix's legends list only the texts shortened in that matrix.
        matrices.forEach { matrix ->
            val wrapper = Wrapper(getMaxCharsForCellLine(matrix))
            val headers = mutableListOf<String>()
            if (matrix.hasTitle()) {
                headers.add(buildMatrixTitle(matrix))
            }
            val widths = buildWidths(matrix)

            val rows = mutableListOf<String>()
            // The order matters: the second header row wraps the column titles into the Wrapper's
            // map before any cell is built. Cells later look those titles up to show both the
            // shortened and the full form.
            rows.add(buildFirstHeaderRow(matrix))
            rows.add(buildSecondHeaderRow(matrix, wrapper))

            // Each data row has the same cell count as the header rows: columnsCount + 3.
            for (i in 0 until matrix.rowsCount) {
                val columns = mutableListOf<String>()
                // This first cell mirrors the first cell of the second header row, which gives
                // that narrow spacer column the same content on every row below the title row.
                columns.add(
                    TeamReportStyle.Cells.styledCell(text = "' \\n '", border = "[false, false, false, false]")
                )
                // This is a placeholder for the position covered by the rotated y-axis cell, whose
                // rowSpan reaches down through all data rows.
                columns.add(
                    TeamReportStyle.Cells.styledCell(text = " ", border = "[false, false, false, false]")
                )

                // getMatrix checks that rowsTitles has exactly rowsCount entries, so index i is
                // always in range.
                val rowTitle = matrix.rowsTitles[i]
                // The row title is wrapped before that row's cells, so the cells can find its
                // shortened form in the Wrapper.
                val wrappedRowTitle = wrapper.wrapYHeaderIfNeeded(rowTitle)
                // The margin is chosen from the wrapped text, so a title that stays on one line is
                // pushed down to line up with multi-line titles.
                val margin = getMarginForWrappedTitle(wrappedRowTitle)

                columns.add(
                    TeamReportStyle.Cells.styledCell(
                        text = wrappedRowTitle,
                        alignment = "center",
                        margin = margin
                    )
                )
                for (j in 0 until matrix.columnsCount) {
                    // Matrix takes x as the row and y as the column, which is the reverse of the
                    // assessment's own xAxe (column) and yAxe (row).
                    val assessment = matrix.getAssessmentWithCoords(x = i, y = j)
                    // Empty positions get a light grey background and no text.
                    val color = assessment?.color ?: TeamReportStyle.Colors.lightGrey

                    // With a provider, the cell text comes only from the assessment id. An empty
                    // position, or an assessment without an id, shows a blank.
                    val displayTitle = if (assessmentValueProvider != null) {
                        // Use the provided function to get the value
                        val assessmentId = assessment?.id
                        if (assessmentId != null) {
                            assessmentValueProvider.invoke(assessmentId)
                        } else {
                            " "
                        }
                    } else {
                        // Use the default logic
                        val columnTitle = matrix.columnsTitles[j]
                        val title = assessment?.title ?: " "
                        val description = assessment?.description ?: ""
                        // The unwrapped row and column titles are passed on, because the Wrapper's
                        // maps are keyed by the original header text.
                        wrapper.wrapAssessmentIfNeeded(title, description, color, rowTitle, columnTitle)
                    }

                    columns.add(buildAssessmentCell(title = displayTitle, background = color))
                }
                // Each row is emitted as a JavaScript array literal of its cells.
                rows.add("[${columns.joinToString(separator = ", ")}]")
            }

            // Integer widths are written bare and string widths are quoted. For example, two
            // columns give [1, 'auto', '*', '*', '*']. All padding is zero and every line is 1
            // wide and black. The -7 left margin moves the table left of the normal content edge.
            content.add(
                """
                    ${headers.joinToString(separator = ", ")},
                    {
                        table: {
                            widths: [${widths.joinToString { if (it is Int) "$it" else "'$it'" }}],
                            width: '*',
                            body: [
                                ${rows.joinToString(separator = ",\n                                ")}
                            ]
                        },
                        layout: {
                            hLineWidth: function(i, node) {
                                return 1;
                            },
                            vLineWidth: function(i, node) {
                                return 1;
                            },
                            hLineColor: function(i, node) {
                                return '#000000';
                            },
                            vLineColor: function(i, node) {
                                return '#000000';
                            },
                            paddingLeft: function(i, node) { return 0; },
                            paddingRight: function(i, node) { return 0; },
                            paddingTop: function(i, node) { return 0; },
                            paddingBottom: function(i, node) { return 0; }
                        },
                        margin: [-7, 0, 0, 20]
                    }
                    """.trimIndent()
            )

            // Legends follow the table. A label is printed only when its group has entries, but
            // getTitlesOutput is still called for an empty group and then yields a block holding
            // one empty cell.
            val xWrappedHeaders = wrapper.xWrappedHeaders
            if (xWrappedHeaders.isNotEmpty()) {
                content.add("{ text: i18n.t('x_axis') + ':' }")
            }
            content.add(getTitlesOutput(xWrappedHeaders))

            val yWrappedHeaders = wrapper.yWrappedHeaders
            if (yWrappedHeaders.isNotEmpty()) {
                content.add("{ text: i18n.t('y_axis') + ':' }")
            }
            content.add(getTitlesOutput(yWrappedHeaders))

            val wrappedAssessments = wrapper.wrappedAssessments
            if (wrappedAssessments.any()) {
                content.add("{ text: i18n.t('cells') + ':' }")
            }
            content.add(getTitlesOutput(wrappedAssessments))

            // The spacing below is added only when at least one legend group was printed.
            if (xWrappedHeaders.any() || yWrappedHeaders.any() || wrappedAssessments.any()) {
                content.add("{ text: '', margin: [0, 0, 0, 20] }")
            }
        }

        return content.joinToString(separator = ", ")
    }

    /**
     * Builds the legend block listing "short = full" entries, optionally prefixed with a color marker.
     * @return the pdfmake content as a string
     */
    private fun getTitlesOutput(titles: List<Pair<String, String?>>): String {
        // Entries are expected in the form "short = full". The two-character "\n" markers are
        // removed so the short form reads on one line. For example, "AB\nC = ABC" becomes "ABC "
        // and " ABC".
        val stack = mutableListOf<String>()
        for (title in titles) {
            val singleLineTitle = title.first.replace(oldValue = "\\n", newValue = "")
            // Splitting only at the first '=' keeps any '=' inside the full text, such as in a
            // description. An entry with no '=' is skipped.
            val titleParts = singleLineTitle.split('=', limit = 2)
            if (titleParts.size != 2)
                continue
            val firstTitlePart = titleParts[0]
            val secondTitlePart = titleParts[1]
            val firstCell = TeamReportStyle.Cells.textCell(
                text = firstTitlePart,
                style = TeamReportStyle.Styles.styleList("textStandard", "grey")
            )
            val secondCell = TeamReportStyle.Cells.textCell(
                text = "=",
                style = TeamReportStyle.Styles.textStandardLeft
            )
            val thirdCell = TeamReportStyle.Cells.textCell(
                text = secondTitlePart,
                style = TeamReportStyle.Styles.textStandardLeft
            )
            // Cell entries carry their background color and get a bold "I" marker drawn in that
            // color before the text. Header entries carry null and get no marker.
            val result = title.second?.let { color ->
                val colorCell = TeamReportStyle.Cells.styledCell(
                    text = "I",
                    style = TeamReportStyle.Styles.styleList("textStandard", "bold"),
                    color = color
                )
                "{ text: [$colorCell, ' ', $firstCell, $secondCell, $thirdCell] }"
            } ?: "{ text: [$firstCell, $secondCell, $thirdCell] }"
            stack.add(result)
        }

        // When the stack is empty it is filled with one empty cell, so the stack array is never
        // empty.
        val stackContent = when {
            stack.isNotEmpty() -> stack.joinToString(separator = ",\n                ")
            else -> TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)
        }

        return """
        {
            columns: [
                { width: 490, stack: [
                $stackContent
                ] }
            ]
        }
        """.trimIndent()
    }

    /**
     * Generates margin for text that might be wrapped.
     * If text doesn't contain line break characters (\n), add some margin to the top of the text,
     * so the text will be vertically centered in the cells, same as multi-line text.
     */
    private fun getMarginForWrappedTitle(title: String): String {
        // This checks for the two-character marker backslash followed by n, not a real newline
        // character.
        return if (title.contains(other = "\\n")) {
            TeamReportStyle.Margins.none
        } else {
            "[0, 8, 0, 0]"
        }
    }

    /**
     * Encodes text for use inside a single-quoted string of the template, keeping the "\n" line-break markers.
     */
    private fun escapeJsText(text: String): String {
        // Splitting on the marker first lets each "\n" marker survive unchanged. Backslashes are
        // doubled before quotes are escaped; otherwise the backslash added for a quote would
        // itself be doubled. Real CR, LF, U+2028 and U+2029 are escaped because each would end a
        // JavaScript string literal. For example, it's becomes it\'s.
        return text.split("\\n").joinToString(separator = "\\n") { part ->
            part.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
        }
    }

    /**
     * Encodes text for use as SVG text content inside a template literal of the template.
     */
    private fun escapeSvgText(text: String): String {
        // The & is replaced first so the entities added for < and > are not escaped again. The
        // backslash is doubled before the backtick and $ are escaped, for the same reason.
        // Escaping $ stops ${ from starting an interpolation in the template literal.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\\", "\\\\")
            .replace("`", "\\`")
            .replace("\$", "\\\$")
    }

    /**
     * Builds a matrix table cell for an assessment with specified styling and content.
     *
     * @param title the display text for the assessment cell
     * @param background the background color for the cell in hex format
     * @return a formatted cell markup string with content, colors, and styling
     */
    private fun buildAssessmentCell(title: String, background: String): String {
        // The text color is derived from the fill color, so the text stays readable on both dark
        // and light assessment colors.
        val textColor = TeamReportStyle.Colors.getTextColorForBackground(color = background)
        // Escaping keeps the "\n" markers, so measuring the margin on the raw title gives the same
        // result it would on the escaped one.
        val margin = getMarginForWrappedTitle(title)
        return TeamReportStyle.Cells.styledCell(
            text = "'${escapeJsText(title)}'",
            color = textColor,
            fillColor = background,
            alignment = "center",
            margin = margin
        )
    }

    /**
     * Constructs width distribution configuration for matrix table columns based on column count.
     *
     * @param matrix the matrix object containing column information
     * @return mutable list where integers represent fixed widths and strings represent flexible widths
     */
    private fun buildWidths(matrix: Matrix): MutableList<Any> {
        val widths = mutableListOf<Any>()
        // The columns are: a width-1 spacer, an auto column for the rotated y title (the cell
        // itself is 20 wide), a flexible column for row titles, and then one flexible column per
        // data column. The count must equal the number of cells per row, columnsCount + 3.
        widths.add(1)
        widths.add("auto")
        widths.add("*")
        for (i in 0 until matrix.columnsCount) {
            widths.add("*")
        }
        return widths
    }

    /**
     * Creates the header cell for the matrix legend section.
     *
     * @return formatted cell markup string containing i18n-translated "matrix legend" header text.
     */
    private fun buildSectionHeader(): String {
        // The text is a bare i18n.t expression, so the translation is resolved when the template
        // runs, not here.
        return TeamReportStyle.Cells.textCellRaw(
            text = """i18n.t('matrix_legend')""",
            style = TeamReportStyle.Styles.styleList("header"),
            width = "*",
            margin = TeamReportStyle.Margins.sectionHeaderMargin
        )
    }

    /**
     * Creates the matrix title header cell.
     *
     * @param matrix the matrix data containing title information.
     * @return formatted cell markup string for matrix title display.
     */
    private fun buildMatrixTitle(matrix: Matrix): String {
        // This textCellRaw call receives a JavaScript expression, so the title is passed as a
        // quoted and escaped literal, whereas the section header passes an i18n call.
        val matrixTitle = "'${escapeJsText(matrix.title)}'"
        return TeamReportStyle.Cells.textCellRaw(
            text = matrixTitle,
            style = TeamReportStyle.Styles.styleList("headerSmall"),
            margin = "[0, 0, 0, 2]"
        )
    }

    /**
     * Builds the first header row for the matrix table with column spanning.
     *
     * @param matrix the matrix object containing x-axis title and column count information
     * @return formatted table row string with header cells and proper column spans
     */
    private fun buildFirstHeaderRow(matrix: Matrix): String {
        // first row
        val columns = mutableListOf<String>()
        // The first two borderless blank cells sit above the spacer column and the y-title column.
        columns.add(
            TeamReportStyle.Cells.styledCell(text = " ", border = "[false, false, false, false]")
        )
        columns.add(
            TeamReportStyle.Cells.styledCell(text = " ", border = "[false, false, false, false]")
        )
        // colSpan covers the row-title column plus every data column, so the x title is centered
        // over the whole grid.
        columns.add(
            TeamReportStyle.Cells.styledCell(
                text = matrix.xTitle.ifBlank { " " },
                style = TeamReportStyle.Styles.styleList("bold"),
                border = "[false, false, false, false]",
                alignment = "center",
                // we use colSpan to merge cells
                colSpan = matrix.columnsCount + 1,
                // to make a little margin to the bottom of the cell
                margin = "[0, 0, 0, 3]",
            )
        )
        // pdfmake expects a placeholder for every position covered by a colSpan, so one empty cell
        // is added for each spanned position after the first.
        for (i in 0 until matrix.columnsCount) {
            columns.add(TeamReportStyle.Cells.emptyCell())
        }

        return "[${columns.joinToString(separator = ", ")}]"
    }

    /**
     * Builds the second header row for the matrix table with y-axis title and column headers.
     *
     * @param matrix the matrix object containing y-axis title and column titles
     * @return formatted table row string with rotated y-axis title and column header cells
     */
    private fun buildSecondHeaderRow(matrix: Matrix, wrapper: Wrapper): String {
        // second row
        val columns = mutableListOf<String>()
        columns.add(
            TeamReportStyle.Cells.styledCell(text = "' \\n '", border = "[false, false, false, false]")
        )
        // This cell's rowSpan covers this header row and every data row, which is why the data
        // rows put a placeholder in this column.
        columns.add(buildRotatedYTitleCell(matrix))
        // In pdfmake the border order is left, top, right, bottom, so this corner cell draws only
        // its right and bottom edges, meeting the column headers and row titles.
        columns.add(
            TeamReportStyle.Cells.styledCell(text = " ", border = "[false, false, true, true]")
        )
        for (columnHeader in matrix.columnsTitles) {
            // A blank column title becomes a single space before wrapping. For a blank title, that
            // space is also the key the Wrapper's map uses.
            val title = columnHeader.ifBlank { " " }
            val wrappedTitle = wrapper.wrapXHeaderIfNeeded(title)
            val margin = getMarginForWrappedTitle(wrappedTitle)

            columns.add(
                TeamReportStyle.Cells.styledCell(
                    text = wrappedTitle,
                    border = "[true, true, true, true]",
                    alignment = "center",
                    margin = margin
                )
            )
        }
        return "[${columns.joinToString(separator = ", ")}]"
    }

    /**
     * Builds a rotated table cell for the y-axis title.
     *
     * @param matrix the matrix object containing row count and y-axis title information
     * @return formatted table cell markup string with rotated SVG text for y-axis title
     */
    private fun buildRotatedYTitleCell(matrix: Matrix): String {
        // For example, 3 rows give rowSpan 4, a vertical translate of 64 and a title limit of 24
        // characters.
        val rowSpan = matrix.rowsCount + 1
        var yTitle = matrix.yTitle
        val maxCharsForTitle = getMaxCharsForYTitle(matrix)
        // The cut keeps limit - 1 characters and appends "...". For example, a 30-character title
        // with limit 24 becomes 23 characters plus "...", 26 in total.
        if (yTitle.length > maxCharsForTitle) {
            yTitle = "${yTitle.take(maxCharsForTitle - 1)}..."
        }
        // Escaping comes after truncation, so the cut cannot split an entity or an escape
        // sequence.
        yTitle = escapeSvgText(yTitle)
        return """
        { 
            width: 20,
            rowSpan: $rowSpan,
            border: [false, false, false, false],
            alignment: 'center',
            svg: 
                `<svg>
                <text
                    dominant-baseline="middle"
                    text-anchor="middle"
                    transform="translate(10, ${rowSpan * 16}) rotate(-90)"
                    font-size="10"
                    font-weight="bold"
                    font-family="OpenSans">
                $yTitle
                </text>
                </svg>`
        }
        """.trimIndent()
    }

    /**
     * Wrapper collects the texts shortened within one matrix. The maps let cell legends show a
     * shortened header next to its full form, and the lists feed the legend blocks. Header
     * wrapping must happen before the cells that refer to those headers.
     */
    class Wrapper(val maxLength: Int) {
        /**
         * The map is keyed by the original title and holds the shortened raw form. Only titles
         * that actually wrapped are stored.
         */
        private val xWrappedHeadersMap = mutableMapOf<String, String>() // Map of title -> wrapped title
        private val yWrappedHeadersMap = mutableMapOf<String, String>() // Map of title -> wrapped title
        private val xHeaders = mutableListOf<String>()
        private val yHeaders = mutableListOf<String>()
        /**
         * Each entry pairs the full legend line with the cell's background color.
         */
        private val wrappedAssessmentsList = mutableListOf<Pair<String, String?>>() // List of pairs (legend text, color)

        /**
         * Get a list of wrapped X headers
         */
        val xWrappedHeaders: List<Pair<String, String?>>
            get() = mapHeaders(xHeaders)

        /**
         * Get a list of wrapped Y headers
         */
        val yWrappedHeaders: List<Pair<String, String?>>
            get() = mapHeaders(yHeaders)

        /**
         * Get a list of wrapped titles
         */
        val wrappedAssessments: List<Pair<String, String?>>
            get() = wrappedAssessmentsList.toList()

        /**
         * Check if a string is wrapped and return the wrapped title
         */
        fun wrapXHeaderIfNeeded(title: String): String {
            return wrapHeaderIfNeeded(title, xWrappedHeadersMap, xHeaders)
        }

        /**
         * Check if a string is wrapped and return the wrapped title
         */
        fun wrapYHeaderIfNeeded(title: String): String {
            return wrapHeaderIfNeeded(title, yWrappedHeadersMap, yHeaders)
        }

        private fun wrapHeaderIfNeeded(
            title: String,
            headersMap: MutableMap<String, String>,
            headersList: MutableList<String>,
        ): String {
            // The result supplies isWrapped, rawString and an optional multilineString. A legend
            // entry "raw = original" is recorded only when isWrapped is set.
            val wrappedTitle = TextUtils.wrapAndBreakTextIfNeeded(text = title, maxCharsCountPerLine = maxLength)
            if (wrappedTitle.isWrapped) {
                headersMap[title] = wrappedTitle.rawString
                headersList.add("${wrappedTitle.rawString} = $title")
            }
            // The multi-line form is returned when present; otherwise the raw form is returned.
            return wrappedTitle.multilineString ?: wrappedTitle.rawString
        }

        /**
         * Check if any part of the string is wrapped and return the wrapped title
         */
        fun wrapAssessmentIfNeeded(
            title: String,
            description: String,
            color: String,
            rowTitle: String,
            columnTitle: String
        ): String {
            // Empty positions arrive as " " and "", so they return " " unchanged and add no legend
            // entry.
            if (title.isBlank() && description.isBlank()) {
                return title
            }
            val wrappedTitle = TextUtils.wrapAndBreakTextIfNeeded(text = title, maxCharsCountPerLine = maxLength)
            // add to the wrapped assessments list if there is a description or the title is wrapped
            if (description.isNotBlank() || wrappedTitle.isWrapped) {
                val builder = StringBuilder()
                val hasCollapsedHeaders = xWrappedHeadersMap.containsKey(columnTitle) ||
                        yWrappedHeadersMap.containsKey(rowTitle)
                // When a header was shortened, its short form comes first and the full form
                // follows in parentheses. For example: "<short column> | <row> (<full column> |
                // <row>) = <title>".
                if (hasCollapsedHeaders) {
                    val column = xWrappedHeadersMap[columnTitle] ?: columnTitle
                    val row = yWrappedHeadersMap[rowTitle] ?: rowTitle
                    // for example: "Sehr gut | sehr schlecht (<column> | <row>)"
                    builder.append("$column | $row (")
                }
                // append the original row and column titles
                builder.append("$columnTitle | $rowTitle")
                if (hasCollapsedHeaders) {
                    builder.append(")")
                }
                // for example: "Gut = 200 / Description"
                builder.append(" = ${title}")
                if (description.isNotBlank()) {
                    builder.append(" / $description")
                }
                wrappedAssessmentsList.add(Pair(builder.toString(), color))
            }
            return wrappedTitle.multilineString ?: wrappedTitle.rawString
        }

        /**
         * Header entries have no color, so their legend lines get no color marker.
         */
        private fun mapHeaders(headers: List<String>): List<Pair<String, String?>> {
            return headers.map { Pair(it, null) }
        }
    }

    /**
     * Class representing a matrix with metadata and assessment data.
     *
     * @param title the matrix title
     * @param rowsCount number of rows in the matrix
     * @param columnsCount number of columns in the matrix
     * @param xTitle the x-axis/column axis title
     * @param yTitle the y-axis/row axis title
     * @param rowsTitles list of row labels
     * @param columnsTitles list of column labels
     * @param assessments 2D array of assessment data indexed by [row][column]
     */
    class Matrix(
        val title: String,
        val rowsCount: Int,
        val columnsCount: Int,
        val xTitle: String,
        val yTitle: String,
        val rowsTitles: List<String>,
        val columnsTitles: List<String>,
        private val assessments: Array<Array<Assessment?>>
    ) {
        /**
         * There is no bounds check here; callers stay within rowsCount and columnsCount.
         */
        fun getAssessmentWithCoords(x: Int, y: Int): Assessment? {
            return assessments[x][y] // x is the row index, y the column index
        }

        fun hasTitle(): Boolean {
            return title.isNotBlank()
        }
    }

    companion object {
        /**
         * Extracts distinct assessment lists from inspection items, removing duplicates by ID.
         *
         * @param inspectionItems list of inspection items containing inspection lists and assessment data
         * @return list of unique assessment list objects with duplicates removed
         */
        private fun getDistinctAssessmentLists(inspectionItems: List<InspectionItem>): List<AssessmentList> {
            // mutableMapOf keeps insertion order, so lists come out in the order their ids first
            // appear. A later list with an id already seen is ignored.
            val assessmentListsMap = mutableMapOf<String, AssessmentList>()
            for (inspectionItem in inspectionItems) {
                val inspectionLists = inspectionItem.inspectionLists ?: continue
                for (inspectionList in inspectionLists) {
                    val assessmentLists = inspectionList.assessmentLists ?: continue
                    for (assessmentList in assessmentLists) {
                        val assessmentListId = assessmentList.assessmentListId
                        if (assessmentListId != null && !assessmentListsMap.containsKey(assessmentListId)) {
                            assessmentListsMap[assessmentListId] = assessmentList
                        }
                    }
                }
            }
            return assessmentListsMap.values.toList()
        }

        /**
         * Extracts valid matrices from a list of assessment lists.
         *
         * @param assessmentsLists the list of assessment lists to process
         * @return list of valid Matrix objects extracted from the input lists
         */
        private fun getMatrices(assessmentsLists: List<AssessmentList>): List<Matrix> {
            // Input order is kept and invalid lists are skipped.
            val result = mutableListOf<Matrix>()
            for (assessmentList in assessmentsLists) {
                getMatrix(assessmentList)?.let { result.add(it) }
            }
            return result
        }

        /**
         * Calculates the maximum number of characters allowed per cell line based on column count.
         *
         * @param matrix the matrix containing column information
         * @return the maximum character limit for each cell line
         */
        private fun getMaxCharsForCellLine(matrix: Matrix): Int {
            // More columns mean narrower cells, so fewer characters fit per line. Eight or more
            // columns, and also zero, all fall back to 8.
            return when (matrix.columnsCount) {
                1 -> 42
                2 -> 28
                3 -> 20
                4 -> 17
                5 -> 14
                6 -> 12
                7 -> 10
                8 -> 8
                else -> 8
            }
        }

        /**
         * Calculates the maximum number of characters allowed for the y-axis title based on row count.
         *
         * @param matrix the matrix containing row information
         * @return the maximum character limit for the y-axis title
         */
        private fun getMaxCharsForYTitle(matrix: Matrix): Int {
            // each one row more translated into 16 px of height and we have 10 px font size so 6 letters will fit in 16 px
            return (matrix.rowsCount + 1) * 6
        }

        /**
         * Creates a Matrix object from an assessment list, validating data consistency.
         *
         * @param assessmentList the assessment list containing matrix data to process
         * @return a Matrix object if valid data is available, null otherwise
         */
        private fun getMatrix(assessmentList: AssessmentList): Matrix? {
            val matrixData = assessmentList.matrixData
            val assessmentsList = assessmentList.assessments
            // isMatrix must be exactly true; a null value counts as not a matrix.
            if (assessmentList.isMatrix != true || matrixData == null || assessmentsList == null) {
                return null
            }

            val matrixTitle = assessmentList.title ?: ""
            // ySize is the number of rows and xSize the number of columns. A missing size rejects
            // the whole matrix.
            val rowsCount = matrixData.ySize ?: return null
            val columnsCount = matrixData.xSize ?: return null
            val xTitle = matrixData.xTitle ?: ""
            val yTitle = matrixData.yTitle ?: ""
            // A missing individual label becomes "", but a missing label list rejects the matrix.
            val columnsLabels = matrixData.xLabels?.map { it ?: "" } ?: return null
            val rowsLabels = matrixData.yLabels?.map { it ?: "" } ?: return null

            // This check guarantees that the title lists match the counts used for indexing.
            // Because list sizes are never negative, it also keeps both counts non-negative before
            // the arrays are created.
            if (rowsCount != rowsLabels.size || columnsCount != columnsLabels.size) {
                return null
            }

            // parse assessments into a matrix; one whose cell lies outside it is left out
            val assessments: Array<Array<Assessment?>> = Array(rowsCount) { Array(columnsCount) { null } }
            // yAxe selects the row and xAxe the column. For example, in a 2x3 matrix, yAxe 1 with
            // xAxe 2 lands at [1][2], while xAxe 3 or a null coordinate is skipped. A later
            // assessment at the same position replaces an earlier one.
            for (assessment in assessmentsList) {
                val xAxe = assessment.xAxe
                val yAxe = assessment.yAxe
                if (xAxe != null && yAxe != null && yAxe in 0 until rowsCount && xAxe in 0 until columnsCount) {
                    assessments[yAxe][xAxe] = assessment
                }
            }

            // The row labels are passed before the column labels, matching the order of rowsTitles
            // and columnsTitles in Matrix.
            return Matrix(matrixTitle, rowsCount, columnsCount, xTitle, yTitle, rowsLabels, columnsLabels, assessments)
        }
    }
}
