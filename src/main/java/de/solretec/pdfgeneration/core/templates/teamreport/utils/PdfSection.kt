/*
 * Section contract; validation defaults to no errors, and the name defaults to the class's simple
 * name.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.utils

interface PdfSection {
    fun generateContent(): String
    fun validate(): List<String> = emptyList()
    val sectionName: String get() = this::class.simpleName ?: "UnknownSection"
}
