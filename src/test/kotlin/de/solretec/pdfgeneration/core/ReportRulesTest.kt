/*
 * Checks report rules that show up in the generated script, without rendering: sorting, grouping,
 * filtering by id, which sections appear, escaping, date formatting and text colours. Items are
 * found in the JavaScript by their quoted titles, and their order is judged by the first place
 * each title appears. Sample.script builds the German sample report with the given options.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.model.template.InspectionItem
import de.solretec.pdfgeneration.core.model.template.Product
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.InspectionItemSorter
import de.solretec.pdfgeneration.core.templates.teamreport.grouping.ProductSorter
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportStyle.Colors
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.AppType
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.GroupBy
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateUtils.formatForOptions
import de.solretec.pdfgeneration.core.util.ComparatorUtils
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReportRulesTest {
    /**
     * The titles are quoted as JavaScript literals, so a match is the title itself and not part of
     * a longer string.
     */
    private val ladder = "'INV-7 - SN 123'"
    private val shelf = "'INV-12'"
    private val extinguisher = "'SN FE-778'"

    /**
     * Sorts the parts by their first index in the script and expects the given order; a part
     * missing from the script fails the inner assertion instead of sorting as -1.
     */
    private fun assertOrder(js: String, vararg parts: String) =
        assertEquals(parts.toList(), parts.sortedBy { js.indexOf(it).also { i -> assertTrue(i >= 0, it) } })

    @Test
    fun `products and items sort with blanks last and numbers in natural order`() {
        val products = listOf(Product(name = "b", category = "Tools"), null, Product(name = "", category = "X"),
            Product(name = "Z"), Product(name = "A", category = "tools"))
        // Names sort without regard to case (A, b, Z), then the empty name, and the null product
        // comes last.
        assertEquals(listOf("A", "b", "Z", "", null), ProductSorter().sortProducts(products).map { it?.name })
        val items = listOf(InspectionItem(inventoryNumber = "INV-10"), InspectionItem(serialNumber = "1"),
            InspectionItem(inventoryNumber = "inv-2"))
        // Inventory numbers compare without regard to case and with numbers in natural order, so
        // inv-2 comes before INV-10; the item with only a serial number has no inventory number
        // and comes last.
        assertEquals(listOf("inv-2", "INV-10", null), InspectionItemSorter().sortItems(items).map { it.inventoryNumber })
        // A blank string ranks after text, so the comparison gives 1.
        assertEquals(1, ComparatorUtils.compareArrays(listOf(" "), listOf("b")))
    }

    @Test
    fun `items follow the groupBy option and the report title goes to the first of them`() {
        val title = "i18n.t('pdf_uebersicht_titel')"
        // With the default grouping the order is ladder, shelf, extinguisher, and the overview
        // title comes before all of them.
        assertOrder(Sample.script(), title, ladder, shelf, extinguisher)
        // Grouping by location moves the extinguisher ahead of the shelf.
        assertOrder(Sample.script(TeamReportTemplateOptions(groupBy = GroupBy.BY_LOCATION)), title, ladder, extinguisher, shelf)
        // With no grouping the shelf comes first.
        assertOrder(Sample.script(TeamReportTemplateOptions(groupBy = GroupBy.NONE)), title, shelf, ladder, extinguisher)
    }

    @Test
    fun `onlyForGivenIds keeps the named items and lists`() {
        // Ids can name an inspection list or an item: the shelf is kept through its list and the
        // extinguisher through its own id.
        val byList = Sample.script(ids = listOf("list-shelf", "item-extinguisher"))
        assertTrue(shelf in byList && extinguisher in byList && ladder !in byList)
        // An item named by its own id keeps all its lists
        val byItem = Sample.script(ids = listOf("item-ladder"))
        assertTrue(ladder in byItem && "Leiterprüfung" in byItem && shelf !in byItem)
    }

    @Test
    fun `sections follow the options`() {
        // Counts the pages.push calls in the script, which here stands for the number of sections.
        fun pages(options: TeamReportTemplateOptions) = Regex("""pages\.push\(""").findAll(Sample.script(options)).count()
        // front page, inspection attachments, directory, assessment overview, items, matrix legend
        assertEquals(6, pages(TeamReportTemplateOptions()))
        val fewer = TeamReportTemplateOptions(showDirectorySection = false, showAssessmentOverview = false,
            showInspectionFileAttachments = false)
        // Turning off the directory, the assessment overview and the inspection attachments leaves
        // three of the six.
        assertEquals(3, pages(fewer))
        // The front page lists the item overview, and the directory only when it is there
        assertTrue("i18n.t('pdf_uebersicht')" in Sample.script(fewer) && "i18n.t('pruefobjektverzeichnis')" !in Sample.script(fewer))
        // A new page per item raises the count from six to eight for the sample's three items.
        assertEquals(8, pages(TeamReportTemplateOptions(createNewPagePerInspectionItem = true)))
        // photos of the inspection points and the rack legend
        val racks = TeamReportTemplateOptions(appType = AppType.RACKS, showMediaInCheckpoints = false)
        // Even with checkpoint media turned off, the racks app type adds two sections to the
        // default six.
        assertEquals(8, pages(racks))
        // The photo of the shelf, the second item, is captioned with its number
        assertTrue("{text:'2',style:['darkGrey','alignmentCenter']}" in Sample.script(racks))

        val default = Sample.script()
        // The interval is written as the number, a space and the translated unit.
        assertTrue("'12 '+i18n.t('months')" in default)
        // The inspection's images without the exported file list leave no hole in the page
        assertFalse(",," in default.substringAfter("{text:i18n.t('pdf_inspection_attachment'),style:['header']").substringBefore("pages.push"))
        // By default there is no watermark and the exported attachment's name does not appear.
        assertFalse("'DEMO'" in default || "Auftrag.pdf" in default)
        assertTrue("'DEMO'" in Sample.script(TeamReportTemplateOptions(hasWatermark = true)))
        val separate = TeamReportTemplateOptions(showInspectionFileAttachments = false,
            separateDocumentPerInspectionItem = true, exportFileAttachments = true)
        // With separate documents and export turned on, the attachment name reaches the main
        // script even though inspection attachments are hidden, and one script is made per item,
        // titled by inventory and serial number.
        val scripts = Sample.builder(separate).build().getScripts()
        assertTrue("Auftrag.pdf" in scripts.inspectionScript.content)
        assertEquals(listOf("INV-7 - SN 123", "INV-12", "SN FE-778"), scripts.inspectionItemsScripts.map { it.title })
        // The first item's own document numbers its image as the report does, and the report goes on
        fun images(js: String) = Regex("Image (\\d)").findAll(js).map { it.groupValues[1] }.toList()
        // The main script numbers its two images 1 and 2, while the first item's script holds only
        // its image 1.
        assertEquals(listOf("1", "2"), images(scripts.inspectionScript.content))
        assertEquals(listOf("1"), images(scripts.inspectionItemsScripts[0].content))
    }

    @Test
    fun `data with a backslash or a matrix cell outside the matrix still makes the report`() {
        // Replaces the sample data with the given JSON but keeps the default options.
        fun script(json: String) = Sample.builder().withJson(json).build().getScripts().inspectionScript.content
        // The location becomes a value that ends in a backslash; unless it is escaped, that
        // backslash would swallow the literal's closing quote.
        val backslash = script(Sample.json.replace("\"Halle 1\"", """"Halle\\1\\""""))
        // The next item still appears with its location, which shows the literal was closed
        // properly.
        assertTrue("""'Halle\\1\\'""" in backslash && "'INV-12 - Halle 2'" in backslash)
        // Setting x to 2 puts the cell outside the sample matrix, and the matrix section must
        // still be produced.
        val outside = script(Sample.json.replace("\"x_axe\": 1, \"y_axe\": 1", "\"x_axe\": 2, \"y_axe\": 1"))
        assertTrue("Risikomatrix" in outside)
    }

    @Test
    fun `dates format with or without time and unreadable ones give null`() {
        // Input with a time gives the day-first date followed by ' - HH:mm'; shouldHideTime drops
        // the time part.
        assertEquals("03.11.2026 - 14:30", formatForOptions("2026-11-03 14:30:00"))
        assertEquals("03.11.2026", formatForOptions("2026-11-03 14:30:00", shouldHideTime = true))
        assertEquals("01.12.2026", formatForOptions("2026-12-01"))
        // Input that is already day-first with a time is accepted too.
        assertEquals("03.04.2024 - 10:00", formatForOptions("03.04.2024 10:00"))
        // Blank input gives an empty string, while text that cannot be read as a date gives null.
        assertEquals("", formatForOptions(" "))
        assertNull(formatForOptions("soon"))
    }

    @Test
    fun `text on a coloured cell stays readable`() {
        // A white background gets black text and the dark red gets white; a colour name that is
        // not a hex code also gives black.
        assertEquals(Colors.black, Colors.getTextColorForBackground("#ffffff"))
        assertEquals(Colors.white, Colors.getTextColorForBackground("#d7243a"))
        assertEquals(Colors.black, Colors.getTextColorForBackground("green"))
    }
}
