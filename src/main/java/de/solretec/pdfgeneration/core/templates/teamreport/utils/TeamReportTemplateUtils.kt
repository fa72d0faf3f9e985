package de.solretec.pdfgeneration.core.templates.teamreport.utils

import de.solretec.pdfgeneration.core.log.LogLevel
import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.model.template.Inspection
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char

/**
 * Teamreport template-specific utility functions using kotlinx-datetime.
 * These utilities provide helper functions for generating pdfMake-compatible
 * JavaScript configurations.
 */
object TeamReportTemplateUtils {

    /**
     * Format an ISO8601-like date string for display in option cells.
     * Shows only date part (dd.MM.yyyy) and, when time is present
     * (not midnight 00:00:00), appends "- HH:mm".
     *
     * @param shouldHideTime When true, only the date is returned even if a time
     *   component exists.
     * @return Formatted date string, empty string if value is null/blank, or null
     *   if the input could not be parsed.
     */
    fun formatForOptions(dateTimeStr: String?, shouldHideTime: Boolean = false): String? {
        if (dateTimeStr.isNullOrBlank()) return ""
        return try {
            // A string that starts with a day, such as "03.04.2024 10:00", matches the day-first
            // dot format before the month-first one, so it reads as 3 April. Moving entries
            // changes which reading wins for such strings.
            val instant = dateFormatParsers
                .firstNotNullOfOrNull { formatterFactory ->
                    runCatching { LocalDateTime.parse(dateTimeStr, formatterFactory()) }.getOrNull()
                }
                ?.toInstant(TimeZone.UTC)
                ?: runCatching { LocalDate.parse(dateTimeStr).atStartOfDayIn(TimeZone.UTC) }.getOrNull()
                ?: runCatching { Instant.parse(dateTimeStr) }.getOrElse {
                    // getOrElse is inline, so this return leaves formatForOptions with null. A
                    // blank input gives "" instead, so callers can tell an empty value from an
                    // unreadable one.
                    platformLog("formatForOptions", "Failed to parse date: '$dateTimeStr' (tried ${dateFormatParsers.size} formats)", LogLevel.DEBUG)
                    return null
                }
            // Strings without an offset were read as UTC above and are turned back with UTC here,
            // so their wall-clock fields come out unchanged. Strings with an offset that reach
            // Instant.parse are shown in UTC.
            val local = instant.toLocalDateTime(TimeZone.UTC)
            val day = local.dayOfMonth.toString().padStart(2, '0')
            val month = local.monthNumber.toString().padStart(2, '0')
            val year = local.year
            // Seconds and nanoseconds count as a time but are not shown. "2024-03-05 14:30:00"
            // gives "05.03.2024 - 14:30", "2024-03-05 00:00:00" gives "05.03.2024", and
            // "2024-03-05 00:00:30" gives "05.03.2024 - 00:00".
            val hasTime = !shouldHideTime &&
                (local.hour != 0 || local.minute != 0 || local.second != 0 || local.nanosecond != 0)
            if (hasTime) {
                val hour = local.hour.toString().padStart(2, '0')
                val minute = local.minute.toString().padStart(2, '0')
                "$day.$month.$year - $hour:$minute"
            } else {
                "$day.$month.$year"
            }
        } catch (e: Throwable) {
            platformLog("formatForOptions", "Error parsing date: ${e.message}", LogLevel.DEBUG)
            null
        }
    }

    /**
     * Parser chain for ambiguous date strings. The formats are tried in order and
     * the first one that parses wins.
     */
    private val dateFormatParsers: List<() -> DateTimeFormat<LocalDateTime>> = listOf(
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char(' '); hour(); char(':'); minute(); char(':'); second() } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char(' '); hour(); char(':'); minute() } },
        { LocalDateTime.Format { dayOfMonth(); char('-'); monthNumber(); char('-'); year(); char(' '); hour(); char(':'); minute(); char(':'); second() } },
        { LocalDateTime.Format { dayOfMonth(); char('-'); monthNumber(); char('-'); year(); char(' '); hour(); char(':'); minute() } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char('T'); hour(); char(':'); minute(); char(':'); second(); char('.'); secondFraction(3); char('Z') } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char('T'); hour(); char(':'); minute(); char(':'); second(); char('.'); secondFraction(6); char('Z') } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char(' '); hour(); char(':'); minute(); char(':'); second(); char(' '); amPmHour() } },
        { LocalDateTime.Format { dayOfMonth(); char('.'); monthNumber(); char('.'); year(); char(' '); hour(); char(':'); minute() } },
        { LocalDateTime.Format { dayOfMonth(); char('.'); monthNumber(); char('.'); year(); char(' '); hour(); char(':'); minute(); char(':'); second() } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth() } },
        { LocalDateTime.Format { monthNumber(); char(' '); dayOfMonth(); char(' '); year(); char(' '); hour(); char(':'); minute(); amPmHour() } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char(' '); hour(); char(':'); minute(); char(':'); second(); char('.'); secondFraction(6) } },
        { LocalDateTime.Format { year(); char('-'); monthNumber(); char('-'); dayOfMonth(); char(' '); hour(); char(':'); minute(); char(':'); second(); char(' '); amPmHour() } },
        { LocalDateTime.Format { monthNumber(); char('.'); dayOfMonth(); char('.'); year(); char(' '); hour(); char(':'); minute(); char(':'); second() } },
        { LocalDateTime.Format { monthNumber(); char('.'); dayOfMonth(); char('.'); year(); char(' '); hour(); char(':'); minute() } },
    )

    
    /**
     * Escape a string for safe JavaScript string literal.
     * 
     * @param text The text to escape
     * @return JavaScript-safe string
     */
    fun escapeForJs(text: String): String {
        return text
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
            .replace(", ", ",\\u00A0")  // Prevent breaking after comma
    }
    
    /**
     * Generate a table row array element.
     * 
     * @param columns List of column values
     * @param styles List of style names for each column
     * @return JavaScript table row array
     */
    fun generateTableRow(columns: List<String>, styles: List<String> = emptyList()): String {
        // When styles is shorter than columns, the extra cells have no style property.
        val cells = columns.mapIndexed { index, value ->
            val style = styles.getOrNull(index)
            val styleProps = if (style != null) ", style: ['${escapeForJs(style)}']" else ""
            "{ text: '${escapeForJs(value)}'$styleProps }"
        }
        return "[${cells.joinToString(", ")}]"
    }
    
    /**
     * Wrap content in a columns array for table layout.
     * 
     * @param content The content elements
     * @param widths Optional width specifications
     * @return pdfMake columns configuration
     */
    fun wrapInColumns(content: List<String>, widths: List<String>? = null): String {
        val widthsProp = if (widths != null) {
            // Every width is quoted, so ["*", "100"] becomes widths: ['*', '100'].
            val widthsArray = widths.joinToString(", ") { "'$it'" }
            "widths: [$widthsArray], "
        } else {
            ""
        }
        
        // The widths property is left out entirely when widths is null. An empty list still writes
        // widths: [].
        return "{ ${widthsProp}columns: [${content.joinToString(", ")}] }"
    }
    
    /**
     * Create a table structure with headers and data rows.
     * 
     * @param headers Header row values
     * @param rows Data rows
     * @param styles Additional table styles
     * @return pdfMake table configuration
     */
    fun createTable(
        headers: List<String>,
        rows: List<List<String>>,
        styles: Map<String, Any> = emptyMap()
    ): String {
        // Every header cell gets the 'tableHeader' style. Data rows get no style.
        val headerRow = generateTableRow(headers, headers.map { "tableHeader" })
        val dataRows = rows.map { row -> generateTableRow(row) }
        val allRows = listOf(headerRow) + dataRows
        
        // Numbers and Booleans are written bare. Strings and any other values are wrapped in
        // single quotes as given, without escaping.
        val stylesStr = styles.entries.joinToString(", ") { (key, value) ->
            val valueStr = when (value) {
                is String -> "'$value'"
                is Number -> value.toString()
                is Boolean -> value.toString()
                else -> "'$value'"
            }
            "$key: $valueStr"
        }
        val stylesProp = if (stylesStr.isNotEmpty()) ", $stylesStr" else ""
        
        return """
        {
            table: {
                body: [${allRows.joinToString(",\n                    ")}]
            }$stylesProp
        }
        """.trimIndent()
    }
    
    /**
     * Create a page break configuration.
     * 
     * @return pdfMake page break object
     */
    fun createPageBreak(): String {
        // pageBreak 'before' places this empty text at the top of a new page.
        return "{ text: '', pageBreak: 'before' }"
    }
    
    /**
     * Create a spacer element.
     * 
     * @param height Height in points
     * @return pdfMake spacer object
     */
    fun createSpacer(height: Int = 10): String {
        // '\\n' reaches JS as the escape \n, a line break. height becomes the top margin: 10 gives
        // margin: [0, 10, 0, 0].
        return "{ text: '\\n', margin: [0, $height, 0, 0] }"
    }
    
    /**
     * Validate inspection data before PDF generation.
     * 
     * @param inspection The inspection to validate
     * @return List of validation errors (empty if valid)
     */
    fun validateInspection(inspection: Inspection): List<String> {
        // All checks run, so the caller gets every missing field at once, not only the first one.
        val errors = mutableListOf<String>()
        
        if (inspection.id.isNullOrBlank()) {
            errors.add("Inspection ID is missing")
        }
        
        if (inspection.customerContact == null) {
            errors.add("Customer contact information is missing")
        }
        
        if (inspection.inspectionDateStart == null) {
            errors.add("Inspection start date is missing")
        }
        
        return errors
    }
    
    /**
     * Safely get text value with fallback.
     * 
     * @param text The text to process
     * @return Processed text or empty string
     */
    fun safeText(text: String?): String {
        // null becomes "", and surrounding whitespace is removed.
        return text?.trim().orEmpty()
    }
    
    /**
     * Safely get list value with fallback.
     * 
     * @param list The list to process
     * @return Processed list or empty list
     */
    fun <T> safeList(list: List<T>?): List<T> {
        return list ?: emptyList()
    }

    // region pdfMake cell helpers
    private fun jsBorderArray(border: List<Boolean>?): String = (border ?: listOf(true, true, true, true)).joinToString(", ", prefix = "[", postfix = "]") { it.toString() }
    /**
     * [0, 0, 2, 0] is the default margin used by both cell builders.
     */
    private fun jsMarginArray(margin: List<Int>?): String = (margin ?: listOf(0, 0, 2, 0)).joinToString(", ", prefix = "[", postfix = "]") { it.toString() }

    /**
     * Generate a table cell text object.
     * Example output:
     * { text: 'Foo', style: 'textStandard', fillColor: '#EEEEEE', border: [true, true, true, true], colSpan: 2, margin: [0, 0, 2, 0] }
     */
    fun generateTableCellText(text: String, style: Any? = null, border: List<Boolean>? = null, fillColor: String? = null, colSpan: Int? = null, margin: List<Int>? = null, greyBorder: Boolean = false): String {
        val sb = StringBuilder()
        sb.append("{ ")
        sb.append("text: '").append(escapeForJs(text)).append("'")
        // A List style becomes a JS array of quoted names, such as ['textStandard','grey']. Any
        // other value is quoted through its toString without escaping.
        if (style != null) {
            when (style) {
                is String -> sb.append(", style: '").append(style).append("'")
                is List<*> -> sb.append(", style: [").append(style.joinToString(",") { "'$it'" }).append("]")
                else -> sb.append(", style: '").append(style).append("'")
            }
        }
        if (fillColor != null) sb.append(", fillColor: '").append(escapeForJs(fillColor)).append("'")
        // border and margin are always written. Without arguments they are [true, true, true,
        // true] and [0, 0, 2, 0].
        sb.append(", border: ").append(jsBorderArray(border))
        // colSpan is written only when it is above 1, because pdfMake treats a missing colSpan as
        // one column.
        if (colSpan != null && colSpan > 1) sb.append(", colSpan: ").append(colSpan)
        sb.append(", margin: ").append(jsMarginArray(margin))
        // greyBorder sets the same color on all four sides, in the order pdfMake uses for border.
        if (greyBorder) sb.append(", borderColor: ['#C5C5C5','#C5C5C5','#C5C5C5','#C5C5C5']")
        sb.append(" }")
        return sb.toString()
    }

    /**
     * Generate a picture/table cell for images.
     * Produces JSON like:
     * { stack: [ {image... } ], fillColor: ..., border:[...], style:'textStandard', colSpan:2, margin:[0,0,2,0] }
     */
    fun generatePictureTableCell(stackContent: String, border: List<Boolean>? = null, fillColor: String? = null, style: Any? = null, colSpan: Int? = null, margin: List<Int>? = null, greyBorder: Boolean = false): String {
        val sb = StringBuilder()
        sb.append("{ ")
        // stackContent is raw JS, such as the output of generateImageFit, and is not escaped.
        sb.append("stack: [").append(stackContent).append("]")
        if (fillColor != null) sb.append(", fillColor: '").append(escapeForJs(fillColor)).append("'")
        sb.append(", border: ").append(jsBorderArray(border))
        if (style != null) {
            when (style) {
                is String -> sb.append(", style: '").append(style).append("'")
                is List<*> -> sb.append(", style: [").append(style.joinToString(",") { "'$it'" }).append("]")
                else -> sb.append(", style: '").append(style).append("'")
            }
        }
        if (colSpan != null && colSpan > 1) sb.append(", colSpan: ").append(colSpan)
        sb.append(", margin: ").append(jsMarginArray(margin))
        if (greyBorder) sb.append(", borderColor: ['#C5C5C5','#C5C5C5','#C5C5C5','#C5C5C5']")
        sb.append(" }")
        return sb.toString()
    }

    /**
     * Create a small image node that fits into a box.
     * Takes the image source as a JS expression, so callers can pass
     * string literals as well as computed expressions.
     */
    fun generateImageFit(urlJsExpr: String, height: Int, style: String? = null, width: Int? = null): String {
        // If width not provided use height to keep a square box
        val w = width ?: height
        // urlJsExpr is inserted verbatim, so a plain URL must arrive already quoted. The default
        // width gives a square box: height 40 with no width gives fit: [40, 40].
        val sb = StringBuilder()
        sb.append("{ image: ")
            .append(urlJsExpr)
            .append(", fit: [")
            .append(w)
            .append(", ")
            .append(height)
            .append("]")
        // style is inserted without quotes, so callers pass a JS expression or an already quoted
        // literal.
        if (style != null) sb.append(", style: ").append(style)
        sb.append(" }")
        return sb.toString()
    }

    /** Truncation expression helper - wraps textTruncatePixelScale, falling back to the untruncated text when it is not defined */
    fun jsTruncateTextExpr(textJsExpr: String, pixelWidth: Int, truncation: String = "..."): String = "(typeof textTruncatePixelScale==='function' ? textTruncatePixelScale($textJsExpr, $pixelWidth, '${escapeForJs(truncation)}', true) : { str: $textJsExpr, didOverFlow: false })"

    
    /**
     * Generate a JS fragment that resolves an image by lookup key with safe fallbacks.
     *
     * Resolution chain:
     *  1. resolveImageObject({ id: key, ... })  -> used when it returns an object with an image
     *  2. __SOLRETEC_PLACEHOLDER                -> explicit data URI placeholder (records a warning)
     *  3. resolveImageForId(placeholder name)   -> the placeholder named by withPlaceholderImage, else
     *                                             'placeholder', via the normal resolution pipeline
     *  4. Empty text element                    -> when none of the above yields an image
     *
     * The returned expression evaluates to an object suitable for embedding into a stack/columns array.
     * It never throws and records a warning in globalThis.__solretecErrors when using the placeholder.
     *
     * @param lookupKeyRaw Raw lookup key (may contain special chars; will be escaped)
     * @param fitWidth Desired width for fit
     * @param fitHeight Desired height for fit
     * @param margin Margin literal (default [0,0,0,4])
     * @param alignment Optional alignment (pdfMake alignment constant like 'left')
     * @param canvasFallbackSize Not used.
     */
    fun generateResolveImageForIdJs(
        lookupKeyRaw: String,
        fitWidth: Int,
        fitHeight: Int,
        margin: String = "[0, 0, 0, 4]",
        alignment: String? = null,
        canvasFallbackSize: Int = 200
    ): String {
        platformLog("generateResolveImageForIdJs", "Creating image resolver for lookupKey: '$lookupKeyRaw'")

        // The key appears inside single-quoted JS strings in several places below. margin and
        // alignment are inserted as given, so margin must already be a valid JS array literal.
        val safeKey = escapeForJs(lookupKeyRaw)
        val alignmentPart = if (alignment != null) ", alignment: '$alignment'" else ""

        // The IIFE turns every outcome into one value, so the fragment can sit directly inside a
        // stack or columns array. Any exception is logged into __solretecErrors and falls through
        // to the empty element.
        return """
        (function(){
          try {
            // Primary resolution
            if (typeof resolveImageObject === 'function') {
              var o = resolveImageObject({
                id: '$safeKey',
                fit: [$fitWidth, $fitHeight],
                margin: $margin$alignmentPart
              });
              if (o && o.image) return o;
            }

            // Placeholder (explicit data URI)
            var ph = (typeof __SOLRETEC_PLACEHOLDER !== 'undefined') ? __SOLRETEC_PLACEHOLDER : null;
            if (ph && typeof ph === 'string' && ph.indexOf('data:') === 0) {
              var warn = 'Warning: placeholder used for image id $safeKey';
              globalThis.__solretecErrors = globalThis.__solretecErrors || [];
              if (globalThis.__solretecErrors.indexOf(warn) === -1) {
                globalThis.__solretecErrors.push(warn);
              }
              return { image: ph, fit: [$fitWidth, $fitHeight], margin: $margin$alignmentPart };
            }

            // Placeholder via normal resolution pipeline.
            // resolveImageForId() caches the data URI under globalThis.imagesCache[lookupKey]
            // and returns the lookup key string. pdfMake resolves named images through
            // docDefinition.images (which points to imagesCache), so any non-empty string
            // return value is a valid pdfMake image reference. Also accept inline data URIs
            // for forward compatibility.
            if (typeof resolveImageForId === 'function') {
              var p = resolveImageForId(args.placeholder_name || 'placeholder');
              if (p && typeof p === 'string') {
                return { image: p, fit: [$fitWidth, $fitHeight], margin: $margin$alignmentPart };
              }
            }
          } catch(e){
            globalThis.__solretecErrors = globalThis.__solretecErrors || [];
            globalThis.__solretecErrors.push(
              'generateResolveImageForIdJsError:$safeKey:' +
              (e && e.message ? e.message : String(e))
            );
          }

          // Final fallback: empty element
          return { text: '', margin: $margin };
        })()
    """.trimIndent()
    }

    /**
     * Create a label-value pair cell for key-value table layouts.
     * The value is escaped for JavaScript; the key is passed through as is.
     * 
     * @param i18n_key The field label (i18n key, not escaped by this function)
     * @param value The field value (dynamic content, will be escaped)
     * @param labelIsKey false when the label is text of the data; it is then escaped and shown as is
     * @return String containing the formatted table cell
     */
    fun createLabelValuePair(i18n_key:String, value: String, labelIsKey: Boolean = true): String {
        // The value is escaped here, so callers pass raw text. Passing already escaped text
        // escapes it twice.
        val escapedValue = escapeForJs(value)
        return TeamReportStyle.Cells.textCellLabelValue(
            label = if (labelIsKey) i18n_key else escapeForJs(i18n_key),
            labelStyle = TeamReportStyle.Styles.styleList("textStandard","grey"),
            value = escapedValue,
            valueStyle = TeamReportStyle.Styles.textStandardLeft,
            marginJs = TeamReportStyle.Margins.none,
            labelIsKey = labelIsKey
        )
    }
    
    /**
     * Create a label-value pair cell whose value is a JavaScript expression.
     * 
     * @param i18n_key The field label (i18n key, not escaped by this function)
     * @param valueJsExpression The value as a JS expression (not escaped by this function)
     * @return String containing the formatted table cell
     */
    fun createLabelValuePairExpression(i18n_key: String, valueJsExpression: String): String =
        TeamReportStyle.Cells.textCellLabelValueExpression(
            i18n_key,
            TeamReportStyle.Styles.styleList("textStandard","grey"),
            valueJsExpression,
            TeamReportStyle.Styles.textStandardLeft,
            TeamReportStyle.Margins.none
        )

    
    /**
     * Create the attached files list (non-image files only).
     * 
     * @param attachments List of FileAttachment objects
     * @return String containing the file list or empty string
     */
    fun createFileAttachmentsList(attachments: List<FileAttachment>): String {
        // Returns "" when every attachment is an image. In that case the "attached_files" label
        // cell is left out too.
        val fileAttachments = attachments.filter { !it.isImage() }
        if (fileAttachments.isEmpty()) return ""
        
        val result = mutableListOf<String>()
        
        // Add cell with label
        result.add(TeamReportStyle.Cells.textCellLabel(
            labelI18nKey = "attached_files",
            labelStyle = TeamReportStyle.Styles.styleList("textStandard","grey"),
            cellStyle = TeamReportStyle.Styles.textStandardLeft
        ))
        
        // Each non-image attachment becomes one cell, in input order, showing its escaped
        // displayName.
        fileAttachments.forEach { attachment ->
            val value = escapeForJs(attachment.displayName)

            result.add(TeamReportStyle.Cells.textCell(
                    value,
                    style = TeamReportStyle.Styles.textStandardLeft,
                    margin = TeamReportStyle.Margins.none
            ))

        }
        // The cells are joined with commas but not wrapped in brackets, so the caller places them
        // inside an array.
        return result.joinToString(", ")
    }
    
    // endregion
}
