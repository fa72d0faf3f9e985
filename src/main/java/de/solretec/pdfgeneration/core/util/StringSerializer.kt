package de.solretec.pdfgeneration.core.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object StringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: String?) {
        // Writes nothing.
    }

    /**
     * Any JSON primitive comes back as its text, e.g. 20 gives "20". JSON null, objects, arrays
     * and non-JSON decoders give null.
     */
    override fun deserialize(decoder: Decoder): String? {
        return when (decoder) {
            is JsonDecoder -> {
                val el = decoder.decodeJsonElement()
                if (el is JsonPrimitive) el.contentOrNull else null
            }
            else -> null
        }
    }
}
