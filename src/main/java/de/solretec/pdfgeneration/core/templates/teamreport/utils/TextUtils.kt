/*
 * Fits text into at most two lines: the first line breaks at the last space within the limit, or
 * at the limit if there is none, and the second line is truncated with '...'. Text that already
 * fits is returned as a single raw string.
 */
package de.solretec.pdfgeneration.core.templates.teamreport.utils

object TextUtils {

    fun wrapAndBreakTextIfNeeded(text: String, maxCharsCountPerLine: Int): WrappedString {
        if (text.length <= maxCharsCountPerLine) {
            return WrappedString(text)
        }

        var firstLine = safeTake(text, maxCharsCountPerLine)
        val charAfter = text.getOrNull(firstLine.length)
        val endsAtWordBoundary = charAfter == null || charAfter == ' '

        // Example with a limit of 8: 'hello world foo' is cut to 'hello wo', backtracks to
        // 'hello', skips the space, and 'world foo' is truncated to 'world ...'.
        if (!endsAtWordBoundary) {
            // Backtrack to last space
            val candidateIndices = (firstLine.length - 1) downTo 1
            val spaceIndex = candidateIndices.firstOrNull { firstLine[it] == ' ' }
            if (spaceIndex != null) {
                firstLine = text.take(spaceIndex)
            }
        }

        var secondLineOffset = firstLine.length
        if (text.drop(secondLineOffset).take(1) == " ") {
            secondLineOffset += 1
        }

        val remainder = text.drop(secondLineOffset)
        val secondLine = if (remainder.length <= maxCharsCountPerLine) {
            remainder
        } else {
            safeTake(remainder, maxCharsCountPerLine - 2) + "..."
        }

        val rawString = text.take(secondLineOffset) + secondLine
        // The \\n here is a backslash followed by 'n', not a newline, for use inside a script
        // string literal.
        val multilineString = "$firstLine\\n$secondLine"

        return WrappedString(rawString, multilineString)
    }

    private fun safeTake(text: String, maxChars: Int): String {
        var keep = maxChars.coerceAtLeast(0)
        // Avoid splitting surrogate pairs
        if (keep in 1 until text.length && text[keep - 1].isHighSurrogate() && text[keep].isLowSurrogate()) {
            keep--
        }
        return text.take(keep)
    }
}
