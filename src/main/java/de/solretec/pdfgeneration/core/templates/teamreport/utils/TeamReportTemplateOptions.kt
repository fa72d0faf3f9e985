/*
 * Holds the switches that shape a team report and converts them to and from a string-keyed map.
 * Callers either build the data class directly and rely on the constructor defaults, or parse a
 * loosely typed map with fromMap, whose helpers coerce booleans, strings and numbers and fall back
 * to per-key defaults. The nested enums translate between stored values and typed choices. toMap,
 * getString, getBoolean and getAny read the same properties back out under ArgKey names. Instances
 * are immutable, so every reader sees the values fixed at construction.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.utils

import de.solretec.pdfgeneration.core.templates.shared.ArgKey
import de.solretec.pdfgeneration.core.templates.shared.BaseOptions

data class TeamReportTemplateOptions @JvmOverloads constructor(
    val showInspectionFileAttachments: Boolean = true,
    val showAssessmentOverview: Boolean = true,
    val showDirectorySection: Boolean = true,
    val appType: AppType = AppType.STANDARD,
    val showMediaInCheckpoints: Boolean = true,
    val showAttachmentNames: Boolean = true,
    val showInspectionItemAttachments: Boolean = true,
    val showInspectionItemLogo: Boolean = true,
    val showProductAttachments: Boolean = true,
    val showProductLogo: Boolean = true,
    val showInspectionListLogo: Boolean = true,
    val checkpointsDisplay: CheckpointsDisplay = CheckpointsDisplay.ONLY_WITH_SET_ASSESSMENT,
    val isCmu: Boolean = false,
    val showDatesWithoutTime: Boolean = false,
    val showSignaturesAfterEachInspectionItem: Boolean = false,
    val createNewPagePerInspectionItem: Boolean = false,
    val specialRacksReportLayout: Boolean = false,
    val groupBy: GroupBy = GroupBy.BY_INVENTORY_TEMPLATE,
    val separateDocumentPerInspectionItem: Boolean = false,
    val exportFileAttachments: Boolean = false,
    val reportTitleInternal: String? = null,
    @Deprecated("Not used in Kotlin-first templates; retained for compatibility")
    val progressRange: Int? = null,
    val lastProgress: Int? = null,
    @Deprecated("Not used in Kotlin-first templates; retained for compatibility")
    val lang: String? = null,
    val inspectionType: String? = null,
    val hasWatermark: Boolean = false,
) : BaseOptions {
    // Each constant carries the string stored in maps, and fromValue matches that string back to
    // the constant.
    enum class CheckpointsDisplay(val value: String) {
        ONLY_WITH_HAZARD("dangers"),
        ONLY_WITH_SET_ASSESSMENT("rated"),
        ALL("all");

        /**
         * Builds a label by swapping underscores for spaces, so ONLY_WITH_HAZARD becomes "ONLY
         * WITH HAZARD".
         */
        fun displayName(): String = name.replace('_', ' ')

        companion object {
            // The comparison is exact and case-sensitive, so null, "Rated" or any unmatched string
            // resolves to ALL.
            @JvmStatic
            fun fromValue(v: String?): CheckpointsDisplay = entries.firstOrNull { it.value == v } ?: ALL
        }
    }

    enum class AppType(val value: String) {
        /**
         * The empty value lets fromValue treat null and "" alike, while getString reports it as
         * null because it is blank.
         */
        STANDARD(""),
        RACKS("racks");

        fun displayName(): String = name.replace('_', ' ')

        companion object {
            // Null is replaced with the empty string before matching, so null, "" and any unknown
            // value all yield STANDARD.
            @JvmStatic
            fun fromValue(v: String?): AppType = entries.firstOrNull { it.value == (v ?: "") } ?: STANDARD
        }
    }

    // These integers are what toMap and getAny emit for GROUP_BY and what fromValue matches.
    enum class GroupBy(val value: Int) {
        BY_INVENTORY_TEMPLATE(0),
        BY_LOCATION(1),
        BY_LOCATION_AND_INVENTORY_TEMPLATE(2),
        NONE(3);

        fun displayName(): String = name.replace('_', ' ')

        companion object {
            @JvmStatic
            fun fromValue(v: Int?): GroupBy {
                // Null takes the value of the first declared constant, which is 0
                // (BY_INVENTORY_TEMPLATE), so reordering the entries changes what null means.
                val target = v ?: GroupBy.entries.first().value
                // A number with no matching constant, such as 7, also yields
                // BY_INVENTORY_TEMPLATE.
                return GroupBy.entries.firstOrNull { it.value == target } ?: BY_INVENTORY_TEMPLATE
            }
        }
    }

    // Evaluated once at construction by exact comparison with "two-level". Because it is declared
    // in the class body, it takes no part in equals, hashCode or toString, and copy recomputes it
    // from the copied inspectionType.
    val isTwoLevelMode: Boolean = inspectionType == "two-level"

    // Enums are written as their value, not their name: STANDARD becomes "" and BY_LOCATION
    // becomes 1, which is the form fromMap parses back. The inspection type uses a literal key
    // instead of an ArgKey.
    override fun toMap(): Map<String, Any?> = mapOf(
        ArgKey.INSPECTION_FILE_ATTACHMENTS.key to showInspectionFileAttachments,
        ArgKey.SHOW_ASSESSMENT_OVERVIEW.key to showAssessmentOverview,
        ArgKey.SHOW_DIRECTORY_SECTION.key to showDirectorySection,
        ArgKey.APP_TYPE.key to appType.value,
        ArgKey.SHOW_MEDIA_IN_CHECKPOINTS.key to showMediaInCheckpoints,
        ArgKey.SHOW_ATTACHMENT_NAMES.key to showAttachmentNames,
        ArgKey.INSPECTION_ITEM_ATTACHMENTS.key to showInspectionItemAttachments,
        ArgKey.INSPECTION_ITEM_LOGO.key to showInspectionItemLogo,
        ArgKey.PRODUCT_ATTACHMENTS.key to showProductAttachments,
        ArgKey.PRODUCT_LOGO.key to showProductLogo,
        ArgKey.INSPECTION_LIST_LOGO.key to showInspectionListLogo,
        ArgKey.CHECKPOINTS_DISPLAY.key to checkpointsDisplay.value,
        ArgKey.IS_CMU.key to isCmu,
        ArgKey.SHOW_DATES_WITHOUT_TIME.key to showDatesWithoutTime,
        ArgKey.SHOW_SIGNATURES_AFTER_EACH_INSPECTION_ITEM.key to showSignaturesAfterEachInspectionItem,
        ArgKey.CREATE_NEW_PAGE_PER_INSPECTION_ITEM.key to createNewPagePerInspectionItem,
        ArgKey.SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM.key to separateDocumentPerInspectionItem,
        ArgKey.EXPORT_FILE_ATTACHMENTS.key to exportFileAttachments,
        ArgKey.SPECIAL_RACKS_REPORT_LAYOUT.key to specialRacksReportLayout,
        ArgKey.GROUP_BY.key to groupBy.value,
        ArgKey.REPORT_TITLE_INTERNAL.key to reportTitleInternal,
        "inspection_type" to inspectionType,
        ArgKey.HAS_WATERMARK.key to hasWatermark,
    )

    // Only four keys answer here, so boolean and group keys return null even though those
    // properties exist.
    override fun getString(key: String): String? = when (key) {
        // STANDARD's blank value comes back as null rather than "".
        ArgKey.APP_TYPE.key -> appType.value.takeIf { it.isNotBlank() }
        ArgKey.CHECKPOINTS_DISPLAY.key -> checkpointsDisplay.value.takeIf { it.isNotBlank() }
        ArgKey.REPORT_TITLE_INTERNAL.key -> reportTitleInternal
        "inspection_type" -> inspectionType
        else -> null
    }

    // A null result covers both an unknown key and a key whose option is not a boolean, such as
    // APP_TYPE or GROUP_BY.
    override fun getBoolean(key: String): Boolean? = when (key) {
        ArgKey.INSPECTION_FILE_ATTACHMENTS.key -> showInspectionFileAttachments
        ArgKey.SHOW_ASSESSMENT_OVERVIEW.key -> showAssessmentOverview
        ArgKey.SHOW_DIRECTORY_SECTION.key -> showDirectorySection
        ArgKey.SHOW_MEDIA_IN_CHECKPOINTS.key -> showMediaInCheckpoints
        ArgKey.SHOW_ATTACHMENT_NAMES.key -> showAttachmentNames
        ArgKey.INSPECTION_ITEM_ATTACHMENTS.key -> showInspectionItemAttachments
        ArgKey.INSPECTION_ITEM_LOGO.key -> showInspectionItemLogo
        ArgKey.PRODUCT_ATTACHMENTS.key -> showProductAttachments
        ArgKey.PRODUCT_LOGO.key -> showProductLogo
        ArgKey.INSPECTION_LIST_LOGO.key -> showInspectionListLogo
        ArgKey.IS_CMU.key -> isCmu
        ArgKey.SHOW_DATES_WITHOUT_TIME.key -> showDatesWithoutTime
        ArgKey.SHOW_SIGNATURES_AFTER_EACH_INSPECTION_ITEM.key -> showSignaturesAfterEachInspectionItem
        ArgKey.CREATE_NEW_PAGE_PER_INSPECTION_ITEM.key -> createNewPagePerInspectionItem
        ArgKey.SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM.key -> separateDocumentPerInspectionItem
        ArgKey.EXPORT_FILE_ATTACHMENTS.key -> exportFileAttachments
        ArgKey.SPECIAL_RACKS_REPORT_LAYOUT.key -> specialRacksReportLayout
        ArgKey.HAS_WATERMARK.key -> hasWatermark
        else -> null
    }

    // Covers the same keys as toMap and returns the same value stored under each, including the
    // empty string for STANDARD that getString turns into null.
    override fun getAny(key: String): Any? = when (key) {
        ArgKey.APP_TYPE.key -> appType.value
        ArgKey.INSPECTION_FILE_ATTACHMENTS.key -> showInspectionFileAttachments
        ArgKey.SHOW_ASSESSMENT_OVERVIEW.key -> showAssessmentOverview
        ArgKey.SHOW_DIRECTORY_SECTION.key -> showDirectorySection
        ArgKey.SHOW_MEDIA_IN_CHECKPOINTS.key -> showMediaInCheckpoints
        ArgKey.SHOW_ATTACHMENT_NAMES.key -> showAttachmentNames
        ArgKey.INSPECTION_ITEM_ATTACHMENTS.key -> showInspectionItemAttachments
        ArgKey.INSPECTION_ITEM_LOGO.key -> showInspectionItemLogo
        ArgKey.PRODUCT_ATTACHMENTS.key -> showProductAttachments
        ArgKey.PRODUCT_LOGO.key -> showProductLogo
        ArgKey.INSPECTION_LIST_LOGO.key -> showInspectionListLogo
        ArgKey.CHECKPOINTS_DISPLAY.key -> checkpointsDisplay.value
        ArgKey.IS_CMU.key -> isCmu
        ArgKey.SHOW_DATES_WITHOUT_TIME.key -> showDatesWithoutTime
        ArgKey.SHOW_SIGNATURES_AFTER_EACH_INSPECTION_ITEM.key -> showSignaturesAfterEachInspectionItem
        ArgKey.CREATE_NEW_PAGE_PER_INSPECTION_ITEM.key -> createNewPagePerInspectionItem
        ArgKey.SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM.key -> separateDocumentPerInspectionItem
        ArgKey.EXPORT_FILE_ATTACHMENTS.key -> exportFileAttachments
        ArgKey.SPECIAL_RACKS_REPORT_LAYOUT.key -> specialRacksReportLayout
        ArgKey.GROUP_BY.key -> groupBy.value
        ArgKey.REPORT_TITLE_INTERNAL.key -> reportTitleInternal
        "inspection_type" -> inspectionType
        ArgKey.HAS_WATERMARK.key -> hasWatermark
        else -> null
    }

    companion object {
        /**
         * Each key is coerced by the helpers below, and a missing or null entry takes the default
         * given in its call. For example, a GROUP_BY entry holding the string "2" gives
         * BY_LOCATION_AND_INVENTORY_TEMPLATE, while an absent one gives BY_LOCATION.
         */
        fun fromMap(map: Map<String, Any?>): TeamReportTemplateOptions = TeamReportTemplateOptions(
            showInspectionFileAttachments = anyToBool(map, ArgKey.INSPECTION_FILE_ATTACHMENTS.key, false),
            showAssessmentOverview = anyToBool(map, ArgKey.SHOW_ASSESSMENT_OVERVIEW.key, false),
            showDirectorySection = anyToBool(map, ArgKey.SHOW_DIRECTORY_SECTION.key, true),
            appType = AppType.fromValue(anyToString(map, ArgKey.APP_TYPE.key, "")),
            showMediaInCheckpoints = anyToBool(map, ArgKey.SHOW_MEDIA_IN_CHECKPOINTS.key, true),
            showAttachmentNames = anyToBool(map, ArgKey.SHOW_ATTACHMENT_NAMES.key, false),
            showInspectionItemAttachments = anyToBool(map, ArgKey.INSPECTION_ITEM_ATTACHMENTS.key, false),
            showInspectionItemLogo = anyToBool(map, ArgKey.INSPECTION_ITEM_LOGO.key, false),
            showProductAttachments = anyToBool(map, ArgKey.PRODUCT_ATTACHMENTS.key, false),
            showProductLogo = anyToBool(map, ArgKey.PRODUCT_LOGO.key, false),
            showInspectionListLogo = anyToBool(map, ArgKey.INSPECTION_LIST_LOGO.key, false),
            checkpointsDisplay = CheckpointsDisplay.fromValue(anyToString(map, ArgKey.CHECKPOINTS_DISPLAY.key, "all")),
            isCmu = anyToBool(map, ArgKey.IS_CMU.key, false),
            showDatesWithoutTime = anyToBool(map, ArgKey.SHOW_DATES_WITHOUT_TIME.key, false),
            showSignaturesAfterEachInspectionItem = anyToBool(map, ArgKey.SHOW_SIGNATURES_AFTER_EACH_INSPECTION_ITEM.key, false),
            createNewPagePerInspectionItem = anyToBool(map, ArgKey.CREATE_NEW_PAGE_PER_INSPECTION_ITEM.key, false),
            separateDocumentPerInspectionItem = anyToBool(map, ArgKey.SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM.key, false),
            exportFileAttachments = anyToBool(map, ArgKey.EXPORT_FILE_ATTACHMENTS.key, false),
            specialRacksReportLayout = anyToBool(map, ArgKey.SPECIAL_RACKS_REPORT_LAYOUT.key, false),
            groupBy = GroupBy.fromValue(anyToInt(map, ArgKey.GROUP_BY.key, GroupBy.BY_LOCATION.value)),
            reportTitleInternal = anyToString(map, ArgKey.REPORT_TITLE_INTERNAL.key, null),
            inspectionType = anyToString(map, "inspection_type", null),
            hasWatermark = anyToBool(map, ArgKey.HAS_WATERMARK.key, false),
        )

        /**
         * Only the string "true", in any letter case, counts as true. Any other string, such as
         * "yes" or "1", gives false rather than def. Numbers are truncated first, so 0.5 is false
         * and 2 is true. Only an absent or null entry, or a value of another type, uses def.
         */
        private fun anyToBool(m: Map<String, Any?>, key: String, def: Boolean): Boolean {
            val v = m[key]
            return when (v) {
                is Boolean -> v
                is String -> v.equals("true", ignoreCase = true)
                is Number -> v.toInt() != 0
                else -> def
            }
        }

        /**
         * Non-string values are converted with toString, so the number 5 becomes "5". Only a
         * missing or null entry yields def, and an empty string is passed through unchanged.
         */
        private fun anyToString(m: Map<String, Any?>, key: String, def: String?): String? {
            val v = m[key]
            return when (v) {
                is String -> v
                null -> def
                else -> v.toString()
            }
        }

        /**
         * Numbers are truncated toward zero, so 2.9 gives 2. A string must parse as a whole
         * integer, so "2.0" or " 2" falls back to def, as does any other type.
         */
        private fun anyToInt(m: Map<String, Any?>, key: String, def: Int): Int {
            val v = m[key]
            return when (v) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull() ?: def
                else -> def
            }
        }

        private fun anyToNullableInt(m: Map<String, Any?>, key: String, def: Int?): Int? {
            val v = m[key]
            return when (v) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull() ?: def
                else -> def
            }
        }
    }
}
