package de.solretec.pdfgeneration.core.templates.shared

/**
 * Supported locales / languages for PDF generation.
 *
 * Single source of truth: add new languages here (enum entry + code string).
 * The i18n loader will expect resources under `i18n/{code}/pdf-report.json`.
 */
enum class Locale(val code: String) {
    ENGLISH("en"),
    GERMAN("de");

    /**
     * Matching ignores case, so "DE" gives GERMAN. Unknown codes give null.
     */
    companion object {
        /** Find locale by code (null if unknown). */
        @JvmStatic
        fun fromCode(code: String): Locale? = entries.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }
}
