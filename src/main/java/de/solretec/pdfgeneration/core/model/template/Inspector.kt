package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inspector of an inspection; only the logo is read.
 */
@Serializable
data class Inspector(
    @SerialName("logo")
    val logo: String? = null,
)
