package io.ellarix.gradle.internal

/**
 * Ellarix platform sites
 */
enum class EllarixSite(val domain: String) {
    /**
     * The domain includes the scheme as well as the host.
     */
    GATEWAY("https://gateway.ellarix.example")
}
