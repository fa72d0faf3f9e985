/*
 * Serializable implementation of BaseInspectionInterval. Both fields default to null, so either
 * may be missing from the input.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspectionInterval(
    @SerialName("unit")
    override val unit: String? = null,
    @SerialName("value")
    override val value: String? = null
) : BaseInspectionInterval
