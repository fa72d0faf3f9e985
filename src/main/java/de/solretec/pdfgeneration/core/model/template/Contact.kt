package de.solretec.pdfgeneration.core.model.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Generic contact model (customer, contractor, etc.).
 */
@Serializable
data class Contact(
    @SerialName("_id")
    val id: String? = null,
    @SerialName("id")
    private val legacyId: String? = null,
    @SerialName("company")
    val company: String? = null,
    @SerialName("company_id")
    val companyId: String? = null,
    @SerialName("logo")
    val logo: FileAttachment? = null,
    @SerialName("department_branchoffice")
    val departmentBranchOffice: String? = null,
    @SerialName("branchoffice")
    val branchOffice: String? = null,
    @SerialName("department")
    val department: String? = null,
    @SerialName("number")
    val number: String? = null,
    @SerialName("addition")
    val addition: String? = null,
    @SerialName("street")
    val street: String? = null,
    @SerialName("zip_code")
    val postalCode: String? = null,
    @SerialName("city")
    val city: String? = null,
    @SerialName("country")
    val country: String? = null,
    @SerialName("telephone")
    val telephone: String? = null,
    @SerialName("fax")
    val fax: String? = null,
    @SerialName("title_contactperson")
    val titleContactPerson: String? = null,
    @SerialName("name_contactperson")
    val nameContactPerson: String? = null,
    @SerialName("telephone_contactperson")
    val telephoneContactPerson: String? = null,
    @SerialName("fax_contactperson")
    val faxContactPerson: String? = null,
    @SerialName("email_contactperson")
    val emailContactPerson: String? = null,
    @SerialName("position_contactperson")
    val positionContactPerson: String? = null,
    @SerialName("gender_contactperson")
    val genderContactPerson: String? = null,
    @SerialName("web")
    val web: String? = null,
    @SerialName("state")
    val state: String? = null,
    @SerialName("cost_center")
    val costCenter: String? = null,
    @SerialName("is_customer")
    val isCustomer: Boolean? = null,
    @SerialName("is_contractor")
    val isContractor: Boolean? = null,
    @SerialName("document_type")
    val documentType: String? = null,
    @SerialName("labelvalues")
    val labelValues: List<LabelValue>? = null,
)
