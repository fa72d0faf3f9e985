package de.solretec.pdfgeneration.core.templates.shared

/**
 * Small, reusable preset snippets shared by multiple template modules.
 */
object Presets {
    /**
     * The IIFE evaluates to a function that always returns an element with empty text.
     */
    val emptyElement: String = """
        (function(){
          return function(){ return { text: '' }; };
        })()
    """.trimIndent()
}
