package de.solretec.pdfgeneration.core.templates.teamreport.utils

/**
 * Container for a string that might be wrapped in content streams
 * @property rawString The raw string inside the content stream
 * @property multilineString The concatenated multi-line string (multiline only semantic !!)
 */
class WrappedString(
    val rawString: String,
    val multilineString: String? = null
) {

    /**
     * Checks if the string is wrapped
     * @return true if the raw string contains "..."
     */
    val isWrapped: Boolean get() {
        // Matches three ASCII dots only; a single ellipsis character (…) does not count as
        // wrapped.
        return rawString.contains("...")
    }

}
