/*
 * Holds one inspection point decoded with kotlinx.serialization and exposes it through
 * BaseInspectionPoint. Every property is nullable and defaults to null, so keys absent from the
 * input decode to null.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps keys such as "_id", "assessmentlist_id" and "labelvalues" onto camelCase
 * properties; type and documentType are the only properties not overriding BaseInspectionPoint.
 */
@Serializable
data class InspectionPoint(
    @SerialName("_id")
    override val id: String? = null,
    override val title: String? = null,
    val type: Int? = null,
    @SerialName("assessment_id")
    override val assessmentId: String? = null,
    @SerialName("assessmentlist_id")
    override val assessmentListId: String? = null,
    override val deadline: String? = null,
    @SerialName("document_type")
    val documentType: String? = null,
    override val description: String? = null,
    override val comment: String? = null,
    override val measure: String? = null,
    override val responsible: String? = null,
    @SerialName("labelvalues")
    override val labelValues: List<LabelValue>? = null,
    @SerialName("fileattachments")
    override val fileAttachments: List<FileAttachment>? = null
) : BaseInspectionPoint
