package de.solretec.pdfgeneration.core.util

/**
 * Identifiers for available PDF templates in this project.
 */
enum class TemplateKey {
    /**
     * Each key needs a branch in TemplateRegistry.createKotlinFirstTemplate.
     */
    TEAM_REPORT
}
