/*
 * Each constant carries the literal string key under which one template argument is stored in the
 * args map. Lookups must use key rather than the constant's name, because several keys are spelled
 * differently from their constants.
 */
package de.solretec.pdfgeneration.core.templates.shared

/**
 * Argument keys used in template args.
 * This provides type-safe access to argument keys while maintaining compatibility
 * with the existing Map<String, Any> structure.
 */
enum class ArgKey(val key: String) {
    OPTIONS("options"),
    PLACEHOLDER_NAME("placeholder_name"),
    PLACEHOLDER_MIME("placeholder_mime"),
    INSPECTION_FILE_ATTACHMENTS("inspection_fileattachments"),
    SHOW_ASSESSMENT_OVERVIEW("show_assessment_overview"),
    SHOW_DIRECTORY_SECTION("show_directory_section"),
    /**
     * The stored key is just "app", not "app_type".
     */
    APP_TYPE("app"),
    SHOW_MEDIA_IN_CHECKPOINTS("show_media_in_checkpoints"),
    SHOW_ATTACHMENT_NAMES("show_attachment_names"),
    INSPECTION_ITEM_ATTACHMENTS("inspection_item_attachments"),
    INSPECTION_ITEM_LOGO("inspection_item_logo"),
    PRODUCT_ATTACHMENTS("product_attachments"),
    PRODUCT_LOGO("product_logo"),
    INSPECTION_LIST_LOGO("inspection_list_logo"),
    IS_CMU("is_cmu"),
    /**
     * The stored key is "checkpoints", without the display suffix.
     */
    CHECKPOINTS_DISPLAY("checkpoints"),
    SHOW_DATES_WITHOUT_TIME("show_dates_without_time"),
    SHOW_SIGNATURES_AFTER_EACH_INSPECTION_ITEM("show_signatures_after_each_inspection_item"),
    CREATE_NEW_PAGE_PER_INSPECTION_ITEM("create_new_page_per_inspection_item"),
    SPECIAL_RACKS_REPORT_LAYOUT("special_racks_report_layout"),
    /**
     * "groupBy" is the only camelCase key; every other key is snake_case, so lookups must match
     * this exact spelling.
     */
    GROUP_BY("groupBy"),
    SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM("separate_document_for_each_inspection_item"),
    EXPORT_FILE_ATTACHMENTS("export_file_attachments"),
    REPORT_TITLE_INTERNAL("report_title_internal"),
    HAS_WATERMARK("has_watermark")
    ;

}
