/*
 * Builds, as a Kotlin string, a JavaScript snippet that turns a resource manifest into global
 * lookup tables and installs image resolver functions on globalThis. When the script runs, it maps
 * every lookup key and every manifest id to an internal id, and maps each internal id to a MIME
 * type that defaults to image/png. resolveImageForId looks in imagesCache first, then in the
 * __kmpImages cache. Otherwise it asks ResourceBridge.getImageBase64, retries with the raw key,
 * and wraps the result in a data URI. resolveImageObject wraps that result in an object with fit,
 * margin and alignment, and falls back to an empty text node.
 */
package de.solretec.pdfgeneration.core.util

/**
 * Stateless; the Kotlin side only assembles text, and all caching and lookup happen inside the
 * JavaScript engine that evaluates the result.
 */
object ImageHarness {

    /**
     * Builds JS code to resolve images:
     *  - manifest provides: images[].id, images[].mime
     *  - images[].keys map lookup keys to the image's internalId
     *
     * Returns an empty string if no manifest is given.
     */
    fun buildImageHarnessJs(
        resourceManifestJson: String?
    ): String {

        // A null manifest yields an empty script, so no resolvers get installed; a non-null value
        // is spliced verbatim as a JavaScript expression without escaping, so it must already be a
        // valid object literal such as JSON.
        val manifestJs = resourceManifestJson ?: return ""

        // Every global is initialised with `x = x || {}`, so evaluating the snippet again keeps
        // earlier maps, merges new manifest entries, and leaves resolver functions that are
        // already installed in place. Only __kmpResManifest is replaced, and the placeholder is
        // set just once. The __kmpImages cache holds at most 80 ids: touching an 81st distinct id
        // shifts the oldest id out of __kmpImageOrder and deletes its data URI. Because
        // "(function" starts at column zero, trimIndent removes no indentation and only drops the
        // leading and trailing blank lines. Any uncaught error is pushed to __solretecErrors as
        // kmpImageHarnessFatal instead of being thrown.
        return """
(function __kmpImageHarnessInit(){
  try {
    var __kmpResManifest = ${manifestJs};

    // lookupKey -> internalId
    globalThis.__kmpImageKeyToId = globalThis.__kmpImageKeyToId || {};

    // internalId -> mime
    globalThis.__kmpImageIdToMime = globalThis.__kmpImageIdToMime || {};

    // internalId -> dataUri (bounded LRU cache)
    globalThis.__kmpImages = globalThis.__kmpImages || {};
    globalThis.__kmpImageOrder = globalThis.__kmpImageOrder || [];

    globalThis.__solretecErrors = globalThis.__solretecErrors || [];

    // SAFE default for Android; tune if needed
    var __KMP_IMAGE_CACHE_MAX = 80;

    function __logError(msg){
      try { globalThis.__solretecErrors.push(msg); } catch(_){}
      try {
        if (globalThis.ResourceBridge && typeof globalThis.ResourceBridge.debugLog === 'function') {
          globalThis.ResourceBridge.debugLog('[ImageHarness] ' + msg);
        }
      } catch(_){}
    }

    function __touchLru(internalId){
      try {
        var arr = globalThis.__kmpImageOrder;
        for (var i = arr.length - 1; i >= 0; i--) {
          if (arr[i] === internalId) { arr.splice(i, 1); break; }
        }
        arr.push(internalId);
        while (arr.length > __KMP_IMAGE_CACHE_MAX) {
          var evictId = arr.shift();
          try { delete globalThis.__kmpImages[evictId]; } catch(_){}
        }
      } catch(e){
        try { __logError('lruError:' + (e && e.message ? e.message : String(e))); } catch(_){}
      }
    }

    function resolveImageForId(lookupKey){
      try {
        if (!lookupKey) return null;
        if (!globalThis.imagesCache) {
            globalThis.imagesCache = {};
        }
        if (globalThis.imagesCache[lookupKey]) {
            return lookupKey;
        }
            
        var internalId = globalThis.__kmpImageKeyToId[lookupKey] || lookupKey;

        var cached = globalThis.__kmpImages[internalId];
        if (cached && typeof cached === 'string' && cached.indexOf('data:') === 0) {
          __touchLru(internalId);
          return cached;
        }

        var b64 = null;
        if (globalThis.ResourceBridge && typeof globalThis.ResourceBridge.getImageBase64 === 'function') {
          b64 = globalThis.ResourceBridge.getImageBase64(internalId);
          // If UUID-based lookup missed (e.g. store was recreated after manifest was built),
          // fall back to the raw lookupKey, which is always registered in __kmpB64Map.
          if (!b64 && internalId !== lookupKey) {
            b64 = globalThis.ResourceBridge.getImageBase64(lookupKey);
          }
        }

        if (typeof b64 === 'string' && b64) {
          var mime = globalThis.__kmpImageIdToMime[internalId] || 'image/png';
          var dataUri = (b64.indexOf('data:') === 0)
            ? b64
            : ('data:' + mime + ';base64,' + b64);

          if (globalThis.imagesCache) {
            globalThis.imagesCache[lookupKey] = dataUri;
            return lookupKey
          }

          globalThis.__kmpImages[internalId] = dataUri;
          __touchLru(internalId);
          return dataUri;
        }

        __logError('imageDataNotFound:' + lookupKey);
        return null;
      } catch(e){
        try { __logError('resolveImageError:' + lookupKey + ':' + (e && e.message ? e.message : String(e))); } catch(_){}
        return null;
      }
    }

    function resolveImageObject(opts){
      try {
        var v = resolveImageForId(opts.id);
        if (v && typeof v === 'string') {
          var o = { image: v };
          if (opts.fit) o.fit = opts.fit;
          if (opts.margin) o.margin = opts.margin;
          if (opts.alignment) o.alignment = opts.alignment;
          return o;
        }
      } catch(e){
        try { __logError('resolveImageObjectError:' + (e && e.message ? e.message : String(e))); } catch(_){}
      }

      // fallback
      return { text: '', margin: opts.margin || [0,0,0,0] };
    }

    // Index manifest once (cheap, correct)
    try {
      if (__kmpResManifest && __kmpResManifest.images) {
        for (var i=0;i<__kmpResManifest.images.length;i++){
          var meta = __kmpResManifest.images[i];
          if (!meta || !meta.id) continue;

          var internalId = meta.id;
          globalThis.__kmpImageIdToMime[internalId] = meta.mime || 'image/png';
          globalThis.__kmpImageKeyToId[internalId] = internalId;

          if (meta.keys && Array.isArray(meta.keys)) {
            for (var j=0;j<meta.keys.length;j++){
              globalThis.__kmpImageKeyToId[meta.keys[j]] = internalId;
            }
          }
        }
      }
    } catch(e){
      try { __logError('manifestIndexError:' + (e && e.message ? e.message : String(e))); } catch(_){}
    }

    // placeholder
    try {
      if (!globalThis.__SOLRETEC_PLACEHOLDER){
        if (__kmpResManifest && typeof __kmpResManifest.placeholder === 'string'){
          globalThis.__SOLRETEC_PLACEHOLDER = __kmpResManifest.placeholder;
        }
      }
    } catch(_){}

    globalThis.resolveImageForId = globalThis.resolveImageForId || resolveImageForId;
    globalThis.resolveImageObject = globalThis.resolveImageObject || resolveImageObject;
    globalThis.__kmpResManifest = __kmpResManifest;

  } catch (e) {
    try {
      if (globalThis.__solretecErrors) {
        globalThis.__solretecErrors.push('kmpImageHarnessFatal:' + (e && e.message ? e.message : String(e)));
      }
    } catch(_){}
  }
})();
            """.trimIndent()
    }

}
