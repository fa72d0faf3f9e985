/*
 * Shrinks JavaScript source in three passes run by minify: comment removal, whitespace collapsing,
 * and compaction around punctuation, followed by a trim. Each pass scans for double, single and
 * backtick quotes and uses isEscaped to decide whether a quote opens or closes a literal, so text
 * inside string literals passes through unchanged. Between literals, a whitespace run becomes at
 * most one space, and only where needsSpace finds identifier-like characters on both sides.
 * compressionRatio is a separate helper for reporting the size saved.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.utils

/**
 * JavaScript minification utility.
 * Removes unnecessary whitespace and comments.
 */
object JavaScriptMinifier {

    fun minify(js: String, stripComments: Boolean = true): String {
        // Input that is empty or only whitespace returns an empty string before any pass runs.
        if (js.isBlank()) return ""

        var result = js

        // Remove comments first
        if (stripComments) {
            result = removeComments(result)
        }

        // Remove unnecessary whitespace
        result = collapseWhitespace(result)

        // Remove whitespace around punctuation
        result = compactOperators(result)

        return result.trim()
    }

    private fun removeComments(js: String): String {
        val result = StringBuilder()
        var i = 0
        var inString = false
        var stringChar = ' '

        while (i < js.length) {
            val ch = js[i]
            val nextChar = if (i + 1 < js.length) js[i + 1] else '\u0000'

            // A quote opens a literal only when none is open, and only the same quote character
            // closes it, so an apostrophe inside a double-quoted string stays literal text.
            if (ch == '"' || ch == '\'' || ch == '`') {
                if (!isEscaped(js, i)) {
                    if (!inString) {
                        inString = true
                        stringChar = ch
                    } else if (ch == stringChar) {
                        inString = false
                    }
                }
                result.append(ch)
                i++
                continue
            }

            if (inString) {
                result.append(ch)
                i++
                continue
            }

            // Skip line comments
            if (ch == '/' && nextChar == '/') {
                // The scan stops at the newline without consuming it, so the line break survives
                // and still separates tokens in collapseWhitespace.
                i += 2
                while (i < js.length && js[i] != '\n') {
                    i++
                }
                continue
            }

            // Skip block comments
            if (ch == '/' && nextChar == '*') {
                i += 2
                while (i < js.length - 1) {
                    if (js[i] == '*' && js[i + 1] == '/') {
                        i += 2
                        break
                    }
                    i++
                }
                continue
            }

            result.append(ch)
            i++
        }

        return result.toString()
    }

    private fun collapseWhitespace(js: String): String {
        val result = StringBuilder()
        var i = 0
        var lastWasSpace = false
        var inString = false
        var stringChar = ' '

        while (i < js.length) {
            val ch = js[i]

            if (ch == '"' || ch == '\'' || ch == '`') {
                if (!isEscaped(js, i)) {
                    if (!inString) {
                        inString = true
                        stringChar = ch
                    } else if (ch == stringChar) {
                        inString = false
                    }
                }
                result.append(ch)
                lastWasSpace = false
                i++
                continue
            }

            if (inString) {
                result.append(ch)
                lastWasSpace = false
                i++
                continue
            }

            // A whitespace run yields at most one space, because lastWasSpace blocks repeats, and
            // nothing is added at the very start. For example, 'return  x' keeps one space, 'a ,
            // b' becomes 'a,b' and 'x = 1' becomes 'x=1'.
            if (ch.isWhitespace()) {
                if (!lastWasSpace && result.isNotEmpty()) {
                    // Only add space if needed (between identifiers/keywords)
                    val lastChar = result.last()
                    if (needsSpace(lastChar, i, js)) {
                        result.append(' ')
                        lastWasSpace = true
                    }
                }
                i++
                continue
            }

            result.append(ch)
            lastWasSpace = false
            i++
        }

        return result.toString()
    }

    /** Compacts only the code between string literals, which stay as they are. */
    private fun compactOperators(js: String): String {
        val result = StringBuilder()
        var codeStart = 0
        var stringChar: Char? = null

        for (i in js.indices) {
            val ch = js[i]
            if ((ch == '"' || ch == '\'' || ch == '`') && !isEscaped(js, i)) {
                if (stringChar == null) {
                    // Code before an opening quote is compacted and flushed, and the literal
                    // itself is copied verbatim once its closing quote is found.
                    result.append(compactCode(js.substring(codeStart, i)))
                    codeStart = i
                    stringChar = ch
                } else if (ch == stringChar) {
                    result.append(js, codeStart, i + 1)
                    codeStart = i + 1
                    stringChar = null
                }
            }
        }
        val rest = js.substring(codeStart)
        // If a literal is still open at the end, the remainder is copied without compaction.
        result.append(if (stringChar == null) compactCode(rest) else rest)

        return result.toString()
    }

    /**
     * Strips whitespace after colons, on both sides of commas, and after opening or before closing
     * brackets, braces and parentheses; whitespace before an opening parenthesis, as in 'return
     * (x)', is left.
     */
    private fun compactCode(js: String): String {
        var result = js

        // Remove spaces after : in object literals
        result = result.replace(Regex(":\\s+"), ":")

        // Remove spaces around , in arrays/objects
        result = result.replace(Regex("\\s+,"), ",")
        result = result.replace(Regex(",\\s+"), ",")

        // Remove spaces inside brackets/braces
        result = result.replace(Regex("\\{\\s+"), "{")
        result = result.replace(Regex("\\s+\\}"), "}")
        result = result.replace(Regex("\\[\\s+"), "[")
        result = result.replace(Regex("\\s+\\]"), "]")
        result = result.replace(Regex("\\(\\s+"), "(")
        result = result.replace(Regex("\\s+\\)"), ")")

        return result
    }

    private fun needsSpace(lastChar: Char, currentPos: Int, js: String): Boolean {
        // Get next non-whitespace character
        var nextPos = currentPos
        // Looks ahead from the current whitespace to the next non-whitespace character; if only
        // whitespace remains, no space is needed.
        while (nextPos < js.length && js[nextPos].isWhitespace()) {
            nextPos++
        }
        if (nextPos >= js.length) return false

        val nextChar = js[nextPos]

        // Don't add space around punctuation
        if (lastChar in "{}[](),:.;") return false
        if (nextChar in "{}[](),.;:") return false

        // Only add space between alphanumeric/identifier characters
        if ((lastChar.isLetterOrDigit() || lastChar == '_' || lastChar == ')' || lastChar == ']') &&
            (nextChar.isLetterOrDigit() || nextChar == '_' || nextChar == '(' || nextChar == '[')) {
            return true
        }

        return false
    }

    /** A quote is escaped when an odd number of backslashes stands right before it. */
    private fun isEscaped(js: String, quoteIndex: Int): Boolean {
        var backslashes = 0
        // Counts the consecutive backslashes before the quote; with two backslashes the count is
        // even, so the quote is not escaped and ends the literal.
        while (quoteIndex - backslashes > 0 && js[quoteIndex - backslashes - 1] == '\\') backslashes++
        return backslashes % 2 == 1
    }

    /**
     * Calculate the compression ratio achieved.
     */
    fun compressionRatio(original: Int, minified: Int): Double {
        // Returns the percentage saved, e.g. 200 to 150 characters gives 25.0. An original size of
        // zero returns 0.0 instead of dividing by zero, and a larger minified size gives a
        // negative value.
        if (original == 0) return 0.0
        return ((original - minified).toDouble() / original) * 100
    }
}
