package de.solretec.pdfgeneration.core.templates.teamreport

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.pdf.Script
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.templates.shared.ArgKey
import de.solretec.pdfgeneration.core.templates.shared.BaseTemplateModule
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.InspectionItemSorter
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.ProductGrouper
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.ProductSorter
import de.solretec.pdfgeneration.core.templates.teamreport.sections.AssessmentOverviewSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.DirectorySection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.FooterSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.FrontPageSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.InspectionFileAttachmentsSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.InspectionItemDetailSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.InspectionPointsFileAttachmentsSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.InspectionPointsOverviewSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.MatrixLegendSection
import de.solretec.pdfgeneration.core.templates.teamreport.sections.RackInspectionLegendSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.JavaScriptMinifier
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.AppType
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.GroupBy
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/**
 * Team Report PDF Template - Kotlin implementation
 * Generates inspection reports from the inspection data
 * 
 * This is the main template class that orchestrates the generation of sections:
 * - FrontPageSection: Title page
 * - InspectionFileAttachmentsSection: Inspection-level attachments
 * - InspectionItemDetailSection: Detailed inspection item reports (dynamic count)
 * - AssessmentOverviewSection: Assessment overview
 * - DirectorySection: Table of contents
 * - InspectionPointsFileAttachmentsSection: File attachments from inspection points
 * - MatrixLegendSection: Legend for the inspection items
 * - RackInspectionLegendSection: Rack-specific legend
 * - FooterSection: Page footer
 */
class TeamReportTemplate(
    inspectionRaw: Inspection,
    parameters: Map<String, Any?> = emptyMap()
) : BaseTemplateModule() {
    
    private val templateOptions: TeamReportTemplateOptions
    private val onlyForIds: List<String>?
    private val inspection: Inspection
    
    // Internal helpers for grouping and sorting
    private val inspectionItemSorter = InspectionItemSorter()
    private val productGrouper = ProductGrouper()
    private val productSorter = ProductSorter()
    
    init {
        // Parse options from parameters
        val rawOptions = parameters[ArgKey.OPTIONS.key] as? Map<*, *>
        val options = rawOptions?.let {
            // Entries with non-string keys are dropped before parsing.
            val stringMap = it.entries
                .filter { entry -> entry.key is String }
                .associate { entry -> entry.key as String to entry.value }
            TeamReportTemplateOptions.fromMap(stringMap)
        }
        this.templateOptions = options ?: TeamReportTemplateOptions()
        // as? checks only that the value is a List. Element types are not verified at runtime.
        this.onlyForIds = parameters["onlyForIds"] as? List<String>
        
        // Filter inspection data based on onlyForIds
        this.inspection = filterInspectionData(inspectionRaw, onlyForIds)
    }
    
    /**
     * Include JavaScript helper functions in the generated script
     */
    override fun jsHelpers(argsVarName: String): String {
        return super.jsHelpers(argsVarName)
    }
    
    /**
     * Generate PDF styles JavaScript object
     */
    override fun jsStyles(): String {
        return generatePdfMakeStyles()
    }
    
    /**
     * Footer definition for the PDF
     */
    override fun jsFooter(argsVarName: String): String {
        // The footer is built from the filtered inspection.
        return FooterSection(inspection).generateContent()
    }
    
    /**
     * Main content building method - generates all PDF sections
     * This is where we orchestrate the generation of all template sections
     */
    override fun jsBuildPages(argsVarName: String): List<Script> {
        // Validate input data first
        val errors = validateInspection()
        // On validation failure the whole report becomes a single script holding an empty text
        // block with a page break. The error messages go only to the log and never into the PDF.
        if (errors.isNotEmpty()) {
            // Errors are only logged; return a minimal empty page
            platformLog("TeamReportTemplate", "Validation errors suppressed in release build (logged only): $errors")
            return listOf(Script("", "pages.push([\n    { text: '', pageBreak: 'after' }\n]);", emptyList()))
        }
        
        // Runtime overrides are prepended to every script, before minification, so each document
        // carries them on its own.
        val scripts = generatePageContent()
        // Prepend runtime overrides to each script
        val scriptsWithOverrides: List<Script> = scripts.map { s ->
            Script(
                title = s.title,
                content = listOf(jsRuntimeOverrides(), s.content).joinToString("\n\n"),
                attachments = s.attachments
            )
        }
        
        // Apply minification to all scripts
        return scriptsWithOverrides.map { script ->
            val originalSize = script.content.length
            val minified = JavaScriptMinifier.minify(script.content, true)
            val minifiedSize = minified.length
            val compressionRatio = JavaScriptMinifier.compressionRatio(originalSize, minifiedSize)
            // Truncates to one decimal rather than rounding: 37.89 → 378.9 → 378 → 37.8.
            val formattedRatio = (compressionRatio * 10).toInt() / 10.0
            platformLog("TeamReportTemplate", "Script minification: $originalSize → $minifiedSize bytes ($formattedRatio% reduction)")
            Script(title = script.title, content = minified, attachments = script.attachments)
        }
    }
    
    /**
     * Validate inspection data before generating PDF
     * Returns list of error messages (empty if valid)
     */
    private fun validateInspection(): List<String> {
        val errors = mutableListOf<String>()
        
        // Non-destructive: warn without crashing if data is missing
        if (inspection.id.isNullOrBlank()) {
            errors.add("Inspection ID is required")
        }
        
        if (inspection.customerContact == null) {
            errors.add("Customer contact information is required")
        }
        
        return errors
    }
    
    /**
     * Generate error pages for validation failures
     */
    private fun generateErrorPages(errors: List<String>): String {
        val errorMessages = errors.joinToString("\\n• ")
        return """
        pages.push([
            { text: 'Fehler bei der PDF-Generierung', style: 'header' },
            { text: '', margin: [0, 10, 0, 0] },
            { text: 'Die folgenden Probleme müssen behoben werden:', style: 'textStandard' },
            { text: '', margin: [0, 5, 0, 0] },
            { text: '• $errorMessages', style: 'textStandard' }
        ]);
        """.trimIndent()
    }
    
    /**
     * Generate the main page content by combining all sections
     * Each section is responsible for its own content generation
     */
    private fun generatePageContent(): List<Script> {
        val items = mutableListOf<Script>()
        val itemParts = mutableListOf<String>()
        val groupedItemsParts = mutableListOf<String>()
        
        platformLog("TeamReportTemplate", "generatePageContent() starting")
        
        // Reset image counter for each PDF generation to ensure consistent numbering
        InspectionPointsOverviewSection.reportImageCounter = 0
        platformLog("TeamReportTemplate", "Image counter reset to 0")
        
        // Log template options
        platformLog("TeamReportTemplate", "Template options: showInspectionItemAttachments=${templateOptions.showInspectionItemAttachments}, showProductAttachments=${templateOptions.showProductAttachments}, showInspectionItemLogo=${templateOptions.showInspectionItemLogo}, showProductLogo=${templateOptions.showProductLogo}, showMediaInCheckpoints=${templateOptions.showMediaInCheckpoints}")

        // Create all sections that can generate multiple pages dynamically
        val sectionsWithMultiPages = mutableListOf<PdfSection>()

        sectionsWithMultiPages.add(FrontPageSection(inspection, templateOptions))

        // Inspection-level attachments are shown depending on the export settings
        if (shouldShowInspectionFileAttachments()) {
            sectionsWithMultiPages.add(InspectionFileAttachmentsSection(inspection, templateOptions))
        }

        // Group and sort inspection items by product and create sections
        val inspectionItems = inspection.inspectionItems ?: emptyList()
        platformLog("TeamReportTemplate", "Creating InspectionItemDetailSection for ${inspectionItems.size} items")
        
        // Group the items by their product
        val itemsByProduct = productGrouper.groupByProduct(inspectionItems)
        platformLog("TeamReportTemplate", "Items grouped by ${itemsByProduct.size} products")
        
        // Get products in order of first occurrence, then sort them
        val orderedProducts = productGrouper.getProductsInOrder(inspectionItems)
        val sortedProducts = productSorter.sortProducts(orderedProducts)
        // Products without a name are left out only of this log line, not of the sort.
        val sortedProductsWithNames = sortedProducts.mapNotNull { product -> product?.name }
        platformLog("TeamReportTemplate", "Products sorted: ${sortedProductsWithNames.joinToString(", ")}")
        
        // Sort items within each product group and flatten back to a list
        val sortedInspectionItems = mutableListOf<InspectionItem>()
        // Items are flattened product by product in sortedProducts order. A product with no entry
        // in itemsByProduct contributes nothing.
        for (product in sortedProducts) {
            val productItems = itemsByProduct[product?.productId] ?: emptyList()
            val sortedProductItems = inspectionItemSorter.sortItems(productItems)
            sortedInspectionItems.addAll(sortedProductItems)
        }

        val sortedIds = sortedInspectionItems.mapNotNull { it.id }.joinToString(", ")
        platformLog("TeamReportTemplate", "Items sorted within products: $sortedIds")
        
        // Order the sorted items according to the configured grouping strategy
        val groupedIndices = groupIndices(sortedInspectionItems, sortedInspectionItems.indices.toSet(), templateOptions.groupBy)
        val groupedItems = groupedIndices.map { sortedInspectionItems[it] }

        // Create sections for all grouped items
        val inspectionItemDetailSections = mutableMapOf<Int, InspectionItemDetailSection>()
        // The section index is the position in groupedItems, and the loops below rely on that
        // mapping.
        groupedItems.forEachIndexed { i, item ->
            inspectionItemDetailSections[i] = InspectionItemDetailSection(inspection, item, i, templateOptions)
        }

        // Add required sections
        if (shouldShowDirectorySection()) {
            sectionsWithMultiPages.add(DirectorySection(groupedItems, templateOptions))
        }
        if (shouldShowAssessmentOverview()) sectionsWithMultiPages.add(AssessmentOverviewSection(inspection, templateOptions))
        
        // Generate content for each section and assemble in correct order
        val nonItemSections = sectionsWithMultiPages.filterNot { it is InspectionItemDetailSection }
        platformLog("TeamReportTemplate", "Processing ${nonItemSections.size} non-item sections")
        for (section in nonItemSections) {
            try {
                platformLog("TeamReportTemplate", "Processing section: ${section.sectionName}")
                
                // Validate section before generating content
                val sectionErrors = section.validate()
                // Only messages starting with "Error:" skip a section, and other messages are
                // ignored. A skipped or throwing non-item section is just left out of the PDF,
                // with the reason only in the log.
                if (sectionErrors.any { it.startsWith("Error:") }) {
                    platformLog("TeamReportTemplate", "ERROR in section ${section.sectionName}: ${sectionErrors.filter { it.startsWith("Error:") }.joinToString(", ")}")
                    continue
                }
                
                val content = section.generateContent()
                platformLog("TeamReportTemplate", "Section ${section.sectionName} generated ${content.length} chars of content")
                
                // Blank content adds no pages.push, so a section with nothing to show leaves no
                // empty page.
                if (content.trim().isNotEmpty()) {
                    itemParts.add("pages.push([$content]);")
                }
            } catch (e: Exception) {
                platformLog("TeamReportTemplate", "ERROR in section ${section.sectionName}: ${e.message}")
            }
        }
        
        platformLog("TeamReportTemplate", "Now processing ${inspectionItemDetailSections.size} item sections")
        // All flags are cleared first so that at most one section is marked as first item.
        if (inspectionItemDetailSections.isNotEmpty()) {
            // Mark isFirstItem
            inspectionItemDetailSections.values.forEach { it.isFirstItem = false }
            
            if (groupedIndices.isNotEmpty()) {
                inspectionItemDetailSections[0]?.isFirstItem = true
            }

            // Log the resulting order of the inspection items
            try {
                val orderedEntries = groupedIndices.mapNotNull { idx ->
                    sortedInspectionItems.getOrNull(idx)?.let { item ->
                        val id = item.id ?: "-"
                        val title = item.product?.name ?: item.location ?: item.inventoryNumber ?: "-"
                        "$id - $title ($idx)"
                    }
                }
                if (orderedEntries.isNotEmpty()) {
                    platformLog("TeamReportTemplate", "Inspection items order:\n" + orderedEntries.joinToString(",\\n"))
                } else {
                    platformLog("TeamReportTemplate", "Inspection items order: (none)")
                }
            } catch (e: Exception) {
                platformLog("TeamReportTemplate", "Failed to build inspection items order log: ${e.message}")
            }
        }
        // mutableMapOf keeps insertion order, so iteration runs 0..n-1 in groupedItems order, and
        // index is also a valid position in groupedItems.
        for ((index, section) in inspectionItemDetailSections) {
            platformLog("TeamReportTemplate", "Processing item section $index")
            
            try {
                val sectionErrors = section.validate()
                if (sectionErrors.any { it.startsWith("Error:") }) {
                    // Unlike non-item sections, validation errors of an item section are rendered
                    // as text in the PDF.
                    val errLine = "{ text: 'Fehler in Sektion ${section.sectionName}: ${sectionErrors.filter { it.startsWith("Error:") }.joinToString(", ")}', style: 'textStandard' }"
                    // With createNewPagePerInspectionItem off, bare error elements are collected
                    // and emitted later in one shared pages.push. With it on, each error gets its
                    // own page block.
                    if (!templateOptions.createNewPagePerInspectionItem) {
                        groupedItemsParts.add(errLine)
                    } else {
                        itemParts.add("pages.push([$errLine]);")
                    }
                    // Each item still yields its own Script in per-item mode even when validation
                    // fails, so every item has an output document.
                    if (templateOptions.separateDocumentPerInspectionItem) {
                        items.add(Script(groupedItems[index].identifier, "pages.push([$errLine]);", emptyList()))
                    }
                    continue
                }
                platformLog("TeamReportTemplate", "Calling generateContent() for item section $index")
                val imageCounterBefore = InspectionPointsOverviewSection.reportImageCounter
                val content = section.generateContent()
                platformLog("TeamReportTemplate", "Item section $index generated ${content.length} chars of content")
                if (content.trim().isNotEmpty()) {
                    // Same split as for errors: grouped content is collected for one combined page
                    // block, otherwise each item is pushed separately.
                    if (!templateOptions.createNewPagePerInspectionItem) {
                        groupedItemsParts.add(content)
                    } else {
                        itemParts.add("pages.push([$content]);")
                    }
                    // Per-item documents are produced in addition to the combined report, not
                    // instead of it.
                    if (templateOptions.separateDocumentPerInspectionItem) {
                        // The combined report renders this section as the first item. For its
                        // standalone document the flag is cleared and the content regenerated, so
                        // the single-item output doesn't get first-item rendering. The flag stays
                        // false afterwards. The regeneration numbers its images as the combined
                        // report did, and the combined report's counter goes on afterwards.
                        val content = if (section.isFirstItem) {
                            section.isFirstItem = false
                            val imageCounterAfter = InspectionPointsOverviewSection.reportImageCounter
                            InspectionPointsOverviewSection.reportImageCounter = imageCounterBefore
                            section.generateContent() // regenerate as standalone content
                                .also { InspectionPointsOverviewSection.reportImageCounter = imageCounterAfter }
                        } else {
                            content
                        }
                        val currentInspectionItem = groupedItems[index]
                        // Collect all non-image attachments for the inspection item, its product and its inspection points
                        val attachments = if (!templateOptions.exportFileAttachments)
                            emptyList()
                        else (
                            (currentInspectionItem.fileAttachments?.filter { !it.isImage() } ?: emptyList()) +
                            (currentInspectionItem.product?.fileAttachments?.filter { !it.isImage() } ?: emptyList()) +
                            (currentInspectionItem.inspectionLists?.flatMap { list ->
                                list.inspectionSections?.flatMap { section ->
                                    section.inspectionPoints?.flatMap { point ->
                                        point.fileAttachments?.filter { !it.isImage() } ?: emptyList()
                                    } ?: emptyList()
                                } ?: emptyList()
                            } ?: emptyList())
                        )
                        items.add(Script(currentInspectionItem.identifier, "pages.push([$content]);", attachments))
                    }
                }
            } catch (e: Exception) {
                val message = TeamReportTemplateUtils.escapeForJs(e.message.toString())
                val errLine = "pages.push([{ text: 'Fehler beim Generieren der Sektion ${section.sectionName}: $message', style: 'textStandard' }]);"
                if (!templateOptions.createNewPagePerInspectionItem) {
                    // In grouped mode the error is added as a bare element because
                    // groupedItemsParts is wrapped in pages.push later. Wrapping it here would
                    // nest the push.
                    groupedItemsParts.add("{ text: 'Fehler beim Generieren der Sektion ${section.sectionName}: $message', style: 'textStandard' }")
                } else {
                    itemParts.add(errLine)
                }
                if (templateOptions.separateDocumentPerInspectionItem) {
                    items.add(Script(groupedItems[index].identifier, errLine, emptyList()))
                }
            }
        }

        // Runs after all item sections, so the combined block follows the non-item sections. For
        // parts A and B it yields "pages.push([A,\nspacer,\nB]);" with a spacer of 20 between
        // items.
        if (groupedItemsParts.isNotEmpty()) {
            val spacer = TeamReportTemplateUtils.createSpacer(20)
            itemParts.add("pages.push([" + groupedItemsParts.joinToString(",\n" + spacer + ",\n") + "]);")
        }
        
        // Handle InspectionPointsFileAttachmentsSection (must be last, except MatrixLegendSection and RackInspectionLegendSection)
        if (!templateOptions.showMediaInCheckpoints) {
            val content = InspectionPointsFileAttachmentsSection(inspection, templateOptions).generateContent()
            if (content.trim().isNotEmpty()) {
                itemParts.add("pages.push([$content]);")
            }
        }

        // Handle MatrixLegendSection (must be last)
        val content = MatrixLegendSection(groupedItems).generateContent()
        if (content.trim().isNotEmpty()) {
            itemParts.add("pages.push([$content]);")
        }

        // Add RackInspectionLegendSection at the very end if the app type is RACKS
        if (shouldShowRackLegend()) {
            val content = RackInspectionLegendSection(inspection).generateContent()
            if (content.trim().isNotEmpty()) {
                itemParts.add("pages.push([$content]);")
            }
        }

        val inspectionReportScript = itemParts.joinToString("\n")

        // Collect all non-image attachments for the inspection itself
        val inspectionAttachments = if (!templateOptions.separateDocumentPerInspectionItem)
            emptyList()
        else if (!templateOptions.exportFileAttachments)
            emptyList()
        else (inspection.fileAttachments?.filter { !it.isImage() } ?: emptyList())

        val inspectionReportTitle = templateOptions.reportTitleInternal ?: "Inspection"
        // Inserted at index 0, so the combined report always comes before any per-item scripts.
        // The title falls back to "Inspection".
        items.add(0, Script(inspectionReportTitle, inspectionReportScript, inspectionAttachments))
        
        // Return the complete generated content
        return items
    }
    
    /**
     * Normalize a string for consistent comparison
     * Handles null values, whitespace, and case differences
     */
    
    private fun normalizeString(value: String?): String {
        // Null maps to "z", so missing values sort like the literal "z". Non-null values are
        // stripped of all whitespace and lowercased: " Halle 3 " becomes "halle3". Values greater
        // than "z", such as "zz", therefore sort after missing ones.
        if (value == null) return "z"
        // remove all whitespace and convert to lowercase
        return value.replace("\\s+".toRegex(), "").lowercase()
    }

    /**
     * Build a normalized tuple for inventory template sorting
     * Returns list of normalized strings in sort order
     */
    
    private fun buildSortTuple(inspectionItem: InspectionItem): List<String> {
		val category = normalizeString(inspectionItem.product?.category)
        val productName = normalizeString(inspectionItem.product?.name)
        val manufacturer = normalizeString(inspectionItem.product?.manufacturer)
        val model = normalizeString(inspectionItem.product?.model)
        val inventory = normalizeString(inspectionItem.inventoryNumber)
        val serial = normalizeString(inspectionItem.serialNumber)
        val location = normalizeString(inspectionItem.location)
        // Unlike the other fields, the id is not normalized, so its case and whitespace affect the
        // order.
        val id = inspectionItem.id ?: "z"  // Use "z" for missing IDs to sort them last
        
        // Index 6 is location, and compareInspectionItems skips it when location was already the
        // primary key.
        return listOf(category, productName, manufacturer, model, inventory, serial, location, id)
    }

    
    /**
     * Compare two inspection items based on the provided groupByStrategy
     */
    
    private fun compareInspectionItems(
        leftItem: InspectionItem?,
        rightItem: InspectionItem?,
        groupByStrategy: GroupBy
    ): Int {
        // Null items sort before non-null ones. In groupIndices a null only appears for an index
        // outside the list.
        if (leftItem == null && rightItem == null) return 0
        if (leftItem == null) return -1
        if (rightItem == null) return 1

        return when (groupByStrategy) {
            GroupBy.NONE -> {
                // Sort by normalized identifier (lexicographic)
                val aValue = normalizeString(leftItem.identifier)
                val bValue = normalizeString(rightItem.identifier)
                aValue.compareTo(bValue)
            }
            GroupBy.BY_INVENTORY_TEMPLATE -> {
                val tupleA = buildSortTuple(leftItem)
                val tupleB = buildSortTuple(rightItem)
                
                // Both tuples always have eight entries, so index access on tupleB cannot go out
                // of range.
                for (i in tupleA.indices) {
                    val result = tupleA[i].compareTo(tupleB[i])
                    if (result != 0) return result
                }
                0
            }
            GroupBy.BY_LOCATION -> {
                val aValue = normalizeString(leftItem.location)
                val bValue = normalizeString(rightItem.location)
                aValue.compareTo(bValue)
            }
            GroupBy.BY_LOCATION_AND_INVENTORY_TEMPLATE -> {
                // Primary sort by location
                val locA = normalizeString(leftItem.location)
                val locB = normalizeString(rightItem.location)
                val locationResult = locA.compareTo(locB)
                if (locationResult != 0) return locationResult
                
                // Secondary sort by inventory template tuple (indices: 0, 1, 2, 3, 4, 5, 7)
                val tupleA = buildSortTuple(leftItem)
                val tupleB = buildSortTuple(rightItem)
                
                // Location (index 6) is left out because it was already compared as the primary
                // key. The id (index 7) is the final tiebreaker.
                val indices = listOf(0, 1, 2, 3, 4, 5, 7)
                for (idx in indices) {
                    val result = tupleA[idx].compareTo(tupleB[idx])
                    if (result != 0) return result
                }
                0
            }
        }
    }

    
    /**
     * Get sorted indices for a specific group of inspection items
     * Returns indices sorted according to the groupByStrategy
     */
    
    private fun groupIndices(
        inspectionItems: List<InspectionItem>,
        indices: Set<Int>,
        groupByStrategy: GroupBy
    ): List<Int> {
        return indices.sortedWith { indexA, indexB ->
            val itemA = inspectionItems.getOrNull(indexA)
            val itemB = inspectionItems.getOrNull(indexB)
            compareInspectionItems(itemA, itemB, groupByStrategy)
        }
    }
    
    /**
     * Check if InspectionFileAttachmentsSection should be shown
     * Depends on the available attachments and the export settings
     */
    private fun shouldShowInspectionFileAttachments(): Boolean {
        val imageAttachments = inspection.fileAttachments?.filter { it.isImage() } ?: emptyList()
        val nonImageAttachments = inspection.fileAttachments?.filter { !it.isImage() } ?: emptyList()
        val hasImageAttachments = templateOptions.showInspectionFileAttachments && imageAttachments.isNotEmpty()
        // Non-image files count only when they will be exported with per-item documents. Image
        // files count only when inspection attachments are enabled.
        val hasNonImageAttachments =  templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments && nonImageAttachments.isNotEmpty()
        return hasImageAttachments || hasNonImageAttachments
    }
    
    /**
     * Check if AssessmentOverviewSection should be shown
     */
    private fun shouldShowAssessmentOverview(): Boolean {
        // Requires both the option and at least one item left after the onlyForIds filter.
        return templateOptions.showAssessmentOverview && (inspection.inspectionItems ?: emptyList()).isNotEmpty()
    }
    
    /**
     * Check if RackInspectionLegendSection should be shown
     * Returns true if appType is RACKS
     */
    private fun shouldShowRackLegend(): Boolean {
        platformLog("TeamReportTemplate", "AppType is ${templateOptions.appType}")
        return templateOptions.appType == AppType.RACKS
    }
    
    /**
     * Check if DirectorySection should be shown
     */
    private fun shouldShowDirectorySection(): Boolean {
        return templateOptions.showDirectorySection
    }
    
    /**
     * Generate PDF Make styles object as JavaScript
     * Centralized all styles for the report
     */
    private fun generatePdfMakeStyles(): String {
        return """{
    alignmentLeft: { alignment: 'left' },
    alignmentCenter: { alignment: 'center' },
    alignmentRight: { alignment: 'right' },
    header: { fontSize: 18 },
    headerSmall: { fontSize: 16 },
    assessmentOverviewTableHeader: { fontSize: 13 },
    inspectionListDescription: { fontSize: 12 },
    textBigger: { fontSize: 11 },
    textBiggerCompact: { fontSize: 11, lineHeight: 1.5 },
    textStandard: { fontSize: 10 },
    textStandardSmall: { fontSize: 9 },
    textStandardReallySmall: { fontSize: 8 },
    textFooter: { fontSize: 8 },
    textInvisible: { fontSize: 0 },
    small: { fontSize: 8 },
    grey: { color: '#AEAEAE' },
    black: { color: 'black' },
    green: { color: '#84D922' },
    orange: { color: '#FF9900' },
    red: { color: '#D7243A' },
    violet: { color: '#9B2FFB' },
    yellow: { color: '#C78821' },
    eggcolored: { color: '#FCF381' },
    darkGrey: { color: '#888888' },
    darkDarkGrey: { color: '#555555' },
    greyBorder: { color: '#C5C5C5' },
    lightGrey: { color: '#DDDDDD' },
    pink: { color: '#ff579a' },
    italic: { italics: true },
    bold: { bold: true },
    underlined: { decoration: 'underline' },
    backgroundOrange: { background: '#FF9900' }
}"""
    }
    
    /**
     * Companion object for utility functions
     */
    companion object {
        /**
         * Filter inspection data based on onlyForIds parameter
         * Excludes items and inspection lists whose IDs are not in the list
         */
        private fun filterInspectionData(inspection: Inspection, onlyForIds: List<String>?): Inspection {
            // If no onlyForIds is provided or it's empty, return the original inspection
            if (onlyForIds.isNullOrEmpty()) {
                // Null or empty means no filtering, and the same instance is returned.
                platformLog("TeamReportTemplate", "No onlyForIds filter provided, using all inspection data")
                return inspection
            }
            
            platformLog("TeamReportTemplate", "Filtering inspection data with onlyForIds: ${onlyForIds.joinToString(", ")}")
            
            // Create a copy of the inspection to modify
            val filteredInspection = inspection.copy(
                inspectionItems = inspection.inspectionItems?.mapNotNull { item ->
                    // The item should be included if either the item ID or at least one of its list IDs is in the filter
                    val shouldExcludeItemBecauseItemIsMissing = !onlyForIds.contains(item.id)
                    // An item selected by its own id keeps all its inspection lists; one selected
                    // by list ids keeps only those lists. With onlyForIds = ["I1"], item I1 with
                    // lists L1 and L2 stays with both.
                    val filteredLists = if (!shouldExcludeItemBecauseItemIsMissing) item.inspectionLists else item.inspectionLists?.filter { list ->
                        onlyForIds.contains(list.id)
                    }
                    // Should it be excluded because after filtering that there is no lists --> exclude item
                    val shouldExcludeItemBecauseListIsMissing = filteredLists.isNullOrEmpty()
                    // Check if should exclude this item because both item ID and all list IDs are not in the filter
                    val shouldExcludeItem = shouldExcludeItemBecauseItemIsMissing && shouldExcludeItemBecauseListIsMissing

                    // An item is dropped only when neither its own id nor any of its list ids is
                    // in onlyForIds.
                    if (shouldExcludeItem) {
                        null
                    } else {
                        // Create a copy of the item with filtered lists
                        item.copy(
                            inspectionLists = filteredLists
                        )
                    }
                }
            )
            
            platformLog("TeamReportTemplate", "Filtered ${inspection.inspectionItems?.size ?: 0} items down to ${filteredInspection.inspectionItems?.size ?: 0} items")
            return filteredInspection
        }
    }
}
