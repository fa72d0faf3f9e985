/*
 * Contract for an inspection list template: identifiers, descriptive text, app package, assessment
 * lists, label values and file attachments, all nullable.
 */
package de.solretec.pdfgeneration.core.model.template

interface BaseInspectionList {
    val id: String?
    val idTemplate: String?
    val title: String?
    val code: String?
    val description: String?
    val appPackage: String?
    val assessmentLists: List<AssessmentList>?
    val inspectionListLabelValues: List<LabelValue>?
    val inspectionListFileAttachments: List<FileAttachment>?
}
