/*
 * Stand-in for the Ellarix platform, a server that can't be had here: takes the mapping file
 * uploads of the plugin on localhost and stores each under <storage>/<API key>/<version>/.
 * Run with: java -cp target/gradle-runtime/gradle-runtime.jar stubs.PlatformServerKt <port> <storage>
 */
package stubs

import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.request.receiveMultipart
import io.ktor.response.respond
import io.ktor.routing.put
import io.ktor.routing.routing
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import java.io.File

fun main(args: Array<String>) {
    platformServer(args[0].toInt(), File(args[1])).start(wait = true)
}

/**
 * The server on localhost:[port]; it answers 401 without an API key, 400 without a version or a
 * file part, and 201 once the file is stored under [storage].
 */
fun platformServer(port: Int, storage: File): ApplicationEngine = embeddedServer(CIO, port, "localhost") {
    routing {
        put("/api/v1/private/mapping-files") {
            val apiKey = call.request.headers["X-Api-Key"]
            val version = call.request.queryParameters["version"]
            if (apiKey.isNullOrBlank()) return@put call.respond(HttpStatusCode.Unauthorized)
            if (version.isNullOrBlank()) return@put call.respond(HttpStatusCode.BadRequest)
            var stored = false
            call.receiveMultipart().forEachPart { part ->
                if (part is PartData.FileItem) {
                    val file = File(storage, "$apiKey/$version/${part.originalFileName ?: "mapping.txt.gz"}")
                    file.parentFile.mkdirs()
                    file.writeBytes(part.streamProvider().use { it.readBytes() })
                    println("Stored ${file.path}")
                    stored = true
                }
                part.dispose()
            }
            call.respond(if (stored) HttpStatusCode.Created else HttpStatusCode.BadRequest)
        }
    }
}
