/*
 * Sealed, serializable contract for a section that groups inspection points and label values, and
 * names its inspection list by id.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.Serializable

@Serializable
sealed interface BaseInspectionSection {
    val id: String?
    val title: String?
    val description: String?
    val inspectionPoints: List<BaseInspectionPoint>?
    val labelValues: List<BaseLabelValue>?
    val inspectionListId: String?
}
