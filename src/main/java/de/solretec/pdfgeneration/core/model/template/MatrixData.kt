package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Matrix configuration
 */
@Serializable
data class MatrixData(
    @SerialName("x_title")
    val xTitle: String? = null,
    @SerialName("x_size")
    val xSize: Int? = null,
    @SerialName("x_labels")
    val xLabels: List<String?>? = null,
    @SerialName("y_title")
    val yTitle: String? = null,
    @SerialName("y_size")
    val ySize: Int? = null,
    @SerialName("y_labels")
    val yLabels: List<String?>? = null
)
