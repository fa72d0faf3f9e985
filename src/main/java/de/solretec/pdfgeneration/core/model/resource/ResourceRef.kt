package de.solretec.pdfgeneration.core.model.resource

import kotlinx.serialization.Serializable

/**
 * Renaming id or internalId changes the serialized field names; equality compares both.
 */
@Serializable
data class ResourceRef(val id: String, val internalId: String)
