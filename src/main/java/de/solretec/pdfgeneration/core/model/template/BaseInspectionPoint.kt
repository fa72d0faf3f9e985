/*
 * Contract for one inspection point: its findings text, measure, responsible party and deadline.
 * It points to an assessment through assessmentListId and assessmentId.
 */
package de.solretec.pdfgeneration.core.model.template

interface BaseInspectionPoint {
    val id: String?
    val title: String?
    val description: String?
    val comment: String?
    val measure: String?
    val responsible: String?
    val deadline: String?
    val assessmentListId: String?
    val assessmentId: String?
    val labelValues: List<BaseLabelValue>?
    val fileAttachments: List<FileAttachment>?
}
