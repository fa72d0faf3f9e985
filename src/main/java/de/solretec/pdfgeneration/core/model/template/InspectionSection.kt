/*
 * Holds one template inspection section decoded from JSON by kotlinx.serialization, and exposes
 * its fields through BaseInspectionSection.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the JSON decodes as null; documentType is
 * the only property that does not override a BaseInspectionSection member.
 */
@Serializable
data class InspectionSection(
    @SerialName("_id")
    override val id: String? = null,
    @SerialName("title")
    override val title: String? = null,
    @SerialName("inspectionpoints")
    override val inspectionPoints: List<InspectionPoint>? = null,
    @SerialName("document_type")
    val documentType: String? = null,
    @SerialName("description")
    override val description: String? = null,
    @SerialName("labelvalues")
    override val labelValues: List<LabelValue>? = null,
    @SerialName("inspection_list_id")
    override val inspectionListId: String? = null
) : BaseInspectionSection
