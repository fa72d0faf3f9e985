/*
 * Common nullable read-only view of an assessment, implemented by Assessment.
 */
package de.solretec.pdfgeneration.core.model.template

interface BaseAssessment {
    val id: String?
    val title: String?
    val color: String?
    val dangermentGrade: Int?
    val isDefect: Boolean?
}
