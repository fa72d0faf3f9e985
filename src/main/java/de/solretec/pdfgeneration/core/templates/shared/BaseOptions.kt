package de.solretec.pdfgeneration.core.templates.shared

/**
 * Base interface for all template options.
 * Provides common functionality for option management and serialization.
 */
interface BaseOptions {
    /**
     * Converts the options to a Map<String, Any?> for template usage.
     */
    fun toMap(): Map<String, Any?>
    
    /**
     * Gets a string value from the options.
     */
    fun getString(key: String): String? = null
    
    /**
     * Gets a boolean value from the options.
     */
    fun getBoolean(key: String): Boolean? = null
    
    /**
     * Gets an Any value from the options.
     */
    fun getAny(key: String): Any? = null
}
