package io.ellarix.sdk

import kotlinx.serialization.json.Json

object Files {

    /**
     * Reads and writes the ellarix.json project file.
     */
    val json = Json {
        prettyPrint = true
        // Default values are written too, so every field appears in ellarix.json.
        encodeDefaults = true
    }
}
