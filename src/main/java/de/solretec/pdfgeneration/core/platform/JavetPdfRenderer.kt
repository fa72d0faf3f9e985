/*
 * Renders a PDF report by running pdfmake and the report scripts in one Node-based V8 runtime, and
 * in item mode also packs the per-item PDFs and attachments into a zip. The pdfmake and font
 * scripts load first. A global callback that captures base64 output is installed, and this
 * renderer is bound as ResourceBridge so scripts can fetch images through getImageBase64. The
 * inspection script then runs and its event loop is drained. In item mode, each item script runs
 * after its own callback replaces the previous one, and JSZip then builds the archive from the
 * globals those callbacks filled. JS error globals and any Kotlin exception are merged into the
 * RenderResult error string.
 */
package de.solretec.pdfgeneration.core.platform

import com.caoccao.javet.annotations.V8Function
import com.caoccao.javet.enums.V8AwaitMode
import com.caoccao.javet.interop.NodeRuntime
import com.caoccao.javet.interop.V8Host
import com.caoccao.javet.interop.V8Runtime
import de.solretec.pdfgeneration.core.log.platformLog
import de.solretec.pdfgeneration.core.model.pdf.RenderResult
import de.solretec.pdfgeneration.core.model.pdf.ReportScripts
import de.solretec.pdfgeneration.core.model.template.FileAttachment
import de.solretec.pdfgeneration.core.resources.ResourceStore
import de.solretec.pdfgeneration.core.templates.shared.ArgKey
import de.solretec.pdfgeneration.core.templates.shared.BaseOptions
import java.util.Base64

/**
 * scriptsCache lives on each instance, so every new renderer reads the script resources from the
 * classpath again.
 */
class JavetPdfRenderer(
    val resourceStore: ResourceStore,
    val reportScripts: ReportScripts,
    options: BaseOptions?
) {
    /**
     * This limit applies separately to each executeScriptWithAwaiting call and covers only the
     * asynchronous phase after the synchronous run.
     */
    private val scriptExecutionTimeoutMillis = 60_000
    private val pdfMakeVersion = "0.2.10"
    /**
     * Item mode is on only when the option is present and true; null options or a missing key give
     * false.
     */
    private val shouldRenderItemsAndZip = options?.getBoolean(ArgKey.SEPARATE_DOCUMENT_FOR_EACH_INSPECTION_ITEM.key) == true

    /**
     * Runs the pdfmake, inspection and optional inspection item scripts in one V8 runtime,
     * awaiting their async work before the runtime is closed.
     */
    fun render(): RenderResult {
        // The measured duration includes runtime creation, and it is still reported when rendering
        // fails.
        val renderStartTimestamp = System.currentTimeMillis()

        // These stay null if an exception occurs before they are assigned, and they are returned
        // that way.
        var resultPdfBase64: String? = null
        var zipBytes: ByteArray? = null
        var jsErrorsJson: String? = null
        var generatorError: String? = null

        try {
            // use closes the runtime even when a step throws, so the catch below runs after
            // cleanup.
            V8Host.getNodeInstance().createV8Runtime<V8Runtime>().use { runtime ->
                pdfMakeScripts.forEach { script ->
                    runtime.getExecutor(script).executeVoid()
                }

                // The callback must exist before the inspection script runs, because it stores its
                // output in the global pdfBase64 that is read below.
                runtime.getExecutor(getInspectionPdfCallbackScript()).executeVoid()
                // The use block releases only the Java-side handle; the object stays reachable
                // through the global it was set on.
                runtime.createV8ValueObject().use { resourceBridgeV8Object ->
                    runtime.getGlobalObject().set("ResourceBridge", resourceBridgeV8Object)
                    // bind exposes the @V8Function methods of this renderer, such as
                    // getImageBase64, on the bound object.
                    resourceBridgeV8Object.bind(this)
                }

                executeScriptWithAwaiting(runtime, reportScripts.inspectionScript.content)
                // This is read only after the event loop is drained, because the callback may run
                // asynchronously.
                resultPdfBase64 = runtime.getGlobalObject().getObject("pdfBase64")

                if (shouldRenderItemsAndZip) {
                    // Each item's callback replaces the global one, so the item's output is
                    // appended to inspectionItems with its title and attachments and does not
                    // overwrite pdfBase64.
                    reportScripts.inspectionItemsScripts.forEach { reportScript ->
                        val inspectionItemPdfCallbackScript =
                            getInspectionItemPdfCallbackScript(reportScript.title, reportScript.attachments)
                        runtime.getExecutor(inspectionItemPdfCallbackScript).executeVoid()
                        executeScriptWithAwaiting(runtime, reportScript.content)
                    }

                    // JSZip is loaded only in item mode, after all item PDFs have been collected.
                    runtime.getExecutor(getJsZipScript()).executeVoid()
                    val zippingScript = getZippingScript(
                        reportScripts.inspectionScript.title,
                        reportScripts.inspectionScript.attachments,
                    )
                    executeScriptWithAwaiting(runtime, zippingScript)
                    zipBytes = runtime.getGlobalObject().getObject("zipBytes")
                }

                // Errors are collected in both modes, but only when no exception has occurred;
                // otherwise jsErrorsJson stays null.
                jsErrorsJson = runtime.getExecutor(getErrorsCollectionScript()).executeString()

                // Outside item mode, or if zipping left zipBytes null, resultBytes falls back to
                // the decoded main PDF.
                if (zipBytes == null) {
                    zipBytes = decodeBase64(resultPdfBase64)
                }
            }
        } catch (exception: Exception) {
            // exception.message can be null, and then getErrorString reports no generator error.
            generatorError = exception.message
            platformLog("PdfGenerator", "Failed to render PDF: $generatorError")
        }

        val generationTime = System.currentTimeMillis() - renderStartTimestamp

        // scriptLength counts only the inspection script, not the item scripts.
        return RenderResult(
            resultBase64 = resultPdfBase64,
            resultBytes = zipBytes,
            errorsJson = jsErrorsJson,
            error = getErrorString(jsErrorsJson, generatorError),
            durationMs = generationTime,
            scriptLength = reportScripts.inspectionScript.content.length,
        )
    }

    /**
     * The script's synchronous part runs first, and then the event loop is pumped until no async
     * work is left or the timeout is hit.
     */
    private fun executeScriptWithAwaiting(runtime: V8Runtime, script: String) {
        runtime.getExecutor(script).executeVoid()

        val scriptExecutionAwaitingStartTimestamp = System.currentTimeMillis()
        // Each await(RunOnce) runs one turn of the event loop and returns true while more async
        // work remains. The timeout counts from the end of the synchronous run, and each call
        // gets its own 60 s.
        while (runtime.await(V8AwaitMode.RunOnce)) {
            // The check happens only between loop turns, so a single long turn is not interrupted
            // until it returns.
            if (System.currentTimeMillis() > scriptExecutionAwaitingStartTimestamp + scriptExecutionTimeoutMillis) {
                // Stops the event loop, so closing the runtime does not wait for the work left.
                (runtime as NodeRuntime).isStopping = true
                error("Script execution timed out")
            }

            Thread.yield()
        }
    }

    private val scriptsCache = mutableMapOf<String, String>()

    private fun loadScript(path: String): String {
        // A missing resource throws before anything is stored, so the lookup is retried on every
        // call.
        return scriptsCache.getOrPut(path) {
            val stream = this::class.java.classLoader.getResourceAsStream(path)
                ?: error("Missing pdfmake resource on classpath: $path (expected copied under src/jvmMain/resources)")
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
    }

    /**
     * The getter runs on each access, but loadScript serves repeat reads from the cache.
     */
    private val pdfMakeScripts: List<String>
        get() {
            val base = "pdfmake/$pdfMakeVersion"
            val pdfMakeScript = loadScript("$base/pdfmake.min.js")
            val vfsFontsScript = loadScript("$base/vfs_fonts.min.js")
            return listOf(pdfMakeScript, vfsFontsScript)
        }

    private fun getJsZipScript(): String = loadScript("jszip/jszip.min.js")

    private fun getInspectionPdfCallbackScript(): String {
        // The main report's callback keeps only the latest base64 string it receives.
        return """globalThis.KMP_PDF_CB_NOOP = function(b64) { globalThis.pdfBase64 = b64; }"""
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun escapeJs(value: Any?): String =
        value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    private fun getInspectionItemPdfCallbackScript(
        itemIdentifier: String,
        attachments: List<FileAttachment>,
    ): String {
        // Each attachment becomes a JS array literal of the form [lookupKey, displayName], with
        // both values escaped.
        val attachmentsList = attachments.map { "['${escapeJs(it.lookupKey)}', '${escapeJs(it.displayName)}']" }
        // Each pushed entry is [identifier, Node Buffer of the decoded PDF, attachment pairs], and
        // the zipping script reads the entries by these indices.
        return """
            globalThis.KMP_PDF_CB_NOOP = function(b64) {
                globalThis.inspectionItems = globalThis.inspectionItems || [];
                globalThis.inspectionItems.push(['${escapeJs(itemIdentifier)}', Buffer.from(b64, 'base64'), [${attachmentsList.joinToString(", ")}]]);
            }
            """.trimIndent()
    }

    /**
     * The main PDF goes at the zip root as the title plus .pdf. The attachment and item folders
     * are created only when they have entries. All item PDFs share one name provider, while each
     * item's attachments get their own.
     */
    private fun getZippingScript(reportTitle: String, inspectionAttachments: List<FileAttachment>): String {
        val attachmentsList = inspectionAttachments.map { "['${escapeJs(it.lookupKey)}', '${escapeJs(it.displayName)}']" }
        // FileNameProvider inserts a counter before the extension on a clash, e.g. photo.jpg,
        // photo.jpg, photo.jpg gives photo.jpg, photo 2.jpg, photo 3.jpg, and a name without a dot
        // takes it at its end, e.g. notes, notes 2. Attachments whose lookup
        // returns null are left out of the zip. An item's attachment folder takes its name from
        // the deduplicated report name, e.g. "Item 2 attachments".
        return """
            class FileNameProvider {
                constructor() {
                    this.existingFileNames = new Set();
                }
                
                getFileName(fileName) {
                    if (!this.existingFileNames.has(fileName)) {
                        this.existingFileNames.add(fileName);
                        return fileName;
                    } else {
                        const dotIndex = fileName.lastIndexOf('.');
                        const delimiterIndex = dotIndex < 0 ? fileName.length : dotIndex;
                        const fileExtension = fileName.substring(delimiterIndex);
                        const fileNamePartWithoutExtension = fileName.substring(0, delimiterIndex);
                        var i = 2;
                        while (true) {
                            const newFileName = fileNamePartWithoutExtension + ' ' + i.toString() + fileExtension;
                            if (!this.existingFileNames.has(newFileName)) {
                                this.existingFileNames.add(newFileName);
                                return newFileName;
                            }
                            i++;
                        }
                    }
                }
            }
            
            const zip = new globalThis.JSZip();
            zip.file('${escapeJs(reportTitle)}' + '.pdf', pdfBase64, { base64: true });
            const inspectionAttachments = [${attachmentsList.joinToString(", ")}];
            if (inspectionAttachments.length != 0) {
                const inspectionAttachmentFileNameProvider = new FileNameProvider();
                const inspectionAttachmentsFolder = zip.folder('Inspection attachments');
                for (const inspectionAttachment of inspectionAttachments) {        
                    const inspectionAttachmentBase64 = globalThis.ResourceBridge.getImageBase64(inspectionAttachment[0]);
                    if (inspectionAttachmentBase64 != null) {
                        inspectionAttachmentsFolder.file(inspectionAttachmentFileNameProvider.getFileName(inspectionAttachment[1]), inspectionAttachmentBase64, { base64: true });
                    }
                }
            }
            globalThis.inspectionItems = globalThis.inspectionItems || [];
            if (globalThis.inspectionItems.length != 0) {
                const inspectionItemFileNameProvider = new FileNameProvider();
                const inspectionItemsFolder = zip.folder("Inspection items");
                for (const inspectionItem of globalThis.inspectionItems) {
                    const inspectionItemIdentifier = inspectionItem[0];
                    const inspectionItemReportFileName = inspectionItemFileNameProvider.getFileName(inspectionItemIdentifier + '.pdf');
                    inspectionItemsFolder.file(inspectionItemReportFileName, inspectionItem[1]); 
                    const inspectionItemAttachments = inspectionItem[2];
                    if (inspectionItemAttachments.length != 0) {
                        const inspectionItemAttachmentFileNameProvider = new FileNameProvider();
                        const inspectionItemAttachmentsFolderName = inspectionItemReportFileName.substring(0, inspectionItemReportFileName.lastIndexOf('.')) + ' attachments';
                        const inspectionItemAttachmentsFolder = inspectionItemsFolder.folder(inspectionItemAttachmentsFolderName);
                        for (const inspectionItemAttachment of inspectionItemAttachments) {
                            const inspectionItemAttachmentBase64 = globalThis.ResourceBridge.getImageBase64(inspectionItemAttachment[0]);
                            if (inspectionItemAttachmentBase64 != null) {
                                inspectionItemAttachmentsFolder.file(inspectionItemAttachmentFileNameProvider.getFileName(inspectionItemAttachment[1]), inspectionItemAttachmentBase64, { base64: true });
                            }
                        }
                    }
                }
            }
            zip.generateAsync({type:"uint8array"}).then(function(data) {
                globalThis.zipBytes = data;
            });
            """.trimIndent()
    }

    private fun getErrorsCollectionScript(): String {
        // __kmpPdfErrors, already JSON text, takes precedence over __solretecErrors, and a
        // stringify failure yields null.
        return """(function() { try { return globalThis.__kmpPdfErrors || JSON.stringify(globalThis.__solretecErrors || []); } catch(e) { return null; } })()"""
    }

    /**
     * Null input gives null. A decode failure is logged and also gives null instead of throwing.
     */
    private fun decodeBase64(base64: String?): ByteArray? {
        try {
            if (base64 != null) {
                return Base64.getDecoder().decode(base64)
            }
        } catch (t: Throwable) {
            platformLog("❌", "Failed to decode base64 PDF: ${t.message}")
            t.printStackTrace()
        }

        return null
    }

    /**
     * A blank or "[]" JS result counts as no JS errors. For example, generator error "boom" with
     * JS text "[{...}]" gives "boom; JS_WARNINGS=[{...}]".
     */
    private fun getErrorString(jsErrors: String?, generatorError: String?): String? {
        val hasJsErrors = !jsErrors.isNullOrBlank() && jsErrors != "[]"
        return when {
            generatorError != null && hasJsErrors -> "$generatorError; JS_WARNINGS=$jsErrors"
            generatorError != null -> generatorError
            hasJsErrors -> "JS_WARNINGS=$jsErrors"
            else -> null
        }
    }

    /**
     * Scripts call this as ResourceBridge.getImageBase64. Any failure is logged and returns null,
     * and the zipping script leaves out attachments that return null.
     */
    @V8Function
    fun getImageBase64(id: String?): String? {
        return try {
            if (id == null) {
                return null
            }
            // The lookup is synchronous because the JS caller uses the return value directly,
            // without awaiting it.
            resourceStore.getBase64Sync(id)
        } catch (t: Throwable) {
            platformLog("ResourceStore", "Error loading image '$id': ${t.message}")
            null
        }
    }
}
