import de.solretec.pdfgeneration.core.log.platformLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Fetches the image once using Ktor and caches it as base64.
 */
class ImageFetcher(
    private val client: HttpClient = HttpClient(),
    private val imageUrl: String,
) {
    /**
     * Stays null until a fetch succeeds, so a failed fetch is retried on the next call instead of
     * being remembered.
     */
    private var cachedBase64: String? = null

    private fun log(message: String) {
        println("ImageFetcher: $message")
        platformLog("ImageFetcher", message)
    }

    /**
     * Fetches and returns base64 for the configured image, or null if the fetch fails.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun fetchAndCache(): String? {
        // A cache hit returns without touching the network.
        cachedBase64?.let { return it }

        log("fetchAndCache: fetching from $imageUrl")
        try {
            val response = client.get(imageUrl)
            // An error page is not the image, so it is neither encoded nor cached.
            if (!response.status.isSuccess()) error("HTTP ${response.status}")
            val bytes = response.body<ByteArray>()
            val b64 = Base64.encode(bytes)
            cachedBase64 = b64
            return b64
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Guarded so that building the trace cannot throw out of the catch block.
            val trace = try {
                t.stackTraceToString()
            } catch (e: Throwable) {
                "<no-stacktrace>"
            }
            log("fetchAndCache: failed to fetch - ${t::class.simpleName}: ${t.message}\n$trace")
            // Nothing is cached here, which lets a later call try again.
            return null
        }
    }

}
