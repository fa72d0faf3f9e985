package de.solretec.pdfgeneration.core.model.pdf

/**
 * Scripts for an inspection report and its items.
 */
data class ReportScripts(
    val inspectionScript: Script,
    val inspectionItemsScripts: List<Script>
)
