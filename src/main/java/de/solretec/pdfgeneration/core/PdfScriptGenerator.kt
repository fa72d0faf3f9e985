package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.generated.LibInfo
import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.pdf.FontConfig
import de.solretec.pdfgeneration.core.model.pdf.ReportScripts
import de.solretec.pdfgeneration.core.model.pdf.Script
import de.solretec.pdfgeneration.core.model.template.Inspection
import de.solretec.pdfgeneration.core.platform.processPDF
import de.solretec.pdfgeneration.core.templates.shared.ArgKey
import de.solretec.pdfgeneration.core.templates.shared.BaseOptions
import de.solretec.pdfgeneration.core.templates.shared.I18nJsInjector
import de.solretec.pdfgeneration.core.templates.shared.I18nLoadResult
import de.solretec.pdfgeneration.core.templates.shared.Locale
import de.solretec.pdfgeneration.core.templates.shared.SharedJs
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions
import de.solretec.pdfgeneration.core.util.FooterPreset
import de.solretec.pdfgeneration.core.util.ImageHarness
import de.solretec.pdfgeneration.core.util.ImportsStrategy
import de.solretec.pdfgeneration.core.util.InspectionParser
import de.solretec.pdfgeneration.core.util.JsonUtil
import de.solretec.pdfgeneration.core.util.TemplateKey
import de.solretec.pdfgeneration.core.util.TemplateRegistry
import kotlinx.coroutines.runBlocking

/**
 * Main class for generating PDF reports from inspection data.
 *
 * This generator wraps the multiplatform Kotlin first implementation and produces
 * a ReportScripts instance containing all necessary JavaScript code for PDF generation.
 */
class PdfScriptGenerator private constructor(
    private val templateKey: TemplateKey,
    private val argsJson: String,
    private val generationArgs: MutableMap<String, Any>,
    private val importsStrategy: ImportsStrategy,
    private val inlinedPdfMakeScript: String?,
    private val inlinedVfsFontsScript: String?,
    private val fontConfig: FontConfig?,
    private val footerPreset: FooterPreset?,
    private val callbackName: String?,
    private val resourceManifestJson: String?,
    private val inspectionData: Inspection?,
    private val i18nLoadResult: I18nLoadResult?,
    private val debugLogImageReferences: Boolean = false,
    private val onlyForIds: List<String>? = null,
) {
    /**
     * Build the PDF scripts based on the configured template and inspection data.
     *
     * @return list of scripts, each containing the complete JavaScript code
     * @throws IllegalStateException if inspection data is missing or template is not found
     */
    private fun build(options: BaseOptions?): List<Script> {
        // Validate inspection data is provided
        if (inspectionData == null) {
            // Fails before any template work, so a missing withJson() or withInspectionData() call
            // never reaches the registry.
            throw IllegalStateException("Inspection data is required to build PDF script. Ensure JSON is loaded via withJson().")
        }
        // This writes into the Builder's own map, which is shared by reference. Builder.build has
        // already serialized argsJson by now, so onlyForIds reaches the template through
        // generationArgs but is not part of argsJson. An empty list is still non-null and is
        // written.
        if (onlyForIds != null) {
            generationArgs["onlyForIds"] = onlyForIds
        }

        // Create Kotlin-first template
        if (TemplateRegistry.hasKotlinFirstVersion(templateKey)) {
            // Any exception from template creation is rethrown as IllegalStateException with the
            // original as cause, so callers only need to handle one type.
            val kotlinFirstTemplate = try {
                TemplateRegistry.createKotlinFirstTemplate(templateKey, inspectionData, generationArgs)
            } catch (e: Exception) {
                platformLog("PdfScriptGenerator", "Failed to create template for $templateKey: ${e.message}")
                throw IllegalStateException("Template creation failed for $templateKey: ${e.message}", e)
            }

            // Debug: gather and print image references if requested
            if (debugLogImageReferences) {
                // The returned list is discarded; this call only logs the entries.
                gatherInspectionImageReferences(inspectionData)
            }

            // Build JavaScript pieces using Kotlin-first DSL
            val importsJs = buildImportsJs()
            // Helpers, footer, fonts, styles and imports are built once and reused in every script
            // produced below.
            val helpersJs = kotlinFirstTemplate.jsHelpers()
            val footerJs = kotlinFirstTemplate.jsFooter()
            // A null config yields no font injection. The Builder never passes null: it defaults
            // to OpenSans, and withFontConfig takes a non-null value.
            val fontInjectJs = fontConfig?.let { SharedJs.injectFontVfs(it) } ?: ""
            
            // Inject current page index tracking before each pages.push(
            val contentJs = kotlinFirstTemplate.jsBuildPages()
                .map { script ->
                    // Each page script keeps its title and attachments. The replace is textual, so
                    // every "pages.push(" in the content, including ones inside strings, gets the
                    // prefix. The global then holds the index the pushed page will get, for
                    // example 3 when pages already has 3 entries.
                    Script(
                        script.title,
                        script.content.replace("pages.push(", "globalThis.__kmpCurrentPageIndex = pages.length; pages.push("),
                        script.attachments,
                    )
                }

            val stylesJs = kotlinFirstTemplate.jsStyles()

            // Get callback JavaScript for the configured callback name
            val callbackJs = buildCallbackJs()
            // Get image harness JavaScript for the resource manifest
            val imageHarnessJs = buildImageHarnessJs()
            // Get i18n injection JavaScript
            val i18nInjectionJs = I18nJsInjector.buildI18nInjectionJs(i18nLoadResult)

            // One composed script per page script, in the template's order. hasWatermark is read
            // per script but is the same for all, and it is false when no options are set.
            return contentJs.map { script ->
                // Build complete JavaScript using the composer with attachments
                val hasWatermark = options?.getBoolean(ArgKey.HAS_WATERMARK.key) ?: false
                Script(
                    script.title,
                    buildMainScript(
                        importsJs, argsJson, fontInjectJs, footerJs, helpersJs, script.content,
                        stylesJs, callbackJs, imageHarnessJs, i18nInjectionJs, hasWatermark,
                        fontConfig?.familyName ?: "OpenSans",
                    ),
                    script.attachments,
                )
            }
        } else {
            // Only templates with a Kotlin-first version are supported; every other key fails
            // here.
            throw IllegalStateException("No template available for $templateKey. Check template registry.")
        }
    }

    /**
     * Composes the final main script from its JavaScript parts.
     */
    private fun buildMainScript(
        importsJs: String,
        argsJson: String,
        fontInjectJs: String,
        footerJs: String,
        helpersJs: String,
        contentJs: String,
        stylesJs: String?,
        callbackJs: String,
        imageHarnessJs: String,
        i18nInjectionJs: String,
        hasWatermark: Boolean,
        fontFamily: String,
    ): String = PdfScriptComposer.buildMainScript(
        importsJs, argsJson, fontInjectJs, footerJs, helpersJs, contentJs,
        stylesJs, callbackJs, imageHarnessJs, i18nInjectionJs, hasWatermark, fontFamily,
    )

    /**
     * Build imports JavaScript based on the configured strategy.
     */
    private fun buildImportsJs(): String {
        return when (importsStrategy) {
            ImportsStrategy.ONLINE_CDN -> SharedJs.importsOnline
            // Both inlined sources are required. Only withInlinedScriptsInternal sets them, and it
            // is internal, so callers outside the module that pick this strategy hit the
            // exception.
            ImportsStrategy.OFFLINE_INLINED -> {
                if (inlinedPdfMakeScript != null && inlinedVfsFontsScript != null) {
                    SharedJs.importsInlined(inlinedPdfMakeScript, inlinedVfsFontsScript)
                } else {
                    throw IllegalStateException("OFFLINE_INLINED strategy requires inlined scripts")
                }
            }
            // Emits no import code at all; this is the Builder's default strategy.
            ImportsStrategy.OFFLINE_ASSUME_PRESENT -> ""
        }
    }

    /**
     * Build callback JavaScript for the configured callback name.
     */
    private fun buildCallbackJs(): String {
        return PdfScriptComposer.buildCallbackJs(callbackName)
    }

    /**
     * Build image harness JavaScript for the configured resource manifest.
     */
    private fun buildImageHarnessJs(): String {
        return ImageHarness.buildImageHarnessJs(resourceManifestJson)
    }

    /**
     * Private, so create and the debug gatherer are only reachable from within this class.
     */
    private companion object {
        /**
         * Create a new PdfScriptGenerator instance.
         */
        fun create(
            templateKey: TemplateKey,
            argsJson: String,
            generationArgs: MutableMap<String, Any>,
            importsStrategy: ImportsStrategy,
            inlinedPdfMakeScript: String?,
            inlinedVfsFontsScript: String?,
            fontConfig: FontConfig?,
            footerPreset: FooterPreset?,
            callbackName: String?,
            resourceManifestJson: String?,
            inspectionData: Inspection?,
            i18nLoadResult: I18nLoadResult?,
            onlyForIds: List<String>? = null,
        ): PdfScriptGenerator {
            return PdfScriptGenerator(
                templateKey = templateKey,
                argsJson = argsJson,
                generationArgs = generationArgs,
                importsStrategy = importsStrategy,
                inlinedPdfMakeScript = inlinedPdfMakeScript,
                inlinedVfsFontsScript = inlinedVfsFontsScript,
                fontConfig = fontConfig,
                footerPreset = footerPreset,
                callbackName = callbackName,
                resourceManifestJson = resourceManifestJson,
                inspectionData = inspectionData,
                i18nLoadResult = i18nLoadResult,
                onlyForIds = onlyForIds,
            )
        }

        /**
         * Debug helper. It returns one "container::kind(name::path)" string per referenced
         * resource and logs them. A null inspection returns an empty list without logging.
         */
        fun gatherInspectionImageReferences(inspection: Inspection?): List<String> {
            if (inspection == null) return emptyList()

            val debugEntries = mutableListOf<String>()

            // Helper to construct combined debug string
            fun add(container: String, kind: String, name: String?, path: String?) {
                // Null or blank values become placeholders, so a logo without a path logs as
                // "inspection.customerContact::logo(a.png::no_path)".
                val nameOr = name?.takeIf { it.isNotBlank() } ?: "no_name"
                val pathOr = path?.takeIf { it.isNotBlank() } ?: "no_path"
                // Example: inspection.contractorContact::logo(logo.png::path/to/logo.png)
                debugEntries += "$container::$kind($nameOr::$pathOr)"
            }

            // Top-level contacts/logos
            inspection.customerContact?.logo?.let { logo ->
                add("inspection.customerContact", "logo", logo.userDefinedFilename ?: logo.originalFilename,
                    logo.remotePath)
            }
            inspection.contractorContact?.logo?.let { logo ->
                add("inspection.contractorContact", "logo", logo.userDefinedFilename ?: logo.originalFilename,
                    logo.remotePath)
            }
            // An inspector yields an entry even without a logo, because insp.logo is passed as the
            // name and the path is always null, so the entry ends in "::no_path".
            inspection.inspector?.let { insp ->
                add("inspection.inspector", "logo", insp.logo, null)
            }

            // Signatures
            inspection.signatureCustomer?.let { sig ->
                val nm = sig.userDefinedFilename ?: sig.originalFilename
                // Signatures prefer thumbnail over compressed; reports below use the opposite
                // order.
                val pth = sig.remotePath ?: sig.thumbnailRemotePath ?: sig.compressedRemotePath
                add("inspection.signatureCustomer", "signature", nm, pth)
            }
            inspection.signatureInspector?.let { sig ->
                val nm = sig.userDefinedFilename ?: sig.originalFilename
                val pth = sig.remotePath ?: sig.thumbnailRemotePath ?: sig.compressedRemotePath
                add("inspection.signatureInspector", "signature", nm, pth)
            }

            // Reports (may be images of reports as attachments)
            inspection.reports?.forEachIndexed { idx, rpt ->
                val nm = rpt.userDefinedFilename ?: rpt.originalFilename
                val pth = rpt.remotePath ?: rpt.compressedRemotePath ?: rpt.thumbnailRemotePath
                add("inspection.report[$idx]", "report", nm, pth)
            }

            // File attachments at inspection level
            inspection.fileAttachments?.forEachIndexed { idx, fa ->
                add("inspection.fileAttachments[$idx]", "file", fa.remotePath ?: "${fa.id}.${fa.extension}", null)
            }

            // Inspection items
            inspection.inspectionItems?.forEachIndexed { itemIdx, item ->
                val itemKey = "inspectionItem[$itemIdx]"
                item.logo?.let { tLogo ->
                    add(itemKey, "logo", tLogo.userDefinedFilename ?: tLogo.originalFilename, tLogo.remotePath)
                }
                item.fileAttachments?.forEachIndexed { fIdx, fa ->
                    add("$itemKey.fileAttachments[$fIdx]", "file", fa.remotePath ?: "${fa.id}.${fa.extension}", null)
                }
                item.product?.let { prod ->
                    // Some products may embed logos and file attachments
                    val prodKey = "$itemKey.product"
                    prod.logo?.let { pl ->
                        try {
                            // If building this entry throws, a second attempt uses only
                            // originalFilename and remotePath.
                            add(prodKey, "productLogo", pl.userDefinedFilename ?: pl.originalFilename, pl.remotePath ?: pl.compressedRemotePath ?: pl.thumbnailRemotePath)
                        } catch (_: Throwable) {
                            add(prodKey, "productLogo", pl.originalFilename, pl.remotePath)
                        }
                    }
                    prod.fileAttachments?.forEachIndexed { fIdx, pfa ->
                        add("$prodKey.fileAttachments[$fIdx]", "file", pfa.remotePath ?: "${pfa.id}.${pfa.extension}", null)
                    }
                }
                // Inspection lists under item
                item.inspectionLists?.forEachIndexed { lIdx, list ->
                    val listKey = "$itemKey.inspectionList[$lIdx]"
                    list.logo?.let { lLogo ->
                        add(listKey, "logo", lLogo.userDefinedFilename ?: lLogo.originalFilename, lLogo.remotePath)
                    }
                    list.inspectionListFileAttachments?.forEachIndexed { lfIdx, lfa ->
                        add("$listKey.fileAttachments[$lfIdx]", "file", lfa.remotePath ?: "${lfa.id}.${lfa.extension}", null)
                    }
                }
            }

            // distinct() drops repeated entries and keeps first-seen order.
            val result = debugEntries.distinct()
            platformLog("PdfScriptGenerator.resources", "gatherInspectionImageReferences: found ${result.size} unique resource entries")
            platformLog("PdfScriptGenerator.resources", result.joinToString("\n"))
            return result
        }
    }

    /**
     * Builder class for configuring PDF script generation.
     *
     * Example:
     * ```kotlin
     * val generator = PdfScriptGenerator.Builder()
     *     .withTemplate(TemplateKey.TEAM_REPORT)
     *     .withJson(jsonString)
     *     .build()
     * ```
     */
    class Builder {
        private var templateKey: TemplateKey? = null
        var inspectionData: Inspection? = null
            private set
        private val generationArgs = mutableMapOf<String, Any>()
        private var typedOptions: BaseOptions? = null
        /**
         * Without withImportsStrategy no pdfmake import code is generated.
         */
        private var importsStrategy: ImportsStrategy = ImportsStrategy.OFFLINE_ASSUME_PRESENT
        private var inlinedPdfMakeScript: String? = null
        private var inlinedVfsFontsScript: String? = null
        private var fontConfig: FontConfig? = FontConfig(familyName = "OpenSans")
        private var footerPreset: FooterPreset? = null
        var callbackName: String? = null
            private set
        var resourceManifestJson: String? = null
            private set
        private var i18nLoadResult: I18nLoadResult? = null
        private var selectedLocale: Locale? = null
        /**
         * Read live by Generator.getOptions, so later withOptions calls on this builder are
         * visible there.
         */
        val options: BaseOptions?
            get() = typedOptions
        private var onlyForIds: List<String>? = null
        /**
         * Specify which inspection items (by ID) should be included in the PDF.
         */
        fun onlyForGivenIds(ids: List<String>): Builder {
            // Replaces any earlier list; the filter is applied in PdfScriptGenerator.build.
            onlyForIds = ids
            return this
        }

        /**
         * Set the template to use for PDF generation.
         *
         * @param key The template key identifying which template to use
         */
        fun withTemplate(key: TemplateKey): Builder {
            this.templateKey = key
            return this
        }

        /**
         * Set the inspection data to use for PDF generation.
         *
         * **Note**: Inspection data is typically set automatically when calling withJson().
         * Only call this method if you have pre-parsed inspection data (e.g., from tests).
         *
         * @param data The inspection data
         */
        fun withInspectionData(data: Inspection): Builder {
            this.inspectionData = data
            return this
        }

        /**
         * Set the strategy for JavaScript library imports.
         *
         * @param strategy The import strategy (ONLINE_CDN, OFFLINE_INLINED, OFFLINE_ASSUME_PRESENT)
         */
        fun withImportsStrategy(strategy: ImportsStrategy): Builder {
            this.importsStrategy = strategy
            return this
        }

        /**
         * Configure the font to use in the generated PDF.
         *
         * @param config The font configuration
         */
        fun withFontConfig(config: FontConfig): Builder {
            this.fontConfig = config
            return this
        }

        /**
         * Configure the callback name for PDF generation event notifications.
         *
         * When set, the generated JavaScript will call this callback function.
         *
         * @param name The name of the callback function
         */
        @JvmOverloads
        fun withCallbackName(name: String? = null): Builder {
            this.callbackName = name
            return this
        }

        /**
         * Configure a manifest of resources with their URLs and final paths.
         *
         * @param manifestJson JSON string containing the resource manifest
         */
        fun withResourceManifest(manifestJson: String): Builder {
            this.resourceManifestJson = manifestJson
            return this
        }

        /**
         * Override inlined script contents with provided scripts.
         *
         * This is useful to use custom (e.g., locally tweaked) versions of the
         * pdfmake and vfs_fonts scripts bundled in the library.
         *
         * @param pdfMakeScript Custom pdfmake build script source
         * @param vfsFontsScript Custom vfs_fonts script source
         */
        internal fun withInlinedScriptsInternal(
            pdfMakeScript: String,
            vfsFontsScript: String,
        ): Builder {
            this.inlinedPdfMakeScript = pdfMakeScript
            this.inlinedVfsFontsScript = vfsFontsScript
            return this
        }

        /**
         * Set typed options for template-specific configuration.
         *
         * TeamReportTemplateOptions are converted to a Map via toMap() and stored in
         * generationArgs with ArgKey.OPTIONS key.
         *
         * @param options Typed options implementing BaseOptions
         */
        fun withOptions(options: BaseOptions): Builder {
            // Store typed options
            this.typedOptions = options

            // If this is TeamReportTemplateOptions, store it as a Map in generationArgs
            if (options is TeamReportTemplateOptions) {
                // Only TeamReportTemplateOptions reach generationArgs here; other BaseOptions are
                // kept typed only and used for the watermark flag.
                generationArgs[ArgKey.OPTIONS.key] = options.toMap()
            }

            // Debug: log stored options keys and values
            platformLog("PdfScriptGenerator.Builder", "withOptions: stored options:\n ${(generationArgs[ArgKey.OPTIONS.key] as? Map<*, *>)
                ?.entries
                ?.flatMap { listOf("${it.key}=${it.value}") }?.joinToString("\n")
                }")

            return this
        }

        fun withLocale(locale: Locale): Builder {
            this.selectedLocale = locale
            return this
        }

        fun withI18nJson(jsonString: String): Builder {
            // Falls back to German when withLocale has not been called yet, so withLocale must
            // come first to take effect.
            val locale = selectedLocale?.code ?: Locale.GERMAN.code
            // The JSON is stored as given, with no parsing; errorMessage is null because nothing
            // was loaded.
            this.i18nLoadResult = I18nLoadResult(
                fileName = "$locale/.json",
                content = jsonString,
                errorMessage = null,
            )
            return this
        }

        fun withEmbedTranslations(): Builder {
            // Throws IllegalArgumentException if no locale is set, so call order is enforced here,
            // unlike withI18nJson.
            val locale = selectedLocale
                ?: throw IllegalArgumentException("Locale must be set via withLocale() before calling withEmbedTranslations()")
            
            try {
                platformLog("PdfScriptGenerator.Builder", "Loading embedded translations for locale: ${locale.code}")
                // Blocks the calling thread until loading finishes.
                val result = runBlocking { loadEmbedTranslationsResult(locale) }
                // A result without content is not stored, so any earlier i18n result stays in
                // place. Load failures are only logged and the builder is returned normally.
                if (result != null && result.content != null) {
                    this.i18nLoadResult = result
                    platformLog("PdfScriptGenerator.Builder", "Successfully loaded embedded translations from: ${result.fileName}")
                } else if (result?.errorMessage != null) {
                    platformLog("PdfScriptGenerator.Builder", "Failed to load embedded translations: ${result.errorMessage}")
                } else {
                    platformLog("PdfScriptGenerator.Builder", "Embedded translation file not found for locale: ${locale.code}")
                }
            } catch (e: Exception) {
                platformLog("PdfScriptGenerator.Builder", "Exception while loading embedded translations: ${e.message}")
            }
            return this
        }

        
        /** Configure a placeholder image by name and format (png if no format is given). */
        @JvmOverloads
        fun withPlaceholderImage(name: String? = null, format: String? = null): Builder {
            // A null or blank name is a no-op and keeps any earlier placeholder settings.
            if (name.isNullOrBlank()) return this
            generationArgs[ArgKey.PLACEHOLDER_NAME.key] = name
            // The format is trimmed, the name is not. For example, " jpeg " gives "image/jpeg",
            // and no format gives "image/png".
            val fmt = if (format.isNullOrBlank()) "png" else format.trim()
            generationArgs[ArgKey.PLACEHOLDER_MIME.key] = "image/$fmt"
            return this
        }

        /**
         * Parse and set inspection data from JSON string.
         * This must be called before build() to ensure inspection data is available.
         *
         * @param jsonString The inspection data JSON string
         */
        fun withJson(jsonString: String): Builder {
            try {
                // Assigned only on success, so a failed parse leaves the previous inspection data
                // unchanged.
                inspectionData = InspectionParser.parseInspectionOrThrow(jsonString)
            } catch (e: Exception) {
                platformLog("PdfScriptGenerator.Builder", "Failed to parse inspection JSON: ${e.message}")
                // Logs the error and rethrows the original exception unchanged.
                throw e
            }
            platformLog("PdfScriptGenerator.Builder", "withJson: parsed inspection ID=${inspectionData?.id}")
            return this
        }

        /**
         * Build and return a Generator instance configured with this builder.
         *
         * The Generator provides access to the built scripts and can generate
         * PDF files on supported platforms.
         *
         * @return A Generator instance holding the built scripts
         */
        fun build(): Generator {
            platformLog("PdfScriptGenerator", "Generating PDF ---SOLRETEC PDF Generator v[${LibInfo.VERSION}]---")
            val key = templateKey ?: throw IllegalArgumentException("TemplateKey is required. Call withTemplate().")
            // Handle TeamReportTemplateOptions if provided
            this.typedOptions?.let { options ->
                if (options is TeamReportTemplateOptions) {
                    // Throws IllegalArgumentException for any other template key.
                    require(key == TemplateKey.TEAM_REPORT) {
                        "TeamReportTemplateOptions can only be used with TemplateKey.TEAM_REPORT"
                    }

                    // The options map is merged rather than replaced, and it is created if
                    // withOptions did not store one. Calling toMap() again here means the options'
                    // current values win.
                    @Suppress("UNCHECKED_CAST")
                    val existingOptions = generationArgs[ArgKey.OPTIONS.key] as? MutableMap<String, Any?>
                        ?: mutableMapOf<String, Any?>().also {
                            generationArgs[ArgKey.OPTIONS.key] = it
                        }
                    existingOptions.putAll(options.toMap())
                }
            }

            // Serialized after the options merge but before PdfScriptGenerator.build adds
            // onlyForIds.
            val json = JsonUtil.toJsonDynamic(generationArgs)
            val generator = PdfScriptGenerator.create(
                templateKey = key,
                argsJson = json,
                generationArgs = generationArgs,
                importsStrategy = importsStrategy,
                inlinedPdfMakeScript = inlinedPdfMakeScript,
                inlinedVfsFontsScript = inlinedVfsFontsScript,
                fontConfig = fontConfig,
                footerPreset = footerPreset,
                callbackName = callbackName,
                resourceManifestJson = resourceManifestJson,
                inspectionData = inspectionData,
                i18nLoadResult = i18nLoadResult,
                onlyForIds = onlyForIds,
            )

            // The typed options are passed separately, only to read the watermark flag.
            val builtScripts = generator.build(options)
            // The first script is the main one and the rest follow in order. first() throws
            // NoSuchElementException if the template produced no page scripts.
            val reportScripts = ReportScripts(builtScripts.first(), builtScripts.drop(1))

            // The Generator keeps this builder itself, not a snapshot of its state.
            return Generator(reportScripts, this)
        }
    }

    /**
     * Generator class that provides access to the built scripts and generation methods.
     */
    class Generator(
        internal val reportScripts: ReportScripts,
        internal val builderState: Builder
    ) {
        /**
         * Get the built ReportScripts containing all JavaScript code.
         */
        fun getScripts(): ReportScripts = reportScripts

        /**
         * Reflects the builder's current options, not necessarily those used to build the scripts.
         */
        fun getOptions(): BaseOptions? = builderState.options

        fun generatePDF(callback: ((name: String, bytes: ByteArray, mimeType: String) -> Boolean)): Unit = processPDF(this, callback)

        /** Currently does nothing. */
        fun generatePDFSuspend() {
        }
    }

}
