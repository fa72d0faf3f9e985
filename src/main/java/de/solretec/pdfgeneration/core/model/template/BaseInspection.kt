/*
 * Contract for one inspection: codes, report texts, dates, status flags, attachments, signatures
 * and inspection items. Every property is nullable, so consumers must handle absent values.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.Serializable

/**
 * Because this interface is sealed, its implementations must sit in the same package and module.
 * That lets kotlinx.serialization treat it polymorphically.
 */
@Serializable
sealed interface BaseInspection {
    /**
     * Dates are plain strings, and this contract enforces no format.
     */
    val id: String?
    val code: String?
    val name: String?
    val labelValues: List<BaseLabelValue>?
    val reportSalutation: String?
    val reportContent: String?
    val reportInspectorName: String?
    val reportCustomerName: String?
    val inspectionDateStart: String?
    val lastInspectionDate: String?
    val nextInspectionDate: String?
    val inspectionDatePerformed: String?
    val reinspectionNecessary: Boolean?
    val completed: Boolean?
    val fileAttachments: List<FileAttachment>?
    val inspectionItems: List<InspectionItem>?
    val signatureCustomer: FileAttachment?
    val signatureInspector: FileAttachment?
}
