/*
 * Turns an Inspection into JavaScript source for a page-footer function that takes the current
 * page and page count and returns a layout object. The layout has a fixed credit text on the left
 * and, on the right, the contractor company, the inspection name and a page number.
 * generateContent resolves, trims, shortens and escapes every value in Kotlin first, then splices
 * them into the function text. The deprecated generateFooter instead bakes the inspection data
 * into an immediately invoked JavaScript function that finds the logo while rendering. The only
 * state is the inspection, so each call rebuilds the text from it.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.sections

import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.PdfSection
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Cells
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Margins
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Styles
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.escapeForJs

/**
 * Footer section for PDF generation.
 * Generates a JavaScript function `(currentPage, pageCount)` that renders the page footer.
 */
class FooterSection(
    private val inspection: Inspection
) : PdfSection {

    override val sectionName: String get() = "Footer"

    /**
     * Nothing is checked here, so this section never reports a validation message.
     */
    override fun validate(): List<String> = emptyList()

    /**
     * Builds the footer source in a fixed order: raw strings are read, cut to length, escaped,
     * wrapped in cells, and then placed into one of two right-column layouts.
     */
    override fun generateContent(): String {
        // Pre-resolve all values from typed model
        val contractorContact = inspection.contractorContact
        // A missing contact, company or name becomes an empty string, so its cell is still
        // emitted, just with empty text.
        val rawContractorCompany = contractorContact?.company ?: ""
        val rawInspectionName = inspection.name ?: ""

        // The limit counts UTF-16 chars in the raw string, not rendered width.
        val maxFooterTextCharsPerLine = 60

        // trimEnd runs first so trailing spaces do not use up the limit. Escaping runs last so
        // that ellipsize counts only the raw characters and cannot cut through characters that
        // escapeForJs adds.
        val contractorCompany = escapeForJs(ellipsize(rawContractorCompany.trimEnd(), maxFooterTextCharsPerLine))
        val inspectionName = escapeForJs(ellipsize(rawInspectionName.trimEnd(), maxFooterTextCharsPerLine))

        // The key is the logo id and extension joined by a dot. Because it always contains that
        // dot, it is blank only when the contact has no logo.
        val rawContractorLogoKey = contractorContact?.logo?.let { "${it.id}.${it.extension}" } ?: ""
        // There are four cases. With no contractor the key is null and the logo column is left
        // out. A missing logo becomes "placeholder". An .svg or .SVG file also becomes
        // "placeholder". Any other key is used as it is.
        val contractorLogoKey = if (contractorContact == null) null
            else if (rawContractorLogoKey.isBlank()) "placeholder"
            else if (rawContractorLogoKey.endsWith(".svg", ignoreCase = true)) "placeholder"
            else rawContractorLogoKey

        // Generate content for the function body
        val hasContractor = contractorLogoKey != null
        // The empty fallback is never spliced in, because the layout without a contractor does not
        // reference logoImageJs.
        val logoImageJs = contractorLogoKey?.let { TeamReportTemplateUtils.generateResolveImageForIdJs(it, 35, 35, Margins.none, "right", 35) } ?: ""

        // All three right-hand cells share this style list and the grey colour, so they render as
        // one uniform right-aligned block.
        val rightTextStyle = Styles.styleList("small", "alignmentRight")

        val contractorCompanyCell = Cells.cell(
            text = contractorCompany,
            style = rightTextStyle,
            color = "#666",
        )
        val inspectionNameCell = Cells.cell(
            text = inspectionName,
            style = rightTextStyle,
            color = "#666",
        )
        // The content is a JS expression using the footer function's currentPage and pageCount
        // parameters, evaluated at render time for each page, so it is passed with textIsExpression = true
        // instead of as a literal string.
        val pageNumberCell = Cells.cell(
            text = "i18n.t('seite') + ' ' + currentPage + ' ' + i18n.t('seite_von') + ' ' + pageCount",
            style = rightTextStyle,
            color = "#666",
            textIsExpression = true,
        )

        // With a contractor, the text stack takes the remaining width beside a 40-wide logo
        // column, with a gap of 4. This holds even when the logo is only the placeholder. Without
        // a contractor, the same three cells fill the whole column as a plain stack.
        val rightColumnInnerJs = if (hasContractor) {
            """
                        columns: [
                            {
                                width: '*',
                                stack: [
                                    $contractorCompanyCell,
                                    $inspectionNameCell,
                                    $pageNumberCell
                                ]
                            },
                            {
                                width: 40,
                                stack: [ $logoImageJs ],
                                alignment: 'right',
                                margin: [0, 0, 0, 0],
                            }
                        ],
                        columnGap: 4""".trimIndent()
        } else {
            """
                        stack: [
                            $contractorCompanyCell,
                            $inspectionNameCell,
                            $pageNumberCell
                        ]""".trimIndent()
        }

        // The result is a bare JavaScript function expression, not a call. The i18n object it uses
        // must exist in the scope where the renderer evaluates it. The left column is 'auto'
        // width, and the right column gets whatever width is left.
        return """
        function(currentPage, pageCount) {
            return {
                margin: [50, 0, 50, 0],
                columns: [
                    {
                        width: 'auto',
                        text: [
                            i18n.t('pdf_erstellt_mit'),
                            { text: i18n.t('solretec'), style: 'italic' },
                            '\n',
                            i18n.t('solretec_link')
                        ],
                        margin: [0, 0, 10, 0],
                        style: 'small',
                        color: '#666'
                    },
                    {
                        width: '*',
                        $rightColumnInnerJs
                    }
                ],
                columnGap: 8
            };
        }
        """.trimIndent()
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it keeps maxChars minus the ellipsis length
     * and appends the ellipsis. For example, a 75-char text with maxChars 60 keeps 57 chars plus
     * "...", which makes 60. A maxChars of 0 or below gives "". A maxChars below 3 still returns
     * the full "...", so the result can be longer than maxChars.
     */
    private fun ellipsize(text: String, maxChars: Int, ellipsis: String = "..."): String {
        if (maxChars <= 0) return ""
        if (text.length <= maxChars) return text

        // Clamping stops a negative substring end when the ellipsis is longer than maxChars.
        val targetLen = (maxChars - ellipsis.length).coerceAtLeast(0)
        var cut = targetLen
        // Avoid splitting a surrogate pair at the cut position
        if (cut in 1..<text.length) {
            val last = text[cut - 1]
            val next = text[cut]
            // Moving the cut back one step drops the whole pair. The result is then one char
            // shorter than maxChars, for example 59 instead of 60.
            if (last.isHighSurrogate() && next.isLowSurrogate()) cut--
        }
        return text.substring(0, cut) + ellipsis
    }

    @Deprecated(
        message = "Use the Kotlin-first generateContent() instead, which pre-resolves all data.",
    )
    /**
     * argsVarName is written verbatim as the call argument of the generated function, so it must
     * be a valid JavaScript expression where the footer is evaluated. All inspection values are
     * fixed into the text at generation time.
     */
    fun generateFooter(argsVarName: String): String {
        val contractorContact = inspection.contractorContact
        val rawContractorLogoKey = contractorContact?.logo?.let { "${it.id}.${it.extension}" } ?: ""
        // Unlike generateContent, a missing contact or logo gives an empty key rather than
        // "placeholder". An empty key then makes the rendered footer skip the logo and keep an
        // empty text entry. Only .svg keys, in any letter case, become "placeholder".
        val contractorLogoKey = if (rawContractorLogoKey.endsWith(".svg", ignoreCase = true)) {
            "placeholder"
        } else {
            rawContractorLogoKey
        }

        // The customer logo key follows the same rule as the contractor key: empty when missing,
        // "placeholder" for .svg.
        val customerContact = inspection.customerContact
        val rawCustomerLogoKey = customerContact?.logo?.let { "${it.id}.${it.extension}" } ?: ""
        val customerLogoKey = if (rawCustomerLogoKey.endsWith(".svg", ignoreCase = true)) {
            "placeholder"
        } else {
            rawCustomerLogoKey
        }

        // Each value is escaped and placed inside single quotes in the inspectionData literal. On
        // every page, the contractor logo is looked up in this order: resolveImageForId if it is a
        // function, then globalThis.__kmpImages under the key, then __kmpImages['placeholder']. If
        // none is found, a warning is added to globalThis.__solretecErrors only if that exact text
        // is not already there. Other errors are caught and pushed to the same list, so rendering
        // continues without throwing. A found image is fitted into 35 by 35.
        return """
        (function(a){
            var inspectionData = {
              id: '${escapeForJs(inspection.id ?: "")}',
              name: '${escapeForJs(inspection.name ?: "")}',
              inspectionDatePerformed: '${escapeForJs(inspection.inspectionDatePerformed ?: "")}',
              inspectionDateStart: '${escapeForJs(inspection.inspectionDateStart ?: "")}',
              lastInspectionDate: '${escapeForJs(inspection.lastInspectionDate ?: "")}',
              nextInspectionDate: '${escapeForJs(inspection.nextInspectionDate ?: "")}',
              contractorContact: {
                company: '${escapeForJs(contractorContact?.company ?: "")}',
                logo: '${escapeForJs(contractorLogoKey)}'
              },
              customerContact: {
                company: '${escapeForJs(customerContact?.company ?: "")}',
                logo: '${escapeForJs(customerLogoKey)}'
              }
            };
          return function(currentPage, pageCount){
            function pad(n){ return String(n).padStart(2, '0'); }
            var now = new Date();
            var dd = pad(now.getDate()) + '.' + pad(now.getMonth() + 1) + '.' + now.getFullYear();

            var leftText = [
              i18n.t('pdf_erstellt_mit'),
              { text: i18n.t('solretec'), style: 'italic' },
              '\n',
              i18n.t('solretec_link')
            ];

            var contractorCompany = '';
            var inspectionName = '';
            var contractorLogo = '';

            try {
              if (inspectionData && inspectionData.contractorContact && inspectionData.contractorContact.company) {
                contractorCompany = inspectionData.contractorContact.company;
              }
              if (inspectionData && inspectionData.name) {
                inspectionName = inspectionData.name;
              }
              if (inspectionData && inspectionData.contractorContact && inspectionData.contractorContact.logo) {
                contractorLogo = inspectionData.contractorContact.logo;
              }
            } catch(e) {
              try { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('footerReadError:' + (e && e.message ? e.message : String(e))); } catch(_) {}
            }

            var imageStack = [{ text: '' }];
            try {
              if (contractorLogo && typeof globalThis !== 'undefined') {
                var dataUri = null;
                try { if (typeof resolveImageForId === 'function') { dataUri = resolveImageForId(contractorLogo); } } catch(_) { }
                try { if (!dataUri && typeof globalThis !== 'undefined' && globalThis.__kmpImages && globalThis.__kmpImages[contractorLogo]) dataUri = globalThis.__kmpImages[contractorLogo]; } catch(_) { }
                if (!dataUri) { try { dataUri = globalThis.__kmpImages && globalThis.__kmpImages['placeholder'] ? globalThis.__kmpImages['placeholder'] : null; } catch(_) { } }

                if (dataUri) {
                  var ccLines = 0;
                  var inLines = 0;
                  try { ccLines = contractorCompany ? contractorCompany.split('\n').length : 0; } catch(_) { ccLines = 0; }
                  try { inLines = inspectionName ? inspectionName.split('\n').length : 0; } catch(_) { inLines = 0; }
                  var totalLines = Math.max(1, ccLines + inLines + 1);
                  var lineHeight = 9.5;
                  var imgHeight = Math.ceil(totalLines * lineHeight);
                  if (imgHeight < 20) imgHeight = 20;
                  if (imgHeight > 80) imgHeight = 80; // keep reasonable cap

                  var maxLogoWidth = 40;
                  imageStack = [{ image: dataUri, fit: [35, 35], alignment: 'right' }];
                } else {
                  try {
                    globalThis.__solretecErrors = globalThis.__solretecErrors || [];
                    var w = 'Warning: missing image for id ' + contractorLogo;
                    if (globalThis.__solretecErrors.indexOf(w) === -1) globalThis.__solretecErrors.push(w);
                  } catch(_) { }
                }
              }
            } catch(e) { try { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('footer imageStack error:' + (e && e.message ? e.message : String(e))); } catch(_) { } }

            return {
              margin: [50, 0, 50, 0],
              columns: [
                { width: '*', text: leftText, style: 'small', color: '#666', margin: [0, 0, 0, 0] },
                {
                  width: '*',
                  stack: [
                    {
                      columns: [
                        {
                          width: '*',
                          stack: [
                            { text: contractorCompany || '', alignment: 'right', style: 'small', color: '#666' },
                            { text: inspectionName || '', alignment: 'right', style: 'small', color: '#666' },
                            { text: i18n.t('seite') + ' ' + currentPage + ' ' + i18n.t('seite_von') + ' ' + pageCount, alignment: 'right', style: 'small', color: '#666' }
                          ],
                          margin: [0, 0, 4, 0],
                          alignment: 'right'
                        },
                        {
                          width: 35,
                          height: 35,
                          stack: imageStack,
                          margin: [0, 0, 0, 0],
                          alignment: 'right'
                        }
                       ],
                       columnGap: 0,
                       margin: [0, 0, 0, 0],
                       alignment: 'right'
                     }
                  ],
                  alignment: 'right',
                  margin: [0, 0, 0, 0]
                 }
               ],
               columnGap: 0
             };
           };
         })($argsVarName)
        """.trimIndent()
    }
}
