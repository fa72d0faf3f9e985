/*
 * Section output; isEmpty defaults to whether the content is blank, and errors default to none.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.utils

data class SectionContent(
    val content: String,
    val sectionName: String,
    val isEmpty: Boolean = content.isBlank(),
    val errors: List<String> = emptyList()
)
