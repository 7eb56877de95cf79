package io.ellarix.gradle.http

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.logging.SIMPLE
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import java.io.File

/**
 * Header holding the API key of an upload
 */
internal const val API_KEY_HEADER = "X-Api-Key"

/**
 * A non-2xx answer does not throw, so that its status gets printed.
 */
internal fun ellarixClientConfig(displayLogs: Boolean): HttpClientConfig<CIOEngineConfig>.() -> Unit = {
    expectSuccess = false
    if (displayLogs) {
        // Requests and responses are logged at INFO to standard output only when displayLogs is
        // set.
        install(Logging) {
            logger = Logger.SIMPLE
            level = LogLevel.INFO
        }
    }
}

/**
 * The mapping file part of an upload
 */
internal fun FormBuilder.ellarixSendMappingFormData(mappingFile: File) {
    // The part is labelled gzip but sent exactly as read, so the file passed in must already be
    // compressed; it is read whole into memory.
    append("file", mappingFile.readBytes(), Headers.build {
        append(HttpHeaders.ContentType, ContentType.Application.GZip.toString())
        append(HttpHeaders.ContentDisposition, "filename=\"${mappingFile.name}\"")
    })
}
