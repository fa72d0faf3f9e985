/*
 * Holds one assessment decoded by kotlinx.serialization from snake_case JSON keys, with each field
 * optional and null by default, and implements BaseAssessment.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Assessment(
    @SerialName("_id") private val _id: String? = null,
    @SerialName("id") private val legacyId: String? = null,
    @SerialName("title") override val title: String? = null,
    @SerialName("color") override val color: String? = null,
    @SerialName("dangerment_grade") override val dangermentGrade: Int? = null,
    @SerialName("is_defect") override val isDefect: Boolean? = null,
    @SerialName("cqs_id") val cqsId: String? = null,
    @SerialName("x_axe") val xAxe: Int? = null,
    @SerialName("y_axe") val yAxe: Int? = null,
    @SerialName("description") val description: String? = null,
) : BaseAssessment {
    // Falls back to the legacy "id" field when "_id" is absent
    @Transient
    override val id: String? = _id ?: legacyId
}
