package io.ellarix.gradle.internal

/**
 * NONE yields an empty string rather than null, so callers can tell "no key configured" from an
 * unhandled source.
 */
internal fun ApiKey.value(): String? = when (source) {
    ApiKeySource.GRADLE_PROPERTY -> (this as SimpleApiKey).value
    ApiKeySource.ENVIRONMENT -> (this as SimpleApiKey).value
    ApiKeySource.PROJECT_FILE -> (this as ProjectApiKey).value.apiKey
    ApiKeySource.NONE -> ""
    else -> null
}
