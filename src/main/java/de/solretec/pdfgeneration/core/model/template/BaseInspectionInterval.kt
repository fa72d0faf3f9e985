/*
 * Sealed, serializable contract for an inspection interval given as a unit and a value.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.Serializable

@Serializable
sealed interface BaseInspectionInterval {
    val unit: String?
    val value: String?
}
