/*
 * Builds the inspection-points part of a team report as a string of JavaScript document-definition
 * fragments, with one table per inspection list whose rows carry each point's details, image or
 * photo captions, assessment title and assessment colour. generateContent picks the standard
 * layout or, when specialRacksReportLayout is set, the rack layout, and falls back to an empty
 * text block if either throws. Both layouts filter points through checkpointsDisplay, share the
 * list header and assessment helpers, and escape user strings for single-quoted literals. Image
 * and photo numbers come from a companion counter that all instances share and nothing here
 * resets.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.template.Assessment
import de.solretec.pdfgeneration.core.model.template.AssessmentList
import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.model.template.InspectionList
import de.solretec.pdfgeneration.core.model.template.InspectionPoint
import de.solretec.pdfgeneration.core.model.template.InspectionSection
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.InspectionListSorter
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.CheckpointsDisplay
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/**
 * Section for displaying inspection points with their questions and answers.
 * Supports both standard and rack-specific layouts based on template options.
 * 
 * @property inspectionItem The inspection item containing lists and points
 * @property templateOptions Configuration for visual layout and content display
 */
class InspectionPointsOverviewSection(
    private val inspectionItem: InspectionItem,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    /**
     * Shared by every instance: each image or photo caption in either layout increments
     * reportImageCounter before using it, so numbers keep rising across sections, lists and
     * sections of other instances. For example, two points with two images each get captions 1, 2,
     * 3, 4. Nothing in this class resets it, so fresh numbering needs the caller to set it back to
     * 0 before generateContent runs.
     */
    companion object {
        var reportImageCounter = 0
    }

    /**
     * Orders lists before rendering: sortListsByTitle in the standard layout and
     * sortListsByLabelValues in the rack layout; the ordering rules themselves live in
     * InspectionListSorter.
     */
    private val inspectionListSorter = InspectionListSorter()

    override val sectionName: String
        get() = "InspectionPointsOverview"

    /**
     * One visible point in the rack layout, kept with its section so section header rows can be
     * rebuilt after sorting. It also holds the joined rack position text shown in the row, its
     * parsed integers used only for sorting, and the matched assessment, which is null when none
     * matched.
     */
    private data class RackPointEntry(
        val section: InspectionSection,
        val point: InspectionPoint,
        val rackPosition: String,
        val rackPositionNumeric: List<Int>,
        val assessmentResult: Assessment?
    )

    /**
     * Reports no problems; missing or empty lists are handled later through 'no_assessments'
     * messages instead of validation errors.
     */
    override fun validate(): List<String> = emptyList()
    
    /**
     * Parses a rack position string (e.g., "1/2/3/1") into a list of integers
     * for proper numerical sorting (e.g., for sorting 10 after 9).
     */
    private fun parseRackPosition(positionStr: String): List<Int> {
        /**
         * Parts that are not integers after trimming are dropped rather than failing. So "1 / 2 /
         * 10" gives [1, 2, 10], "A / 3" gives [3], and an empty string gives an empty list, which
         * compareRackPositions sorts before every non-empty one.
         */
        return positionStr.split("/")
            .map { it.trim() }
            .mapNotNull { it.toIntOrNull() }
    }

    /**
     * Compares two numeric rack positions.
     * e.g., [1, 2, 3] is less than [1, 2, 10]
     * e.g., [1, 10] is less than [2]
     */
    private fun compareRackPositions(pos1: List<Int>, pos2: List<Int>): Int {
        // Walks the shared prefix, and the first differing element decides. For example, [1, 2, 3]
        // vs [1, 2, 10] stops at index 2 and returns a negative value because 3 < 10.
        val minSize = minOf(pos1.size, pos2.size)
        for (i in 0 until minSize) {
            if (pos1[i] != pos2[i]) {
                return pos1[i].compareTo(pos2[i])
            }
        }
        // With an equal prefix the shorter list comes first, so [1, 2] sorts before [1, 2, 0], and
        // two equal lists return 0.
        return pos1.size.compareTo(pos2.size)
    }

    /**
     * Any exception from either layout is logged with its message and replaced by one empty
     * standard-text block, so the surrounding report still receives a well-formed element instead
     * of a partial string.
     */
    override fun generateContent(): String = try {
        if (templateOptions.specialRacksReportLayout) {
            generateRackContent()
        } else generateStandardContent()
    } catch (e: Exception) {
        platformLog("InspectionPointsOverviewSection", "Error generating content: ${e.message}")
        "{\n    text:  '',\n    style: ['textStandard'],\n    margin: [0, 8, 0, 8]\n}"
    }


    private fun generateStandardContent(): String {
        // A null or empty list collection short-circuits to one i18n 'no_assessments' text block
        // instead of any table.
        val inspectionLists = inspectionItem.inspectionLists?.toList() ?: emptyList()
        if (inspectionLists.isEmpty()) {
            return """
            {
                text: i18n.t('no_assessments'),
                style: ${TeamReportStyle.Styles.textStandardLeft},
                margin: [0, 0, 0, 0]
            }
            """.trimIndent()
        }

        // Lists are processed in this order. Each one adds either its header plus table, or a
        // 'no_assessments' message cell, to perListOutputs.
        val sortedLists = inspectionListSorter.sortListsByTitle(inspectionLists)

        val perListOutputs = mutableListOf<String>()
        sortedLists.forEach { inspectionList ->
            val inspectionListHeader = getInspectionListHeader(inspectionList)
            val listRows = mutableListOf<String>()
            // Row numbering restarts at 1 for each list and runs on across its sections. It only
            // advances when a point row is actually added, so hidden points leave no gaps.
            var pointCounter = 1

            val sections = inspectionList.inspectionSections?.toList() ?: emptyList()
            val assessmentLists = inspectionList.assessmentLists?.toList() ?: emptyList()
            // Maps assessment list ids to lists for the matrix lookup in getAssessmentTextStack;
            // with duplicate ids the later list wins.
            val assessmentsListsMap = assessmentLists.associateBy { it.id }
            // Assessments of all the list's assessment lists, flattened, so a point's assessmentId
            // is searched across every assessment list and the first match is used.
            val assessments = assessmentLists.flatMap { it.assessments?.toList() ?: emptyList() }

            sections.forEach { section ->
                val points = section.inspectionPoints?.toList() ?: emptyList()
                // Sections without points are skipped entirely and get no header row.
                if (points.isEmpty()) return@forEach

                // A null title escapes to an empty string, which ifEmpty replaces with
                // TeamReportStyle.General.emptySpace, so the header cell never holds an empty
                // literal.
                val sectionTitle = section.title.let { TeamReportTemplateUtils.escapeForJs(it ?: "") }
                    .let { it.ifEmpty { TeamReportStyle.General.emptySpace } }
                // Built up front but only emitted if at least one point in the section passes the
                // filter. The description goes below the title on a new line in a darker grey
                // style.
                val sectionContent = mutableListOf<String>().apply {
                    add("{ text: '${sectionTitle}', style: ${TeamReportStyle.Styles.styleList("textBigger")} }")
                    section.description?.takeIf { it.isNotBlank() }?.let { desc ->
                        val escapedDesc = TeamReportTemplateUtils.escapeForJs(desc)
                        add("{ text: '\\n$escapedDesc', style: ${
                            TeamReportStyle.Styles.styleList("textStandard", "darkDarkGrey")
                        } }")
                    }
                }

                val sectionRows = mutableListOf<String>()
                points.forEach { point ->
                    val assessmentResult = assessments.find { it.id == point.assessmentId }

                    // ALL shows every point. ONLY_WITH_SET_ASSESSMENT needs a matched assessment.
                    // ONLY_WITH_HAZARD needs a dangermentGrade above 0, where a missing assessment
                    // or grade counts as 0. For example, grade 0 or no assessment hides the point,
                    // while grade 2 shows it.
                    val shouldShow = when (templateOptions.checkpointsDisplay) {
                        CheckpointsDisplay.ALL -> true
                        CheckpointsDisplay.ONLY_WITH_SET_ASSESSMENT -> {
                            assessmentResult != null
                        }
                        CheckpointsDisplay.ONLY_WITH_HAZARD -> {
                            val grade = assessmentResult?.dangermentGrade ?: 0
                            grade > 0
                        }
                    }

                    if (!shouldShow) return@forEach

                    // pointDetails fills the middle column top to bottom in this order: title,
                    // description, comment, measure, responsible, deadline, label values,
                    // attachment list. pointAttachments is appended after all of them.
                    val pointDetails = mutableListOf<String>()
                    val pointAttachments = mutableListOf<String>()
                    // A null title shows as '-'. Every user string goes through escapeForJs
                    // because it is embedded inside single-quoted literals in the generated
                    // script.
                    val pointTitle = point.title ?: "-"
                    pointDetails.add("{ text: '${TeamReportTemplateUtils.escapeForJs(pointTitle)}', style: ${TeamReportStyle.Styles.textStandardLeft} }")

                    // Null or blank fields are skipped rather than rendered as empty rows. Each
                    // uses a fixed label key with the grey label style.
                    point.description?.takeIf { it.isNotBlank() }?.let {
                        pointDetails.add(TeamReportStyle.Cells.textCellLabelValue("beschreibung_pruefpunkt",
                            TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                    }
                    point.comment?.takeIf { it.isNotBlank() }?.let {
                        pointDetails.add(TeamReportStyle.Cells.textCellLabelValue("bemerkung_pruefpunkt",
                            TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                    }
                    point.measure?.takeIf { it.isNotBlank() }?.let {
                        pointDetails.add(TeamReportStyle.Cells.textCellLabelValue("massnahme",
                            TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                    }
                    point.responsible?.takeIf { it.isNotBlank() }?.let {
                        pointDetails.add(TeamReportStyle.Cells.textCellLabelValue("verantwortlich",
                            TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                    }
                    point.deadline?.takeIf { it.isNotBlank() }?.let {
                        // The deadline is reformatted according to showDatesWithoutTime. If
                        // formatForOptions returns null, the value cell holds an empty string
                        // rather than the raw input.
                        val formattedDate = TeamReportTemplateUtils.formatForOptions(it, templateOptions.showDatesWithoutTime)

                        val textCell = TeamReportStyle.Cells.textCellLabelValue("frist",
                            TeamReportStyle.Styles.styleList("textStandard", "grey"),
                            TeamReportTemplateUtils.escapeForJs(formattedDate ?: ""),
                            TeamReportStyle.Styles.textStandardLeft,
                            TeamReportStyle.Margins.none)
                        pointDetails.add(textCell)
                    }

                    // Only entries with a non-blank label and a non-blank value are shown. The
                    // label is the entry's own escaped text, passed with labelIsKey = false,
                    // unlike the fixed keys above. Values appear as stored, with no date
                    // formatting in this layout.
                    point.labelValues?.filter { it.label.isNullOrBlank() == false }?.forEach { labelValue ->
                        labelValue.value?.takeIf { it.isNullOrBlank() == false }?.let { safeValue ->
                            pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                                TeamReportTemplateUtils.escapeForJs(labelValue.label),
                                TeamReportStyle.Styles.styleList("textStandard", "grey"),
                                TeamReportTemplateUtils.escapeForJs(safeValue),
                                TeamReportStyle.Styles.textStandardLeft,
                                TeamReportStyle.Margins.none, labelIsKey = false
                            ))
                        }
                    }

                    // The full attachment list is added to the details only when both
                    // separateDocumentPerInspectionItem and exportFileAttachments are set,
                    // independent of the image handling below.
                    if (templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments) {
                        point.fileAttachments?.let { fileAttachments ->
                            pointDetails.add(generateFileAttachmentsList(fileAttachments))
                        }
                    }

                    if (templateOptions.showMediaInCheckpoints) {
                        // Only attachments whose mimeType starts with image/ (any case) count, and
                        // any whose lookupKey or displayName ends in .svg are excluded. The rest
                        // are sorted by displayName, so numbering follows name order.
                        val attachments = (point.fileAttachments ?: emptyList()).filter {
                            it.mimeType?.startsWith("image/", ignoreCase = true) == true &&
                                !it.lookupKey.endsWith(".svg", ignoreCase = true) && !it.displayName.endsWith(".svg", ignoreCase = true)
                        }.sortedBy { it.displayName }

                        if (attachments.isNotEmpty()) {
                            // Each image increments the shared counter before it is captioned, so
                            // the caption number is the running count. For example, a counter at 4
                            // before a point with two images gives captions 5 and 6.
                            attachments.forEachIndexed { index, att ->
                                reportImageCounter++
                                val displayName = TeamReportTemplateUtils.escapeForJs(att.displayName)
                                platformLog("InspectionPointsOverviewSection", "Image added, counter now: $reportImageCounter")

                                // With showAttachmentNames the escaped displayName follows the
                                // number, for example "Image 5 / roof.jpg".
                                val imageCaption = if (templateOptions.showAttachmentNames) {
                                    "Image $reportImageCounter / $displayName"
                                } else {
                                    "Image $reportImageCounter"
                                }

                                // Each image and its caption are stacked in an unbreakable block
                                // so they stay together. The first image of a point has no top
                                // margin and later ones get 8 to separate them. Images resolve by
                                // lookupKey at 160 by 160.
                                pointAttachments.add("""
                                        {
                                            stack: [
                                                {
                                                    stack: [
                                                        ${TeamReportTemplateUtils.generateResolveImageForIdJs(att.lookupKey, 160, 160, TeamReportStyle.Margins.none, "center", 160)}
                                                    ],
                                                    margin: [0, ${if (index == 0) 0 else 8}, 0, 8]
                                                },
                                                { text: '$imageCaption', style: ${TeamReportStyle.Styles.textStandardLeft}, alignment: 'center', margin: [0, 0, 0, 0] }
                                            ],
                                            unbreakable: true
                                        }
                                        """.trimIndent())
                            }
                        }
                    } else {
                        // Without media, the same image filter and ordering apply, but each
                        // attachment only yields a centered "Photo N" caption, which still
                        // consumes a number from the shared counter.
                        val attachments = (point.fileAttachments ?: emptyList())
                            .filter {
                                it.mimeType?.startsWith("image/", ignoreCase = true) == true &&
                                    !it.lookupKey.endsWith(".svg", ignoreCase = true) && !it.displayName.endsWith(".svg", ignoreCase = true)
                            }
                            .sortedBy { it.displayName }
                        if (attachments.isNotEmpty()) {
                            for (att in attachments) {
                                reportImageCounter++
                                platformLog("InspectionPointsOverviewSection", "Attachment name added to checkpoint, counter now: $reportImageCounter")

                                val photoText = if (templateOptions.showAttachmentNames) {
                                    val displayName = TeamReportTemplateUtils.escapeForJs(att.displayName)
                                    "Photo $reportImageCounter / $displayName"
                                } else {
                                    "Photo $reportImageCounter"
                                }
                                pointAttachments.add("{ text: '$photoText', style: ${TeamReportStyle.Styles.textStandardLeft}, alignment: 'center', margin: [0, 0, 0, 0] }")
                            }
                        }
                    }

                    // The answer column shows the assessment title and, for matrix lists, the list
                    // title. The last column is filled with the assessment's color, or white when
                    // no assessment matched or it has no color.
                    val assessmentTextStack = getAssessmentTextStack(assessmentResult, point, assessmentsListsMap)
                    val assessmentColor = assessmentResult?.color ?: "white"

                    val columnStackItems = mutableListOf<String>()
                    // Keeps the middle stack from ever being empty, and places captions or images
                    // after the details.
                    if (pointDetails.isNotEmpty()) {
                        columnStackItems.addAll(pointDetails)
                    } else {
                        columnStackItems.add(TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none))
                    }
                    if (pointAttachments.isNotEmpty()) {
                        columnStackItems.addAll(pointAttachments)
                    }

                    // A point row has four cells to match the four widths: the running number, the
                    // details stack, the answer stack and the zero-width color cell.
                    val row = """
                            [
                                ${TeamReportStyle.Cells.centeredCell("'$pointCounter'", TeamReportStyle.Styles.styleList("alignmentCenter"))},
                                { stack: [${columnStackItems.joinToString(", ")}], valign: 'middle' },
                                { stack: [${assessmentTextStack.joinToString(", ")}], valign: 'middle' },
                                ${TeamReportStyle.Cells.emptyCellWithFill("'$assessmentColor'")}
                            ]
                            """.trimIndent()
                    sectionRows.add(row)
                    pointCounter++
                }

                // The grey section header row is written only when the section produced at least
                // one visible row, and always directly before those rows. Its last two cells use
                // the same split border flags as the last two cells of the table header.
                if (sectionRows.isNotEmpty()) {
                    listRows.add("""
                            [
                                ${TeamReportStyle.Cells.emptyCellWithFill("#EEEEEE")},
                                ${TeamReportStyle.Cells.multiContentCellWithFill("[${sectionContent.joinToString(", ")}]", "#EEEEEE")},
                                ${TeamReportStyle.Cells.emptyCellWithFillAndBorder("#EEEEEE", "[true, true, false, true]")},
                                ${TeamReportStyle.Cells.emptyCellWithFillAndBorder("#EEEEEE", "[false, true, true, true]")}
                            ]
                            """.trimIndent())
                    listRows.addAll(sectionRows)
                }
            }

            if (listRows.isNotEmpty()) {
                // A 15-unit spacer separates consecutive list outputs. It is also added after an
                // earlier 'no_assessments' message, because any prior entry counts.
                if (perListOutputs.isNotEmpty()) {
                    perListOutputs.add(TeamReportTemplateUtils.createSpacer(15))
                }
                perListOutputs.add(buildString {
                    append("                    ${inspectionListHeader},\n")
                    append("                    {\n")
                    append("                        table: {\n")
                    // Four columns: number 50, details 330, answer 81, and a 0-width column that
                    // only carries the assessment color fill. headerRows: 1 marks the '#',
                    // pruefpunkt and antwort row as the header.
                    append("                            widths: [50, 330, 81, 0],\n")
                    append("                            headerRows: 1,\n")
                    append("                            body: [\n")
                    append("                                [\n")
                    append("                                    ${TeamReportStyle.Cells.headerCell("'#'", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center")},\n")
                    append("                                    ${TeamReportStyle.Cells.headerCell("i18n.t('pruefpunkt')", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center")},\n")
                    append("                                    ${TeamReportStyle.Cells.headerCell("i18n.t('antwort')", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[true, true, false, true]")},\n")
                    append("                                    ${TeamReportStyle.Cells.headerCell("' '", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[false, true, true, true]")}\n")
                    append("                                ],\n")
                    append("                                ${listRows.joinToString(",\n                        ")}\n")
                    append("                            ]\n")
                    append("                        },\n")
                    append("                        layout: {\n")
                    // Outer horizontal lines are 2 wide and white, and inner ones are 1 wide and
                    // light grey. The outer vertical lines are hidden, and i === 3 hides the line
                    // between the answer and color columns so they read as one cell.
                    append("                            hLineWidth: function(i, node) { return (i === 0 || i === node.table.body.length) ? 2 : 1; },\n")
                    append("                            vLineWidth: function(i, node) { \n")
                    append("                                if (i === 0 || i === node.table.widths.length) return 0;\n")
                    append("                                if (i === 3) return 0;\n")
                    append("                                return 1;\n")
                    append("                            },\n")
                    append("                            hLineColor: function(i, node) { return (i === 0 || i === node.table.body.length) ? 'white' : '#C5C5C5'; },\n")
                    append("                            vLineColor: function(i, node) { return (i === 0 || i === node.table.widths.length) ? 'white' : '#C5C5C5'; }\n")
                    append("                        },\n")
                    append("                        margin: [0, 0, -2, 0]\n")
                    append("                    }\n")
                    append("                    ")
                }.trimIndent())
            } else {
                // A list whose points are all filtered out, or that has no points, emits only a
                // 'no_assessments' message and no header.
                perListOutputs.add(TeamReportStyle.Cells.messageCell("i18n.t('no_assessments')",
                    TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
            }
        }

        // Entries are joined with commas so the caller can splice them into an enclosing content
        // array.
        return perListOutputs.joinToString(",\n")
    }

    /**
     * Rack layout: gathers every visible point of a list across all its sections and sorts them by
     * numeric rack position. It then emits one five-column table with an extra rack position
     * column and a legend row above the column titles.
     */
    fun generateRackContent(): String {
        val unsortedInspectionLists = inspectionItem.inspectionLists?.toList() ?: emptyList()
        if (unsortedInspectionLists.isEmpty()) {
            return TeamReportStyle.Cells.messageCell("i18n.t('no_assessments')",
                TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none)
        }

        // Lists here are ordered by sortListsByLabelValues instead of by title.
        val inspectionLists = inspectionListSorter.sortListsByLabelValues(unsortedInspectionLists)
        val rackPositionHeaderText = "i18n.t('kombiniert') + '*'"
        // The legend starts as "* - " and gets the labels appended. The same '*' suffixes the rack
        // position column header built from i18n 'kombiniert'.
        var rackPositionHeaderLegend = "*" + " - "

        val firstList = inspectionLists.firstOrNull()
        val firstSection = firstList?.inspectionSections?.firstOrNull()
        if (firstSection != null) {
            // Labels come from the first section of the first list. They fall back to that list's
            // label values only when the section's are null, not when they are empty. For example,
            // labels Row, Bay, Level give the legend "* - Row / Bay / Level", and this one legend
            // is reused in every list's table.
            val headerLabelValues = firstSection.labelValues ?: inspectionLists.firstOrNull()?.inspectionListLabelValues
            if (!headerLabelValues.isNullOrEmpty()) {
                val labels = headerLabelValues.mapNotNull { it.label }.filter { it.isNotBlank() }
                if (labels.isNotEmpty()) {
                    val escapedLabels = labels.joinToString(" / ") { TeamReportTemplateUtils.escapeForJs(it) }
                    rackPositionHeaderLegend += escapedLabels
                }
            }
        }

        // Holds titles that already received a full header. A later list with the same title,
        // including a null title, gets a -15 spacer instead, pulling its table up under the
        // earlier header.
        val processedInspectionLists = mutableSetOf<String?>()
        val perListOutputs = mutableListOf<String>()
        inspectionLists.forEach { inspectionList ->
            // Collect all points from all sections first
            val allPoints = mutableListOf<RackPointEntry>()
            
            val inspectionListTitle = getInspectionListTitle(inspectionList)
            val inspectionListHeader =
                if (processedInspectionLists.contains(inspectionListTitle)) {
                    TeamReportTemplateUtils.createSpacer(-15)
                } else {
                    getInspectionListHeader(inspectionList).also {
                        processedInspectionLists.add(inspectionListTitle)
                    }
                }

            val sections = inspectionList.inspectionSections?.toList() ?: emptyList()
            val assessmentLists = inspectionList.assessmentLists?.toList() ?: emptyList()
            val assessments = assessmentLists.flatMap { it.assessments?.toList() ?: emptyList() }

            sections.forEach { section ->
                val rackLabelValues = section.labelValues ?: inspectionList.inspectionListLabelValues
                // The rack position text joins the non-blank values of the section's label values,
                // or the list's when the section's are null. For example, values 1, 2, 10 give "1
                // / 2 / 10"; with no values it is the empty string.
                val rackPosition = rackLabelValues?.mapNotNull { it.value }?.filter { it.isNotBlank() }?.joinToString(" / ") ?: ""
                val rackPositionNumeric = parseRackPosition(rackPosition)

                val points = section.inspectionPoints?.toList() ?: emptyList()
                points.forEach { point ->
                    val assessmentResult = assessments.find { it.id == point.assessmentId }

                    // Same visibility rule as the standard layout; only shown points become
                    // RackPointEntry items.
                    val shouldShow = when (templateOptions.checkpointsDisplay) {
                        CheckpointsDisplay.ALL -> true
                        CheckpointsDisplay.ONLY_WITH_SET_ASSESSMENT -> assessmentResult != null
                        CheckpointsDisplay.ONLY_WITH_HAZARD -> (assessmentResult?.dangermentGrade ?: 0) > 0
                    }

                    if (shouldShow) {
                        allPoints.add(RackPointEntry(section, point, rackPosition, rackPositionNumeric, assessmentResult))
                    }
                }
            }
            
            // A list without any visible point adds only a 'no_assessments' message, with no
            // header, and processing moves on to the next list.
            if (allPoints.isEmpty()) {
                perListOutputs.add(TeamReportStyle.Cells.messageCell("i18n.t('no_assessments')",
                    TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                return@forEach
            }
            
            // Sort all points by rack position numerically
            allPoints.sortWith { a, b ->
                compareRackPositions(a.rackPositionNumeric, b.rackPositionNumeric)
            }
            
            // Now build all rows from the sorted points
            val allTableRows = mutableListOf<String>()
            // pointCounter numbers rows per list after sorting. lastSectionId detects when the
            // sorted sequence moves to another section. seenRackPositions tracks position texts
            // already printed in this list.
            var pointCounter = 1
            var lastSectionId: String? = null
            val seenRackPositions = mutableSetOf<String>()

            allPoints.forEach { (section, point, rackPosition, _, assessmentResult) ->
                
                // Check if we need to insert a section header row
                if (lastSectionId != section.id) {
                    // A header row is added whenever the section differs from the previous row's
                    // section. If sorting interleaves points of two sections, each switch back
                    // repeats that section's header.
                    lastSectionId = section.id
                    
                    val sectionTitle = section.title.let { TeamReportTemplateUtils.escapeForJs(it ?: "") }
                        .let { it.ifEmpty { TeamReportStyle.General.emptySpace } }
                    val sectionContent = mutableListOf<String>().apply {
                        add(TeamReportStyle.Cells.textCell("'$sectionTitle'", TeamReportStyle.Styles.styleList("textBigger")))
                        section.description?.takeIf { it.isNotBlank() }?.let { desc ->
                            val escapedDesc = TeamReportTemplateUtils.escapeForJs(desc)
                            add(TeamReportStyle.Cells.textCell("'\\n$escapedDesc'", TeamReportStyle.Styles.styleList("textStandard", "darkDarkGrey")))
                        }
                    }
                    
                    // Five cells to match the five columns: two empty grey cells under the number
                    // and rack position columns, the title stack in the details column, and two
                    // split-border grey cells across answer and color.
                    allTableRows.add("""
                    [
                        ${TeamReportStyle.Cells.emptyCellWithFill("#EEEEEE")},
                        ${TeamReportStyle.Cells.emptyCellWithFill("#EEEEEE")},
                        ${TeamReportStyle.Cells.multiContentCellWithFill("[${sectionContent.joinToString(", ")}]", "#EEEEEE")},
                        ${TeamReportStyle.Cells.emptyCellWithFillAndBorder("#EEEEEE", "[true, true, false, true]")},
                        ${TeamReportStyle.Cells.emptyCellWithFillAndBorder("#EEEEEE", "[false, true, true, true]")}
                    ]
                    """.trimIndent())
                }
                
                // Only the first row for a given rack position text shows it in normal style, and
                // repeats are grey. For example, three points at "1 / 2" give one normal cell and
                // two grey cells.
                val isFirstOfRackPosition = !seenRackPositions.contains(rackPosition)
                if (isFirstOfRackPosition) {
                    seenRackPositions.add(rackPosition)
                }

                val pointDetails = mutableListOf<String>()
                val pointAttachments = mutableListOf<String>()

                val pointTitle = point.title ?: "-"
                pointDetails.add(TeamReportStyle.Cells.textCell("'${TeamReportTemplateUtils.escapeForJs(pointTitle)}'", TeamReportStyle.Styles.textStandardLeft))

                point.description?.takeIf { it.isNotBlank() }?.let {
                    pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                        "beschreibung_pruefpunkt", TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                }
                point.comment?.takeIf { it.isNotBlank() }?.let {
                    pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                        "bemerkung_pruefpunkt", TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                }
                point.measure?.takeIf { it.isNotBlank() }?.let {
                    pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                        "massnahme", TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                }
                point.responsible?.takeIf { it.isNotBlank() }?.let {
                    pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                        "verantwortlich", TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(it), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                }
                point.deadline?.takeIf { it.isNotBlank() }?.let {
                    val formattedDate = TeamReportTemplateUtils.formatForOptions(it, templateOptions.showDatesWithoutTime)
                    pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                        "frist", TeamReportStyle.Styles.styleList("textStandard", "grey"), TeamReportTemplateUtils.escapeForJs(formattedDate ?: ""), TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none))
                }
                
                // Add point label values
                point.labelValues?.filter { !it.label.isNullOrBlank() }?.forEach { labelValue ->
                    val label = labelValue.label
                    var value = labelValue.value
                    if (!value.isNullOrBlank()) {
                        // Unlike the standard layout, values whose valueType is date (any case)
                        // are reformatted with showDatesWithoutTime. If formatting returns null,
                        // the raw value is kept.
                        if (labelValue.valueType.equals("date", ignoreCase = true)) {
                            val formattedDate = TeamReportTemplateUtils.formatForOptions(value, templateOptions.showDatesWithoutTime)
                            if (formattedDate != null) {
                                value = formattedDate
                            }
                        }
                        pointDetails.add(TeamReportStyle.Cells.textCellLabelValue(
                            TeamReportTemplateUtils.escapeForJs(label),
                            TeamReportStyle.Styles.styleList("textStandard", "grey"),
                            TeamReportTemplateUtils.escapeForJs(value),
                            TeamReportStyle.Styles.textStandardLeft,
                            TeamReportStyle.Margins.none, labelIsKey = false
                        ))
                    }
                }

                if (templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments) {
                    point.fileAttachments?.let { fileAttachments ->
                        pointDetails.add(generateFileAttachmentsList(fileAttachments))
                    }
                }

                // Images of the attachments
                if (templateOptions.showMediaInCheckpoints) {
                    // Same image filter and name ordering as the standard layout.
                    val attachments = (point.fileAttachments ?: emptyList())
                        .filter {
                            it.mimeType?.startsWith("image/", ignoreCase = true) == true &&
                                !it.lookupKey.endsWith(".svg", ignoreCase = true) && !it.displayName.endsWith(".svg", ignoreCase = true)
                        }
                        .sortedBy { it.displayName }

                    for (att in attachments) {
                        reportImageCounter++
                        val displayName =
                            TeamReportTemplateUtils.escapeForJs("${att.id}.${att.extension}")
                        // Here the image is resolved and named by id plus extension, rather than
                        // by lookupKey or displayName, which only feed the filter and the sort.
                        // For example, id 42 and extension jpg give "42.jpg".
                        val lookupKey = "${att.id}.${att.extension}"
                        platformLog("InspectionPointsOverviewSection", "Image added (rack), counter now: $reportImageCounter")

                        val imageCaption = if (templateOptions.showAttachmentNames) {
                            "Image $reportImageCounter / $displayName"
                        } else {
                            "Image $reportImageCounter"
                        }
                        // Every image here has no top margin and the same bottom margin of 8,
                        // inside an unbreakable stack with its caption.
                        pointAttachments.add("""
                                {
                                    stack: [
                                        {
                                            stack: [
                                                ${TeamReportTemplateUtils.generateResolveImageForIdJs(lookupKey, 160, 160, TeamReportStyle.Margins.none, "center", 160)}
                                            ],
                                            margin: [0, 0, 0, 8]
                                        },
                                        ${TeamReportStyle.Cells.textCell("'$imageCaption'", TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none, alignment = "center")}
                                    ],
                                    unbreakable: true
                                }
                                """.trimIndent())
                    }
                }
                // Only attachment names (without images)
                else {
                    val attachments = (point.fileAttachments ?: emptyList())
                        .filter {
                            it.mimeType?.startsWith("image/", ignoreCase = true) == true &&
                                !it.lookupKey.endsWith(".svg", ignoreCase = true) && !it.displayName.endsWith(".svg", ignoreCase = true)
                        }
                        .sortedBy { it.displayName }
                        
                    // Caption-only branch: each image still takes the next shared counter number,
                    // and is named by id and extension when showAttachmentNames is set.
                    for (att in attachments) {
                        reportImageCounter++
                        platformLog("InspectionPointsOverviewSection", "Attachment name added to checkpoint (rack), counter now: $reportImageCounter")

                        val photoText = if (templateOptions.showAttachmentNames) {
                            val displayName = TeamReportTemplateUtils.escapeForJs("${att.id}.${att.extension}")
                            "Photo $reportImageCounter / $displayName"
                        } else {
                            "Photo $reportImageCounter"
                        }
                        pointAttachments.add(TeamReportStyle.Cells.textCell("'$photoText'", TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none, alignment = "center"))
                    }
                }

                // The id-to-list map is built per point here and serves the same matrix lookup as
                // the standard layout's per-list map.
                val assessmentTextStack = getAssessmentTextStack(assessmentResult, point, assessmentLists.associateBy { it.id })
                val assessmentColor = assessmentResult?.color ?: "white"

                val columnStackItems = mutableListOf<String>()
                if (pointDetails.isNotEmpty()) {
                    columnStackItems.addAll(pointDetails)
                } else {
                    columnStackItems.add(TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none))
                }
                if (pointAttachments.isNotEmpty()) {
                    columnStackItems.addAll(pointAttachments)
                }

                // Raw label values are escaped only here, when they are placed into the cell
                // literal.
                val escapedRackPosition = TeamReportTemplateUtils.escapeForJs(rackPosition)
                val rackPositionStyle = if (isFirstOfRackPosition) {
                    TeamReportStyle.Styles.styleList("textStandard", "alignmentCenter")
                } else {
                    TeamReportStyle.Styles.styleList("textStandard", "grey", "alignmentCenter")
                }
                
                // Five cells: number, rack position, details stack, answer stack and the
                // zero-width color cell.
                val row = """
                    [
                        ${TeamReportStyle.Cells.centeredCell("'$pointCounter'", TeamReportStyle.Styles.styleList("alignmentCenter"))},
                        ${TeamReportStyle.Cells.centeredCell("'$escapedRackPosition'", rackPositionStyle)},
                        { stack: [${columnStackItems.joinToString(", ")}], valign: 'middle' },
                        { stack: [${assessmentTextStack.joinToString(", ")}], valign: 'middle' },
                        ${TeamReportStyle.Cells.emptyCellWithFill("'$assessmentColor'")}
                    ]
                    """.trimIndent()
                allTableRows.add(row)
                pointCounter++
            }
            
            // Build the table with the correct column widths
            val content = if (allTableRows.isNotEmpty()) {
                // Spacer only between list outputs, counting earlier message entries, as in the
                // standard layout.
                if (perListOutputs.isNotEmpty()) perListOutputs.add(TeamReportTemplateUtils.createSpacer(15))

                // Column widths are number 50, rack position 83, details 247, answer 81 and color
                // 0. The 83 + 247 split equals the standard layout's 330 details width, so both
                // tables total 461.
                val widthsJS = "[50, 83, 247, 81, 0]"
                buildString {
                    append("                    $inspectionListHeader,\n")
                    append("                {\n")
                    append("                    table: {\n")
                    append("                        widths: $widthsJS,\n")
                    // Two header rows: the legend row first, then the column titles.
                    append("                        headerRows: 2,\n")
                    append("                        body: [\n")
                    append("                            [\n")
                    // The legend cell spans all five columns, right-aligned and borderless. The
                    // four empty white cells occupy the spanned columns so the row still has five
                    // entries.
                    append("                                ${TeamReportStyle.Cells.headerCell("'$rackPositionHeaderLegend'", TeamReportStyle.Styles.styleList("textStandard", "grey"), "right", "[false, false, false, false]", colSpan = 5)},\n")
                    append("                                { text: '', border: [false, false, false, false], fillColor: 'white' },\n")
                    append("                                { text: '', border: [false, false, false, false], fillColor: 'white' },\n")
                    append("                                { text: '', border: [false, false, false, false], fillColor: 'white' },\n")
                    append("                                { text: '', border: [false, false, false, false], fillColor: 'white' }\n")
                    append("                            ],\n")
                    append("                            [\n")
                    append("                                ${TeamReportStyle.Cells.headerCell("'#'", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[false, false, true, true]")},\n")
                    // rackPositionHeaderText is already a JS expression, so it is passed without
                    // extra quotes.
                    append("                                ${TeamReportStyle.Cells.headerCell(rackPositionHeaderText, TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[true, false, true, true]")},\n")
                    append("                                ${TeamReportStyle.Cells.headerCell("i18n.t('pruefpunkt')", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[true, false, true, true]")},\n")
                    append("                                ${TeamReportStyle.Cells.headerCell("i18n.t('antwort')", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[true, false, false, true]")},\n")
                    append("                                ${TeamReportStyle.Cells.headerCell("' '", TeamReportStyle.Styles.styleList("textBigger", "alignmentCenter"), "center", "[false, false, false, true]")}\n")
                    append("                            ],\n")
                    append("                            ${allTableRows.joinToString(",\n                        ")}\n")
                    append("                        ]\n")
                    append("                    },\n")
                    append("                    layout: {\n")
                    append("                        hLineWidth: function(i, node) {\n")
                    append("                            return (i === 0 || i === node.table.body.length) ? 2 : 1;\n")
                    append("                        },\n")
                    append("                        vLineWidth: function(i, node) {\n")
                    append("                            if (i === 0 || i === node.table.widths.length) return 0;\n")
                    // i === 4 hides the line between the answer and color columns, the five-column
                    // counterpart of i === 3 in the standard layout.
                    append("                            if (i === 4) return 0;\n")
                    append("                            return 1;\n")
                    append("                        },\n")
                    append("                        hLineColor: function(i, node) {\n")
                    append("                            return (i === 0 || i === node.table.body.length) ? 'white' : '#C5C5C5';\n")
                    append("                        },\n")
                    append("                        vLineColor: function(i, node) {\n")
                    append("                            return (i === 0 || i === node.table.widths.length) ? 'white' : '#C5C5C5';\n")
                    append("                        }\n")
                    append("                    },\n")
                    append("                    margin: [0, 0, -2, 0]\n")
                    append("                }\n")
                }.trimIndent()
            } else {
                TeamReportStyle.Cells.messageCell("i18n.t('no_assessments')",
                    TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none)
            }
            perListOutputs.add(content)
        }

        return perListOutputs.joinToString(",\n")
    }

    /**
     * Returns the list title as a JS expression string, or null when neither code nor title is
     * usable. With both present it gives "'A1 - Fire'"; with only one present it gives that one
     * quoted.
     */
    private fun getInspectionListTitle(inspectionList: InspectionList): String? = when {
        // In two-level mode with both code and title, an app package adds a translated prefix. For
        // example, appPackage p gives "i18n.t('applications.packages.' + 'p') + ': ' + 'A1 -
        // Fire'"; without one the prefix is the empty literal ''.
        templateOptions.isTwoLevelMode -> {
            val code = inspectionList.code
            val title = inspectionList.title

            if (!code.isNullOrBlank() && !title.isNullOrBlank()) {
                val appName = inspectionList.appPackage
                val prefix = if (!appName.isNullOrBlank()) {
                    "i18n.t('applications.packages.' + '${TeamReportTemplateUtils.escapeForJs(appName)}') + ': '"
                } else "''"
                "$prefix + '${TeamReportTemplateUtils.escapeForJs(code)} - ${TeamReportTemplateUtils.escapeForJs(title)}'"
            } else {
                // With only one of code or title usable, code wins if it is non-blank, otherwise
                // title is used; both blank yields null.
                inspectionList.code
                    ?.takeIf { it.isNotBlank() }
                    ?.let { "'${TeamReportTemplateUtils.escapeForJs(it)}'" }
                    ?: inspectionList.title
                        ?.takeIf { it.isNotBlank() }
                        ?.let { "'${TeamReportTemplateUtils.escapeForJs(it)}'" }
            }
        }

        else -> when {
            !inspectionList.code.isNullOrBlank() && !inspectionList.title.isNullOrBlank() ->
                "'${TeamReportTemplateUtils.escapeForJs(inspectionList.code.orEmpty())} - ${TeamReportTemplateUtils.escapeForJs(inspectionList.title.orEmpty())}'"

            !inspectionList.code.isNullOrBlank() ->
                "'${TeamReportTemplateUtils.escapeForJs(inspectionList.code.orEmpty())}'"

            !inspectionList.title.isNullOrBlank() ->
                "'${TeamReportTemplateUtils.escapeForJs(inspectionList.title.orEmpty())}'"

            else -> null
        }
    }

    /**
     * Header for a list: the bold title expression and the description, wrapped in a table with a
     * right-hand logo when showInspectionListLogo is set.
     */
    private fun getInspectionListHeader(inspectionList: InspectionList): String {
        val contentParts = mutableListOf<String>()

        // textIsExpression = true because getInspectionListTitle already returns a quoted or
        // concatenated expression.
        getInspectionListTitle(inspectionList)?.let { titleText ->
            contentParts += TeamReportStyle.Cells.styledCell(
                text = titleText,
                style = TeamReportStyle.Styles.styleList("inspectionListDescription"),
                bold = true,
                margin = "[0, 2, 0, 0]",
                textIsExpression = true
            )
        }

        inspectionList.description?.takeIf { it.isNotBlank() }?.let { description ->
            val escapedDesc = TeamReportTemplateUtils.escapeForJs(description)
            contentParts += TeamReportStyle.Cells.textCellRaw("'$escapedDesc'", TeamReportStyle.Styles.styleList("textBigger", "darkGrey"), "[0, 2, 0, 0]")
        }

        val labelValuesContentParts = mutableListOf<String>()

        // List label values are shown only outside the RACKS app type. The -4 spacer is added when
        // any label values exist, even if all are filtered out below. Pairs need a non-blank label
        // and a non-blank value.
        if (templateOptions.appType != TeamReportTemplateOptions.AppType.RACKS) {
            if (inspectionList.inspectionListLabelValues?.any() == true) {
                labelValuesContentParts.add(TeamReportTemplateUtils.createSpacer(-4))
            }
            inspectionList.inspectionListLabelValues
                ?.filter { !it.label.isBlank() && !it.value.isNullOrBlank() }
                ?.forEach { labelValue ->
                    labelValuesContentParts.add(
                        TeamReportTemplateUtils.createLabelValuePair(
                            labelValue.label,
                            labelValue.value ?: "",
                            labelIsKey = false
                        )
                    )
                }
        }

        // A 5-unit spacer always closes the label block.
        labelValuesContentParts.add(TeamReportTemplateUtils.createSpacer(5))

        // Only this branch uses labelValuesContentParts: a two-column borderless table with text
        // on the left, a 40 by 40 right-aligned logo, label values in the second row and zero
        // padding. Without the logo, the title and description are returned alone, joined by
        // commas.
        if (templateOptions.showInspectionListLogo) {
            val imageLookupKey = inspectionList.logo?.lookupKey ?: ""
            val imageJs =
                TeamReportTemplateUtils.generateResolveImageForIdJs(imageLookupKey, 40, 40, TeamReportStyle.Margins.none, "right", 40)

            return """
                {
                    table: {
                        widths: ['*', 'auto'],
                        width: '*',
                        dontBreakRows: true,
                        body: [ 
                            [{ stack:[${contentParts.joinToString(", ")}]}, $imageJs],
                            [{ stack:[${labelValuesContentParts.joinToString(", ")}]}, {}]
                        ]
                    },
                    layout: {
                        paddingLeft: function(i, node) { return 0; },
                        paddingRight: function(i, node) { return 0; },
                        paddingTop: function(i, node) { return 0; },
                        paddingBottom: function(i, node) { return 0; },
                        hLineColor: function(i, node) { return 'white' },
                        vLineColor: function(i, node) { return 'white'}
                    },
                }
                """.trimIndent()
        }

        return contentParts.joinToString(",\n")
    }

    /**
     * Builds the answer column: the escaped assessment title centered, with empty text when there
     * is none. When the point's assessmentListId maps to a matrix list, it adds a grey line with
     * the list title in parentheses, or the translated 'matrix' word when the title is blank.
     */
    private fun getAssessmentTextStack(
        assessment: Assessment?,
        point: InspectionPoint,
        assessmentListsMap: Map<String?, AssessmentList>
    ): List<String> {
        val result = mutableListOf<String>()

        val assessmentTitle = TeamReportTemplateUtils.escapeForJs(assessment?.title ?: "")
        val assessmentTitleCell = TeamReportStyle.Cells.centeredCell("'$assessmentTitle'", TeamReportStyle.Styles.styleList("alignmentCenter"))
        result.add(assessmentTitleCell)

        val assessmentList = assessmentListsMap[point.assessmentListId]
        // For example, a matrix list titled Risk adds "(Risk)" below the assessment title.
        if (assessmentList?.isMatrix == true) {
            val matrixTitle = assessmentList.title.let { 
                if (it.isNullOrBlank()) "'(' + i18n.t('matrix') + ')'" else "'(${TeamReportTemplateUtils.escapeForJs(it)})'"
            }
            val matrixTitleCell = TeamReportStyle.Cells.centeredCell(matrixTitle, TeamReportStyle.Styles.styleList("alignmentCenter", "grey"))
            result.add(matrixTitleCell)
        }

        return result
    }

    /**
     * Logs the attachment count and delegates the rendering to createFileAttachmentsList.
     */
    private fun generateFileAttachmentsList(attachments: List<FileAttachment>): String {
        platformLog("InspectionPointsOverviewSection", "generateFileAttachmentsList called with ${attachments.size} attachments")
        return TeamReportTemplateUtils.createFileAttachmentsList(attachments)
    }
}
