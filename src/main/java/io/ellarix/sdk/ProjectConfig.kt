package io.ellarix.sdk

import kotlinx.serialization.Serializable

/**
 * Content of the ellarix.json project file.
 */
@Serializable
data class ProjectConfig(
    val declaringVersion: String = "",
    val applications: List<ApplicationConfig> = emptyList(),
    val keys: List<KeyConfig> = emptyList()
)

/**
 * One application of the project; the blank values are filled in by the user.
 */
@Serializable
data class ApplicationConfig(
    val name: String = "",
    val applicationPackageName: String = "",
    val keyId: String = "",
    val description: String = "",
    val live: Boolean? = null
)

/**
 * One API key of the project, used by the application with [applicationPackageName], or by any
 * application when [isDefault] is true.
 */
@Serializable
data class KeyConfig(
    val keyId: String? = null,
    val apiKey: String? = null,
    val applicationPackageName: String? = null,
    val isDefault: Boolean? = null
)
