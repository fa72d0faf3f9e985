package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Product of an inspection item. Every field defaults to null, so missing JSON keys still decode.
 */
@Serializable
data class Product(
    @SerialName("_id")
    val productId: String? = null,
    @SerialName("name")
    val name: String? = null,
    @SerialName("manufacturer")
    val manufacturer: String? = null,
    @SerialName("model")
    val model: String? = null,
    @SerialName("category")
    val category: String? = null,
    @SerialName("logo")
    val logo: FileAttachment? = null,
    @SerialName("fileattachments")
    val fileAttachments: List<FileAttachment>? = null,
    @SerialName("inspection_interval")
    val inspectionInterval: InspectionInterval? = null,
)
