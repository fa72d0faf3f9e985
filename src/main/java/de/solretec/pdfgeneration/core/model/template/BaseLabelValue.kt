/*
 * Sealed, serializable contract for a label paired with a value, both nullable.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.Serializable

@Serializable
sealed interface BaseLabelValue {
    val label: String?
    val value: String?
}
