/*
 * Builds the JavaScript that a host runs to lay out a pdfMake document and render it to base64.
 * buildMainScript joins caller-supplied script fragments into one self-invoking function that
 * collects content pages, merges them into the document definition `dd` and then runs the
 * `safeCreatePdf` body. buildCallbackJs supplies that body, which renders `dd` and hands the
 * base64 to a named global callback or to an Android bridge. Failures at each stage are pushed
 * onto `globalThis.__solretecErrors` instead of stopping the script, so a render is still
 * attempted.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.templates.shared.Presets
import de.solretec.pdfgeneration.core.util.JsonUtil
import kotlinx.serialization.builtins.serializer

/**
 * Holds no Kotlin state; the scripts it returns share `globalThis.imagesCache` and
 * `globalThis.__solretecErrors` across runs in the same JS context.
 */
object PdfScriptComposer {
    /**
     * Each fragment is spliced in verbatim, so each must be valid JavaScript at its place.
     * `argsJson` is an expression assigned to `args`, and the i18n, font, footer and image-harness
     * fragments run in that order after `args` exists. `helpersJs` then `contentJs` run inside a
     * closure that returns its local `pages`, so content should push one array of pdfMake nodes
     * per page. For example, pages [[a,b],[c],[d]] become [a, b, break, c, break, d]. `callbackJs`
     * becomes the body of `safeCreatePdf`, normally the output of buildCallbackJs, and
     * `fontFamily` becomes `defaultStyle.font`.
     */
    fun buildMainScript(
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
        fontFamily: String
    ): String {
        // With a watermark, the document gets a grey 'DEMO' at 144 pt, rotated -45 degrees at 25%
        // opacity; otherwise an empty object is still assigned to `dd.watermark`.
        val watermarkDef = if (hasWatermark) {
            "{ text: 'DEMO', color: 'grey', opacity: 0.25, bold: true, italics: false, fontSize: 144, angle: -45 }"
        } else {
            "{}"
        }
        // Merge all pages of the single report into one dd.content array.
        // When stylesJs is null, the default h1, h2 and small styles are used.
        val stylesDef = stylesJs ?: "{\n  h1: { fontSize: 16, bold: true, margin: [0, 0, 0, 8] },\n  h2: { fontSize: 13, bold: true, margin: [0, 10, 0, 6] },\n  small: { fontSize: 8 }\n}"
        // pdfMake is polled every 50 ms for up to 8000 ms, which is about 160 checks. `dd.content`
        // is the same array as `mergedContent`, which is filled in place later, so `dd` sees the
        // pages. Every page after the first is preceded by an empty text with `pageBreak:
        // 'before'`. Images reuse `globalThis.imagesCache`, so they persist across runs in one
        // context. Failures, a pdfMake that never loads among them, are added to
        // `__solretecErrors`, and `safeCreatePdf` still runs afterwards.
        return """
            $importsJs
            (function(){
              function ensurePdfMake(cb){
                var start = Date.now();
                (function poll(){
                  if (globalThis.pdfMake && pdfMake.createPdf) { cb(); return; }
                  if (Date.now() - start > 8000) { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('pdfMake not loaded'); safeCreatePdf(); return; }
                  setTimeout(poll, 50);
                })();
              }
              var args = $argsJson;
              $i18nInjectionJs
              $fontInjectJs
              var header = ${Presets.emptyElement};
              var footer = $footerJs;
              $imageHarnessJs
              var contentPages = (function(){
                var pages = [];
                $helpersJs
                $contentJs
                return pages;
              })();
              var mergedContent = [];

              var dd = {
                pageSize: 'A4',
                pageMargins: [50, 60, 50, 60],
                header: header,
                footer: footer,
                defaultStyle: { font: '$fontFamily', fontSize: 10, color: '#000', lineHeight: 1.15 },
                styles: $stylesDef,
                content: mergedContent,
                images: globalThis.imagesCache || {},
                watermark: $watermarkDef,
              };
              
              if (!globalThis.imagesCache)
               globalThis.imagesCache = dd.images;

              function processPagesSequentially(){
                return new Promise(function(resolve, reject){
                  try {
                    // if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') { __kmpHostLog.log('⏱️', 'Starting processPagesSequentially with ' + contentPages.length + ' pages'); }
                    var startTime = Date.now();
                    var merged = [];
                    var idx = 0;
                    function next(){
                      if (idx >= contentPages.length) { 
                        // if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') { __kmpHostLog.log('⏱️', 'processPagesSequentially completed in ' + (Date.now() - startTime) + 'ms'); }
                        Array.prototype.push.apply(mergedContent, merged); 
                        resolve(); 
                        return; 
                      }
                      var pageIndex = idx;
                      // Images are already resolved during template generation via resolveImageForId()
                      if (pageIndex > 0) merged.push({ text: '', pageBreak: 'before' });
                      var page = contentPages[pageIndex];
                      for (var j = 0; j < page.length; j++) merged.push(page[j]);
                      idx++; next();
                    }
                    next();
                  } catch(e){ try { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('processPagesSequentiallyError:' + (e && e.message ? e.message : String(e))); } catch(_){}; resolve(); }
                });
              }

              function safeCreatePdf(){
                $callbackJs
              }
              ensurePdfMake(function(){
               try {
                 // if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') { __kmpHostLog.log('⏱️', 'pdfMake loaded, starting page processing...'); }
                 processPagesSequentially().then(function(){
                   // if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') { __kmpHostLog.log('⏱️', 'Page processing complete, creating PDF document...'); }
                   safeCreatePdf();
                 }).catch(function(e){
                   try { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('processPagesSequentiallyUnhandled:' + (e && e.message ? e.message : String(e))); } catch(_){};
                   safeCreatePdf();
                 });
                } catch(e) {
                 try { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('ensurePdfMakeProcessError:' + (e && e.message ? e.message : String(e))); } catch(_){ }
                 safeCreatePdf();
               }
             });
            })();
        """.trimIndent()
    }

    /**
     * Returns the body of `safeCreatePdf`. The body uses `return` and reads `dd`, so it only works
     * inside a function where `dd` is in scope, as buildMainScript places it. A null name selects
     * `KMP_PDF_CB_NOOP`.
     */
    fun buildCallbackJs(callbackName: String?): String {
        // JSON encoding yields a quoted, escaped JS string literal. For example, onPdf becomes
        // "onPdf", so `var cb = ...` stays valid even when the name contains quotes or
        // backslashes. That value is then used as a key on `globalThis`.
        val cbName = JsonUtil.tolerantJson.encodeToString(String.serializer(), callbackName ?: "KMP_PDF_CB_NOOP")
        // If `dd` is undefined, the body returns without calling anything. When `__kmpHostLog.log`
        // exists, it logs the keys of `dd`, the content length and, for the first up to three
        // content items that are tables, their widths and first-row cell count. On success the
        // base64 goes to `globalThis[cb]` when that is defined, without the error list. Otherwise
        // it goes to `AndroidImageBridge.onResult` together with the JSON of `__solretecErrors`,
        // and if that throws, the JSON is kept in `__kmpPdfErrors`. A synchronous failure records
        // `safeCreatePdfError` and sends an empty string and the errors to the bridge only.
        return """
            if (typeof dd === 'undefined') { return; }
            // if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') { __kmpHostLog.log('⏱️', 'Creating PDF with pdfMake.createPdf...'); }
            // var pdfStartTime = Date.now();
            try {
              if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') {
                __kmpHostLog.log('DEBUG: dd object keys:', Object.keys(dd));
                if (dd.content && Array.isArray(dd.content)) {
                  __kmpHostLog.log('DEBUG: content array length:', dd.content.length);
                  for (var i = 0; i < Math.min(3, dd.content.length); i++) {
                    var item = dd.content[i];
                    if (item.table) {
                      __kmpHostLog.log('DEBUG: content[' + i + '] widths:', item.table.widths);
                      if (item.table.body && item.table.body[0]) {
                        __kmpHostLog.log('DEBUG: content[' + i + '] first row cells:', item.table.body[0].length);
                      }
                    }
                  }
                }
              }
              pdfMake.createPdf(dd).getBase64(function(b64){ 
                  // if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') { __kmpHostLog.log('⏱️', 'PDF generation completed in ' + (Date.now() - pdfStartTime) + 'ms, base64 length: ' + (b64 ? b64.length : 0)); }
                  var cb = $cbName; try { if (globalThis[cb]) { globalThis[cb](b64); } else { try { if (typeof AndroidImageBridge !== 'undefined' && AndroidImageBridge && typeof AndroidImageBridge.onResult === 'function') { AndroidImageBridge.onResult(b64, JSON.stringify(globalThis.__solretecErrors || [])); } } catch(eBridge) { try { globalThis.__kmpPdfErrors = JSON.stringify(globalThis.__solretecErrors || []); } catch(_) { try { globalThis.__kmpPdfErrors = '[]'; } catch(__){} } } } } catch(e) { try { globalThis.__kmpPdfErrors = JSON.stringify(globalThis.__solretecErrors || []); } catch(_) { try { globalThis.__kmpPdfErrors = '[]'; } catch(__){} } } });
            } catch(e) {
              if (typeof __kmpHostLog === 'object' && typeof __kmpHostLog.log === 'function') {
                __kmpHostLog.log('ERROR in safeCreatePdf:', e.message, 'stack:', e.stack);
              }
              try { globalThis.__solretecErrors = globalThis.__solretecErrors || []; globalThis.__solretecErrors.push('safeCreatePdfError:' + (e && e.message ? e.message : String(e))); } catch(_){}
              var cb = $cbName; try { if (typeof AndroidImageBridge !== 'undefined' && AndroidImageBridge && typeof AndroidImageBridge.onResult === 'function') { AndroidImageBridge.onResult('', JSON.stringify(globalThis.__solretecErrors || [])); } } catch(_) { }
            }
        """.trimIndent()
    }
}
