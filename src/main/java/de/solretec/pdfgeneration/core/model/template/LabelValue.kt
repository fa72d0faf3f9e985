/*
 * Models a serializable label/value entry whose nullable JSON label and value are exposed as
 * non-null strings, plus a flag telling whether either holds text.
 */
package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The JSON keys "_id" and "id" map to id and duplicateId respectively, and the raw label and value
 * stay private so callers see only the defaulted forms.
 */
@Serializable
data class LabelValue(
    @SerialName("_id")
    val id: String? = null,
    
    @SerialName("label")
    private val _label: String? = null,
    
    @SerialName("value")
    private val _value: String? = null,
    
    @SerialName("value_type")
    val valueType: String? = null,
    
    @SerialName("value_editable_by")
    val valueEditableBy: String? = null,
    
    @SerialName("label_editable_by")
    val labelEditableBy: String? = null,
    
    @SerialName("parent_is")
    val parentIs: String? = null,
    
    @SerialName("is_template")
    val isTemplate: Boolean? = false,
    
    val timestamps: Boolean? = null,
    val wasRecentlyCreated: Boolean? = null,
    val incrementing: Boolean? = null,
    val exists: Boolean? = null,
    
    @SerialName("id")
    val duplicateId: String? = null
) : BaseLabelValue {
    // Computed properties
    @Transient
    override val label: String = _label ?: ""
    
    /**
     * Set once when the object is built and left out of serialization; a null value becomes an
     * empty string.
     */
    @Transient
    override val value: String = _value ?: ""
    
    /**
     * True when either raw field has non-whitespace text, so a label of "  " with a null value
     * gives false.
     */
    @Transient
    val isValid: Boolean = !_label.isNullOrBlank() || !_value.isNullOrBlank()
}
