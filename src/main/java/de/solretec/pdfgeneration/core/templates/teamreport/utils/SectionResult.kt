/*
 * Outcome of building a section: Success wraps the content, Failure carries the errors and section
 * name, and getContentOrEmpty gives an empty string on failure.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.utils

sealed class SectionResult {
    data class Success(val content: SectionContent) : SectionResult()
    data class Failure(val errors: List<String>, val sectionName: String) : SectionResult()

    fun isSuccess(): Boolean = this is Success
    fun isFailure(): Boolean = this is Failure

    fun getContentOrEmpty(): String = when (this) {
        is Success -> content.content
        is Failure -> ""
    }
}
