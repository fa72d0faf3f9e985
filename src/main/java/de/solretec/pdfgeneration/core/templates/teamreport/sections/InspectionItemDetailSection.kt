package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.model.template.InspectionInterval
import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.model.template.InspectionList
import de.solretec.pdfgeneration.core.model.template.LabelValue
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.InspectionListSorter
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/**
 * Detail section for a single inspection item
 */
class InspectionItemDetailSection(
    private val inspection: Inspection,
    private val inspectionItem: InspectionItem,
    private val itemIndex: Int,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    private val inspectionListSorter = InspectionListSorter()
    /**
     * This must stay below inspectionListSorter, because property initializers run in declaration
     * order and getUniqueInspectionLists() uses the sorter. Moved above it, the sorter would still
     * be null during construction.
     */
    private val uniqueInspectionLists: List<InspectionList> = getUniqueInspectionLists()
    
    // Property to track if this is the first inspection item in the report
    @get:JvmName("getIsFirstItem")
    @set:JvmName("setIsFirstItem")
    var isFirstItem: Boolean = false

    init {
        platformLog("InspectionItemDetailSection", "Created for item ${inspectionItem.id} (index=$itemIndex)")
    }

    override val sectionName: String get() = "InspectionItemDetail"
    
    /**
     * Get unique inspection lists for this inspection item
     * Removes duplicate lists based on list title
     * Sorts lists according to specialRacksReportLayout setting:
     * - If true: sort by label values
     * - If false: sort by title
     */
    private fun getUniqueInspectionLists(): List<InspectionList> {
        // Set.add returns false for a title already seen, so only the first list with each title
        // survives, in the original order, before sorting. Null counts as a title too, so only the
        // first untitled list is kept.
        val seenTitles = mutableSetOf<String?>()
        val uniqueLists = inspectionItem.inspectionLists.orEmpty()
            .filter { list -> seenTitles.add(list.title) }

        return if (templateOptions.specialRacksReportLayout) {
            // Special racks layout: sort by label values
            inspectionListSorter.sortListsByLabelValues(uniqueLists)
        } else {
            // Otherwise: sort by title
            inspectionListSorter.sortListsByTitle(uniqueLists)
        }
    }
    
    /**
     * Get the count of unique inspection lists for this item
     */
    private fun getUniqueInspectionListCount(): Int {
        return uniqueInspectionLists.size
    }
    
    /**
     * Generate an aligned fit image block for item logos
     * @param logo Logo filename or null
     * @return JavaScript code for the image block
     */
    private fun generateItemImageBlock(logo: String?, width: Int = 150, height: Int = 100, align: String = "right"): String {
        platformLog("InspectionItemDetailSection", "generateItemImageBlock called with logo: '$logo', fitWidth=$width, fitHeight=$height, align=$align")
        
        // A zero-height spacer is returned instead of an empty string, so the caller's stack still
        // receives a valid element.
        if (logo.isNullOrBlank()) {
            platformLog("InspectionItemDetailSection", "Logo is null or blank, returning spacer")
            return TeamReportTemplateUtils.createSpacer(height = 0)
        }
        
        // Skip SVG files - substitute with placeholder image
        val effectiveLogo = if (logo.endsWith(".svg", ignoreCase = true)) {
            platformLog("InspectionItemDetailSection", "Logo '$logo' is SVG, substituting placeholder")
            "placeholder"
        } else {
            logo
        }
        
        platformLog("InspectionItemDetailSection", "Generating image resolver for logo: '$effectiveLogo'")
        
        // Generate an all-in-one image resolver for file attachment logos with the given fit size
        // File attachments in inspectionitem cards should have margins of [0, 0, 0, 0]
        val imageBlock = TeamReportTemplateUtils.generateResolveImageForIdJs(
            lookupKeyRaw = effectiveLogo,
            fitWidth = width,
            fitHeight = height,
            margin = TeamReportStyle.Margins.none,  // 0pt margins for item-level file attachments
            canvasFallbackSize = width
        )
        
        // Create a stack with the image, aligned as specified
        return """
        {
            stack: [ $imageBlock ],
            alignment: '$align'
        }
        """.trimIndent()
    }
    
    /**
     * Validate that all required data is present
     * @return List of validation error messages (empty if valid)
     */
    override fun validate(): List<String> {
        // Only warnings are collected and nothing is thrown. A null list of inspection lists and
        // an empty one produce the same warning.
        val warnings = mutableListOf<String>()
        
        if (inspectionItem.location.isNullOrBlank()) {
            warnings.add("Warning: Inspection item '${inspectionItem.id}' has no location")
        }
        if (inspectionItem.status.isNullOrBlank()) {
            warnings.add("Warning: Inspection item '${inspectionItem.id}' has no status")
        }
        if (inspectionItem.inspectionLists.isNullOrEmpty()) {
            warnings.add("Warning: Inspection item '${inspectionItem.id}' has no inspection lists")
        }
        return warnings
    }
    
    override fun generateContent(): String {
        platformLog("InspectionItemDetailSection", "generateContent() called for item: ${inspectionItem.id}")
        platformLog("InspectionItemDetailSection", "Options: showInspectionItemAttachments=${templateOptions.showInspectionItemAttachments}, showInspectionItemLogo=${templateOptions.showInspectionItemLogo}, showProductAttachments=${templateOptions.showProductAttachments}, showProductLogo=${templateOptions.showProductLogo}")
        
        val components = mutableListOf<String>()
        
        // 0. Report title on the very first item
        if (isFirstItem) {
            // isFirstItem defaults to false, so the report title appears only if the caller sets
            // the flag before generateContent() runs.
            components.add(generateMainTitle())
        }
        
        // 1. Location, identifiers, status and image on the right
        components.add(generateLocationIdentifiersAndStatusWithImage())
        
        // 2. Status, Location, Inspection interval, Dates
        components.add(generateStatusAndInspectionData())
        
        // 3. Item attachments - either in list format or grid format based on option
        val attachments = inspectionItem.fileAttachments
        platformLog("InspectionItemDetailSection", "Item has ${attachments?.size ?: 0} attachments")
        
        // 3a. File attachments in list format (if separate document is enabled and export file attachments is true)
        platformLog("InspectionItemDetailSection", "About to check separateDocumentPerInspectionItem: ${templateOptions.separateDocumentPerInspectionItem} and exportFileAttachments: ${templateOptions.exportFileAttachments}")
        // Both flags are required. Either one alone does not produce the file list.
        if (templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments) {
            val itemFileAttachments = inspectionItem.fileAttachments
            if (!itemFileAttachments.isNullOrEmpty()) {
                platformLog("InspectionItemDetailSection", "Calling generateFileAttachmentsList for file attachments")
                components.add(generateFileAttachmentsList(itemFileAttachments))
                
                // Add spacing only if no image attachments follow
                if (templateOptions.showInspectionItemAttachments) {
                    // The -9 spacer is added only when no image grid from these same attachments
                    // will follow directly.
                    val hasImageAttachments = itemFileAttachments.any { it.isImage() }
                    if (hasImageAttachments) {
                        // No spacing needed, items flow naturally
                    } else {
                        // No image attachments, but add spacing
                        components.add(TeamReportTemplateUtils.createSpacer(height = -9))
                    }
                } else {
                    // No image attachments section, add spacing
                    components.add(TeamReportTemplateUtils.createSpacer(height = -9))
                }
            }
        }
        
        // 3b. Image attachments in grid format (when showInspectionItemAttachments is true)
        platformLog("InspectionItemDetailSection", "About to check showInspectionItemAttachments: ${templateOptions.showInspectionItemAttachments}")
        // The grid receives every attachment. Narrowing them to displayable images happens inside
        // generateImageAttachmentsGrid.
        if (templateOptions.showInspectionItemAttachments) {
            val imageAttachments = inspectionItem.fileAttachments
            if (!imageAttachments.isNullOrEmpty()) {
                platformLog("InspectionItemDetailSection", "Calling generateImageAttachmentsGrid for image attachments")
                components.add(generateImageAttachmentsGrid(imageAttachments))
            }
        }
        
        // 4. Product data (if applicable)
        if (inspectionItem.product != null) {
            components.add(generateProductData())
        }
        
        // 5. Product attachments (if separate document is enabled and export file attachments is true)
        if (templateOptions.separateDocumentPerInspectionItem && templateOptions.exportFileAttachments) {
            // Product attachments use the same two flags and the same spacing rules as the item's
            // own attachments above.
            val productFileAttachments = inspectionItem.product?.fileAttachments
            if (!productFileAttachments.isNullOrEmpty()) {
                platformLog("InspectionItemDetailSection", "Calling generateFileAttachmentsList for product file attachments")
                components.add(generateFileAttachmentsList(productFileAttachments))
                
                // Add spacing only if no image attachments follow
                if (templateOptions.showProductAttachments) {
                    val hasImageAttachments = productFileAttachments.any { it.isImage() }
                    if (hasImageAttachments) {
                        // No spacing needed, items flow naturally
                    } else {
                        // No image attachments, but add spacing
                        components.add(TeamReportTemplateUtils.createSpacer(height = -9))
                    }
                } else {
                    // No image attachments section, add spacing
                    components.add(TeamReportTemplateUtils.createSpacer(height = -9))
                }
            }
        }
        
        // 6. Product attachments (when showProductAttachments is true)
        if (templateOptions.showProductAttachments) {
            val productAttachments = inspectionItem.product?.fileAttachments
            if (!productAttachments.isNullOrEmpty()) {
                platformLog("InspectionItemDetailSection", "Calling generateFileAttachmentsGrid for product image attachments")
                // Product images use the same 150pt two-column grid as item images.
                components.add(generateImageAttachmentsGrid(productAttachments))
            }
        }
        
        // 7. Label values data (filter out empty values)
        val filteredLabelValues = inspectionItem.labelValues.filter { !it.value.isNullOrBlank() }
        // Values that are null or blank are dropped here. Entries with a blank label are dropped
        // later in generateLabelValuesData.
        if (filteredLabelValues.isNotEmpty()) {
            components.add(generateLabelValuesData(filteredLabelValues))
        }
        
        // 8. Multiple lists header (if more than one list)
        if (uniqueInspectionLists.size > 1) {
            // Add space before multiple lists header
            components.add(TeamReportTemplateUtils.createSpacer(height = 4))
            // The header counts lists after removing duplicate titles. Two lists sharing one title
            // therefore produce no header.
            components.add(generateMultipleListsHeader())
        }
        
        // 9. Overview tables with titles - unified loop through all inspection lists
        components.add(TeamReportTemplateUtils.createSpacer(height = 4))
        // The overview section is given the whole inspectionItem, not uniqueInspectionLists.
        components.add(generateOverviewTablesWithTitles())
        
        // 10. Signature row under the last table if option is enabled
        if (templateOptions.showSignaturesAfterEachInspectionItem) {
            components.add(TeamReportTemplateUtils.createSpacer(height = 4))
            components.add(generateSignatureRow())
        }
        
        // The result is a comma-separated list of fragments with no surrounding brackets, so the
        // caller has to embed it in an array. The order of the components is the top-to-bottom
        // order on the page.
        return components.joinToString(",\n")
    }

    private fun generateMultipleListsHeader(): String {
        // Choose appropriate translation key based on app type
        val headerTextKey = if (templateOptions.appType == TeamReportTemplateOptions.AppType.RACKS) {
            "label_defects"
        } else {
            "inspection_list_title"
        }
        // The key is emitted as a JS i18n.t call, so the text is translated when the document is
        // built. textIsExpression = true keeps that expression from being quoted as a literal.
        val headerText = "i18n.t('$headerTextKey')"
        val style = TeamReportStyle.Styles.styleList("inspectionListDescription", "alignmentLeft", "darkGrey")
        // Always pass bottom margin of 5 points
        return TeamReportStyle.Cells.styledCell(headerText, style, textIsExpression = true, margin = "[0, 0, 0, 5]")
    }

    private fun generateOverviewTablesWithTitles(): String {
        // Use the dedicated InspectionPointsOverviewSection for unified loop generation
        return InspectionPointsOverviewSection(inspectionItem, templateOptions).generateContent()
    }
    
    
    private fun generateLocationIdentifiersAndStatusWithImage(): String {
        val leftColumnComponents = mutableListOf<String>()
        
        // Identifier if available
        if (!inspectionItem.identifier.isNullOrBlank()) {
            val inspectionObjectLabel = if (templateOptions.appType == TeamReportTemplateOptions.AppType.RACKS) {
                "i18n.t('com_solretec_racks_singular')"
            } else {
                "i18n.t('pruefobjekt')"
            }
            val escapedIdentifier = TeamReportTemplateUtils.escapeForJs(inspectionItem.identifier)
            val identifierText = "$inspectionObjectLabel + ':' + '\u00A0' + '$escapedIdentifier'"
            leftColumnComponents.add(TeamReportStyle.Cells.textCellRaw(identifierText, TeamReportStyle.Styles.styleList("headerSmall"), "[0, 0, 0, 2]"))
        }
        
        // Location if available
        inspectionItem.location?.let { location ->
            if (location.isNotBlank()) {
                val escapedLocation = TeamReportTemplateUtils.escapeForJs(location)
                val locationText = "i18n.t('standort_regal') + ':' + '\u00A0' + '$escapedLocation'"
                leftColumnComponents.add(TeamReportStyle.Cells.textCellRaw(locationText, TeamReportStyle.Styles.styleList("headerSmall"), TeamReportStyle.Margins.none, "*"))
            }
        }

        
        // Add TOC item for item-level navigation (links back to TOC)
        val tocItem = generateTOCItem()
        // The TOC marker goes last in the left column. Its id is built from itemIndex, so it is
        // unique only if each item gets its own index.
        leftColumnComponents.add(tocItem)
        
        val leftColumnStackContent = leftColumnComponents.joinToString(",\n                ")
        
        // The logo is addressed by "<id>.<extension>", which is also what the SVG check in
        // generateItemImageBlock looks at.
        val primaryImage = inspectionItem.logo?.let { logo ->
                "${logo.id}.${logo.extension}"
            }

        // Right column: Item logo only if setting is enabled
        val rightColumnImage = if (templateOptions.showInspectionItemLogo && primaryImage != null) {
            // The image is fitted into 120x180 inside the fixed 150pt right column.
            generateItemImageBlock(primaryImage, width = 120, height = 180, align = "right")
        } else {
            TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)  // Empty cell for the fixed right column
        }
        
        // The right column always occupies 150pt, even when it only holds an empty cell, so the
        // left column width stays the same whether or not a logo is shown.
        return """
        {
            columns: [
                { width: '*', stack: [
                $leftColumnStackContent
                ] },
                { width: 150, stack: [ $rightColumnImage ] }
            ],
            columnGap: 12,
            margin: [0, 0, 0, 4]
        }
        """.trimIndent()
    }
    private fun generateMainTitle(): String {
        // Margins follow pdfmake's [left, top, right, bottom] order, giving 3pt above and 18pt
        // below the title.
        return TeamReportStyle.Cells.textCellRaw("i18n.t('pdf_uebersicht_titel')", TeamReportStyle.Styles.styleList("header"), TeamReportStyle.Margins.sectionHeaderMargin, "*")
    }
    

    private fun generateLocationTitle(location: String): String {
        val escapedLocation = TeamReportTemplateUtils.escapeForJs(location)
        val locationText = "i18n.t('standort_regal') + ':' + '\u00A0' + '$escapedLocation'"
        // Use textCellRaw to support multi-language interpolation
        return TeamReportStyle.Cells.textCellRaw(locationText, TeamReportStyle.Styles.styleList("headerSmall", "bold"), TeamReportStyle.Margins.none, "*")
    }
    
    private fun generateInspectionItemIdentifiers(): String {
        // Null numbers are treated like blank ones, so only non-blank values decide the output
        // below.
        val inventoryNumber = inspectionItem.inventoryNumber ?: ""
        val serialNumber = inspectionItem.serialNumber ?: ""
        
        // If both are empty, return just spacer
        if (inventoryNumber.isBlank() && serialNumber.isBlank()) {
            return TeamReportTemplateUtils.createSpacer(height = 6)
        }
        
        // Choose appropriate i18n key for inspection object label
        val inspectionObjectLabel = if (templateOptions.appType == TeamReportTemplateOptions.AppType.RACKS) {
            "i18n.t('com_solretec_racks_singular')"
        } else {
            "i18n.t('pruefobjekt')"
        }
        
        // Determine the identifier value based on available data
        val identifierValue = when {
            // With both numbers present they are joined with " - ", for example "A12" and "7788"
            // give "A12 - 7788".
            inventoryNumber.isNotBlank() && serialNumber.isNotBlank() -> "$inventoryNumber - $serialNumber"
            inventoryNumber.isNotBlank() -> inventoryNumber
            serialNumber.isNotBlank() -> serialNumber
            else -> ""
        }
        
        // No identifier value available, return just spacer
        if (identifierValue.isEmpty()) return TeamReportTemplateUtils.createSpacer(height = 6)
        
        // Use the dynamic label only if we have a value
        val escapedIdentifier = TeamReportTemplateUtils.escapeForJs(identifierValue)
        val identifierText = "$inspectionObjectLabel + ':' + '\u00A0' + '$escapedIdentifier'"

        // Generate with small headline style (no border, no bullet)
        return TeamReportStyle.Cells.textCellRaw(identifierText, TeamReportStyle.Styles.styleList("headerSmall", "bold"), "[0, 0, 0, 6]")
    }
    
    /**
     * The single space gives the TOC target some content while nothing visible is printed.
     */
    private fun generateTOCItem(): String {
        // Invisible TOC item for item-level navigation
        return """
        {
            text: ' ',
            tocItem: 'tokenID$itemIndex'
        }
        """.trimIndent()
    }
    
    private fun generateStatusAndInspectionData(): String {
        val leftColumnDataPairs = mutableListOf<String>()
        
        // Status (if available)
        inspectionItem.status?.let { status ->
            if (status.isNotBlank()) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "inspectionitem_status",
                        status
                    )
                )
            }
        }
        
        // Location (if available)
        inspectionItem.location?.let { location ->
            if (location.isNotBlank()) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "standort_regal",
                        location
                    )
                )
            }
        }
        
        // Inspection interval (if available)
        inspectionItem.inspectionInterval?.let { interval ->
            buildIntervalLabelValue(interval)?.let(leftColumnDataPairs::add)
        }
        
        // Last inspection date (if available)
        inspectionItem.lastInspectionDate?.let { date ->
            // Use the function that respects the showDatesWithoutTime option
            val formattedDate = TeamReportTemplateUtils.formatForOptions(date, 
                templateOptions.showDatesWithoutTime)
            // A null from formatForOptions leaves the row out instead of printing an empty date.
            if (formattedDate != null) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "last_inspection_date",
                        formattedDate
                    )
                )
            }
        }
        
        // Date inspection performed (if available)
        inspectionItem.inspectionDate?.let { date ->
            // Use the function that respects the showDatesWithoutTime option
            val formattedDate = TeamReportTemplateUtils.formatForOptions(date, 
                templateOptions.showDatesWithoutTime)
            if (formattedDate != null) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "date_inspection_performed",
                        formattedDate
                    )
                )
            }
        }
        
        // Next inspection date (if available)
        inspectionItem.nextInspectionDate?.let { date ->
            // Use the function that respects the showDatesWithoutTime option
            val formattedDate = TeamReportTemplateUtils.formatForOptions(date, 
                templateOptions.showDatesWithoutTime)
            if (formattedDate != null) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "next_inspection_date",
                        formattedDate
                    )
                )
            }
        }
        
        // When no data pairs exist, an empty cell keeps the column stack non-empty.
        val leftColumnStackContent = if (leftColumnDataPairs.isNotEmpty()) {
                leftColumnDataPairs.joinToString(",\n                ")
            } else {
                TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)  // Empty cell if no left column content
            }
        
        // Wrap status/location data in a single full-width column
        return """
        {
            columns: [
                { width: '*', stack: [
                $leftColumnStackContent
                ] }
            ],
            margin: [0, 0, 0, 4]
        }
        """.trimIndent()
    }
    
    private fun generateProductData(): String {
        // Returns an empty string without a product. generateContent only calls this when a
        // product is present.
        val product = inspectionItem.product ?: return ""
        
        val leftColumnDataPairs = mutableListOf<String>()
        
        // Product name (if available)
        product.name?.let { name ->
            if (name.isNotBlank()) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "product_name",
                        name
                    )
                )
            }
        }
        
        // Product manufacturer (if available)
        product.manufacturer?.let { manufacturer ->
            if (manufacturer.isNotBlank()) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "product_manufacturer",
                        manufacturer
                    )
                )
            }
        }
        
        // Product model (if available)
        product.model?.let { model ->
            if (model.isNotBlank()) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "product_model",
                        model
                    )
                )
            }
        }
        
        // Product category (if available)
        product.category?.let { category ->
            if (category.isNotBlank()) {
                leftColumnDataPairs.add(
                    TeamReportTemplateUtils.createLabelValuePair(
                        "product_category",
                        category
                    )
                )
            }
        }
        
        // Inspection interval (if available)
        product.inspectionInterval?.let { interval ->
            buildIntervalLabelValue(interval)?.let(leftColumnDataPairs::add)
        }
        
        val leftColumnStackContent = if (leftColumnDataPairs.isNotEmpty()) {
                leftColumnDataPairs.joinToString(",\n                ")
            } else {
                TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)  // Empty cell if no left column content
            }
        
        // Right column: Product data image - but only if showProductLogo is true
        val primaryImage = product.logo?.let { logo ->
                "${logo.id}.${logo.extension}"
            }
        
        val rightColumnImage = if (templateOptions.showProductLogo && primaryImage != null) {
            // Product logos are fitted into 81x81 but sit in the same 150pt right column as item
            // logos.
            generateItemImageBlock(primaryImage, width = 81, height = 81, align = "right")
        } else {
            TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)  // Empty cell for the fixed right column
        }
        
        // 2-column layout with fixed proportions (not percentages)
        // Left column = *, Right column = 150pt
        return """
        {
            columns: [
                { width: '*', stack: [
                $leftColumnStackContent
                ] },
                { width: 150, stack: [ $rightColumnImage ] }
            ],
            columnGap: 12,
            margin: [0, 0, 0, 4]
        }
        """.trimIndent() + ","
    }
    
    /**
     * Generate image attachments in a grid format (2 columns)
     * File attachments are fitted into 150x150pt, displayed 2 per row
     */
    private fun generateImageAttachmentsGrid(fileAttachments: List<FileAttachment>?): String {
        platformLog("InspectionItemDetailSection", "generateFileAttachmentsGrid called with ${fileAttachments?.size ?: 0} attachments")
        
        if (fileAttachments.isNullOrEmpty()) {
            return ""
        }
        
        // Filter out SVG attachments and get only actual image attachments
        val imageAttachments = fileAttachments.filter { attachment ->
            attachment.mimeType?.startsWith("image/", ignoreCase = true) == true &&
            !attachment.lookupKey.endsWith(".svg", ignoreCase = true) &&
            !attachment.displayName.endsWith(".svg", ignoreCase = true)
        }
        
        // If nothing is left after filtering, the heading is left out too, so no empty "attached
        // images" label is drawn.
        if (imageAttachments.isEmpty()) {
            platformLog("InspectionItemDetailSection", "No image attachments, returning spacer")
            return ""  // No header or spacing needed if no image attachments
        }
        
        val components = mutableListOf<String>()
        
        // Process files in pairs for 2-column layout
        for (i in imageAttachments.indices step 2) {
            val leftAttachment = imageAttachments[i]
            // With an odd count the last pair has no partner, and getOrNull returns null for it
            // instead of throwing.
            val rightAttachment = imageAttachments.getOrNull(i + 1)
            val leftDisplayNameEscaped = TeamReportTemplateUtils.escapeForJs(leftAttachment.displayName)
            
            // Generate cell content
            val leftCell = """
             {
                 stack: [
                     ${TeamReportTemplateUtils.generateResolveImageForIdJs(
                         lookupKeyRaw = leftAttachment.lookupKey,
                         fitWidth = 150,
                         fitHeight = 150,
                         margin = "[0, 0, 0, 4]",
                         canvasFallbackSize = 150
                     )},
                    ${if (templateOptions.showAttachmentNames) {
                        TeamReportStyle.Cells.textCell(
                            leftDisplayNameEscaped,
                            TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none, alignment = "left"
                        )
                    } else {
                        TeamReportStyle.Cells.emptyCell()
                    }}
                 ],
                 margin: [0, 0, 6, 8]
             }
            """.trimIndent()
            
            // When lookupKey is blank the right cell cannot be resolved. A red 150x150 box with an
            // error text is drawn in its place, so the gap is visible in the PDF.
            val rightCell = if (rightAttachment != null) {
                val rightDisplayNameEscaped = TeamReportTemplateUtils.escapeForJs(rightAttachment.displayName)
                // Only process if we have a valid lookupKey
                if (rightAttachment.lookupKey.isNotBlank()) {
                    """
                    {
                        stack: [
                            {
                                stack: [
                                    ${TeamReportTemplateUtils.generateResolveImageForIdJs(
                                        lookupKeyRaw = rightAttachment.lookupKey,
                                        fitWidth = 150,
                                        fitHeight = 150,
                                        margin = "[0, 0, 0, 4]",
                                        canvasFallbackSize = 150
                                    )}
                                ],
                                alignment: 'right'
                            },
                           ${if (templateOptions.showAttachmentNames) {
                                TeamReportStyle.Cells.textCell(
                                    rightDisplayNameEscaped,
                                    TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.none, alignment = "right"
                                )
                            } else {
                                TeamReportStyle.Cells.emptyCell()
                            }}
                        ],
                        alignment: 'right',
                        margin: [6, 0, 0, 8]
                    }
                    """.trimIndent()
                } else {
                    // No lookup key available - render an error placeholder
                    platformLog("InspectionItemDetailSection", "ERROR: File attachment has no logo or originalFileName - id=${rightAttachment.id}, cannot resolve image")
                    val errorText = "ERROR: No image key"
                    """
                    {
                        stack: [
                            { canvas: [{ type: 'rect', x: 0, y: 0, w: 150, h: 150, color: '#FF0000' }], margin: [0, 0, 0, 4] },
                            ${TeamReportStyle.Cells.textCell(errorText, TeamReportStyle.Styles.textStandardRight, TeamReportStyle.Margins.none)}
                        ],
                        alignment: 'right',
                        margin: [6, 0, 0, 8]
                    }
                    """.trimIndent()
                }
            } else {
                // Without a second attachment the right column still needs a cell, so both columns
                // keep equal width.
                TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.none)
            }
            
            // Create 2-column row
            val rowContent = """
                {
                    columns: [
                        { width: '*', stack: [ $leftCell ] },
                        { width: '*', stack: [ $rightCell ] }
                    ],
                    columnGap: 12
                }
            """.trimIndent()
            
            components.add(rowContent)
        }
        
        // Add heading to image attachments
        val headingText = TeamReportStyle.Cells.textCellLabel("attached_images",
            TeamReportStyle.Styles.styleList("textStandard", "grey"),
            TeamReportStyle.Styles.textStandardLeft, "[0, 1, 0, 1]")
        
        // Combine heading with image grid
        val allComponents = listOf(headingText, components.joinToString(",\n        "))
        // The heading comes first and is emitted only when at least one image row exists. The
        // result is a comma-joined fragment, not an array.
        return allComponents.joinToString(",\n")
    }
    
    /**
     * Generate file attachments in list format (one per row)
     * Uses the shared TeamReportTemplateUtils.createFileAttachmentsList method
     */
    private fun generateFileAttachmentsList(fileAttachments: List<FileAttachment>): String {
        platformLog("InspectionItemDetailSection", "generateFileAttachmentsList called with ${fileAttachments.size} attachments")
        return TeamReportTemplateUtils.createFileAttachmentsList(fileAttachments)
    }

    private fun generateLabelValuesData(labelValues: List<LabelValue>): String {
        // A null value becomes an empty string, although the caller has already removed blank
        // values.
        val dataRows = labelValues
            .filter { !it.label.isNullOrBlank() }
            .map { labelValue ->
                TeamReportTemplateUtils.createLabelValuePair(labelValue.label, labelValue.value ?: "", labelIsKey = false)
            }

        // A trailing comma is appended after the rows.
        return dataRows.joinToString(",\n            ") + ","
    }
    
    private fun generateOverviewTable(): String {
        // Returns an empty string; overview tables are generated by generateOverviewTablesWithTitles
        return ""
    }
    
    private fun generateSignatureRow(): String {
        // Signatures and names come from the inspection, not the item, so every item of one
        // inspection shows the same signature row.
        return SignatureRowSection.generateSignatureSection(
            signatureInspector = inspection.signatureInspector,
            signatureCustomer = inspection.signatureCustomer,
            inspectorName = inspection.reportInspectorName,
            customerName = inspection.reportCustomerName
        )
    }

    /**
     * Returns null, and the caller then adds no interval row, when the value is missing or not an
     * integer (for example "1.5" or "two") or when the unit is missing.
     */
    private fun buildIntervalLabelValue(interval: InspectionInterval): String? {
        val value = interval.value?.toIntOrNull() ?: return null
        val unit = interval.unit?.lowercase() ?: return null
        // The plural is formed by appending "s" to the lowercased singular unit, and only for
        // values above 1. Value "3" with unit "Month" or "months" gives the key "months" and the
        // expression '3 ' + i18n.t('months'). Values 1, 0 and negatives take the singular key.
        val unitLabel = unit.removeSuffix("s") + if (value > 1) "s" else ""
        val escapedUnitLabel = TeamReportTemplateUtils.escapeForJs(unitLabel)
        // The number is a plain literal, while the unit is translated at render time. So the unit
        // key must exist in both singular and plural form.
        val expression = "'$value ' + i18n.t('$escapedUnitLabel')"
        return TeamReportTemplateUtils.createLabelValuePairExpression(
            "inspectionitem_inspection_interval",
            expression
        )
    }
    
}
