/*
 * Reads an Instant from a JSON string with Instant.parse, or from a JSON number read as epoch
 * seconds or epoch milliseconds, and always writes it back as an ISO-8601 string.
 */
package de.solretec.pdfgeneration.core.util

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Serializer for kotlinx.datetime.Instant
 *
 * Supports:
 * - ISO-8601 strings (2026-03-17T12:34:56Z)
 * - Epoch seconds
 * - Epoch milliseconds
 */
object InstantSerializer : KSerializer<Instant> {

    /**
     * The STRING kind matches what serialize emits, even though deserialize also accepts numbers.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("InstantSerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Instant {
        // Any non-JSON format fails here through error(), which throws IllegalStateException.
        val input = decoder as? JsonDecoder ?: error("InstantSerializer requires JsonDecoder")

        // Reading the raw element lets one serializer accept both quoted and unquoted values.
        val element = input.decodeJsonElement()

        // The string check runs first, so a quoted "1700000000" goes to Instant.parse and fails.
        // The unquoted 1700000000 is below 1e12 and is read as seconds, while 1700000000000 is
        // read as milliseconds; toLong drops any fraction.
        if (element is JsonPrimitive) {

            // ISO string
            if (element.isString) {
                return Instant.parse(element.content)
            }

            // numeric timestamp
            element.doubleOrNull?.let { timestamp ->

                return if (timestamp >= 1_000_000_000_000) {
                    // epoch millis
                    Instant.fromEpochMilliseconds(timestamp.toLong())
                } else {
                    // epoch seconds
                    Instant.fromEpochSeconds(timestamp.toLong())
                }
            }
        }

        // Reached for objects, arrays, JsonNull, booleans, and any non-numeric primitive.
        throw IllegalArgumentException(
            "Unsupported Instant format: $element"
        )
    }

    override fun serialize(encoder: Encoder, value: Instant) {
        // Instant.toString produces ISO-8601, so the value round-trips through the string branch
        // of deserialize.
        encoder.encodeString(value.toString())
    }
}
