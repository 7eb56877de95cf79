/*
 * Uploads a mapping file to the Ellarix site with a blocking PUT request made through a Ktor CIO
 * client. setup must run first: it fills the lateinit site, API key, version and log flag and
 * builds the client, so calling sendMapping before it throws on an uninitialized property.
 * sendMapping sends the file as multipart form data, with the version as a query parameter and the
 * API key as a header, then prints the response status.
 */
package io.ellarix.gradle.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import java.io.File

class EllarixHttpClient {

    private lateinit var site: String
    private lateinit var apiKey: String
    private lateinit var version: String
    private var displayLogs = false

    private lateinit var httpClient : HttpClient

    fun setup(site: String, apiKey: String, version: String, displayLogs: Boolean) {
        this.site = site
        this.apiKey = apiKey
        this.version = version
        this.displayLogs = displayLogs
        httpClient = createClient(displayLogs)
    }

    private fun createClient(displayLogs: Boolean): HttpClient {
        return HttpClient(CIO, ellarixClientConfig(displayLogs))
    }

    fun sendMapping(mappingFile: File) {
        println("Sending mapping file ...")
        // The check only runs when JVM assertions are enabled; otherwise a blank key is sent as
        // is.
        assert(apiKey.isNotBlank()) {
            "API KEY is blank or missing. Please check your Ellarix project configuration file"
        }
        if(displayLogs) {
            println("ApiKey: ****")
            println("Site: $site")
        }
        // Because the client is closed after this request, a second upload needs another setup
        // call to build a new client.
        val response = runBlocking {
            // The site is joined as given, so a trailing slash in it yields a double slash before
            // api.
            val urlString = site + "/api/v1/private/mapping-files"
            val builder = HttpRequestBuilder().apply {
                url(urlString)
                parameter("version", version)
                headers {
                    ellarixSendMappingHeaders(
                        this@apply,
                        this@EllarixHttpClient
                    )
                }
                body = MultiPartFormDataContent(formData {
                    ellarixSendMappingFormData(mappingFile)
                })
                method = HttpMethod.Put
            }

            // The client and its engine threads are released once the upload is done.
            httpClient.use { HttpStatement(builder, it).execute() }
        }
        System.err.println("Mapping sent for version '$version': ${response.status}")
    }

    // The API key header of an upload
    private fun ellarixSendMappingHeaders(request: HttpRequestBuilder, client: EllarixHttpClient) {
        request.header(API_KEY_HEADER, client.apiKey)
    }
}
