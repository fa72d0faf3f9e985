/*
 * Keeps the set of enabled template keys and builds the Kotlin template module for a key. Callers
 * can check isEnabled or hasKotlinFirstVersion before calling createKotlinFirstTemplate.
 */
package de.solretec.pdfgeneration.core.util

import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.templates.shared.TemplateModule
import de.solretec.pdfgeneration.core.templates.teamreport.TeamReportTemplate

object TemplateRegistry {

    private val enabledTemplates: Set<TemplateKey> = setOf(
        TemplateKey.TEAM_REPORT
    )

    fun getEnabledTemplates(): List<TemplateKey> = enabledTemplates.toList()
    fun isEnabled(key: TemplateKey): Boolean = enabledTemplates.contains(key)
    fun hasKotlinFirstVersion(key: TemplateKey): Boolean = (key == TemplateKey.TEAM_REPORT)

    fun createKotlinFirstTemplate(
        key: TemplateKey,
        inspection: Inspection,
        parameters: Map<String, Any?>
    ) : TemplateModule = when (key) {
        // The inspection and parameters are passed straight into the team report constructor. A
        // TemplateKey without its own branch falls to else and throws IllegalArgumentException.
        TemplateKey.TEAM_REPORT -> TeamReportTemplate(inspection, parameters)
        else -> throw IllegalArgumentException("Template not available for $key")
    }

}
