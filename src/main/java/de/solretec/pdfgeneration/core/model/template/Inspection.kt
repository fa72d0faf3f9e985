/*
 * Models an inspection record decoded with kotlinx.serialization, where each property maps to a
 * snake_case JSON key through its SerialName. Every property is nullable and defaults to null, so
 * absent keys decode to null and never fail. The class implements BaseInspection by overriding the
 * shared report texts, dates, flags, items, attachments and signatures. Two computed getters split
 * the contact list into a customer and a contractor.
 */
package de.solretec.pdfgeneration.core.model.template

import de.solretec.pdfgeneration.core.util.StringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties declared with val (order and report dates, timestamps, reports, metadata, inspector)
 * are fixed after decoding, while var properties can be edited later. Metadata values go through
 * StringSerializer, and each value may be null. Data class equality compares every constructor
 * property, lists included.
 */
@Serializable
data class Inspection(
    @SerialName("_id") override var id: String? = null,
    @SerialName("name") override var name: String? = null,
    @SerialName("code") override var code: String? = null,
    @SerialName("status") var status: String? = null,
    @SerialName("inspection_type") var inspectionType: String? = null,
    @SerialName("comment") var comment: String? = null,
    @SerialName("eloquent_type") var eloquentType: String? = null,
    @SerialName("document_type") var documentType: String? = null,
    @SerialName("contacts") var contacts: List<Contact>? = null,
    @SerialName("inspector_id") var inspectorId: String? = null,
    @SerialName("team_id") var teamId: Long? = null,
    @SerialName("creator") var creator: String? = null,
    @SerialName("channels") var channels: List<String>? = null,
    @SerialName("report_salutation") override var reportSalutation: String? = null,
    @SerialName("report_content") override var reportContent: String? = null,
    @SerialName("report_customer_name") override var reportCustomerName: String? = null,
    @SerialName("report_inspector_name") override var reportInspectorName: String? = null,
    @SerialName("inspection_date_start") override var inspectionDateStart: String? = null,
    @SerialName("inspection_date_performed") override var inspectionDatePerformed: String? = null,
    @SerialName("last_inspection_date") override var lastInspectionDate: String? = null,
    @SerialName("next_inspection_date") override var nextInspectionDate: String? = null,
    @SerialName("order_date") val orderDate: String? = null,
    @SerialName("report_date") val reportDate: String? = null,
    @SerialName("completed") override var completed: Boolean? = null,
    @SerialName("reinspection_necessary") override var reinspectionNecessary: Boolean? = null,
    @SerialName("is_locked") var isLocked: Boolean? = null,
    @SerialName("inspector_note") var inspectorNote: String? = null,
    @SerialName("db_version") var dbVersion: Int? = null,
    @SerialName("inspection_items_count") var inspectionItemsCount: Int? = null,
    @SerialName("total_file_attachment_storage_usage") var totalFileAttachmentStorageUsage: Long? = null,
    @SerialName("is_sample_document") var isSampleDocument: Boolean? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("labelvalues") override var labelValues: List<LabelValue>? = null,
    @SerialName("fileattachments") override var fileAttachments: List<FileAttachment>? = null,
    @SerialName("inspection_items") override var inspectionItems: List<InspectionItem>? = null,
    @SerialName("signature_customer") override var signatureCustomer: FileAttachment? = null,
    @SerialName("signature_inspector") override var signatureInspector: FileAttachment? = null,
    @SerialName("reports") val reports: List<FileAttachment>? = null,
    @SerialName("metadata") val metadata: Map<String, @Serializable(with = StringSerializer::class) String?>? = null,
    @SerialName("inspector") val inspector: Inspector? = null
) : BaseInspection {

    // Picks the first contact whose isCustomer is exactly true, and returns null if contacts is
    // null, empty or has no such entry. Both getters have no backing field, so they are recomputed
    // on each access and left out of serialization. For contacts [A(isCustomer = null), B(true)],
    // the customer is B and the contractor is A, so one contact never fills both roles.
    val customerContact: Contact? get() = contacts?.firstOrNull { it.isCustomer == true }

    // Any contact not explicitly flagged as customer counts as contractor
    val contractorContact: Contact? get() = contacts?.firstOrNull { it.isCustomer != true }

}
