/*
 * Builds the front page of the team report as text: a comma-separated sequence of JavaScript
 * object-literal layout elements that embed i18n.t(...) calls for translated labels.
 * generateContent assembles the page from top to bottom by calling one private builder per block.
 * Each builder reads only the constructor's inspection and templateOptions, so the class keeps no
 * mutable state and the builders can run in any order. validate reports missing data as messages,
 * while the builders themselves fall back to empty cells when the same data is absent. Address
 * cells come from buildAddress and are split over two tables, with the customer on the left and
 * the contractor on the right.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Contact
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Fits
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.General
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Margins
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Styles
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

/** Front page.
 *
 * Sections: address (customer left, contractor right), inspection title, inspection details,
 * report content, signatures and the attachments row.
 *
 * Address details are driven by [Inspection.customerContact] and
 * [Inspection.contractorContact].
 */
class FrontPageSection(
    private val inspection: Inspection,
    private val templateOptions: TeamReportTemplateOptions
) : PdfSection {

    override val sectionName: String = "FrontPage"

    /**
     * Collects human-readable problems instead of throwing; an empty list means the front page has
     * what it needs. generateContent does not call this, so callers must check it themselves if
     * they want to stop on missing data.
     */
    override fun validate(): List<String> {
        val errors = mutableListOf<String>()

        // Validate customer contact presence
        if (inspection.customerContact == null) {
            errors.add("Customer contact information is required for front page")
        }

        // Accept either inspection code or name
        val hasCode = !inspection.code.isNullOrBlank()
        val hasName = !inspection.name.isNullOrBlank()
        if (!hasCode && !hasName) {
            errors.add("Either inspection code or name is required for front page")
        }

        return errors
    }

    /**
     * The list order is the order of the blocks on the page. Each part is already a
     * comma-separated fragment (the address table alone yields two elements), so joining with
     * ",\n" keeps the result a flat comma-separated sequence with no enclosing brackets.
     */
    override fun generateContent(): String {
        val customerContact = inspection.customerContact
        val contractorContact = inspection.contractorContact
        val parts = listOf(
            generateAddressTable(customerContact, contractorContact),
            generateSpacer(12, 12, 12),
            generateInspectionTitle(),
            generateInspectionDetails(),
            generateReportContent(),
            generateSignatureSection(),
            generateSectionKeysRow()
        )

        return parts.joinToString(",\n")
    }

    /** Row listing the translation keys of the document sections that exist. */
    private fun generateSectionKeysRow(): String {
        val sectionKeys = mutableListOf<String>()

        // A null item list counts as size 0, so the overview key is added only when at least one
        // inspection item exists.
        if ((inspection.inspectionItems?.size ?: 0) > 0) {
            sectionKeys.add("i18n.t('pdf_uebersicht')")
        }

        if (templateOptions.showAssessmentOverview) {
            sectionKeys.add("i18n.t('pdf_assessment_calculation')")
        }

        // For the RACKS app type, photos go to a separate appendix only when they are not shown
        // inside the checkpoints, so only that combination adds the photo key.
        if (templateOptions.appType == TeamReportTemplateOptions.AppType.RACKS && !templateOptions.showMediaInCheckpoints) {
            sectionKeys.add("i18n.t('anhang_fotos')")
        }

        if (templateOptions.showDirectorySection) {
            sectionKeys.add("i18n.t('pruefobjektverzeichnis')")
        }

        if (templateOptions.showInspectionFileAttachments) {
            sectionKeys.add("i18n.t('pdf_inspection_attachment')")
        }

        if (templateOptions.specialRacksReportLayout) {
            sectionKeys.add("i18n.t('pdf_spezielleanhaenge_regal')")
        }

        // With no keys, an empty full-width cell still fills the slot, which keeps the element
        // count of generateContent unchanged.
        if (sectionKeys.isEmpty()) {
            return Cells.emptyCell(null, "*")
        }

        val keysText = "'\\u00A0' + " + sectionKeys.joinToString("+ ',\\u00A0' + ")

        return """
            { 
                text: [ { text: i18n.t('anlagen') + ':\u00A0' }, $keysText ], 
                style: ${Styles.textStandardLeft}, 
                width: '*'
            }
        """.trimIndent()
    }

    /**
     * Emits one three-column row of empty cells whose top margins create vertical space. center
     * and right default to left when null, so one argument sets all three columns.
     */
    private fun generateSpacer(left: Int = 10, center: Int? = null, right: Int? = null): String {
        val centerMargin = center ?: left
        val rightMargin = right ?: left
        val leftCell = Cells.emptyCell(Margins.topSpacer(left))
        val centerCell = Cells.emptyCell(Margins.topSpacer(centerMargin))
        val rightCell = Cells.emptyCell(Margins.topSpacer(rightMargin))
        return """
        {
            columns: [
                $leftCell,
                $centerCell,
                $rightCell
            ]
        }
        """.trimIndent()
    }

    /**
     * Address cells are built first, then placed into two tables. The first table is one logo row
     * with three equal columns. The second table holds labels and details in 45/10/45 columns,
     * with the narrow middle column kept empty as a gutter.
     */
    private fun generateAddressTable(customerContact: Contact?, contractorContact: Contact?): String {
        val customerAddress = buildAddress(customerContact, false)
        val contractorAddress = buildAddress(contractorContact, true)
        val rowLogos = addressLogosRow(customerContact, contractorContact)
        val rowLabels = addressLabelsRow(contractorContact)
        val rowDetails = addressDetailsRow(contractorContact, customerAddress, contractorAddress)

        // Both tables set every line width to 0 and the line colors to white, so no borders are
        // drawn; dontBreakRows keeps each row on a single page.
        return """
        {
            table: {
                widths: ['33%', '33%', '33%'],
                dontBreakRows: true,
                body: [
                    $rowLogos
                ],
                layout: { hLineWidth: function(i, node) { return 0; }, vLineWidth: function(i, node) { return 0; }, hLineColor: function(i, node) { return 'white'; }, vLineColor: function(i, node) { return 'white'; } },
                margin: [0, 0, 0, 0]
           }
        },
        {
           table: {
               widths: ['45%', '10%', '45%'],
               dontBreakRows: true,
               body: [
                   $rowLabels,
                   $rowDetails
               ],
               layout: { hLineWidth: function(i, node) { return 0; }, vLineWidth: function(i, node) { return 0; }, hLineColor: function(i, node) { return 'white'; }, vLineColor: function(i, node) { return 'white'; } },
               margin: [0, 0, 0, 0]
           }
        }
        """.trimIndent()
    }

    /** Row 1: Logos – always include 3 cells, fill with empty cells as needed */
    private fun addressLogosRow(customerContact: Contact?, contractorContact: Contact?): String {
        // The customer logo is shown whenever the customer contact has one, and the image is
        // resolved by the key "<id>.<extension>". Without a logo, a blank white cell keeps the
        // three-column row complete.
        val logo = customerContact?.logo
        val logoCell1 = logo?.let { l ->
            "{ stack: [ " + TeamReportTemplateUtils.generateResolveImageForIdJs("${l.id}.${l.extension}", Fits.logoWidth, Fits.logoHeight, Margins.none, "left") + " ], alignment: 'left', border: [false, false, false, false], fillColor: 'white', margin: [-5, 0, 0, 0] }"
        } ?: "{ text: '', border: [false, false, false, false], fillColor: 'white' }"

        // Center cell: report title header
        val logoCell2 = "{ \n            text: i18n.t('pruefprotokoll'), \n            style: ${Styles.header}, \n            alignment: 'center',\n            valign: 'middle',\n            border: [false, false, false, false], fillColor: 'white'\n        }"

        // Right cell: contractor logo (if present)

        val companyAvailable = contractorContact?.company?.isNotBlank() == true
        // The contractor logo appears only when the contractor has a non-blank company as well as
        // a logo, the same company test that gates the contractor label and details columns.
        val logo2 = contractorContact?.logo
        val logoCell3 = if (companyAvailable && logo2 != null) {
            "{ stack: [ " + TeamReportTemplateUtils.generateResolveImageForIdJs("${logo2.id}.${logo2.extension}", Fits.logoWidth, Fits.logoHeight, Margins.none, "right") + " ], alignment: 'right', border: [false, false, false, false], fillColor: 'white', margin: [0, 0, -10, 0] }"
        } else {
            // fill remaining third cell with empty cell to keep 3 columns
            "{ text: '', border: [false, false, false, false], fillColor: 'white' }"
        }

        return "[\n    $logoCell1,\n    $logoCell2,\n    $logoCell3\n]"
    }

    /** Row 2: Labels – always include 3 cells */
    private fun addressLabelsRow(contractorContact: Contact?): String {
        // The customer label is always emitted, even when the customer contact is null, so the
        // left column keeps its header while its details stack is empty.
        val labelCell1 = Cells.cell(
            "i18n.t('kunde')", Styles.headerSmallLeft, null, Margins.leftAlignedNudge, null, "[false, false, false, false]", "white", true
        )
        // center empty cell
        val labelCell2 = "{ text: '', border: [false, false, false, false], fillColor: 'white' }"
        // A contractor with a null or blank company is treated as absent: its label cell is
        // replaced by a blank cell, and addressDetailsRow does the same for its details.
        val companyAvailable = contractorContact?.company?.isNotBlank() == true
        val labelCell3 = if (companyAvailable) {
            Cells.cell(
                "i18n.t('auftragnehmer')", Styles.headerSmallRight, null, Margins.rightAlignedNudge, null, "[false, false, false, false]", "white", true
            )
        } else {
            "{ text: '', border: [false, false, false, false], fillColor: 'white' }"
        }
        return "[\n    $labelCell1,\n    $labelCell2,\n    $labelCell3\n]"
    }

    /** Row 3: Details (stacks) – always include 3 cells */
    private fun addressDetailsRow(contractorContact: Contact?, customerAddress: List<String>, contractorAddress: List<String>): String {
        // The address cells are already object literals, so joining them with ", " yields a valid
        // stack body; a null contact yields "stack: [ ]".
        val stackCustomer = customerAddress.joinToString(", ")
        val cell1 = "{ stack: [ $stackCustomer ], border: [false, false, false, false], fillColor: 'white', margin: [-5, 0, 0, 0] }"
        // center empty cell
        val cell2 = "{ text: '', border: [false, false, false, false], fillColor: 'white' }"
        val companyAvailable = contractorContact?.company?.isNotBlank() == true
        val cell3 = if (companyAvailable) {
            val stackContractor = contractorAddress.joinToString(", ")
            "{ stack: [ $stackContractor ], border: [false, false, false, false], fillColor: 'white', margin: [0, 0, -5, 0] }"
        } else {
            "{ text: '', border: [false, false, false, false], fillColor: 'white' }"
        }
        return "[\n    $cell1,\n    $cell2,\n    $cell3\n]"
    }

    /**
     * Returns one cell string per address line. A null contact gives an empty list, and blank
     * fields are skipped, so no empty lines appear. The contractor gets right-aligned text so it
     * lines up with its column.
     */
    private fun buildAddress(contact: Contact?, isContractor: Boolean = false): List<String> {
        contact ?: return emptyList()

        val style = if (isContractor) Styles.textStandardRight else Styles.textStandardLeft
        val addressParts = mutableListOf<String>()

        // 1) Company
        contact.company?.let { company ->
            if (company.isNotBlank()) {
                addressParts.add(
                    Cells.textCell(
                        text = TeamReportTemplateUtils.escapeForJs(company),
                        style = style,
                        margin = Margins.none,
                        width = "*"
                    )
                )
            }
        }

        // 2) Department/Branch Office
        contact.departmentBranchOffice?.let { departmentBranchOffice ->
            if (departmentBranchOffice.isNotBlank()) {
                addressParts.add(
                    Cells.textCell(
                        text = TeamReportTemplateUtils.escapeForJs(departmentBranchOffice),
                        style = style,
                        margin = Margins.none,
                        width = "*"
                    )
                )
            }
        }

        // 3) Addition
        contact.addition?.let { addition ->
            if (addition.isNotBlank()) {
                addressParts.add(
                    Cells.textCell(
                        text = TeamReportTemplateUtils.escapeForJs(addition),
                        style = style,
                        margin = Margins.none,
                        width = "*"
                    )
                )
            }
        }

        // 4) Street
        contact.street?.let { street ->
            if (street.isNotBlank()) {
                addressParts.add(
                    Cells.textCell(
                        text = TeamReportTemplateUtils.escapeForJs(street),
                        style = style,
                        margin = Margins.none,
                        width = "*"
                    )
                )
            }
        }

        // 5) Postal code + city
        val postalCode = contact.postalCode?.takeIf { it.isNotBlank() }
        val city = contact.city?.takeIf { it.isNotBlank() }
        val country = contact.country?.takeIf { it.isNotBlank() }

        // Postal code, city and country become at most one line. For postal "10115", city "Berlin"
        // and country "DE", one text array renders the postal code and city joined by
        // General.emptySpace, then a comma, a non-breaking space and DE. With only a country, or
        // only postal code and city, a single plain cell is emitted instead.
        if (postalCode != null || city != null || country != null) {
            // cityPart is empty only when both postal code and city are missing, because the parts
            // that reach the join are non-blank.
            val cityPart = listOfNotNull(postalCode, city).joinToString(General.emptySpace)
            // Build a combined city/country text array so we don't emit a separate small cell
            if (cityPart.isNotBlank() && country != null) {
                // This bypasses Cells.textCell and writes the literal by hand, so the escaped
                // values are placed directly between single quotes.
                val textArray = "[{ text: '${TeamReportTemplateUtils.escapeForJs(cityPart)}' }, { text: ',' }, {text: '\u00a0'}, { text: '${TeamReportTemplateUtils.escapeForJs(country)}' }]"
                addressParts.add("{ text: $textArray, style: $style, margin: [0, 0, 0, 0], width: '*' }")
            } else if (country != null) {
                addressParts.add(
                    Cells.textCell(
                        text = TeamReportTemplateUtils.escapeForJs(country),
                        style = style,
                        margin = Margins.none,
                        width = "*"
                    )
                )
            } else if (cityPart.isNotBlank()) {
                addressParts.add(
                    Cells.textCell(
                        text = TeamReportTemplateUtils.escapeForJs(cityPart),
                        style = style,
                        margin = Margins.none,
                        width = "*"
                    )
                )
            }
        }

        // 6) Contact person
        val titleContactPerson = contact.titleContactPerson?.takeIf { it.isNotBlank() }
        val nameContactPerson = contact.nameContactPerson?.takeIf { it.isNotBlank() }
        // The title and name are joined with General.emptySpace; either one alone is enough to
        // emit the contact block.
        val fullContactPerson = listOfNotNull(titleContactPerson, nameContactPerson).joinToString(General.emptySpace)

        // The contact block is a blank spacer cell, then the name with a 4-point top margin, then
        // the email. The email is printed only when a contact person is present.
        if (fullContactPerson.isNotBlank()) {
            // Empty cell goes to its own row
            addressParts.add(Cells.emptyCell(Margins.none))
            // Contact person name
            addressParts.add(
                Cells.textCell(
                    text = TeamReportTemplateUtils.escapeForJs(fullContactPerson),
                    style = style,
                    margin = Margins.topSpacer(4),
                    width = "*"
                )
            )

            // contact person email check
            contact.emailContactPerson?.let { email ->
                if (email.isNotBlank()) {
                    addressParts.add(
                        Cells.textCell(
                            text = TeamReportTemplateUtils.escapeForJs(email),
                            style = style,
                            margin = Margins.none,
                            width = "*"
                        )
                    )
                }
            }
        }

        return addressParts
    }

    /**
     * Uses the same code/name test as validate; when both are missing it returns one empty cell,
     * so generateContent still gets a valid element.
     */
    private fun generateInspectionTitle(): String {
        val hasCode = !inspection.code.isNullOrBlank()
        val hasName = !inspection.name.isNullOrBlank()

        if (!hasCode && !hasName) {
            return Cells.emptyCell(Margins.none)
        }

        // Build the top-line label expression (raw JS)
        val labelExprs = listOfNotNull(
            if (hasCode) "i18n.t('code_inspection')" else null,
            if (hasName) "i18n.t('name_der_pruefung')" else null
        )
        // With both values present, labels become i18n.t('code_inspection') + ' | ' +
        // i18n.t('name_der_pruefung') and the title becomes "C-1 | Hall A", so the labels and
        // values line up in the same order.
        val topLineExpr = labelExprs.joinToString(" + ' | ' + ")

        // Build the title text (static quoted string)
        val codeAndName = listOfNotNull(
            if (hasCode) inspection.code else null,
            if (hasName) inspection.name else null
        ).joinToString(" | ")

        // textCellRaw is used because topLineExpr is a JavaScript expression that must run at
        // render time. The title below goes through textCell with escaped text because it is user
        // data.
        val topLineCell = Cells.textCellRaw(
            text = topLineExpr,
            style = Styles.invisibleSmall,
            margin = Margins.titleSpacing,
            width = "*"
        )

        val mainTitleCell = Cells.textCell(
            text = TeamReportTemplateUtils.escapeForJs(codeAndName),
            style = Styles.headerSmallLeft,
            margin = Margins.titleSpacing,
            width = "*"
        )

        val emptyCell = Cells.emptyCell(Margins.titleSpacing)

        return listOf(topLineCell, mainTitleCell, emptyCell).joinToString(",\n")
    }

    /**
     * Produces label/value rows. The date text is formatted according to showDatesWithoutTime and
     * is an empty string when no performed date exists, in which case no date row is added.
     */
    private fun generateInspectionDetails(): String {
        val details = mutableListOf<String>()

        val inspectionDateFormatted = inspection.inspectionDatePerformed?.let { date ->
            TeamReportTemplateUtils.formatForOptions(date, templateOptions.showDatesWithoutTime)
        } ?: ""

        when (templateOptions.appType) {
            TeamReportTemplateOptions.AppType.STANDARD -> {
                // For STANDARD, the reinspection row appears only when reinspectionNecessary is
                // true, and then it follows the date row. A false or null value falls through to
                // the date-only branch.
                if (inspection.reinspectionNecessary == true) {
                    inspection.reinspectionNecessary?.let { reinspectionNeeded ->
                        val reinspectionText = if (reinspectionNeeded) {
                            "i18n.t('boolean_ja')"
                        } else {
                            "i18n.t('boolean_nein')"
                        }
                        if (inspectionDateFormatted.isNotBlank()) {
                            details.add(
                                Cells.textCellLabelValue(
                                    label = "date_inspection_performed",
                                    labelStyle = Styles.styleList("textStandard"),
                                    value = inspectionDateFormatted,
                                    valueStyle = Styles.textStandardLeft
                                )
                            )
                        }
                        // textCellLabelValueExpression takes the value as a translation
                        // expression, so the yes/no key is rendered through i18n rather than
                        // printed as fixed text.
                        details.add(
                            Cells.textCellLabelValueExpression(
                                label = "nachpruefung_erforderlich",
                                labelStyle = Styles.styleList("textStandard"),
                                valueExpression = reinspectionText,
                                valueStyle = Styles.styleList("textStandard")
                            )
                        )
                    }
                } else {
                    // Use single inspection date
                    if (inspectionDateFormatted.isNotBlank()) {
                        details.add(
                            Cells.textCellLabelValue(
                                label = "date_inspection_performed",
                                labelStyle = Styles.styleList("textStandard"),
                                value = inspectionDateFormatted,
                                valueStyle = Styles.textStandardLeft
                            )
                        )
                    }
                }
            }
            else -> {
                // For other app types, show date but no reinspection necessary
                if (inspectionDateFormatted.isNotBlank()) {
                    details.add(
                        Cells.textCellLabelValue(
                            label = "date_inspection_performed",
                            labelStyle = Styles.styleList("textStandard"),
                            value = inspectionDateFormatted,
                            valueStyle = Styles.textStandardLeft
                        )
                    )
                }
            }
        }

        // With no rows, one full-width empty cell keeps the block present in the joined output.
        return if (details.isNotEmpty()) {
            details.joinToString(",\n")
        } else {
            Cells.emptyCell(null, "*")
        }
    }

    /**
     * safeText runs on both fields before escaping, so null salutation or content still produces
     * cells. The same spacer string is reused before, between and after them, giving spacer,
     * salutation, spacer, content, spacer.
     */
    private fun generateReportContent(): String {
        val salutation = TeamReportTemplateUtils.safeText(inspection.reportSalutation)
        val content = TeamReportTemplateUtils.safeText(inspection.reportContent)

        val salutationCell = Cells.textCell(
            text = TeamReportTemplateUtils.escapeForJs(salutation),
            style = Styles.textBiggerLeft,
            margin = null,
            width = "*"
        )

        val contentCell = Cells.textCell(
            text = TeamReportTemplateUtils.escapeForJs(content),
            style = Styles.textBiggerLeft,
            margin = Margins.compactContentLineSpacing,
            width = "*"
        )

        // Empty cells for spacing
        val spacerCell = Cells.emptyCell(Margins.topSpacer(12))

        val reportContentParts = listOf(spacerCell, salutationCell, spacerCell, contentCell, spacerCell)

        return reportContentParts.joinToString(",\n")
    }

    /**
     * Signature rendering is delegated; this class only passes both signatures and the report
     * inspector and customer names from the inspection.
     */
    private fun generateSignatureSection(): String {
        return SignatureRowSection.generateSignatureSection(
            signatureInspector = inspection.signatureInspector,
            signatureCustomer = inspection.signatureCustomer,
            inspectorName = inspection.reportInspectorName,
            customerName = inspection.reportCustomerName
        )
    }
}
