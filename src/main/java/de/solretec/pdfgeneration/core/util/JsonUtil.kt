/*
 * Holds one shared lenient Json configuration and three helpers built on it. toJson and safeDecode
 * encode and decode typed values through that configuration. toJsonDynamic recursively turns
 * untyped maps, collections and primitives into a JsonElement tree and prints it as compact text.
 * safeDecode logs a failed decode and returns null instead of throwing.
 */
package de.solretec.pdfgeneration.core.util

import de.solretec.pdfgeneration.core.log.platformLog
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Liberale JSON-Utilities für den gesamten Core:
 * - ignoriert unbekannte Felder,
 * - akzeptiert String-Nummern/Bools bei primitiven Typen.
 */
object JsonUtil {

    @JvmField
    val tolerantJson: Json = Json {
        ignoreUnknownKeys = true       // Payload darf zusätzliche Felder enthalten
        isLenient = true               // "20" statt 20, 'true' (String) usw.
        coerceInputValues = true       // z. B. null -> Default (bei non-nullable)
        explicitNulls = false          // fehlende Nullables -> null statt Fehler
        encodeDefaults = true          // Defaults im Output-Schema erhalten
        prettyPrint = false
    }

    inline fun <reified T> toJson(obj: T): String =
        tolerantJson.encodeToString(obj)

    inline fun <reified T> safeDecode(jsonString: String?): T? {
        if (jsonString == null) return null
        return try {
            // Decoding as T? means the JSON text null yields null, even when T itself is
            // non-nullable.
            tolerantJson.decodeFromString<T?>(jsonString)
        } catch (t: Throwable) {
            platformLog(
                tag = "JsonUtil",
                message = "safeDecode failed for type=${T::class.simpleName}: ${t.message}"
            )
            // Any malformed text or type mismatch ends here, so callers cannot tell a failed
            // decode from a null input.
            null
        }
    }

    fun toJsonDynamic(value: Any?): String = buildElement(value).toString()

    /**
     * Map entries whose key is not a String are dropped, so mapOf(1 to "a", "b" to 2) becomes
     * {"b":2}. Any other type falls back to its toString() as a JSON string.
     */
    private fun buildElement(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(
            v.entries.mapNotNull { (k, value) ->
                (k as? String)?.let { it to buildElement(value) }
            }.toMap()
        )
        is Iterable<*> -> JsonArray(v.map { buildElement(it) })
        is Array<*>    -> JsonArray(v.map { buildElement(it) })
        else           -> JsonPrimitive(v.toString())
    }
}
