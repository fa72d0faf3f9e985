package de.solretec.pdfgeneration.core.templates.shared

/**
 * Helper to convert a Kotlin I18nLoadResult into a small JS snippet
 * that pre-populates the template's global `i18n` object.
 */
internal object I18nJsInjector {
    fun buildI18nInjectionJs(result: I18nLoadResult?): String {
        // The content is pasted verbatim as a JS expression, so it must be valid JSON. No content
        // becomes the literal null.
        val jsonLiteral = result?.content ?: "null"
        
        // Add debug info to JS comment
        val errorInfo = when {
            // The checks run in this order, so a missing result wins over an error message, and an
            // error message wins over plain missing content.
            result == null -> "// i18n: No I18nLoadResult provided (locale not set or withEmbedTranslations not called)\n"
            result.content == null && result.errorMessage != null -> "// i18n: Failed to load - ${result.errorMessage}\n"
            result.content == null -> "// i18n: Content is null (file not found or not loaded)\n"
            else -> "// i18n: Loaded ${result.fileName} successfully\n"
        }
        
        // If there was a Kotlin-side load error, record it in JS for diagnostics
        val loadErrorJs = result?.errorMessage?.let { msg ->
            val esc = msg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
            "try { __i18n_target.__solretecErrors.push('i18n_load_error:${esc}'); } catch(e) {}\n"
        } ?: ""
        
        // Every t() failure returns the key itself and pushes a tagged entry to __solretecErrors.
        // Non-string values pass through String(). hasOwnProperty keeps inherited names such as
        // 'toString' from counting as keys.
        return """
            // i18n injection (generated)
            $errorInfo
            var parsed_i18n = $jsonLiteral;

            var __i18n_target = (typeof globalThis !== 'undefined') ? globalThis : (typeof global !== 'undefined') ? global : this;
            __i18n_target.__solretecErrors = __i18n_target.__solretecErrors || [];
            $loadErrorJs
            __i18n_target.i18n = {
              t: function(key) {
                if (key === null || key === undefined || key === '') {
                  __i18n_target.__solretecErrors.push('i18n_invalid_key');
                  return key;
                }

                if (!parsed_i18n) {
                  __i18n_target.__solretecErrors.push('i18n_no_catalog:' + key);
                  return key;
                }

                if (!Object.prototype.hasOwnProperty.call(parsed_i18n, key)) {
                  __i18n_target.__solretecErrors.push('i18n_missing_key:' + key);
                  return key;
                }

                var v = parsed_i18n[key];
                if (v === null || v === undefined || (typeof v === 'string' && v.trim() === '')) {
                  __i18n_target.__solretecErrors.push('i18n_empty_value:' + key);
                  return key;
                }

                return (typeof v === 'string') ? v : String(v);
              },
              _data: parsed_i18n
            };

            // expose i18n identifier in the current scope so unqualified calls work
            var i18n = __i18n_target.i18n;
        """.trimIndent()
    }
}
