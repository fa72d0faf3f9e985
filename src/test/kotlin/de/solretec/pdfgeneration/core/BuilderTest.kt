/*
 * Tests PdfScriptGenerator.Builder and InspectionParser without rendering. They cover lenient
 * parsing with id backfill, failure on malformed JSON, the content of the team-report scripts, and
 * the builder's checks on its arguments. The data is the sample inspection from Sample.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.util.InspectionParser
import de.solretec.pdfgeneration.core.util.TemplateKey
import kotlinx.serialization.SerializationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BuilderTest {
    @Test
    fun `lenient JSON is parsed and a missing id is backfilled`() {
        // Unquoted keys and values, an unknown field and a quoted boolean are all accepted; the
        // contact marked with is_customer becomes customerContact.
        val inspection = InspectionParser.parseInspectionOrThrow(
            "{name: Halle, unknown: [1, 2], contacts: [{company: Acme, is_customer: \"true\"}]}"
        )
        assertEquals("Halle", inspection.name)
        assertEquals("Acme", inspection.customerContact?.company)
        // The input has no id, so the parser fills one in as INS_ followed by seven digits; the
        // generated id is printed if the match fails.
        assertTrue(inspection.id!!.matches(Regex("INS_\\d{7}")), inspection.id)
    }

    @Test
    fun `broken JSON fails and keeps the data parsed before`() {
        assertFailsWith<SerializationException> { InspectionParser.parseInspectionOrThrow("{\"name\": ") }
        val builder = PdfScriptGenerator.Builder().withJson(Sample.json)
        // A failing withJson throws before it replaces inspectionData, so the builder keeps the
        // sample's id.
        assertFailsWith<SerializationException> { builder.withJson("{") }
        assertEquals("insp-1001", builder.inspectionData?.id)
    }

    @Test
    fun `team report scripts hold the data they were given`() {
        val scripts = Sample.builder().build().getScripts()
        val js = scripts.inspectionScript.content
        // The quoted label shows that withEmbedTranslations writes catalog text into the script as
        // a string literal.
        listOf("Lagerhaus Nord GmbH", "PR-2026-17", "Sprosse 3 verbogen", "att-rung-photo.png", "\"Prüfprotokoll\"")
            .forEach { assertTrue(it in js, it) }
        assertEquals("Inspection", scripts.inspectionScript.title)
        // Without the separate-document option, no per-item scripts are made.
        assertTrue(scripts.inspectionItemsScripts.isEmpty())
    }

    @Test
    fun `builder refuses a missing template, missing data and translations without a locale`() {
        // Each misconfiguration fails with its own type: no template gives
        // IllegalArgumentException at build, no data gives IllegalStateException at build, and
        // withEmbedTranslations before a locale fails at once.
        assertFailsWith<IllegalArgumentException> { PdfScriptGenerator.Builder().withJson(Sample.json).build() }
        assertFailsWith<IllegalStateException> { PdfScriptGenerator.Builder().withTemplate(TemplateKey.TEAM_REPORT).build() }
        assertFailsWith<IllegalArgumentException> { PdfScriptGenerator.Builder().withEmbedTranslations() }
    }
}
