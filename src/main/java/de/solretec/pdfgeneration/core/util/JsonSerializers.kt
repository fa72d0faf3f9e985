/*
 * Adds a numeric read to JsonPrimitive that gives null where reading the double would throw.
 */
package de.solretec.pdfgeneration.core.util

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double

val JsonPrimitive.doubleOrNull: Double?
    get() = try {
        double
    } catch (_: Throwable) {
        // Any parse failure, including JsonNull or non-numeric content, yields null.
        null
    }
