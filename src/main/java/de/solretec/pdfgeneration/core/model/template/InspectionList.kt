/*
 * Holds one inspection list as it is decoded from or encoded to a record with snake_case keys,
 * such as JSON, through kotlinx.serialization. Nine properties override BaseInspectionList
 * members, so code written against that interface can read the id, template, title, code,
 * description, package, assessment lists, label values and file attachments. The remaining fields
 * belong only to this type. Every field is nullable and defaults to null, so a record that lacks
 * any key still decodes.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer reads each property under its SerialName key, for example "_id"
 * into id and "package" into appPackage. Nested types such as AssessmentList, InspectionSection
 * and Assessment need serializers of their own. Only inspectionItem is a var, so it can change
 * after decoding, while every other field changes only through copy().
 */
@Serializable
data class InspectionList(
    @SerialName("_id")
    override val id: String? = null,
    @SerialName("id_template")
    override val idTemplate: String? = null,
    @SerialName("title")
    override val title: String? = null,
    @SerialName("code")
    override val code: String? = null,
    @SerialName("description")
    override val description: String? = null,
    @SerialName("package")
    override val appPackage: String? = null,
    @SerialName("inspection_date")
    val inspectionDate: String? = null,
    @SerialName("is_user_template")
    val isUserTemplate: Boolean? = null,
    @SerialName("assessmentlists")
    override val assessmentLists: List<AssessmentList>? = null,
    @SerialName("labelvalues")
    override val inspectionListLabelValues: List<LabelValue>? = null,
    @SerialName("fileattachments")
    override val inspectionListFileAttachments: List<FileAttachment>? = null,
    @SerialName("inspection_item")
    var inspectionItem: String? = null,
    @SerialName("inspectionsections")
    val inspectionSections: List<InspectionSection>? = null,
    @SerialName("inspection")
    val inspection: String? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("creator")
    val creator: String? = null,
    @SerialName("is_sample_document")
    val isSampleDocument: Boolean? = null,
    @SerialName("db_version")
    val dbVersion: Int? = null,
    @SerialName("count_dangerous_assessments")
    val countDangerousAssessments: Int? = null,
    @SerialName("channels")
    val channels: List<String>? = null,
    @SerialName("eloquent_type")
    val eloquentType: String? = null,
    @SerialName("document_type")
    val documentType: String? = null,
    @SerialName("remote_path")
    val remotePath: String? = null,
    @SerialName("logo")
    val logo: FileAttachment? = null,
    @SerialName("language")
    val language: String? = null,
    @SerialName("instances_not_editable")
    val instancesNotEditable: Boolean? = null,
    @SerialName("earliest_deadline")
    val earliestDeadline: String? = null,
    @SerialName("most_dangerous_assessment")
    val mostDangerousAssessment: String? = null,
    @SerialName("most_dangerous_assessment_entry")
    val mostDangerousAssessmentEntry: Assessment? = null,
    @SerialName("group")
    val group: String? = null,
    @SerialName("inspection_item_id")
    val inspectionItemId: String? = null,
    @SerialName("cqs_id")
    val cqsId: String? = null,
) : BaseInspectionList
