/*
 * Serializable assessment record implementing BaseAssessment, in which every property is nullable
 * and defaults to null.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when any of these keys is absent.
 */
@Serializable
data class TestAssessment(
    val _id: String? = null,
    override val id: String? = null,
    override val title: String? = null,
    override val color: String? = null,
    override val dangermentGrade: Int? = null,
    override val isDefect: Boolean? = null,
): BaseAssessment
