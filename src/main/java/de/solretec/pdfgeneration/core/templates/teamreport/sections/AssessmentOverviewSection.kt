/*
 * Builds the assessment overview part of a team report as JavaScript object-literal text: one
 * count table for each non-matrix assessment list, plus whatever MatrixLegendSection returns for
 * matrix lists. generateContent runs a fixed pipeline. collectUniqueAssessmentLists groups the
 * inspection's assessment lists by assessmentListId. processInspectionData files every inspection
 * point into those groups by section and point title, and counts assessment ids along the way.
 * filterAssessmentListsWithContent then prunes empty points, sections and lists. The processed
 * lists are mutable and shared by these steps, so the steps must run in this order on the same
 * objects. The row builders of each table share one totals array.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Assessment
import de.solretec.pdfgeneration.core.model.template.AssessmentList
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells.cell
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells.emptyCell
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells.emptyCellWithFillAndBorder
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells.headerCell
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells.textCellRaw
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Margins.topSpacer
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Styles.styleList
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.createSpacer
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.escapeForJs

/**
 * Section component for assessment overview
 *
 * This section:
 * - Identifies unique assessment lists used in the inspection
 * - Creates a matrix table showing assessment usage across inspection items
 * - Shows assessment colors and totals
 */
class AssessmentOverviewSection(
    private val inspection: Inspection,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    companion object {
        private const val DEBUG = false

        /**
         * Prints a tagged line to standard output only when DEBUG is true. The message string is
         * still built at each call site, because Kotlin evaluates the template argument before
         * this check.
         */
        private fun debugLog(tag: String, message: String) {
            if (DEBUG) println("[$tag] $message")
        }
    }

    override val sectionName: String
        get() = "AssessmentOverview"

    /**
     * Returns warnings but never stops generation. generateContent handles the same empty case
     * itself by returning placeholder output.
     */
    override fun validate(): List<String> {
        val warnings = mutableListOf<String>()

        // The safe call gives null for a missing list and true for an empty one. Comparing with
        // false makes both cases warn, so only a non-empty item list passes without a warning.
        if (inspection.inspectionItems?.isEmpty() != false) {
            warnings.add("Warning: No inspection items found for assessment overview")
        }

        return warnings
    }

    override fun generateContent(): String {
        // A missing item list is treated like an empty one, which leads straight to the
        // placeholder output.
        val inspectionItems = inspection.inspectionItems ?: emptyList()

        if (inspectionItems.isEmpty()) {
            return generateNoAssessmentsContent()
        }

        // Step 1: Collect unique assessment lists
        val uniqueAssessmentLists = collectUniqueAssessmentLists(inspectionItems)

        // Step 2: Process inspection data to build matrix
        val assessmentsCountMap = processInspectionData(inspectionItems, uniqueAssessmentLists)

        // Step 3: Filter out assessment lists with no content
        val finalAssessmentLists = filterAssessmentListsWithContent(uniqueAssessmentLists)

        // Filtering can remove every list, for example when no point has an assessmentId or when
        // no point's assessmentListId matches a collected id. The same placeholder is shown then.
        if (finalAssessmentLists.isEmpty()) {
            return generateNoAssessmentsContent()
        }

        // Step 4: Generate PDF content
        val contents = mutableListOf<String>()

        // Section header
        contents.add(generateSectionHeader())

        // Generate tables for each assessment list (skip matrix lists)
        val regularLists = finalAssessmentLists.filterNot { it.isMatrix }

        // Lists keep the title order set by collectUniqueAssessmentLists. A 30-unit spacer goes
        // before every table except the first. Each table is preceded by its answer-title row and
        // a 5-unit spacer.
        regularLists.forEachIndexed { index, assessmentList ->
            if (index > 0) {
                contents.add(createSpacer(30)) // Spacer between tables
            }

            // Assessment list title row
            contents.add(generateAssessmentListTitle(assessmentList))
            contents.add(createSpacer(5))

            // Table for this assessment list
            contents.add(generateAssessmentTable(assessmentList))
        }

        // Matrix legend section (only for matrix lists)
        val matrixLists = finalAssessmentLists
            .filter { it.isMatrix }
            .map { it.source }
        // Matrix lists get no table here. Their original AssessmentList objects and the
        // inspection-wide count map from processInspectionData go to MatrixLegendSection. Its
        // output is added only when it has non-whitespace text, so an empty legend adds no empty
        // element to the join.
        val matrixSection = MatrixLegendSection(matrixLists, assessmentsCountMap)
        val matrixContent = matrixSection.generateContent()
        if (matrixContent.trim().isNotEmpty()) {
            contents.add(matrixContent)
        }

        // Fragments are joined with commas, the same comma-separated shape that
        // generateNoAssessmentsContent returns, so both paths yield a run of object literals.
        return contents.joinToString(",\n")
    }

    /**
     * The text is the i18n.t call itself, passed raw, so the translation happens when the
     * generated script runs, not in Kotlin.
     */
    private fun generateSectionHeader(): String {
        return textCellRaw(
            text = "i18n.t('pdf_assessment_calculation')",
            style = styleList("alignmentLeft", "header"),
            margin = TeamReportStyle.Margins.sectionHeaderMargin,
            width = "*"
        )
    }

    /**
     * Fallback used both when there are no inspection items and when filtering leaves no list. It
     * gives the same heading with a topSpacer(4) margin instead of the section-header margin, a
     * 20-unit spacer and the translated no_assessments text, as three comma-separated fragments.
     */
    private fun generateNoAssessmentsContent(): String {
        return """
        ${textCellRaw("i18n.t('pdf_assessment_calculation')", styleList("alignmentLeft", "header"), topSpacer(4), "*")},
        ${createSpacer(20)},
        ${textCellRaw("i18n.t('no_assessments')", TeamReportStyle.Styles.textStandardLeft, width = "*")}
        """.trimIndent()
    }

    // Data classes for processing
    data class ProcessedAssessmentList(
        val assessmentListId: String?,
        val assessments: List<Assessment>?,
        val concatAssessmentTitles: String,
        val ids: MutableList<String>,
        val sections: MutableList<ProcessedSection> = mutableListOf(),
        val isMatrix: Boolean,
        val source: AssessmentList
    )

    /**
     * One section heading inside a processed list. Sections are matched by title alone, so
     * sections with the same title from different inspection items or inspection lists merge into
     * one. id and description come from the first occurrence.
     */
    data class ProcessedSection(
        val title: String,
        val id: String?,
        val description: String?,
        val inspectionPoints: MutableList<ProcessedInspectionPoint> = mutableListOf()
    )

    /**
     * One table row. Points are matched by title within their section, and each merged occurrence
     * appends its assessmentId, so assessmentIds can hold repeats. The per-column counts in
     * generateInspectionPointRow come from counting those repeats. assessmentListId keeps the
     * first occurrence's value.
     */
    data class ProcessedInspectionPoint(
        val title: String,
        val assessmentListId: String?,
        val assessmentIds: MutableList<String> = mutableListOf()
    )

    /**
     * Collect unique assessment lists from inspection items
     */
    private fun collectUniqueAssessmentLists(inspectionItems: List<InspectionItem>): List<ProcessedAssessmentList> {
        /**
         * Keeps one ProcessedAssessmentList per distinct assessmentListId, compared with ==, so
         * all lists whose assessmentListId is null fall into one group. The first occurrence
         * supplies assessments, titles, isMatrix and source. Later occurrences only add their id
         * to ids, and ids is what inspection points are matched against. The counters here feed
         * only the debug log.
         */
        debugLog("AssessmentOverviewSection", ">>> START collectUniqueAssessmentLists")
        debugLog("AssessmentOverviewSection", "Total inspection items: ${inspectionItems.size}")

        val uniqueAssessmentLists = mutableListOf<ProcessedAssessmentList>()
        var uniqueListCount = 0
        var listCount = 0
        var assessmentListCount = 0

        /**
         * Traversal order (items, then inspection lists, then assessment lists) decides which
         * occurrence comes first, and so which assessments and source a group keeps.
         */
        inspectionItems.forEach { inspectionItem ->
            inspectionItem.inspectionLists?.forEach { inspectionList ->
                listCount++
                inspectionList.assessmentLists?.forEach { assessmentList ->
                    assessmentListCount++
                    debugLog("AssessmentOverviewSection", "  AssessmentList: id=${assessmentList.id}, listId=${assessmentList.assessmentListId}, assessmentCount=${assessmentList.assessments?.size ?: 0}")

                    // Check if this assessment list is already tracked
                    val existingIndex = uniqueAssessmentLists.indexOfFirst {
                        it.assessmentListId == assessmentList.assessmentListId
                    }

                    if (existingIndex == -1) {
                        // New unique assessment list
                        val titles = assessmentList.assessments?.mapNotNull { it.title } ?: emptyList()
                        // Titles are joined with a comma and a non-breaking space. For example,
                        // assessments titled Yes, No and one with a null title give Yes and No
                        // joined that way, because null titles are dropped. The string is the sort
                        // key and appears in debug output.
                        val concatTitles = titles.joinToString(",\u00A0")

                        debugLog("AssessmentOverviewSection", "    NEW assessment list with titles: '$concatTitles'")
                        debugLog("AssessmentOverviewSection", "    Assessments in this list: ${assessmentList.assessments?.size ?: 0}")
                        assessmentList.assessments?.forEach { a ->
                            debugLog("AssessmentOverviewSection", "      - Assessment: id=${a.id}, title=${a.title}, color=${a.color}")
                        }

                        // ids starts with this occurrence's id, or with an empty string when that
                        // id is null. isMatrix becomes false when unset.
                        uniqueAssessmentLists.add(
                            ProcessedAssessmentList(
                                assessmentListId = assessmentList.assessmentListId,
                                assessments = assessmentList.assessments,
                                concatAssessmentTitles = concatTitles,
                                ids = mutableListOf(assessmentList.id ?: ""),
                                isMatrix = assessmentList.isMatrix ?: false,
                                source = assessmentList
                            )
                        )
                        uniqueListCount++
                    } else {
                        // Assessment list already exists, add ID if not present
                        val id = assessmentList.id ?: ""
                        debugLog("AssessmentOverviewSection", "    EXISTING assessment list, adding ID: $id")
                        // Later occurrences add only non-empty ids that are not yet present, so
                        // ids has no duplicates, though its first entry can be the empty string.
                        if (id.isNotEmpty() && !uniqueAssessmentLists[existingIndex].ids.contains(id)) {
                            uniqueAssessmentLists[existingIndex].ids.add(id)
                        }
                    }
                }
            }
        }

        // Sort by concatenated titles
        val sorted = uniqueAssessmentLists.sortedBy { it.concatAssessmentTitles }
        debugLog("AssessmentOverviewSection", "Processed $assessmentListCount assessmentLists from $listCount inspection lists")
        debugLog("AssessmentOverviewSection", "Found $uniqueListCount unique assessment lists")
        sorted.forEach {
            debugLog("AssessmentOverviewSection", "  Unique List: titles='${it.concatAssessmentTitles}', assessmentListId=${it.assessmentListId}, ids=[${it.ids.joinToString(", ")}], assessmentCount=${it.assessments?.size ?: 0}")
        }
        debugLog("AssessmentOverviewSection", "<<< END collectUniqueAssessmentLists (returning ${sorted.size} lists)")
        /**
         * The result is a new list ordered by concatAssessmentTitles in String order; the sort is
         * stable, so equal keys keep their encounter order. The ProcessedAssessmentList objects
         * inside are the same instances, and the next two steps mutate them.
         */
        return sorted
    }

    /**
     * Process inspection data to build assessment count matrix
     */
    private fun processInspectionData(
        inspectionItems: List<InspectionItem>,
        assessmentLists: List<ProcessedAssessmentList>
    ): Map<String, Int> {
        // Visits every inspection point once. It first counts the point's assessmentId in the
        // returned map. It then looks up the first processed list whose ids contain the point's
        // assessmentListId, and files the point under a section and point of that list, found by
        // title or created. The grouping is a side effect on the sections of assessmentLists.
        debugLog("AssessmentOverviewSection", ">>> START processInspectionData")
        debugLog("AssessmentOverviewSection", "Processing ${inspectionItems.size} inspection items into ${assessmentLists.size} assessment lists")

        // Keys are assessment ids across all lists of the inspection, not per table. The map is
        // what MatrixLegendSection receives.
        val assessmentsCountMap = mutableMapOf<String, Int>()
        var totalPointsProcessed = 0
        var pointsSkipped = 0
        var sectionsCreated = 0
        var pointsCreated = 0

        inspectionItems.forEach { inspectionItem ->
            // Process inspection points from inspection lists
            inspectionItem.inspectionLists?.forEach { inspectionList ->
                inspectionList.inspectionSections?.forEach { inspectionSection ->
                    inspectionSection.inspectionPoints?.forEach { inspectionPoint ->
                        totalPointsProcessed++
                        debugLog("AssessmentOverviewSection", "  Point: title='${inspectionPoint.title}', assessmentListId=${inspectionPoint.assessmentListId}, assessmentId=${inspectionPoint.assessmentId}")

                        // Count assessment IDs
                        inspectionPoint.assessmentId?.let { assessmentId ->
                            assessmentsCountMap[assessmentId] = (assessmentsCountMap[assessmentId] ?: 0) + 1
                        }

                        // Find the assessment list this point belongs to
                        val assessmentListIndex = assessmentLists.indexOfFirst { assessmentList ->
                            assessmentList.ids.contains(inspectionPoint.assessmentListId)
                        }

                        // A point with a null or unknown assessmentListId matches no list, since
                        // ids holds only non-null strings, and is skipped. It has already been
                        // counted above, so the map also covers unmatched points. return@forEach
                        // leaves only this point's lambda and continues with the next point.
                        if (assessmentListIndex < 0) {
                            debugLog("AssessmentOverviewSection", "    SKIP - no matching assessment list for assessmentListId=${inspectionPoint.assessmentListId}")
                            debugLog("AssessmentOverviewSection", "    Available assessment list IDs: ${assessmentLists.flatMap { it.ids }}")
                            pointsSkipped++
                            return@forEach
                        }

                        val assessmentList = assessmentLists[assessmentListIndex]
                        debugLog("AssessmentOverviewSection", "    MATCH - Found in assessment list: '${assessmentList.concatAssessmentTitles}'")

                        // Find or create section
                        val sectionTitle = inspectionSection.title ?: ""
                        // Sections are located by title, and a null title is treated as the empty
                        // string, so all untitled sections of a list share one entry.
                        var sectionIndex = assessmentList.sections.indexOfFirst {
                            it.title == sectionTitle
                        }

                        // The section is created before the point's assessmentId is checked, so a
                        // point without an assessment can leave an empty section behind.
                        // filterAssessmentListsWithContent removes such sections later.
                        if (sectionIndex < 0) {
                            debugLog("AssessmentOverviewSection", "      NEW section: '$sectionTitle' (id=${inspectionSection.id})")
                            assessmentList.sections.add(
                                ProcessedSection(
                                    title = sectionTitle,
                                    id = inspectionSection.id,
                                    description = inspectionSection.description
                                )
                            )
                            sectionIndex = assessmentList.sections.size - 1
                            sectionsCreated++
                        } else {
                            debugLog("AssessmentOverviewSection", "      EXISTING section: '$sectionTitle' (id=${inspectionSection.id})")
                        }

                        // section is the instance held in assessmentList.sections, so adding
                        // points below changes the processed list directly.
                        val section = assessmentList.sections[sectionIndex]

                        // Find or create inspection point
                        val pointTitle = inspectionPoint.title ?: ""
                        // pointIndex is found before any insert, so it describes the section as it
                        // was before this point.
                        val pointIndex = section.inspectionPoints.indexOfFirst {
                            it.title == pointTitle
                        }

                        // Points without an assessmentId get no row and count as skipped.
                        if (inspectionPoint.assessmentId == null) {
                            debugLog("AssessmentOverviewSection", "        SKIP inspection point: '$pointTitle' (id=${inspectionPoint.id}, assessmentListId=${inspectionPoint.assessmentListId}, no assessmentId)")
                            pointsSkipped++
                            return@forEach
                        } else if (pointIndex < 0) {
                            debugLog("AssessmentOverviewSection", "        NEW inspection point: '$pointTitle' (id=${inspectionPoint.id}, assessmentId=${inspectionPoint.assessmentId})")
                            // A new point starts with exactly this one assessmentId. A later point
                            // with the same title in the same section appends its id here, for
                            // example giving [a1, a1] and a count of 2 under assessment a1.
                            section.inspectionPoints.add(
                                ProcessedInspectionPoint(
                                    title = pointTitle,
                                    assessmentListId = inspectionPoint.assessmentListId,
                                    assessmentIds = mutableListOf(inspectionPoint.assessmentId)
                                )
                            )
                            pointsCreated++
                        } else {
                            debugLog("AssessmentOverviewSection", "        EXISTING inspection point: '$pointTitle' (id=${inspectionPoint.id}, adding assessmentId=${inspectionPoint.assessmentId})")
                            // Add assessment ID to the point
                            section.inspectionPoints[pointIndex].assessmentIds.add(inspectionPoint.assessmentId)
                        }
                        // Because pointIndex predates the insert, this logs only for points merged
                        // into an existing row.
                        if (pointIndex >= 0 && pointIndex < section.inspectionPoints.size) {
                            debugLog("AssessmentOverviewSection", "        Point now has assessmentIds: ${section.inspectionPoints[pointIndex].assessmentIds}")
                        }
                    }
                }
            }
        }

        debugLog("AssessmentOverviewSection", "Summary: processed=$totalPointsProcessed, skipped=$pointsSkipped, sectionsCreated=$sectionsCreated, pointsCreated=$pointsCreated")

        // Log structure of all assessment lists
        assessmentLists.forEach { list ->
            debugLog("AssessmentOverviewSection", "  List '${list.concatAssessmentTitles}': ${list.sections.size} sections")
            list.sections.forEach { section ->
                debugLog("AssessmentOverviewSection", "    Section '${section.title}': ${section.inspectionPoints.size} points")
                section.inspectionPoints.forEach { point ->
                    debugLog("AssessmentOverviewSection", "      Point '${point.title}': ${point.assessmentIds.size} assessments [${point.assessmentIds.joinToString(", ")}]")
                }
            }
        }

        debugLog("AssessmentOverviewSection", "<<< END processInspectionData")
        // Ids absent from the map mean zero. For example, points with assessmentIds a1, a1 and a2,
        // plus one point with none, give {a1=2, a2=1}.
        return assessmentsCountMap
    }

    /**
     * Filter out assessment lists that have no inspection points with assessments
     */
    private fun filterAssessmentListsWithContent(
        assessmentLists: List<ProcessedAssessmentList>
    ): List<ProcessedAssessmentList> {
        // Prunes the lists in place in three passes: first points with no assessmentIds, then
        // sections left without points, then whole lists without sections. In the shown flow every
        // point is created with one id, so the section pass is the one that drops sections opened
        // for points that had no assessmentId.
        debugLog("AssessmentOverviewSection", ">>> START filterAssessmentListsWithContent")
        debugLog("AssessmentOverviewSection", "Input: ${assessmentLists.size} assessment lists")

        val finalLists = mutableListOf<ProcessedAssessmentList>()

        assessmentLists.forEach { assessmentList ->
            debugLog("AssessmentOverviewSection", "  Processing list: '${assessmentList.concatAssessmentTitles}' with ${assessmentList.sections.size} sections")

            // Remove points without assessments
            assessmentList.sections.forEach { section ->
                val beforeCount = section.inspectionPoints.size
                // Runs first, so that a section whose points are all removed counts as empty in
                // the next pass.
                section.inspectionPoints.removeAll { point ->
                    point.assessmentIds.isEmpty()
                }
                val afterCount = section.inspectionPoints.size
                debugLog("AssessmentOverviewSection", "    Section '${section.title}': points before=$beforeCount, removed ${beforeCount - afterCount}, after=$afterCount")
                section.inspectionPoints.forEach { point ->
                    debugLog("AssessmentOverviewSection", "      Point '${point.title}': assessmentIds=${point.assessmentIds}")
                }
            }

            // Remove empty sections
            val sectionsBefore = assessmentList.sections.size
            assessmentList.sections.removeAll { section ->
                section.inspectionPoints.isEmpty()
            }
            val sectionsAfter = assessmentList.sections.size
            debugLog("AssessmentOverviewSection", "  Sections before=$sectionsBefore, removed ${sectionsBefore - sectionsAfter}, after=$sectionsAfter")

            // Keep only if has sections
            if (assessmentList.sections.isNotEmpty()) {
                debugLog("AssessmentOverviewSection", "  KEEP list: '${assessmentList.concatAssessmentTitles}'")
                // Kept lists stay in input order, so the title sort from
                // collectUniqueAssessmentLists carries through to the output.
                finalLists.add(assessmentList)
            } else {
                debugLog("AssessmentOverviewSection", "  REMOVE list: '${assessmentList.concatAssessmentTitles}' (no sections with points)")
            }
        }

        debugLog("AssessmentOverviewSection", "<<< END filterAssessmentListsWithContent (returning ${finalLists.size} lists)")
        return finalLists
    }

    /**
     * Generate assessment list title row using the assessment titles
     */
    private fun generateAssessmentListTitle(assessmentList: ProcessedAssessmentList): String {
        // Builds a text array: a translated answer label, then one JavaScript string expression
        // that concatenates the assessment titles.
        debugLog("AssessmentOverviewSection", ">>> generateAssessmentListTitle")
        debugLog("AssessmentOverviewSection", "  List titles: '${assessmentList.concatAssessmentTitles}'")
        debugLog("AssessmentOverviewSection", "  Sections: ${assessmentList.sections.size}")

        val titles = assessmentList.assessments?.mapNotNull { it.title } ?: emptyList()
        // When there are no assessments or every title is null, an empty full-width cell takes the
        // place of the title row, keeping the slot between the spacers.
        if (titles.isEmpty()) {
            return emptyCell(marginJs = TeamReportStyle.Margins.none, widthJs = "*")
        }

        // Non-breaking space as a JavaScript escape sequence
        val escapedEmpty = TeamReportStyle.General.escapedEmptySpace
        // Each title is escaped for JavaScript and wrapped in single quotes, so it becomes a
        // string literal inside the generated script.
        val escapedParts = titles.map { title ->
            "'${escapeForJs(title)}'"
        }
        // escapedEmptySpace comes before the first title and after each separating comma. For
        // example, titles A and B become the concatenation of escapedEmptySpace, 'A', a comma plus
        // escapedEmptySpace, and 'B'.
        val titlesExpr = "'$escapedEmpty' + " + escapedParts.joinToString("+ ',$escapedEmpty' + ")

        // The label is an i18n.t call followed by a colon and escapedEmptySpace, so it is also
        // translated when the script runs.
        return """
        {
            text: [ { text: i18n.t('antwort') + ':$escapedEmpty' }, $titlesExpr ],
            style: ${TeamReportStyle.Styles.headerSmallLeft},
            margin: [0, 0, 0, 0],
            width: '*'
        }
        """.trimIndent()
    }

    /**
     * Generate table for an assessment list
     */
    private fun generateAssessmentTable(assessmentList: ProcessedAssessmentList): String {
        debugLog("AssessmentOverviewSection", ">>> START generateAssessmentTable")
        debugLog("AssessmentOverviewSection", "  Generating table for: '${assessmentList.concatAssessmentTitles}'")
        debugLog("AssessmentOverviewSection", "  Assessments: ${assessmentList.assessments?.size ?: 0}")
        assessmentList.assessments?.forEach { a ->
            debugLog("AssessmentOverviewSection", "    - Assessment: id=${a.id}, title=${a.title}, color=${a.color}")
        }
        debugLog("AssessmentOverviewSection", "  Sections: ${assessmentList.sections.size}")
        assessmentList.sections.forEach { section ->
            debugLog("AssessmentOverviewSection", "    - Section: '${section.title}', points=${section.inspectionPoints.size}")
            section.inspectionPoints.forEach { point ->
                debugLog("AssessmentOverviewSection", "      - Point: '${point.title}', assessmentIds=${point.assessmentIds}")
            }
        }

        val tableRows = mutableListOf<String>()
        // Missing assessments give a table with only the 30% column, where every row is one cell
        // wide.
        val assessments = assessmentList.assessments ?: emptyList()

        // Build column widths: first col 30%, then pairs of auto/*
        val columnWidths = mutableListOf("'30%'")
        // Each assessment adds an auto-width marker column and a stretching column for its title
        // or count. For example, 3 assessments give 7 widths: '30%', then 'auto' and '*' three
        // times. Every row builder below must emit exactly this many cells.
        repeat(assessments.size) {
            columnWidths.add("'auto'")
            columnWidths.add("'*'")
        }
        debugLog("AssessmentOverviewSection", "  Column widths: ${columnWidths.size} columns")

        // Initialize totals array once (shared across all point rows)
        val totalCounters = MutableList(assessments.size) { 0 }

        // Header row
        val headerRow = generateTableHeader(assessments)
        // Row order is fixed: header, then for each section a title row followed by its point
        // rows, then totals. Point rows add into totalCounters as they are built, so the totals
        // row must be generated last.
        tableRows.add(headerRow)
        debugLog("AssessmentOverviewSection", "  Generated header row, length=${headerRow.length}")

        // Section header and content rows
        assessmentList.sections.forEach { section ->
            // Section title row
            val sectionRow = generateSectionHeaderRow(section.title, assessments.size)
            tableRows.add(sectionRow)
            debugLog("AssessmentOverviewSection", "  Generated section header row for '${section.title}', length=${sectionRow.length}")

            // Inspection point rows
            section.inspectionPoints.forEach { point ->
                val pointRow = generateInspectionPointRow(point, assessments, totalCounters)
                tableRows.add(pointRow)
                debugLog("AssessmentOverviewSection", "    Generated point row for '${point.title}', assessmentIds=${point.assessmentIds}, length=${pointRow.length}")
            }
        }

        // Totals row
        val totalRow = generateTotalsRow(assessments, totalCounters)
        tableRows.add(totalRow)
        debugLog("AssessmentOverviewSection", "  Generated totals row: $totalCounters, length=${totalRow.length}")

        // Rows are joined with commas into the body array. The widths list matches each row's cell
        // count, and dontBreakRows is passed as a fixed option of this table.
        val result = """
        {
            table: {
                widths: [${columnWidths.joinToString(", ")}],
                dontBreakRows: true,
                body: [
                    ${tableRows.joinToString(",\n                    ")}
                ]
            }
        }
        """.trimIndent()

        debugLog("AssessmentOverviewSection", "<<< END generateAssessmentTable, total rows=${tableRows.size}, result length=${result.length}")
        return result
    }

    private fun generateTableHeader(assessments: List<Assessment>): String {
        debugLog("AssessmentOverviewSection", "    >>> generateTableHeader, assessments=${assessments.size}")
        val cells = mutableListOf<String>()

        // First column header
        cells.add(
            headerCell(
                text = "i18n.t('pruefpunkt')",
                styleJs = TeamReportStyle.Styles.textStandardLeft,
                alignment = "left",
                border = "[false, false, false, true]"
            )
        )
        debugLog("AssessmentOverviewSection", "      Added prüfpunkt header cell")

        // Assessment headers with colors (column: colored marker + assessment title)
        assessments.forEachIndexed { index, assessment ->
            val assessmentColor = assessment.color ?: "#AEAEAE"
            val title = assessment.title ?: ""
            val escapedTitle = escapeForJs(title)
            debugLog("AssessmentOverviewSection", "      Assessment[$index]: id=${assessment.id}, title=$escapedTitle, color=$assessmentColor")

            // Colored marker cell
            cells.add(
                cell(
                    text = "'I'",
                    style = styleList("textStandard", "bold", "alignmentRight"),
                    border = "[false, false, false, true]",
                    fillColor = "white",
                    color = assessmentColor
                )
            )

            // Assessment title cell
            cells.add(
                cell(
                    text = "'$escapedTitle'",
                    style = TeamReportStyle.Styles.textStandardLeft,
                    border = "[false, false, false, true]",
                    fillColor = "white"
                )
            )
        }

        val result = "[${cells.joinToString(", ")}]"
        debugLog("AssessmentOverviewSection", "    <<< generateTableHeader result length=${result.length}")
        return result
    }

    /**
     * Gray (#D5D5D5) separator row made of the title cell plus 2 empty cells per assessment. For
     * example, 3 assessments give 7 cells, matching the column widths.
     */
    private fun generateSectionHeaderRow(sectionTitle: String, assessmentCount: Int): String {
        debugLog("AssessmentOverviewSection", "    >>> generateSectionHeaderRow: '$sectionTitle', assessmentCount=$assessmentCount")
        val cells = mutableListOf<String>()

        // Section title
        val escapedTitle = escapeForJs(sectionTitle).ifEmpty { TeamReportStyle.General.emptySpace }
        // An empty title is replaced by TeamReportStyle.General.emptySpace after escaping, so the
        // cell still gets some text.
        cells.add(
            cell(
                text = "'$escapedTitle'",
                style = TeamReportStyle.Styles.textStandardLeft,
                border = "[false, true, false, false]",
                fillColor = "#D5D5D5",
                verticalAlign = "middle",
                margin = "[0, 2, 0, 0]"
            )
        )

        // Empty cells for assessment columns (2 per assessment: count + title)
        repeat(assessmentCount * 2) {
            cells.add(
                emptyCellWithFillAndBorder(
                    fillColor = "#D5D5D5",
                    alignment = "middle",
                    border = "[false, true, false, false]",
                    margin = "[0, 2, 0, 0]"
                )
            )
        }

        debugLog("AssessmentOverviewSection", "    <<< generateSectionHeaderRow: created ${cells.size} cells")
        return "[${cells.joinToString(", ")}]"
    }

    /**
     * One row per point: its title, then two cells per assessment. count is how often that
     * assessment's id occurs in the point's assessmentIds. For example, ids [a1, a1, a2] against
     * assessments a1, a2, a3 give marker plus 2, marker plus 1, and two blank cells, and add 2 and
     * 1 to totalCounters[0] and [1]. An assessment with a null id never matches, since the list
     * holds only strings.
     */
    private fun generateInspectionPointRow(
        point: ProcessedInspectionPoint,
        assessments: List<Assessment>,
        totalCounters: MutableList<Int>
    ): String {
        debugLog("AssessmentOverviewSection", "      >>> generateInspectionPointRow: '${point.title}'")
        debugLog("AssessmentOverviewSection", "          assessmentIds=${point.assessmentIds}")
        debugLog("AssessmentOverviewSection", "          assessments to check: ${assessments.size}")
        debugLog("AssessmentOverviewSection", "          totalCounters size: ${totalCounters.size}")
        assessments.forEachIndexed { idx, a ->
            debugLog("AssessmentOverviewSection", "            [$idx] id=${a.id}, title=${a.title}")
        }

        val cells = mutableListOf<String>()

        // Point title
        val escapedTitle = escapeForJs(point.title)
        cells.add(
            cell(
                text = "'$escapedTitle'",
                style = TeamReportStyle.Styles.textStandardLeft,
                border = "[false, true, false, false]",
                fillColor = "white",
                verticalAlign = "middle",
                margin = "[0, 2, 0, 0]"
            )
        )

        // Assessment cells
        assessments.forEachIndexed { index, assessment ->
            // Report an index that has no matching total counter
            if (index >= totalCounters.size) {
                debugLog("AssessmentOverviewSection", "          ERROR: index=$index is out of bounds for totalCounters.size=${totalCounters.size}")
            }
            val count = point.assessmentIds.count { it == assessment.id }
            val assessmentColor = assessment.color ?: "#AEAEAE"

            debugLog("AssessmentOverviewSection", "          Assessment[$index] id=${assessment.id}: count=$count")

            // Count cell
            if (count > 0) {
                debugLog("AssessmentOverviewSection", "            > Adding colored cell + count cell")
                cells.add(
                    cell(
                        text = "'I'",
                        style = styleList("textStandard", "bold", "alignmentRight"),
                        border = "[false, true, false, false]",
                        fillColor = "white",
                        color = assessmentColor,
                        verticalAlign = "middle",
                        margin = "[0, 2, 0, 0]"
                    )
                )
                cells.add(
                    cell(
                        text = "'$count'",
                        style = TeamReportStyle.Styles.textStandardLeft,
                        border = "[false, true, false, false]",
                        fillColor = "white",
                        verticalAlign = "middle",
                        margin = "[0, 2, 0, 0]"
                    )
                )

                // Update totals
                if (index >= 0 && index < totalCounters.size) {
                    // totalCounters is sized to assessments.size in generateAssessmentTable, so
                    // with that caller the index is always in range and the else branch only logs.
                    totalCounters[index] += count
                    debugLog("AssessmentOverviewSection", "            Updated totalCounters[$index] += $count (now ${totalCounters[index]})")
                } else {
                    debugLog("AssessmentOverviewSection", "            WARNING: Cannot update totalCounters[$index] - index out of bounds (size=${totalCounters.size})")
                }
            } else {
                debugLog("AssessmentOverviewSection", "            > Adding empty cells")
                cells.add(
                    emptyCellWithFillAndBorder(
                        fillColor = "white",
                        alignment = "middle",
                        border = "[false, true, false, false]",
                        margin = "[0, 2, 0, 0]"
                    )
                )
                cells.add(
                    emptyCellWithFillAndBorder(
                        fillColor = "white",
                        alignment = "middle",
                        border = "[false, true, false, false]",
                        margin = "[0, 2, 0, 0]"
                    )
                )
            }
        }

        debugLog("AssessmentOverviewSection", "      <<< generateInspectionPointRow: created ${cells.size} cells, totals now=$totalCounters")
        return "[${cells.joinToString(", ")}]"
    }

    /**
     * Final row: a bold translated total label, passed as an expression rather than a quoted
     * string, then for each assessment its summed count with the marker. It shows two blank cells
     * when the total is 0, the same as the point rows. Continuing the example above, totals [2, 1,
     * 0] show 2 and 1 with markers and leave the third column pair blank.
     */
    private fun generateTotalsRow(
        assessments: List<Assessment>,
        totalCounters: List<Int>
    ): String {
        debugLog("AssessmentOverviewSection", "      >>> generateTotalsRow")
        debugLog("AssessmentOverviewSection", "          assessments=${assessments.size}")
        debugLog("AssessmentOverviewSection", "          totalCounters=$totalCounters")

        val cells = mutableListOf<String>()

        // Total label cell
        cells.add(
            cell(
                text = "i18n.t('gesamt')",
                textIsExpression = true,
                style = TeamReportStyle.Styles.textStandardLeft,
                border = "[false, true, false, false]",
                fillColor = "white",
                verticalAlign = "middle",
                margin = "[0, 2, 0, 0]",
                bold = true
            )
        )

        // Totals for each assessment (missing index => 0)
        assessments.forEachIndexed { index, assessment ->
            // Out-of-range index falls back to 0 instead of failing
            val value = if (index >= 0 && index < totalCounters.size) {
                totalCounters[index]
            } else {
                debugLog("AssessmentOverviewSection", "          WARNING: Cannot access totalCounters[$index] - index out of bounds (size=${totalCounters.size})")
                0
            }

            val assessmentColor = assessment.color ?: "#AEAEAE"

            debugLog("AssessmentOverviewSection", "          Assessment[$index] id=${assessment.id}, total=$value")

            // A total of 0 is shown as blank cells, not as the digit 0.
            if (value > 0) {
                debugLog("AssessmentOverviewSection", "            > Adding colored cell + total cell")
                cells.add(
                    cell(
                        text = "'I'",
                        style = styleList("textStandard", "bold", "alignmentRight"),
                        border = "[false, true, false, false]",
                        fillColor = "white",
                        color = assessmentColor,
                        verticalAlign = "middle",
                        margin = "[0, 2, 0, 0]"
                    )
                )
                cells.add(
                    cell(
                        text = "'$value'",
                        style = TeamReportStyle.Styles.textStandardLeft,
                        border = "[false, true, false, false]",
                        fillColor = "white",
                        verticalAlign = "middle",
                        margin = "[0, 2, 0, 0]"
                    )
                )
            } else {
                debugLog("AssessmentOverviewSection", "            > Adding empty cells")
                cells.add(
                    emptyCellWithFillAndBorder(
                        fillColor = "white",
                        alignment = "middle",
                        border = "[false, true, false, false]",
                        margin = "[0, 2, 0, 0]"
                    )
                )
                cells.add(
                    emptyCellWithFillAndBorder(
                        fillColor = "white",
                        alignment = "middle",
                        border = "[false, true, false, false]",
                        margin = "[0, 2, 0, 0]"
                    )
                )
            }
        }

        debugLog("AssessmentOverviewSection", "      <<< generateTotalsRow: created ${cells.size} cells")
        return "[${cells.joinToString(", ")}]"
    }
}
