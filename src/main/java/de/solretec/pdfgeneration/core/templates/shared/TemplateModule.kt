package de.solretec.pdfgeneration.core.templates.shared

import de.solretec.pdfgeneration.core.model.pdf.Script

/**
 * A module of functions that template JS can pull in to share helpers and rendering logic.
 */
interface TemplateModule {
    /** Contributed helper JS. */
    fun jsHelpers(argsVarName: String = "args"): String
    /** Contributed footer JS. */
    fun jsFooter(argsVarName: String = "args"): String
    /** Contributed scripts that build the pages content. */
    fun jsBuildPages(argsVarName: String = "args"): List<Script>

    /**
     * Optional pdfmake styles JS snippet; null when the module contributes none.
     */
    fun jsStyles(): String? = null
}
