package de.solretec.pdfgeneration.core.templates.teamreport.utils

/**
 * Central registry for style tokens used by the PDF pipeline.
 *
 * Authoring rules:
 * - Static tokens expose stable strings that can be embedded directly into pdfmake JS.
 * - Dynamic helpers build reusable JS snippets for the common cell/style patterns.
 * - Reach for these helpers before introducing ad-hoc margin/border/style strings so the
 *   stencils stay readable and consistent.
 */
object TeamReportStyle {
    object General {
        const val escapedEmptySpace = "\\u00A0"
        const val emptySpace = "\u00A0"
    }

    /**
     * Canonical margin presets for pdfmake nodes.
     * Use these helpers when building any block margin so JS style debugging stays predictable.
     */
    object Margins {
        /**
         * These are pdfmake margin arrays in [left, top, right, bottom] order. Negative values
         * pull content outward.
         */
        const val none = "[0, 0, 0, 0]"
        const val leftAlignedNudge = "[-5, 0, 0, 0]"
        const val rightAlignedNudge = "[0, 0, -5, 0]"
        const val titleSpacing = "[0, 3, 0, 0]"
        const val contentSpacing = "[0, 15, 0, 0]"
        const val pageInset = "[30, 0, 30, 0]"
        const val compactContentLineSpacing = "[0, 0, 0, 1.5]"
        fun topSpacer(height: Int): String = "[0, $height, 0, 0]"
        const val sectionHeaderMargin = "[0, 3, 0, 18]"
        const val inspectorSignatureMargin = "[-5, -10, 0, 0]"
        const val customerSignatureMargin = "[0, -10, -5, 0]"
        const val contractorLogoMargin = "[0, 0, -10, 0]"
    }

    /**
     * Standard border presets mapped to `{ border: [...] }`.
     * Combine with helper functions below for column/row definitions.
     */
    object Borders {
        const val none = "border: [false, false, false, false]"
        /**
         * Unlike the other presets, this takes numbers instead of booleans. The string already
         * carries the "border: " key.
         */
        fun LTRB(left: Int, top: Int, right: Int, bottom: Int): String = "border: [$left, $top, $right, $bottom]"
        const val verticalBodyTextSpacer = "border: [false, false, false, false]"
        const val verticalTitleTextSpacer = "border: [false, false, false, false]"
    }

    /**
     * Responsive width presets aligned with the pdfmake table widths used in header/signature/summary rows.
     */
    object Widths {
        /**
         * This is a plain number of points, while headerCenter is the "*" star width that takes
         * the remaining space.
         */
        const val headerSidePx = 150
        const val headerCenter = "*"
        const val frontPageLogosTableColumns = "['33%', '33%', '33%']"
        const val frontPageInfoTableColumns = "['45%', '10%', '45%']"
        const val signatureTableColumns = "['50%', '50%']"
    }

    /**
     * Default sizing for PDF images such as logos and signatures.
     */
    object Fits {
        const val logoWidth = 110
        const val logoHeight = 110
        const val signatureWidth = 120
        const val signatureHeight = 40
    }

    /**
     * Canonical font sizes and compound font dimension snippets.
     */
    object FontDimensions {
        const val header = "{ fontSize: 18 }"
        const val headerSmall = "{ fontSize: 16 }"
        const val assessmentOverviewTableHeader = "{ fontSize: 13 }"
        const val inspectionListDescription = "{ fontSize: 12 }"
        const val textBigger = "{ fontSize: 11 }"
        const val textBiggerCompact = "{ fontSize: 11, lineHeight: 1.5 }"
        const val textStandard = "{ fontSize: 10 }"
        const val textStandardSmall = "{ fontSize: 9 }"
        const val textStandardReallySmall = "{ fontSize: 8 }"
        const val textFooter = "{ fontSize: 8 }"
        /**
         * A font size of 0 lets text stay in the document without visible size.
         */
        const val textInvisible = "{ fontSize: 0 }"
    }

    /**
     * Stable style key references that resolve to custom styles defined on the JS side.
     */
    object Styles {
        /**
         * Example: styleList("a", "b") gives "['a', 'b']", and no ids gives "[]". Ids are quoted
         * but not escaped.
         */
        fun styleList(vararg ids: String): String = ids.joinToString(prefix = "[", postfix = "]") { "'$it'" }

        /**
         * These are val rather than const because they are built by a function call.
         */
        val header = styleList("alignmentCenter", "header")
        val headerSmallLeft = styleList("alignmentLeft", "headerSmall")
        val headerSmallRight = styleList("alignmentRight", "headerSmall")
        val textStandardLeft = styleList("alignmentLeft", "textStandard")
        val textStandardRight = styleList("alignmentRight", "textStandard")
        val textBiggerLeft = styleList("alignmentLeft", "textBigger")
        val textBiggerRight = styleList("alignmentRight", "textBigger")
        val textBiggerCompactLeft = styleList("alignmentLeft", "textBiggerCompact")

        val invisibleSmall = styleList("textStandardSmall")
    }

    /**
     * Canonical layout body snippets for table definitions.
     */
    object Layouts {
        /**
         * Sets widths to zero and colours to white for both horizontal and vertical lines, spelled
         * out as functions rather than using a named layout.
         */
        const val zeroLinesJs = "layout: { hLineWidth: function(i, node) { return 0; }, vLineWidth: function(i, node) { return 0; }, hLineColor: function(i, node) { return 'white'; }, vLineColor: function(i, node) { return 'white'; } }"
        const val noBordersJs = "layout: 'noBorders'"
    }

    /**
     * Common pdfmake cell patterns that encode margins, widths, and multi-part text layouts.
     * Each builder returns a ready-to-use JS object literal (without surrounding commas) - always make sure the number
     * of non-header cells in a row is the same
     */
    object Cells {
        const val noBorderWhiteFill = "border: [false, false, false, false], fillColor: 'white'"
        const val empty = "{ text: '', border: [false, false, false, false], fillColor: 'white' }"

        fun cell(
            text: String,
            style: String? = null,
            alignment: String? = null,
            margin: String? = null,
            width: String? = null,
            border: String? = null,
            fillColor: String? = null,
            textIsExpression: Boolean = false,
            verticalAlign: String? = null,
            color: String? = null,
            headlineLevel: Int? = null,
            colSpan: Int? = null,
            rowSpan: Int? = null,
            bold: Boolean? = null
        ): String {
            val parts = mutableListOf<String>()

            /** Quotes the text as a JS string literal unless it is an expression or already quoted. */
            val textContent = if (textIsExpression) {
                text
            } else if (
                (text.startsWith("'") && text.endsWith("'")) ||
                (text.startsWith("\"") && text.endsWith("\""))
            ) {
                text
            } else {
                "'$text'"
            }
            parts += "text: $textContent"
            style?.let { parts += "style: $it" }
            alignment?.let { parts += "alignment: '$it'" }
            margin?.let { parts += "margin: $it" }
            // Example: "150" stays 150, "'auto'" stays as-is, and "*" or "50%" become '*' and
            // '50%'.
            width?.let { w ->
                // Quoted strings and plain integers are used as-is, anything else gets quoted
                val quotedWidth = if (
                    (w.startsWith("'") && w.endsWith("'")) ||
                    (w.startsWith("\"") && w.endsWith("\""))
                ) {
                    w
                } else if (w.toIntOrNull() != null) {
                    w
                } else {
                    "'$w'"
                }
                parts += "width: $quotedWidth"
            }
            border?.let { parts += "border: $it" }
            color?.let { parts += "color: '$it'" }
            verticalAlign?.let { parts += "valign: '$it'" }
            bold?.let { parts += "bold: $it" }
            headlineLevel?.let { parts += "headlineLevel: $it" }
            colSpan?.let { parts += "colSpan: $it" }
            rowSpan?.let { parts += "rowSpan: $it" }
            // fillColor is always emitted, last, and defaults to 'white'. Every generated cell
            // therefore paints its own background unless a caller passes another colour.
            parts.add("fillColor: '${fillColor ?: "white"}'")
            // Example: cell("Hi") yields "{ text: 'Hi', fillColor: 'white' }". Optional keys
            // appear in the fixed order above.
            return "{ ${parts.joinToString(", ")} }"
        }

        fun emptyCell(
            marginJs: String? = null,
            widthJs: String? = null
        ): String = cell("", null, null, marginJs, widthJs, null, null, false, null)

        /**
         * Goes through the quoting branch of cell(), so the text must already be JS-escaped.
         */
        fun textCell(
            text: String,
            style: String,
            margin: String? = null,
            width: String? = null,
            alignment: String? = null,
        ): String = cell(text, style, alignment, margin, width, null, null, false, null)

        /**
         * Passes textIsExpression = true, so the text is emitted verbatim as JS.
         */
        fun textCellRaw(
            text: String,
            style: String,
            margin: String? = null,
            width: String? = null,
            alignment: String? = null,
            headlineLevelJs: Int? = null,
        ): String = cell(
            text,
            style,
            alignment,
            margin,
            width,
            null,
            null,
            true,
            null,
            null,
            headlineLevelJs,
            null,
            null
        )

        /** Text cell that takes the remaining width ("*"). */
        fun textCellFullWidth(
            textJsEscaped: String,
            styleJs: String,
            marginJs: String? = null
        ): String = cell(textJsEscaped, styleJs, null, marginJs, "*", null, null, false, null)

        /**
         * Translated label followed by ':' and the value embedded as a quoted JS string. With
         * labelIsKey = false the label is JS-escaped text of the data and is shown as it is.
         */
        fun textCellLabelValue(
            label: String,
            labelStyle: String,
            value: String,
            valueStyle: String,
            marginJs: String? = null,
            labelIsKey: Boolean = true
        ): String = cell(
            "[{ text: ${if (labelIsKey) "i18n.t('$label')" else "'$label'"} + ':', style: $labelStyle }, { text: ' ' }, { text: '$value', style: $valueStyle }]",
            valueStyle,
            null,
            marginJs,
            null,
            null,
            null,
            true,
            null
        )

        /** Variant of textCellLabelValue that accepts a raw JS expression (not a string literal) as the value source. */
        fun textCellLabelValueExpression(
            label: String,
            labelStyle: String,
            valueExpression: String,
            valueStyle: String,
            marginJs: String? = null
        ): String = cell(
            "[{ text: i18n.t('$label') + ':', style: $labelStyle }, { text: ' ' }, { text: $valueExpression, style: $valueStyle }]",
            valueStyle,
            null,
            marginJs,
            null,
            null,
            null,
            true,
            null
        )

        /** Standalone translated label followed by ': '. */
        fun textCellLabel(
            labelI18nKey: String,
            labelStyle: String,
            cellStyle: String,
            marginJs: String? = null
        ): String = cell(
            "[{ text: i18n.t('$labelI18nKey') + ': ', style: $labelStyle }]",
            cellStyle,
            null,
            marginJs,
            null,
            null,
            null,
            true,
            null
        )

        /** Cell whose text content should be centered horizontally within its column. */
        fun centeredCell(text: String, styleJs: String): String = cell(text, styleJs, "center", null, null, null, null, false, "middle")

        /**
         * textIsExpression is true, so text must be a JS expression or an already quoted literal.
         * Bare words are emitted unquoted.
         */
        fun headerCell(
            text: String, styleJs: String,
            alignment: String = "center",
            border: String? = null,
            colSpan: Int? = null,
        ): String = cell(
            text, styleJs, alignment, null, null, border, null, true, "middle", null, null, colSpan,
        )

        /** Builds an empty cell with a background fill color and an optional vertical alignment hint. */
        fun emptyCellWithFill(fillColor: String, valign: String? = null): String {
            // The quotes are stripped because cell() wraps fillColor in quotes again. Example:
            // "'#ff9900'" becomes #ff9900 and is emitted as fillColor: '#ff9900'.
            val normalizedFillColor =
                if ((fillColor.startsWith("'") && fillColor.endsWith("'")) ||
                    (fillColor.startsWith("\"") && fillColor.endsWith("\""))
                ) {
                    fillColor.substring(1, fillColor.length - 1)
                } else {
                    fillColor
                }
            return cell("", null, null, null, null, null, normalizedFillColor, false, valign)
        }

        fun emptyCellWithFillAndBorder(
            fillColor: String,
            border: String,
            margin: String? = null,
            alignment: String? = null
        ) : String {
            // Same unquoting as emptyCellWithFill, so quoted and unquoted colours give the same
            // output.
            val normalizedFillColor =
                if ((fillColor.startsWith("'") && fillColor.endsWith("'")) ||
                    (fillColor.startsWith("\"") && fillColor.endsWith("\""))
                ) {
                    fillColor.substring(1, fillColor.length - 1)
                } else {
                    fillColor
                }
            return cell("", null, null, margin, null, border, normalizedFillColor, false, alignment)
        }

        /**
         * fillColor is passed through untouched and cell() adds quotes, so callers must pass it
         * unquoted. The -2 bottom margin tightens the space under the content.
         */
        fun multiContentCellWithFill(content: String, fillColor: String): String = cell(
            text = content,
            margin = "[0, 0, 0, -2]",
            fillColor = fillColor,
            textIsExpression = true
        )

        /**
         * The label is a JS expression concatenated after a leading newline, not a literal.
         */
        fun detailLabel(label: String): String = cell(
            text = "'\\n' + $label + ': '",
            style = Styles.styleList("sub", "darkGrey"),
            textIsExpression = true
        )

        /**
         * The value is inserted between single quotes without escaping, so it must already be
         * JS-escaped.
         */
        fun detailValue(value: String): String = cell(
            text = "'\\n' + '$value'",
            style = "['sub']",
            textIsExpression = true
        )

        fun messageCell(message: String, styleJs: String, marginJs: String): String = cell(
            text = message,
            style = styleJs,
            margin = marginJs,
            textIsExpression = true
        )

        fun styledCell(
            text: String,
            style: String? = null,
            border: String? = null,
            fillColor: String? = null,
            color: String? = null,
            alignment: String? = null,
            textIsExpression: Boolean = false,
            colSpan: Int? = null,
            valign: String? = null,
            margin: String? = null,
            headlineLevel: Int? = null,
            rowSpan: Int? = null,
            bold: Boolean? = null
        ): String = cell(text, style, alignment, margin, null, border, fillColor, textIsExpression, valign, color, headlineLevel, colSpan, rowSpan, bold)
    }

    /**
     * Color tokens covering categorical fills and common arbitrary colors used in the pdfmake reports.
     */
    object Colors {
        const val black = "#000000"
        const val white = "#ffffff"
        const val green = "#84d922"
        const val orange = "#ff9900"
        const val red = "#d7243a"
        const val lightGrey = "#dddddd"
        /**
         * Membership is case-sensitive. Each set holds the name, an alternate hex and the matching
         * canonical hex from above, all lowercase.
         */
        val greenVariants = setOf("green", "#00aa00", green)
        val orangeVariants = setOf("orange", "#ffa500", orange)
        val redVariants = setOf("red", "#ff5500", red)

        fun getTextColorForBackground(color: String): String {
            // Expect hex "#rrggbb"
            if (color.length != 7) return Colors.black
            // Only the length is checked, so the first character is skipped without being verified
            // as '#'. Any seven-character string with non-hex digits after it makes toLong throw
            // NumberFormatException.
            val colorValue = color.substring(1).toLong(16).toInt()
            val r = colorValue shr 16 and 0xff
            val g = colorValue shr 8 and 0xff
            val b = colorValue shr 0 and 0xff
            // standard luminance
            val luminance = 0.299 * r + 0.587 * g + 0.114 * b
            // A luminance of exactly 145 still picks white, because the test is strictly greater.
            return if (luminance > 145) Colors.black else Colors.white
        }
    }
}
