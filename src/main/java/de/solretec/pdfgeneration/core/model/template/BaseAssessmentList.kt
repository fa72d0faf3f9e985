/*
 * Sealed, serializable contract for an assessment list; every property is nullable, including its
 * assessments.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.Serializable

@Serializable
sealed interface BaseAssessmentList {
    val id: String?
    val title: String?
    val assessmentListId: String?
    val assessments: List<Assessment>?
}
