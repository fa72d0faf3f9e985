/*
 * Renders the sample report end to end through JavetPdfRenderer and checks the PDFs with PDFBox:
 * extracted text, image and font resources, and zip entries. Most tests call Sample.activeStore
 * first, because rendering reads images from the active store, and they pass that same store to
 * the builder so its manifest matches. Render failures are checked in two ways. When no bytes come
 * back they are exceptions from generatePDF. When a PDF is still produced they are the warning
 * text in the result's error field.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.model.pdf.FontConfig
import de.solretec.pdfgeneration.core.model.pdf.ReportScripts
import de.solretec.pdfgeneration.core.model.pdf.Script
import de.solretec.pdfgeneration.core.platform.JavetPdfRenderer
import de.solretec.pdfgeneration.core.resources.ResourceStore
import de.solretec.pdfgeneration.core.resources.setActiveResourceStore
import de.solretec.pdfgeneration.core.templates.shared.Locale
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.AppType
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class RenderTest {
    @Test
    fun `generatePDF renders the sample report with its images`() {
        val store = Sample.activeStore()
        val (name, bytes, mime) = Sample.render(Sample.builder(store = store).build())
        assertEquals("Inspection.pdf" to "application/pdf", name to mime)
        // Non-breaking spaces in the extracted text are turned into plain spaces so that the
        // expected strings match.
        val text = Sample.text(bytes).replace('\u00A0', ' ')
        // The strings cover the header line, the inspection date with time, the interval, the
        // deadline, the risk label, page numbering and a checkpoint note.
        listOf("Lagerhaus Nord GmbH", "PR-2026-17 | Jahresprüfung Lager Nord", "Prüfdatum: 03.11.2026 - 14:30",
            "Prüfintervall: 12 Monate", "Frist: 01.12.2026", "Baujahr: 2019", "Risiko hoch", "Seite 1 von",
            "Hinweis: Gummifuß fehlt, links")
            .forEach { assertTrue(it in text, it) }
        // Customer and contractor logos and both signatures on the front page
        Loader.loadPDF(bytes).use { assertTrue(it.getPage(0).resources.xObjectNames.count() >= 4) }
    }

    @Test
    fun `separate documents come as a zip of the report, one PDF per item and the exported files`() {
        // Exporting attachments only adds files because the report is split into separate
        // documents, which turns the output into a zip.
        val options = TeamReportTemplateOptions(separateDocumentPerInspectionItem = true, exportFileAttachments = true)
        val (name, bytes, mime) = Sample.render(Sample.builder(options, Sample.activeStore()).build())
        assertEquals("Inspection.zip" to "application/zip", name to mime)
        // Each entry's bytes are read right after nextEntry, while the stream is positioned on
        // that entry; directories are skipped so that only files are compared.
        val entries = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.associate { it.name to zip.readBytes() }
        }
        // Attachments go into a folder named '<title> attachments' next to the document they
        // belong to, and item documents go under 'Inspection items', named by the item title.
        assertEquals(
            setOf("Inspection.pdf", "Inspection attachments/Auftrag.pdf", "Inspection items/INV-7 - SN 123.pdf",
                "Inspection items/INV-7 - SN 123 attachments/Anleitung Leiter.pdf", "Inspection items/INV-12.pdf",
                "Inspection items/SN FE-778.pdf"),
            entries.keys,
        )
        // The per-item PDF holds that item's own checkpoint text.
        assertTrue("Bodenverankerung" in Sample.text(entries.getValue("Inspection items/INV-12.pdf")))
    }

    @Test
    fun `a rack inspection whose sections carry label values renders in the racks layout`() {
        val options = TeamReportTemplateOptions(appType = AppType.RACKS, specialRacksReportLayout = true)
        val (_, bytes, _) = Sample.render(Sample.builder(options, Sample.activeStore()).build())
        // The expected text is what the racks layout prints for sections that carry label values.
        assertTrue("* - Reihe" in Sample.text(bytes))
    }

    @Test
    fun `a missing image falls back to the placeholder the builder names`() {
        // This new store holds only its bundled images and the one added under 'platzhalter'; no
        // sample image is registered, so every image the report refers to is missing from it.
        val store = ResourceStore().also { setActiveResourceStore(it) }
        // A sample image under a new key serves as the named placeholder, and its size tells it
        // apart from the bundled one.
        store.putSync("platzhalter", Sample.imagesDir.resolve("att-hall.png").path, "image/png")
        val (_, bytes, _) = Sample.render(Sample.builder(store = store).withPlaceholderImage("platzhalter").build())
        val sizes = Loader.loadPDF(bytes).use { pdf ->
            pdf.pages.flatMap { page -> page.resources.xObjectNames.map { page.resources.getXObject(it) } }
                .filterIsInstance<PDImageXObject>().map { it.width to it.height }.toSet()
        }
        // Every image is the named 96 x 64 placeholder, none the bundled 64 x 64 one
        assertEquals(setOf(96 to 64), sizes)
    }

    @Test
    fun `a font config of another family name and its own files is the report's font`() {
        val store = Sample.activeStore()
        // The font file is read from the build's target folder, so that file must exist before the
        // test runs.
        val italic = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("target/vfs-fonts/OpenSans-Italic.ttf")))
        // The family name differs from the file's own font name, and all four faces point to one
        // file, so every font in the PDF has to be that italic face.
        val font = FontConfig("Schrift", mapOf("Schrift.ttf" to italic), FontConfig.Faces("Schrift.ttf", "Schrift.ttf", "Schrift.ttf", "Schrift.ttf"))
        val (_, bytes, _) = Sample.render(Sample.builder(store = store).withFontConfig(font).build())
        assertTrue("Lagerhaus Nord GmbH" in Sample.text(bytes))
        // Embedded subset fonts carry a tag before '+', which is cut off so that only the base
        // font name is compared.
        val fonts = Loader.loadPDF(bytes).use { pdf ->
            pdf.pages.flatMap { page -> page.resources.fontNames.map { page.resources.getFont(it).name.substringAfter('+') } }.toSet()
        }
        assertEquals(setOf("OpenSans-Italic"), fonts)
    }

    @Test
    fun `a render that gives no PDF fails with the render error`() {
        // Builds a Generator directly from a hand-written script and an empty Builder, with no
        // template or data, and returns the message of the IllegalStateException, which carries
        // the render error.
        fun renderError(script: String) = assertFailsWith<IllegalStateException> {
            val scripts = ReportScripts(Script("broken", script, emptyList()), emptyList())
            PdfScriptGenerator.Generator(scripts, PdfScriptGenerator.Builder()).generatePDF { _, _, _ -> true }
        }.message!!
        // A script that throws puts its JavaScript error text into the message.
        assertTrue("boom" in renderError("throw new Error('boom')"))
        // A pdfMake that never loads is reported, not thrown out of a timer
        val report = Sample.builder(store = Sample.activeStore()).build().getScripts().inspectionScript.content
        // Deleting the global before the real report script runs makes that script's load check
        // fail.
        assertTrue("pdfMake not loaded" in renderError("delete globalThis.pdfMake;$report"))
        // An interval that never ends keeps the script running until the renderer's timeout stops
        // it.
        assertTrue("timed out" in renderError("setInterval(function(){}, 1000);"))
        // A script that sets no error list has no warnings
        val plain = ReportScripts(Script("plain", "KMP_PDF_CB_NOOP('JVBERi0=')", emptyList()), emptyList())
        // render is called directly here so that error can be read, since generatePDF only logs
        // it.
        assertNull(JavetPdfRenderer(ResourceStore(), plain, null).render().error)
    }

    @Test
    fun `embedded catalogs translate the report without i18n warnings`() {
        // Each locale renders with its embedded catalog and must leave error null, because a
        // missing key would be reported there.
        for ((locale, label) in listOf(Locale.GERMAN to "Prüfobjektverzeichnis", Locale.ENGLISH to "Directory of inspection items")) {
            val store = Sample.activeStore()
            val result = JavetPdfRenderer(store, Sample.builder(store = store, locale = locale).build().getScripts(), null).render()
            assertNull(result.error)
            assertTrue(label in Sample.text(result.resultBytes!!), label)
        }
    }

    @Test
    fun `a key missing from a caller's catalog falls back to the key with a warning`() {
        val store = Sample.activeStore()
        // The sample builder also embeds translations, but this one-key catalog is the one used,
        // so every other key counts as missing.
        val scripts = Sample.builder(store = store).withI18nJson("{\"kunde\": \"Auftraggeber\"}").build().getScripts()
        val result = JavetPdfRenderer(store, scripts, null).render()
        // Missing keys are reported in error as i18n_missing_key:<key> while the PDF is still
        // produced; the key itself is printed in place of the text.
        assertTrue("i18n_missing_key:pruefprotokoll" in result.error!!, result.error)
        val text = Sample.text(result.resultBytes!!)
        assertTrue("Auftraggeber" in text && "pruefprotokoll" in text)
    }

    @Test
    fun `the example program writes the report it is given`() {
        val out = Files.createTempDirectory("report").toFile()
        // The program gets the sample JSON, a temporary output folder, the sample images and
        // English; it sets up its own active store.
        de.solretec.pdfgeneration.example.main(
            arrayOf(javaClass.getResource("/sample/inspection.json")!!.path, out.path, Sample.imagesDir.path, "en")
        )
        // The English title shows that the locale argument was applied; the file name follows the
        // report title.
        assertTrue("Inspection report" in Sample.text(out.resolve("Inspection.pdf").readBytes()))
    }
}
