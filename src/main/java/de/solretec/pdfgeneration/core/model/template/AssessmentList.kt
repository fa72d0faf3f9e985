/*
 * Models an assessment list decoded from JSON with kotlinx.serialization and exposes it through
 * BaseAssessmentList, reconciling two possible identifier keys into one id.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property has a default, so missing JSON keys decode as null, while the transient sections
 * list starts empty and stays assignable after decoding.
 */
@Serializable
data class AssessmentList(
    @SerialName("_id") private val _id: String? = null,
    @SerialName("id") private val legacyId: String? = null,
    @SerialName("assessmentlist_id") override val assessmentListId: String? = null,
    @SerialName("title") override val title: String? = null,
    @SerialName("assessments") override val assessments: List<Assessment>? = null,
    @SerialName("language") val language: String? = null,
    @SerialName("is_user_template") val isUserTemplate: Boolean? = null,
    @SerialName("assessment_list_type") val assessmentListType: String? = null,
    @SerialName("cqs_id") val cqsId: String? = null,
    @SerialName("template_id") val templateId: String? = null,
    @SerialName("document_type") val documentType: String? = null,
    @SerialName("is_matrix") val isMatrix: Boolean? = null,
    @SerialName("matrix_data") val matrixData: MatrixData? = null,

    @Transient
    var sections: List<InspectionSection>? = arrayListOf()
) : BaseAssessmentList {
    /**
     * Prefers "_id" over "id": {"_id":"a","id":"b"} gives "a", only "id":"b" gives "b", neither
     * gives null.
     */
    @Transient
    override val id: String? = if (_id != null) _id else legacyId
}
