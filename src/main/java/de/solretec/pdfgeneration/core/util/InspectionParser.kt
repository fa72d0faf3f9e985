package de.solretec.pdfgeneration.core.util

import de.solretec.pdfgeneration.core.model.template.Inspection
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * Robust parser for [Inspection] DTOs.
 *
 * Purpose
 * - Accept mildly-invalid JSON from producers and coerce to a valid Inspection.
 * - Backfill a random id when it is missing.
 */
object InspectionParser {

    /**
     * Lenient Json config used by [InspectionParser].
     * - ignoreUnknownKeys = true → unknown fields are ignored (forward‑compatible)
     * - isLenient = true → single quotes, unquoted string values etc. allowed
     * - coerceInputValues = true → nulls for non-nullable properties and unknown enum values fall back to defaults
     * - explicitNulls = false → nulls are omitted if someone ever encodes this DTO
     */
    private val forgivingJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Decodes a JSON payload into an [Inspection] and backfills a random id if missing.
     *
     * @param jsonString Raw JSON string.
     * @return Parsed and normalized Inspection.
     * @throws kotlinx.serialization.SerializationException if the payload cannot be parsed.
     */
    fun parseInspectionOrThrow(jsonString: String): Inspection {
        // Lenient settings still throw on broken syntax and on missing required fields that have
        // no default.
        val inspection = forgivingJson.decodeFromString(Inspection.serializer(), jsonString)

        // If id is blank/missing, create a random one.
        if (inspection.id.isNullOrBlank()) {
            // nextLong's upper bound is exclusive, so the id is always seven digits, e.g.
            // "INS_4821937". It is not guaranteed unique.
            inspection.id = "INS_${Random.nextLong(1_000_000, 9_999_999)}"
        }
        // The decoded instance is mutated in place and returned.
        return inspection
    }

    /**
     * Safe wrapper that returns a [Result] instead of throwing.
     *
     * @param jsonString Raw JSON string.
     * @return [Result] with [Inspection] on success or [Throwable] on failure.
     */
    fun tryParseInspection(jsonString: String): Result<Inspection> = runCatching {
        // runCatching turns any Throwable from decoding into Result.failure.
        parseInspectionOrThrow(jsonString)
    }
}
