package io.ellarix.gradle.internal

import io.ellarix.sdk.KeyConfig

/**
 * Where the API key of a build comes from.
 */
enum class ApiKeySource {
    GRADLE_PROPERTY,
    ENVIRONMENT,
    PROJECT_FILE,
    NONE
}

/**
 * An API key found for the build; [value] reads it whatever its source.
 */
internal interface ApiKey {
    val source: ApiKeySource
}

/**
 * A key given as is, by a Gradle property or the environment.
 */
internal class SimpleApiKey(val value: String, override val source: ApiKeySource) : ApiKey {
    companion object {
        /**
         * Its value is empty, and value() gives an empty string for any NONE source.
         */
        val NONE = SimpleApiKey("", ApiKeySource.NONE)
    }
}

/**
 * A key read from the project file.
 */
internal class ProjectApiKey(val value: KeyConfig) : ApiKey {
    override val source = ApiKeySource.PROJECT_FILE
}

/**
 * NONE yields an empty string rather than null, so callers can tell "no key configured" from an
 * unhandled source.
 */
internal fun ApiKey.value(): String? = when (source) {
    // The casts rely on each source pairing with its class: a ProjectApiKey with a property or
    // environment source throws ClassCastException.
    ApiKeySource.GRADLE_PROPERTY -> (this as SimpleApiKey).value
    ApiKeySource.ENVIRONMENT -> (this as SimpleApiKey).value
    // A project key without apiKey gives null here.
    ApiKeySource.PROJECT_FILE -> (this as ProjectApiKey).value.apiKey
    ApiKeySource.NONE -> ""
    else -> null
}
