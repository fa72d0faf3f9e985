package de.solretec.pdfgeneration.core.templates.shared

/**
 * Simple holder for i18n load results across platforms.
 */
data class I18nLoadResult(val fileName: String, val content: String?, val errorMessage: String?)
