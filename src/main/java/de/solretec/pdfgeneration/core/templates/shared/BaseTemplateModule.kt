package de.solretec.pdfgeneration.core.templates.shared

/**
 * Common base for individual template modules. Provides default JS runtime helpers.
 */
abstract class BaseTemplateModule : TemplateModule {
    /**
     * JS snippet injected to set runtime error collector & global overrides.
     */
    open fun jsRuntimeOverrides(): String = """
        try{
          if (typeof globalThis !== 'undefined'){
            globalThis.__solretecErrors = globalThis.__solretecErrors || [];
            Object.keys(globalThis).forEach(function(k){
              try{
                if (/^KMP_PDF_CB_/.test(k) && typeof globalThis[k] === 'function'){
                  var orig = globalThis[k];
                  globalThis[k] = function(b64){
                    try{ globalThis.__kmpPdfErrors = JSON.stringify(globalThis.__solretecErrors || []); }catch(_){ try{ globalThis.__kmpPdfErrors = '[]'; }catch(__){} }
                    try{ return orig(b64); }catch(_){ /* ignore */ }
                  };
                }
              }catch(_){ }
            });
          }
        }catch(e){}
    """.trimIndent()

    /**
     * Emits only the runtime overrides. Each global KMP_PDF_CB_ function present at that moment is
     * wrapped to store the JSON of __solretecErrors in __kmpPdfErrors before it runs. A throwing
     * callback then returns undefined.
     */
    override fun jsHelpers(argsVarName: String): String = """
        ${jsRuntimeOverrides()}
    """.trimIndent()

    /**
     * Optional style block injection (hook).
     */
    override fun jsStyles(): String? = super.jsStyles()

}
