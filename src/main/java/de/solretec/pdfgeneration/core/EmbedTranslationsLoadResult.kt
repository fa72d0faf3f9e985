/*
 * Loads translations for a locale by handing its code to PlatformI18nLoader and returning that
 * result unchanged.
 */
package de.solretec.pdfgeneration.core

import de.solretec.pdfgeneration.core.templates.shared.I18nLoadResult
import de.solretec.pdfgeneration.core.templates.shared.Locale
import de.solretec.pdfgeneration.core.templates.shared.PlatformI18nLoader

suspend fun loadEmbedTranslationsResult(locale: Locale): I18nLoadResult? = PlatformI18nLoader.loadLocale(locale.code)
