/*
 * Builds a script fragment for a two-column signature table with no borders, followed by a 16-unit
 * spacer cell, and returns both entries separated by a comma. generateSignatureSection assembles
 * the table from three rows made by the private helpers: signature images, underlines, and
 * name-plus-role labels. The left column belongs to the inspector and always gets an underline and
 * a name/label stack, even without a signature image. The right column is filled only when a
 * customer signature attachment is present. Otherwise every customer cell is an empty white cell.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils

object SignatureRowSection {

    fun generateSignatureSection(
        signatureInspector: FileAttachment?,
        signatureCustomer: FileAttachment?,
        inspectorName: String?,
        customerName: String?
    ): String {
        // Computed once and passed to the underline and label rows, so the customer's underline
        // and name appear only when a customer signature exists; the image row checks the same
        // condition itself.
        val hasCustomerSignature = signatureCustomer != null
        // dontBreakRows and unbreakable keep the three rows together, and the layout functions
        // return zero line widths and white colours, so no grid lines show.
        return """
        {
            table: {
                widths: ['50%', '50%'],
                margin: [0, 0, 0, 0],
                headerRows: 0,
                dontBreakRows: true,
                body: [
                    ${generateSignatureImageRow(signatureInspector, signatureCustomer)},
                    ${generateSignatureUnderlineRow(hasCustomerSignature)},
                    ${generateSignatureNameAndLabelRow(inspectorName, customerName, hasCustomerSignature)}
                ]
            },
            layout: { hLineWidth: function(i, node) { return 0; }, vLineWidth: function(i, node) { return 0; }, hLineColor: function(i, node) { return 'white'; }, vLineColor: function(i, node) { return 'white'; } },
            unbreakable: true
        },
        ${TeamReportStyle.Cells.emptyCell(TeamReportStyle.Margins.topSpacer(16))}
        """.trimIndent()
    }

    private fun generateSignatureImageRow(
        signatureInspector: FileAttachment?,
        signatureCustomer: FileAttachment?
    ): String {
        val hasInspectorSignature = signatureInspector != null
        val hasCustomerSignature = signatureCustomer != null

        // A missing inspector signature yields an empty cell, while the underline and name rows
        // still render the inspector column. The -5 left margin matches the margin of the left
        // name stack, so the image and the name line up.
        val inspectorCell = if (hasInspectorSignature) {
            val imageJs = TeamReportTemplateUtils.generateResolveImageForIdJs(
                signatureInspector.lookupKey,
                TeamReportStyle.Fits.signatureWidth,
                TeamReportStyle.Fits.signatureHeight,
                TeamReportStyle.Margins.none,
                "left"
            )
            """{ stack: [ $imageJs ], border: [false, false, false, false], fillColor: 'white', margin: [-5, 0, 0, 0] }"""
        } else {
            """{ text: '', border: [false, false, false, false], fillColor: 'white' }"""
        }

        val customerCell = if (hasCustomerSignature) {
            val imageJs = TeamReportTemplateUtils.generateResolveImageForIdJs(
                signatureCustomer.lookupKey,
                TeamReportStyle.Fits.signatureWidth,
                TeamReportStyle.Fits.signatureHeight,
                TeamReportStyle.Margins.none,
                "right"
            )
            """{ stack: [ $imageJs ], border: [false, false, false, false], fillColor: 'white', margin: [0, 0, 0, 0] }"""
        } else {
            """{ text: '', border: [false, false, false, false], fillColor: 'white' }"""
        }

        return """[
    $inspectorCell,
    $customerCell
]"""
    }

    private fun generateSignatureUnderlineRow(hasCustomerSignature: Boolean): String {
        // Underline for left signature
        val left = TeamReportStyle.Cells.textCell("_________________________", TeamReportStyle.Styles.textStandardLeft, TeamReportStyle.Margins.inspectorSignatureMargin)

        // Underline for right signature
        val right = if (hasCustomerSignature) {
            TeamReportStyle.Cells.textCell("_________________________", TeamReportStyle.Styles.textStandardRight, TeamReportStyle.Margins.customerSignatureMargin)
        } else {
            """{ text: '', border: [false, false, false, false], fillColor: 'white' }"""
        }

        return """[
    $left,
    $right
]"""
    }

    private fun generateSignatureNameAndLabelRow(
        inspectorName: String?,
        customerName: String?,
        hasCustomerSignature: Boolean
    ): String {
        // Generate name cells using styles and raw label cells
        val leftName = TeamReportTemplateUtils.escapeForJs(TeamReportTemplateUtils.safeText(inspectorName))
        val leftNameCell = TeamReportStyle.Cells.textCell(leftName, TeamReportStyle.Styles.textBiggerLeft, TeamReportStyle.Margins.none)
        val leftLabelCell = TeamReportStyle.Cells.textCellRaw("i18n.t('pruefer')", TeamReportStyle.Styles.styleList("alignmentLeft", "textStandard", "darkGrey"), TeamReportStyle.Margins.none)
        val leftStack = """{ stack: [ $leftNameCell, $leftLabelCell ], margin: [-5, 0, 0, 0] }"""

        // Without a customer signature the customer name is dropped, even when customerName is
        // non-null.
        val rightStack = if (hasCustomerSignature) {
            val rightName = TeamReportTemplateUtils.escapeForJs(TeamReportTemplateUtils.safeText(customerName))
            val rightNameCell = TeamReportStyle.Cells.textCell(rightName, TeamReportStyle.Styles.textBiggerRight, TeamReportStyle.Margins.none)
            val rightLabelCell = TeamReportStyle.Cells.textCellRaw("i18n.t('kunde')", TeamReportStyle.Styles.styleList("alignmentRight", "textStandard", "darkGrey"), TeamReportStyle.Margins.none)
            """{ stack: [ $rightNameCell, $rightLabelCell ], margin: [0, 0, 0, 0] }"""
        } else {
            """{ text: '', border: [false, false, false, false], fillColor: 'white' }"""
        }

        return """[
    $leftStack,
    $rightStack
]"""
    }
}
