package io.ellarix.sdk

import kotlinx.serialization.Serializable
import java.security.MessageDigest
import java.util.Base64

/**
 * Builds and checks the content of the ellarix.key asset: the API key bound to an application id
 * by a SHA-256 digest of both.
 *
 * @param apiKey the key the container is built or checked for
 * @param fileContent the current content of the key file, blank when there is none
 */
class KeyContainerBuilder(private val apiKey: String, private val fileContent: String) {

    @Serializable
    private class KeyContainer(val applicationId: String, val apiKey: String, val digest: String)

    /**
     * True only when the file content is a container built for this same API key.
     */
    fun verify(): Boolean {
        val container = try {
            // Blank or malformed content throws SerializationException, a subclass of
            // IllegalArgumentException, so it gives false.
            Files.json.decodeFromString(KeyContainer.serializer(), fileContent)
        } catch (e: IllegalArgumentException) {
            return false
        }
        /**
         * The stored application id is accepted only through its digest, so editing it without
         * recomputing the digest fails.
         */
        return container.apiKey == apiKey && container.digest == digest(container.applicationId)
    }

    /**
     * The text of the key file binding the API key to [applicationId].
     */
    fun buildContainer(applicationId: String): String =
        Files.json.encodeToString(KeyContainer.serializer(), KeyContainer(applicationId, apiKey, digest(applicationId)))

    /**
     * Example: id io.ellarix.app and key key-1 hash the UTF-8 bytes of "io.ellarix.app:key-1"; the
     * 32-byte SHA-256 encodes to 44 Base64 characters.
     */
    private fun digest(applicationId: String): String = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest("$applicationId:$apiKey".toByteArray())
    )
}
