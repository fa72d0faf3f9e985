package de.solretec.pdfgeneration.core.templates.shared

import de.solretec.pdfgeneration.core.model.pdf.FontConfig

/**
 * Shared JavaScript snippets used across templates for pdfmake availability.
 */
object SharedJs {
    /**
     * Dynamically injects pdfmake scripts if not already present. They are added with async off,
     * so they run in the order added: the fonts after the library.
     */
    val importsOnline: String = """
(function(){
  function add(u){
    var s = document.createElement('script');
    s.async = false;
    s.src = u;
    document.head.appendChild(s);
  }
  if (!window.pdfMake){
    add('https://cdnjs.cloudflare.com/ajax/libs/pdfmake/0.2.10/pdfmake.min.js');
  }
  if (!(window.pdfMake && window.pdfMake.vfs)){
    add('https://cdnjs.cloudflare.com/ajax/libs/pdfmake/0.2.10/vfs_fonts.min.js');
  }
})();
""".trimIndent()

    /**
     * Injects pdfmake scripts from custom URLs.
     * @param urls List of URLs to pdfmake and vfs_fonts scripts
     */
    fun importsCustom(urls: List<String>): String {
        // Each URL becomes one add call, and the scripts run in list order. An empty list yields
        // a function that only defines add.
        val lines = urls.joinToString("\n") { url ->
            "  add('$url');"
        }
        // Interpolation happens before trimIndent, so the two-space add lines set the common
        // indent. Only whitespace changes, not the JS.
        return """
            (function(){
              function add(u){
                var s = document.createElement('script');
                s.async = false;
                s.src = u;
                document.head.appendChild(s);
              }
$lines
            })();
        """.trimIndent()
    }

    /**
     * Inlines pdfmake and vfs_fonts JavaScript source code, each wrapped in its own function scope.
     * @param pdfMakeScript The pdfmake library source code
     * @param vfsFontsScript The vfs_fonts source code
     */
    fun importsInlined(pdfMakeScript: String, vfsFontsScript: String): String {
        // Each source runs inside its own function so its top-level var and function declarations
        // stay local and cannot clash. The pdfmake source comes before vfs_fonts in the output.
        return """
            (function(){
              $pdfMakeScript
            })();
            (function(){
              $vfsFontsScript
            })();
        """.trimIndent()
    }

    /**
     * Injects font configuration and VFS files into pdfMake.
     * @param cfg The FontConfig containing font metadata, face definitions, and VFS file contents
     */
    fun injectFontVfs(cfg: FontConfig): String {
        // Each base64 payload is stored as it is under its VFS filename; pdfmake decodes it when it
        // reads the file. The face names below must match these keys.
        val vfsLines = cfg.vfsFiles.entries.joinToString("\n") { (filenameInVFS, base64) ->
            "globalThis.pdfMake.vfs['$filenameInVFS'] = '$base64';"
        }
        val namedFonts = buildString {
            // Keeps fonts already registered elsewhere and replaces only this family's entry.
            append("globalThis.pdfMake.fonts = globalThis.pdfMake.fonts || {};\n            ")
            append("globalThis.pdfMake.fonts['${cfg.familyName}'] = {\n              ")
            append("normal: '${cfg.faces.normal}',\n              ")
            append("bold: '${cfg.faces.bold}',\n              ")
            append("italics: '${cfg.faces.italics}',\n              ")
            append("bolditalics: '${cfg.faces.bolditalics}'\n            ")
            append("};")
        }
        // The guards create pdfMake and vfs only when they are absent, so the assignments below
        // never hit undefined.
        return """
            globalThis.pdfMake = globalThis.pdfMake || {};
            globalThis.pdfMake.vfs = globalThis.pdfMake.vfs || {};
$vfsLines
            $namedFonts
        """.trimIndent()
    }
}
