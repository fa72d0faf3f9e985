/*
 * Models one inspection item that kotlinx.serialization decodes from snake_case JSON keys; every
 * field is optional, so a missing key becomes null. Three raw lists stay private and are exposed
 * as transient, never-null views that are built once at construction. The template id views drop
 * null entries, the label values keep only entries whose isValid is true, and a null list becomes
 * an empty one. A transient identifier is also built at construction from the inventory and serial
 * numbers.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The transient views are neither read from nor written to JSON, so they are rebuilt from the
 * private fields on each decode or copy().
 */
@Serializable
data class InspectionItem(
    @SerialName(value = "_id") val id: String? = null,
    @SerialName(value = "inventory_number") val inventoryNumber: String? = null,
    @SerialName(value = "serial_number") val serialNumber: String? = null,
    @SerialName(value = "location") val location: String? = null,
    @SerialName(value = "status") val status: String? = null,
    @SerialName(value = "title") val title: String? = null,
    @SerialName(value = "product") val product: Product? = null,
    @SerialName(value = "inspection_lists") val inspectionLists: List<InspectionList>? = null,
    @SerialName(value = "labelvalues") private val _labelValues: List<LabelValue>? = null,
    @SerialName(value = "fileattachments") val fileAttachments: List<FileAttachment>? = null,
    @SerialName(value = "logo") val logo: FileAttachment? = null,
    @SerialName(value = "inspection_interval") val inspectionInterval: InspectionInterval? = null,
    @SerialName(value = "last_inspection_date") val lastInspectionDate: String? = null,
    @SerialName(value = "inspection_date") val inspectionDate: String? = null,
    @SerialName(value = "next_inspection_date") val nextInspectionDate: String? = null,
    @SerialName(value = "updated_at") val updatedAt: String? = null,
    @SerialName(value = "created_at") val createdAt: String? = null,
    @SerialName(value = "creator") val creator: String? = null,
    @SerialName(value = "is_sample_document") val isSampleDocument: Boolean? = null,
    @SerialName(value = "db_version") val dbVersion: Int? = null,
    @SerialName(value = "channels") val channels: List<String>? = null,
    @SerialName(value = "inspection_id") val inspectionId: String? = null,
    @SerialName(value = "inventory_item_id") val inventoryItemId: String? = null,
    @SerialName(value = "eloquent_type") val eloquentType: String? = null,
    @SerialName(value = "customer_id") val customerId: String? = null,
    @SerialName(value = "document_type") val documentType: String? = null,
    @SerialName(value = "most_dangerous_assessment") val mostDangerousAssessment: Assessment? = null,
    @SerialName(value = "available_inspection_list_templates_ids") private val _availableInspectionListTemplatesIds: List<String?>? = null,
    @SerialName(value = "inspection_list_templates_ids") private val _inspectionListTemplatesIds: List<String?>? = null,
) {
    /**
     * Filters out null items from this list if it is not null.
     */
    @Transient
    val availableInspectionListTemplatesIds: List<String> = _availableInspectionListTemplatesIds?.filterNotNull() ?: emptyList()

    /**
     * Filters out null items from this list if it is not null.
     */
    @Transient
    val inspectionListTemplatesIds: List<String> = _inspectionListTemplatesIds?.filterNotNull() ?: emptyList()

    /**
     * Filters out invalid items from this list if it is not null.
     */
    @Transient
    val labelValues: List<LabelValue> = _labelValues?.filter { it.isValid } ?: emptyList()

    /**
     * Returns combined identifier of inventory- and serial number
     */
    @Transient
    val identifier: String = buildIdentifier()

    // Joins whichever of the two numbers is present, and returns an empty string when neither is
    // present.
    private fun buildIdentifier(): String {
        val inventoryNumberValue = inventoryNumber ?: ""
        // Only null or empty counts as missing here, so a whitespace-only serial number still
        // yields the "SN " prefix plus the spaces, and that result passes the isNotBlank checks
        // below.
        val serialNumberValue = if (serialNumber.isNullOrEmpty()) "" else "SN $serialNumber"
        return when {
            // For example, inventoryNumber "INV-7" and serialNumber "123" give "INV-7 - SN 123".
            inventoryNumberValue.isNotBlank() && serialNumberValue.isNotBlank() -> "$inventoryNumberValue - $serialNumberValue"
            // A whitespace-only inventory number counts as absent, so the result falls through to
            // the serial part or to the empty string.
            inventoryNumberValue.isNotBlank() -> inventoryNumberValue
            serialNumberValue.isNotBlank() -> serialNumberValue
            else -> ""
        }
    }
}
